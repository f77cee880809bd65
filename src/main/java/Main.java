/*
 * Builds a clothing and item recommendation from a JSON argument that holds a "tags" array and
 * from a weather forecast file, then prints the result as JSON. main fills the shared static lists
 * first, because generateWeatherItems appends messages and weather-based clothing to them.
 * scoredItems then pulls the tag-matched items from MongoDB through matchingEntries. Its ten best
 * go into tItemList and the rest into sItemList, and each list is printed with its names and
 * truncated scores.
 */
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.MongoClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Scanner;

import org.bson.BSONObject;
import org.json.JSONArray;
import org.json.JSONObject;

public class Main {
	
	public static String state;
	public static String city;
	/**
	 * Filled from the argument's "tags" array and read by matchingEntries to build its query.
	 */
	public static ArrayList<String> tags;
	public static ArrayList<String> messages;
	public static ArrayList<Item> tItemList;
	public static ArrayList<Item> sItemList;
	
	public static void main(String[] args) throws Exception
	{
		// args[0] must be a JSON object with a "tags" array, or parsing throws.
		JSONObject cmdArg = new JSONObject(args[0]);
		JSONArray tagsArray = cmdArg.getJSONArray("tags");
		messages = new ArrayList<String>();
		tItemList = new ArrayList<Item>();
		sItemList = new ArrayList<Item>();
		tags = new ArrayList<String>();
		for(int i = 0; i< tagsArray.length(); i++)
			tags.add(tagsArray.getString(i));
		
		JSONObject forecast = new JSONObject(fromFile("/home/appuser/hackdfw/weather.json"));
		// Runs before scoredItems, so tItemList and sItemList already hold the weather clothing
		// when database items are added below.
		generateWeatherItems(forecast);
		ArrayList<Item> allItems = scoredItems();
		// Sorting ascending by score (then name) and reversing puts the highest scores first, so
		// the first ten taken are the best.
		Collections.sort(allItems);
		Collections.reverse(allItems);
		for(int i=0; i<Math.min(10, allItems.size()); i++)
			tItemList.add(allItems.get(i));
		for(int i=Math.min(10, allItems.size()); i<allItems.size(); i++)
			sItemList.add(allItems.get(i));
		// The lists are sorted again because they mix weather items with the database items just
		// added.
		Collections.sort(sItemList);
		Collections.sort(tItemList);
		Collections.reverse(sItemList);
		Collections.reverse(tItemList);
		StringBuilder sItemRet = new StringBuilder("[");
		int[] sItemScores = new int[sItemList.size()];
		int[] tItemScores = new int[tItemList.size()];
		for(int i=0; i<sItemList.size(); i++)
		{
			// The cast truncates, so a score of 37.9 prints as 37.
			sItemScores[i] = (int)sItemList.get(i).score;
			if(i!=sItemList.size()-1)
				sItemRet.append("\"" + sItemList.get(i).name + "\", ");
			else
				sItemRet.append("\"" + sItemList.get(i).name + "\"]");
			
		}
		// close the list when there were no items to append
		if(sItemList.isEmpty())
			sItemRet.append("]");
		// No empty-list case is needed here: every temperature band in generateWeatherItems adds
		// three items to tItemList.
		StringBuilder tItemRet = new StringBuilder("[");
		for(int i=0; i<tItemList.size(); i++)
		{
			if(i!=tItemList.size()-1)
				tItemRet.append("\"" + tItemList.get(i).name + "\", ");
			else
				tItemRet.append("\"" + tItemList.get(i).name + "\"]");
			tItemScores[i] = (int)tItemList.get(i).score;
		}
		// messages always holds at least the average-temperature line, so the closing bracket is
		// always appended.
		StringBuilder messageRet = new StringBuilder("[");
		for(int i=0; i<messages.size();i++)
		{
			if(i != messages.size()-1)
				messageRet.append("\"" + messages.get(i) + "\", ");
			else messageRet.append("\"" + messages.get(i) + "\"]");
		}
		String finalRet = String.format("{ \"messages\" :%s,\n \"titems\" : %s,\n \"tscores\" : %s,\n \"sitems\" : %s,\n \"sscores\" : %s }"
				, messageRet.toString(), tItemRet.toString(), Arrays.toString(tItemScores), sItemRet.toString(), Arrays.toString(sItemScores));
		System.out.println(finalRet);
	}
	
