/*
 * Drives the app's login path end to end against StubServer, which every test resets first so
 * settings such as capacity or ban do not carry into the next test. Logins go either through
 * UserManager, which reads the credentials from the preferences, or straight through
 * SmthHelper.login. Both answer through callbacks, so the helpers poll with Device.waitUntil
 * before they read a status. The server's own login counter, read over HTTP, shows how many logins
 * the app really made.
 */
package com.dortaza.weism.data.smth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortaza.weism.App;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.user.UserManager;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Device;
import stubs.server.StubServer;

/** The rules logins rest on: LoginHelper's retry and refusals, SmthHelper's login statuses. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {
    private final Device device = new Device();

    @BeforeClass
    public static void server() throws Exception {
        // Started once for the class; each test only resets it.
        StubServer.start();
    }

    @Before
    public void seed() {
        StubServer.reset();
    }

    /** Logs in as LoginActivity does: credentials to the preferences, then UserManager.login. */
    private Status logIn(String user, String password) {
        // relogIn's UserManager.login takes these stored credentials, so a later relogIn reuses
        // them.
        App.preferences().setUP(user, password);
        return relogIn();
    }

    /** Asks UserManager for a login with the stored credentials, as any gated call does. */
    private Status relogIn() {
        List<Status> got = new ArrayList<>();
        UserManager.getInstance().login((status, user) -> got.add(status));
        // A false result means no callback came, and the assert fails the test here rather than
        // letting get(0) throw.
        assertTrue(device.waitUntil(() -> !got.isEmpty()));
        return got.get(0);
    }

    /** True when a login is refused at once, without asking the site. */
    private boolean refusedAtOnce(Status expected) {
        List<Status> got = new ArrayList<>();
        UserManager.getInstance().login((status, user) -> got.add(status));
        // There is no wait here, so this is true only when the callback ran inside login with the
        // expected status. A login that goes to the site answers later, leaving got empty and the
        // result false.
        return got.size() == 1 && got.get(0) == expected;
    }

    private Status siteLogin(String user, String password) {
        Status[] got = new Status[1];
        // The sequence number and name are ignored, and the one-element array lets the lambda hand
        // its status out.
        SmthHelper.getInstance().login(user, password, (seq, status, name) -> got[0] = status);
        assertTrue(device.waitUntil(() -> got[0] != null));
        return got[0];
    }

    private static int logins(String user) throws Exception {
        // login_count is the site's record for that user, not app state, so it also counts logins
        // that the app retried on its own.
        try (InputStream in = new URL("http://www.vallanex.net/nForum/user/query/" + user + ".json").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getInt("login_count");
        }
    }

    @Test
    public void needLoginRetriesOnceAfterALogin() throws Exception {
        assertEquals(Status.STATUS_OK, logIn("alice", "alice123"));
        // Posting to a closed board answers "no right to post", which reads as "need login".
        Map<String, String> params = new HashMap<>();
        params.put("subject", "hi");
        params.put("content", "hi");
        List<Status> got = new ArrayList<>();
        SmthHelper.getInstance().simpleAction("http://m.vallanex.net/article/OldBoard/post", params, null,
                (seq, status, data) -> got.add(status));
        assertTrue(device.waitUntil(() -> !got.isEmpty()));
        // The caller still gets LOGIN_REQUIRED after the retry. The count of 2 is the first login
        // plus exactly one retried login, so the retry is not repeated.
        assertEquals(Status.STATUS_LOGIN_REQUIRED, got.get(0));
        assertEquals(2, logins("alice"));
    }

    @Test
    public void reLoginRefusedFor10sAfterAFailedLogin() {
        // With capacity 0, every login is answered as site full.
        StubServer.set("capacity=0");
        assertEquals(Status.STATUS_SITE_FULL, logIn("alice", "alice123"));
        long failed = System.currentTimeMillis();
        // Inside the window, UserManager replays the last failure without asking the site.
        assertTrue(refusedAtOnce(Status.STATUS_SITE_FULL));
        assertTrue(device.waitUntil(() -> System.currentTimeMillis() - failed >= 10000));
        // Reset before the retry, so a success proves the refusal expired after the 10 s waited
        // above.
        StubServer.reset();
        assertEquals(Status.STATUS_OK, relogIn());
    }

    @Test
    public void reLoginAlwaysRefusedAfterABadPassword() {
        assertEquals(Status.STATUS_INVALID_USER_PASSWORD, logIn("alice", "wrong"));
        long failed = System.currentTimeMillis();
        // The same 10 s as in the test above passes first, yet a bad password is still refused at
        // once.
        assertTrue(device.waitUntil(() -> System.currentTimeMillis() - failed >= 10000));
        assertTrue(refusedAtOnce(Status.STATUS_INVALID_USER_PASSWORD));
    }

    @Test
    public void loginStatusOfEachSiteAnswer() {
        // Site logins bypass UserManager, so no refusal window applies between these calls.
        assertEquals(Status.STATUS_INVALID_USER_PASSWORD, siteLogin("alice", "wrong"));
        assertEquals(Status.STATUS_OK, siteLogin("alice", "alice123"));
        StubServer.set("interval=60000");
        assertEquals(Status.STATUS_OK, siteLogin("alice", "alice123")); // "do not log in so often"
        // With alice already logged in, a capacity of 1 leaves no room for bob.
        StubServer.set("capacity=1");
        assertEquals(Status.STATUS_SITE_FULL, siteLogin("bob", "bob123"));
        StubServer.set("ban=127.0.0.*");
        // The ban setting maps to STATUS_LOGIN_FREQUENTLY, not to a user or password refusal.
        assertEquals(Status.STATUS_LOGIN_FREQUENTLY, siteLogin("bob", "bob123"));
        StubServer.reset();
    }
}
