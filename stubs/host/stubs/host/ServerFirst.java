package stubs.host;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import stubs.server.StubServer;

/**
 * Starts the stand-in server when the test run starts, before Robolectric creates the first App
 * (App.onCreate already fetches the board index), so no test sees an app that started offline
 * because of the order the tests ran in. Registered as a listener in the pom's surefire setup.
 */
public class ServerFirst extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        StubServer.start();
    }
}