	/**
	 * Ordered by score with name breaking ties; equality and hash use the name alone.
	 */
	private static class Item implements Comparable<Item>
	{
		public double score; 
		public String name;
		
		public Item(String name, double score)
		{
			this.name = name;
			this.score = score;
		}
		
		public boolean equals(Object o)
		{
			return this.name.equals(((Item) o).name);
		}

		@Override
		public int compareTo(Item o) {
			// Equal scores fall back to name order, so two items scored 80.0 order as "boots"
			// before "hat and gloves".
			if(score - o.score == 0)
				return name.compareTo(o.name);
			else
				return Double.compare(score, o.score);
		}
		
		public int hashCode()
		{
			return name.hashCode();
		}
	}
	
	/**
	 * Connects to a local MongoDB, fetches the "items" documents and copies every field of each
	 * into a JSONObject.
	 */
	public static ArrayList<JSONObject> matchingEntries() throws Exception
	{
		MongoClient mongo = new MongoClient( "localhost" , 27017 );
		DB db = mongo.getDB("hackdfw");
		DBCollection table = db.getCollection("items");
		BasicDBObject query = new BasicDBObject();
		// The query matches documents whose tag is any of the tags given; with no tags the query is
		// empty and matches every document.
		if(!tags.isEmpty())
			query.put("tag", new BasicDBObject("$in", tags));
		ArrayList<JSONObject> ret = new ArrayList<JSONObject>();
		DBCursor cursor = table.find(query);
		while(cursor.hasNext())
		{
			BSONObject cur = cursor.next();
			JSONObject next = new JSONObject();
			for(String s: cur.keySet())
				next.put(s, cur.get(s));
			ret.add(next);
		}
		cursor.close();
		mongo.close();
		return ret;
	}
	
	/**
	 * Each document carries parallel "item" and "score" arrays, and an item's total is summed
	 * across all matched documents.
	 */
	public static ArrayList<Item> scoredItems() throws Exception
	{
			HashMap<String, Double> map = new HashMap<String, Double>();
			ArrayList<JSONObject> tagObjects = matchingEntries();
			// Held as a double so the divisions below are not integer division.
			double size = tagObjects.size();
			for(JSONObject cur:tagObjects)
			{
				JSONArray namesArray = new JSONArray(cur.get("item").toString());
				JSONArray scoreArray = new JSONArray(cur.get("score").toString());
				for(int i=0; i<namesArray.length(); i++)
				{
					String curName = namesArray.getString(i);
					double curScore = scoreArray.getInt(i);
					// On first sighting, a score above 79 is kept whole and a lower one is divided
					// by the document count. Later sightings add score/size, so with 3 documents,
					// 60 then 90 gives 20 + 30 = 50.
					if(!map.containsKey(curName))
					{
						if(curScore > 79.0)
							map.put(curName, curScore);
						else
							map.put(curName, curScore/size);
					}
					else
						map.put(curName, map.get(curName) + curScore/size);
				}
			}
			ArrayList<Item> ret = new ArrayList<Item>();
			// Totals above 100 are capped at 100.
			for(String s: map.keySet())
				if(map.get(s).compareTo(100.0d) <= 0)
					ret.add(new Item(s, map.get(s)));
				else
					ret.add(new Item(s, 100.0d));
			
			
			return ret;
	}
	
	public static String fromFile(String filePath) throws Exception
    {
		Scanner sc = new Scanner(new File(filePath));
		StringBuilder sb = new StringBuilder();
		
		while(sc.hasNextLine()){
			// Lines are joined with no separator, which is enough for reading the JSON forecast.
			sb.append(sc.nextLine());
        }
        sc.close();
        
        return sb.toString();
    }
	
