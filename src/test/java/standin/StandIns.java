package standin;

import java.io.IOException;

/**
 * The stand-in servers on the port the app's settings name, started once for all tests.
 */
public class StandIns {
	private static StandInServer server;

	public static StandInServer start() throws IOException {
		if (server == null) {
			server = new StandInServer(StandInServer.DEFAULT_PORT);
			server.start();
		}
		return server;
	}

	/** Stops the servers: the app then finds no service. */
	public static void stop() {
		if (server != null)
			server.stop();
		server = null;
	}
}
