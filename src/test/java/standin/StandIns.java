package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The stand-in servers on the port the app's settings name, started once for all tests.
 */
public class StandIns {
	private static StandInServer server;

	public static StandInServer start() throws IOException {
		// One server for all tests; a second start returns it.
		if (server == null) {
			server = new StandInServer(StandInServer.DEFAULT_PORT);
			server.start();
		}
		return server;
	}

	/** Runs the main looper until the condition holds, as the app's threads answer. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Advances the main looper so answers posted to it run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	/** Stops the servers: the app then finds no service. */
	public static void stop() {
		if (server != null)
			server.stop();
		// Cleared so a later start makes a new one.
		server = null;
	}
}