	/**
	 * Wind chill temperature; temp in F, windSpeed in mph. The formula holds only at or below 50F with
	 * wind of at least 3 mph; otherwise the temperature is returned as it is.
	 */
	public static double calcTemp(double temp, double windSpeed)
	{
		if(temp > 50 || windSpeed < 3)
			return temp;
		// With temp 30 and wind 10 mph this gives about 21.2.
		return 35.74 + (.6215*temp) - 35.75 * Math.pow(windSpeed, .16) + .4275 * temp* Math.pow(windSpeed,  .16);
	}
	
	public static String[] clothes = new String[]{"t-shirt", "shorts", "sandals", "hoodie", "jeans", "tennis-shoes", 
			"warm coat", "hat and gloves", "boots"};
	
	public static void generateWeatherItems(JSONObject forecast) throws Exception
	{
		// Only the first four forecast days are read, so the array must hold at least four.
		JSONArray forecastDay = forecast.getJSONObject("forecast").getJSONObject("simpleforecast").getJSONArray("forecastday");
		double[] avgTemps = new double[4];
		double[] avgRain = new double[4];
		double[] avgSnow = new double[4];
		
		double meanTemp=0;
		for(int i=0; i<4; i++)
		{
			JSONObject cur = forecastDay.getJSONObject(i);
			
			double wind = cur.getJSONObject("avewind").getDouble("mph");
			
			double low = cur.getJSONObject("low").getDouble("fahrenheit");
			// A reading within 1.1 of zero is moved one degree further from zero, so 0.5 becomes
			// 1.5; exactly 0 stays 0, since signum(0) is 0.
			if(Math.abs(low) < 1.1)
				low += Math.signum(low);
			
			double high = cur.getJSONObject("high").getDouble("fahrenheit");
			if(Math.abs(high) < 1.1)
				high += Math.signum(high);
			
			high = calcTemp(high, wind);
			low = calcTemp(low,wind);
				
			
			double avgTemp = (high+low)/2.0;
			
			double rain = cur.getJSONObject("qpf_allday").getDouble("in");
			
			double snow = cur.getJSONObject("snow_allday").getDouble("in");
			
			avgTemps[i] = avgTemp;
			meanTemp+=avgTemp;
			
			avgRain[i] = rain;
			avgSnow[i] = snow;
		}
		
		meanTemp/=4.0;
		messages.add(String.format("The average temperature will be %.1f including wind chill!", meanTemp));
		
		
		
		int start = 0;
		int end = 3;
		
		// Each band picks a slice of clothes. For example, a mean of 40 selects indices 3 to 8,
		// hoodie through boots.
		if(meanTemp > 76)
		{
			start = 0;
			end = 3;
		}
		else if(meanTemp > 64)
		{	
			end = 6;
		}
		else if (meanTemp > 50)
		{
			start = 3;
			end = 6;
		}
		else if(meanTemp > 30)
		{
			start = 3;
			end = 9;
		}
		else
		{
			start = 6;
			end = 9;
		}
		
		// For a six-wide slice, the first three go to tItemList at 80 and the last three to
		// sItemList at 40. Three-wide slices go entirely to tItemList.
		for(int i = start; i < end; i++)
			if(end-start == 6 && i > start + 2)
				sItemList.add(new Item(clothes[i], 40.0));
			else
				tItemList.add(new Item(clothes[i], 80.0));
		
		// Any day above 0.01 inch of snow adds the snow message and suppresses the rain check.
		boolean noSnow = true;
		for(int i=0; i< 4; i++)
		{
			if(avgSnow[i] > .01)
			{	
				messages.add("Snow expected, bring a snow coat!");
				noSnow= false;
				break;
			}
		}
		
		if(noSnow)
			for(int i=0; i<4; i++)
				if(avgRain[i] > .01)
				{
					messages.add("Rain expected, bring a rain coat!");
					break;
				}		
	}
	
	
}
