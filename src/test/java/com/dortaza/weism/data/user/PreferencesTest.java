package com.dortaza.weism.data.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.dortaza.weism.App;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.smth.LoginHelper;
import com.dortaza.weism.net.HttpWorker;
import com.dortaza.weism.net.HttpWorkerFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Device;
import stubs.server.StubServer;

/** The credentials and session the app keeps in its preferences between runs. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    private static SharedPreferences stored() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** What the next start of the app reads back. */
    private static Preferences nextStart() {
        Preferences prefs = new Preferences(stored());
        prefs.init();
        return prefs;
    }

    @Test
    public void passwordStoredEncryptedOrReadFromTheOldPlainKey() {
        App.preferences().setUP("alice", "alice123");
        String stored = stored().getString("password2_alice", "");
        assertFalse(stored.isEmpty() || stored.contains("alice123"));
        assertEquals("alice", nextStart().getUsername());
        assertEquals("alice123", nextStart().getPassword());

        stored().edit().putString("current_user", "bob").putString("username_set", "alice,bob")
                .putString("password_bob", "bob123").commit();
        assertEquals("bob123", nextStart().getPassword());
    }

    @Test
    public void savedSessionComesBackWithCookiesTheSiteAccepts() {
        StubServer.reset();
        Device device = new Device();
        List<Status> got = new ArrayList<>();
        App.preferences().setUP("alice", "alice123");
        UserManager.getInstance().login((status, user) -> got.add(status));
        assertTrue(device.waitUntil(() -> !got.isEmpty()));

        Preferences prefs = nextStart();
        assertEquals(LoginHelper.State.STATE_LOGGED, prefs.getLoginState());
        // The client of the next start is built from these cookies (NetService).
        Object[] session = new Object[1];
        HttpWorkerFactory.createWorker(prefs.getCookies()).get(null,
                "http://www.vallanex.net/nForum/user/ajax_session.json", HttpWorker.Args.jsonArgs(),
                new HttpWorker.OnHttpDoneListener() {
                    @Override
                    public void onHttpDone(HttpWorker.Response response) {
                        session[0] = response.entity;
                    }

                    @Override
                    public void onProgress(int fraction) {
                    }
                });
        assertTrue(device.waitUntil(() -> session[0] != null));
        assertEquals("alice", ((JSONObject) session[0]).optString("id"));
    }
}
