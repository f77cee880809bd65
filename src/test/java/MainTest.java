/*
 * Tests Main against an in-memory MongoDB server that is loaded once with three tagged item
 * documents before any test and shut down after all of them. Some tests call Main.main with a JSON
 * argument, capture what it prints and parse the printed text as JSON. Other tests reset Main's
 * static message and item lists, then call generateWeatherItems directly with a forecast built
 * here, so the weather results can be checked without reading the forecast file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

// Needs the sample forecast at /home/appuser/hackdfw/weather.json (see README) and port 27017 free.
public class MainTest
{
	private static MongoServer server;
	private static ByteArrayOutputStream printed;

	@BeforeClass
	public static void startMongo()
	{
		// Main is expected to reach this server at the default MongoDB host and port, so the port
		// must be free before the tests start.
		server = new MongoServer(new MemoryBackend());
		server.bind("localhost", 27017);
		MongoClient mongo = new MongoClient("localhost", 27017);
		DBCollection items = mongo.getDB("hackdfw").getCollection("items");
		items.insert(doc("beach", Arrays.asList("sunscreen", "towel", "swimsuit", "snorkel", "cooler", "kite"), 95, 90, 85, 60, 40, 20));
		items.insert(doc("hiking", Arrays.asList("sunscreen", "backpack", "tent", "map", "compass", "poles"), 70, 88, 82, 50, 30, 10));
		// The ski document lists skis twice, each with a score of 90, which sets up the check that
		// a summed score is capped.
		items.insert(doc("ski", Arrays.asList("skis", "skis"), 90, 90));
		mongo.close();
	}

	@AfterClass
	public static void stopMongo()
	{
		server.shutdownNow();
	}

	/**
	 * Each name gets one score, given in the same order as the names.
	 */
	private static BasicDBObject doc(String tag, List<String> names, Integer... scores)
	{
		return new BasicDBObject("tag", tag).append("item", names).append("score", Arrays.asList(scores));
	}

	private static String run(String arg) throws Exception
	{
		PrintStream out = System.out;
		// The buffer is kept in a static field so that a test catching an exception from main can
		// still read what was printed before the throw.
		printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try
		{
			Main.main(new String[]{arg});
		}
		finally
		{
			// Restoring the original stream in finally keeps later output visible even when main
			// throws.
			System.setOut(out);
		}
		return printed.toString();
	}

	// Item is private to Main, so its names are read through reflection.
	private static String names(ArrayList<?> list) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for(Object item : list)
			sb.append(item.getClass().getField("name").get(item)).append(";");
		return sb.toString();
	}

	private static JSONObject forecast(double high, double low, double wind, double rain, double snow)
	{
		JSONObject day = new JSONObject().put("high", new JSONObject().put("fahrenheit", high))
				.put("low", new JSONObject().put("fahrenheit", low)).put("avewind", new JSONObject().put("mph", wind))
				.put("qpf_allday", new JSONObject().put("in", rain)).put("snow_allday", new JSONObject().put("in", snow));
		// The same day object fills all four forecast days, so every day carries identical values.
		return new JSONObject().put("forecast", new JSONObject().put("simpleforecast",
				new JSONObject().put("forecastday", Arrays.asList(day, day, day, day))));
	}

	private static void generate(JSONObject forecast) throws Exception
	{
		// Resetting Main's static lists first means each check sees only the output of this one
		// call.
		Main.messages = new ArrayList<String>();
		Main.tItemList = new ArrayList<>();
		Main.sItemList = new ArrayList<>();
		Main.generateWeatherItems(forecast);
	}

	@Test
	public void packingListScoresItemsOfEveryTagAndSplitsAtTen() throws Exception
	{
		String out = run("{\"tags\":[\"beach\",\"hiking\"]}");
		for(String key : new String[]{"messages", "titems", "tscores", "sitems", "sscores"})
			assertTrue(key, out.contains("\"" + key + "\" :"));
		JSONObject ret = new JSONObject(out);
		// Sunscreen appears under both tags (95 and 70) and is expected at 100, while snorkel's
		// stored 60 is expected as 30.
		assertEquals("[\"sunscreen\",\"towel\",\"backpack\",\"swimsuit\",\"tent\",\"t-shirt\",\"shorts\",\"sandals\","
				+ "\"snorkel\",\"map\",\"cooler\",\"compass\",\"kite\"]", ret.getJSONArray("titems").toString());
		assertEquals("[100,90,88,85,82,80,80,80,30,25,20,15,10]", ret.getJSONArray("tscores").toString());
		assertEquals("[\"tennis-shoes\",\"jeans\",\"hoodie\",\"poles\"]", ret.getJSONArray("sitems").toString());
		assertEquals("[40,40,40,5]", ret.getJSONArray("sscores").toString());
	}

	@Test
	public void repeatedItemIsCappedAtOneHundred() throws Exception
	{
		JSONObject ret = new JSONObject(run("{\"tags\":[\"ski\"]}"));
		assertEquals("skis", ret.getJSONArray("titems").getString(0));
		assertEquals(100, ret.getJSONArray("tscores").getInt(0));
	}

	@Test
	public void argumentWithoutTagsThrowsBeforePrinting() throws Exception
	{
		try
		{
			run("{}");
			// fail throws an AssertionError, which the JSONException catch does not swallow.
			fail("no tags accepted");
		}
		catch(JSONException expected)
		{
			assertEquals("", printed.toString());
		}
	}

	@Test
	public void coldForecastGivesWindChillSnowAndThreeItemBand() throws Exception
	{
		generate(forecast(40, 20, 10, 0.3, 0.5));
		// Only the snow message is expected, even though this forecast also has 0.3 inches of
		// rain.
		assertEquals(Arrays.asList("The average temperature will be 21.2 including wind chill!",
				"Snow expected, bring a snow coat!"), Main.messages);
		assertEquals("warm coat;hat and gloves;boots;", names(Main.tItemList));
		assertEquals("", names(Main.sItemList));
		// With high and low both at 20 and no wind, the reported temperature stays at 20.0.
		generate(forecast(20, 20, 0, 0, 0));
		assertEquals("The average temperature will be 20.0 including wind chill!", Main.messages.get(0));
	}

	@Test
	public void mildForecastGivesRainAndSplitsSixItemBand() throws Exception
	{
		generate(forecast(80, 62, 5, 0.2, 0));
		// The average of 80 and 62 is 71, and a 5 mph wind leaves it unchanged at 71.0.
		assertEquals(Arrays.asList("The average temperature will be 71.0 including wind chill!",
				"Rain expected, bring a rain coat!"), Main.messages);
		assertEquals("t-shirt;shorts;sandals;", names(Main.tItemList));
		assertEquals("hoodie;jeans;tennis-shoes;", names(Main.sItemList));
	}
}
