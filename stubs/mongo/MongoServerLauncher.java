/*
 * Stand-in for a MongoDB server, for manual runs: no served package has the server, so this starts
 * mongo-java-server (in memory) on localhost at the port given as the first argument (27017 if none)
 * and serves until the process is stopped.
 */
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoServerLauncher {
	public static void main(String... args) throws Exception {
		// Data is held in memory only and lost on stop, unlike MongoDB's disk storage.
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("localhost", args.length > 0 ? Integer.parseInt(args[0]) : 27017);
		System.out.println("mongo-java-server listening on " + server.getLocalAddress());
		Thread.currentThread().join();
	}
}
