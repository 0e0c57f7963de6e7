/*
 * Starts one StandInServer on the first call and returns it ever after, ignoring later ports;
 * synchronized so two first calls cannot start two.
 */
package standin;

import java.io.IOException;

/**
 * The one stand-in server of a test run. The tests' runner keeps this package out of Robolectric's
 * sandboxes, so every sandbox gets the same server.
 */
public final class TestServer {
    private static StandInServer server;

    private TestServer() {
    }

    public static synchronized StandInServer on(int port) throws IOException {
        if (server == null) {
            server = StandInServer.start(port);
        }
        return server;
    }
}
