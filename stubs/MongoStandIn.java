// Stand-in for the MongoDB server, so that Program runs where none can be installed: it serves
// de.bwaldvogel's mongo-java-server (memory backend) on localhost:27017 and loads the documents
// of a JSON array file (args[0], e.g. data/items.json) into hackdfw.items, then serves until killed.
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn
{
	public static void main(String[] args) throws Exception
	{
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("localhost", 27017);
		JSONArray docs = new JSONArray(Files.readString(Path.of(args[0])));
		MongoClient mongo = new MongoClient("localhost", 27017);
		DBCollection items = mongo.getDB("hackdfw").getCollection("items");
		for(int i = 0; i < docs.length(); i++)
			items.insert(BasicDBObject.parse(docs.getJSONObject(i).toString()));
		mongo.close();
		System.out.println("MongoDB stand-in on localhost:27017 with " + docs.length() + " documents in hackdfw.items");
		// Blocks forever; the memory backend loses all documents when the process ends, unlike a
		// real MongoDB server.
		Thread.currentThread().join();
	}
}
