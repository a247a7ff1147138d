/*
 * Tests Preferences, which wraps a SharedPreferences file and reads its values in init(), the step
 * the app runs at start. Settings tests use a separate "preferences_test" file and write raw
 * strings into it to check clamping and fallbacks. The credential and session tests use the app's
 * default file, which App.preferences().setUP writes to. The last test logs in through UserManager
 * and reuses the saved cookies in a new worker, as the next start would.
 */
package com.dortaza.weism.data.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.dortaza.weism.App;
import com.dortaza.weism.Launch;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.smth.LoginHelper;
import com.dortaza.weism.net.HttpWorker;
import com.dortaza.weism.net.HttpWorkerFactory;
import com.dortaza.weism.util.Time;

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

/**
 * Preferences' defaults, saving, the ranges of the settings and the update interval; the
 * credentials and session the app keeps in its preferences between runs.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @BeforeClass
    public static void server() throws Exception {
        // Starts the server once for the class through Launch. The session test still resets it
        // before logging in.
        Launch.server();
    }

    private static SharedPreferences file() {
        // Mode 0 is Context.MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("preferences_test", 0);
    }

    /** The preferences as the app reads them at its start. */
    private static Preferences load() {
        return load(file());
    }

    private static Preferences load(SharedPreferences file) {
        // Each load builds a new Preferences and calls init(), so it sees whatever was last
        // committed to the file, not an earlier object's in-memory state.
        Preferences p = new Preferences(file);
        p.init();
        return p;
    }

    /** The app's own preferences file. */
    private static SharedPreferences stored() {
        // This is the file setUP writes to. The credential tests read it through load(stored()).
        return android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void defaultsOfAFreshInstall() {
        Preferences p = load();
        assertEquals(Preferences.HOMEPAGE_FAV, p.getDefaultHomepage());
        assertEquals(0, p.getSlidingDirection());
        assertEquals(8000, p.getNetworkTimeoutInMill());
        assertTrue(p.getSessionInfoUpdateEnabled());
        // The default interval is 2 minutes, which is 120000 ms.
        assertEquals(2 * 60 * 1000, p.getSessionInfoUpdateIntervalInMilliSeconds());
        assertEquals(Preferences.DOUBLE_BACK_DEFAULT, p.getDoubleBackSetting());
        assertEquals(0, p.getTheme());
        assertEquals(16, p.getFontSize());
        assertEquals(2, p.getLineSpacing());
        assertFalse(p.getShowAvatar());
        assertFalse(p.getPreloadBoard());
        assertTrue(p.getPreloadHotBoard());
        assertTrue(p.getLastReply());
        assertTrue(p.getReplyButton());
        assertTrue(p.getShowSlidingAndPinHint());
        // Never checked: the first start checks for an update.
        assertTrue(p.readyToAutoUpdate());
    }

    @Test
    public void savedValuesComeBackOnTheNextStart() {
        Preferences p = load();
        p.setTheme(1);
        // One step takes the font size from its default of 16 to 17, as the later assertion
        // checks.
        p.incFontSize();
        p.setShowAvatar(true);
        p.setTermMode(true);
        p.setShowSlidingAndPinHint(false);
        // save() commits the changes, so the second load reads the values back from the same file.
        p.save();
        Preferences again = load();
        assertEquals(1, again.getTheme());
        assertEquals(17, again.getFontSize());
        assertTrue(again.getShowAvatar());
        assertTrue(again.getTermMode());
        assertFalse(again.getShowSlidingAndPinHint());
    }

    @Test
    public void valuesAreKeptInTheirRanges() {
        // Raw values are read and clamped. A timeout of "60" s is capped at 20000 ms, an interval
        // of "5" is read as 5 minutes, a recent count of 100 is capped at 16, and an unparsable
        // font size of "x" falls back to 16.
        file().edit().putString("settings_network_timeout", "60").putString("settings_check_msg_intervals", "5")
                .putString("settings_recent_count", "100").putString("settings_font_size", "x").commit();
        Preferences p = load();
        assertEquals(20000, p.getNetworkTimeoutInMill());
        assertEquals(5 * 60 * 1000, p.getSessionInfoUpdateIntervalInMilliSeconds());
        assertEquals(16, p.getRecentCount());
        assertEquals(16, p.getFontSize());
        // A timeout of 0 is raised to the 2000 ms floor.
        p.setNetworkTimeout(0);
        assertEquals(2000, p.getNetworkTimeoutInMill());
        // incFontSize returns false once nothing more can be added, so this loop ends at the
        // ceiling of 30. The decLineSpacing loop below ends at 0 the same way.
        while (p.incFontSize()) {
        }
        assertEquals(30, p.getFontSize());
        while (p.decLineSpacing()) {
        }
        assertEquals(0, p.getLineSpacing());
        // Brightness is kept per theme, within 1..255; the system's is -1.
        p.setBrightness(300);
        p.setTheme(1);
        p.setBrightness(0);
        assertEquals(1, p.getBrightness());
        p.setTheme(0);
        assertEquals(255, p.getBrightness());
        p.setBrightnessSystem(true);
        assertEquals(-1, p.getBrightness());
    }

    @Test
    public void updateCheckWaitsItsIntervalAcrossStarts() {
        // Recording a checked version also records the check time, so a new load is not ready
        // until the interval has passed.
        load().setLastCheckedVersion("1.0");
        assertFalse(load().readyToAutoUpdate());
        // A check one day ago is ready under the default interval. With "7" it is not. With "0" it
        // is never ready, even after 30 days.
        checkedDaysAgo(1);
        assertTrue(load().readyToAutoUpdate());
        file().edit().putString("settings_auto_update_interval", "7").commit();
        assertFalse(load().readyToAutoUpdate());
        // 0: never
        file().edit().putString("settings_auto_update_interval", "0").commit();
        checkedDaysAgo(30);
        assertFalse(load().readyToAutoUpdate());
    }

    private static void checkedDaysAgo(int days) {
        // The multiplication is done in long: 30 days is 2592000000 ms, which would overflow an
        // int.
        file().edit().putLong("last_checked_time", Time.now() - days * 86400000L).commit();
    }

    @Test
    public void passwordStoredEncryptedOrReadFromTheOldPlainKey() {
        // The password is kept under password2_<user> in a form that is neither empty nor contains
        // the plain text. It still loads back as the plain password.
        App.preferences().setUP("alice", "alice123");
        String stored = stored().getString("password2_alice", "");
        assertFalse(stored.isEmpty() || stored.contains("alice123"));
        assertEquals("alice", load(stored()).getUsername());
        assertEquals("alice123", load(stored()).getPassword());

        // This mimics the older layout: a current user, a comma-separated user set and a plain
        // password_<user> key. bob has no password2_bob, so getPassword falls back to the plain
        // key.
        stored().edit().putString("current_user", "bob").putString("username_set", "alice,bob")
                .putString("password_bob", "bob123").commit();
        assertEquals("bob123", load(stored()).getPassword());
    }

    @Test
    public void savedSessionComesBackWithCookiesTheSiteAccepts() {
        StubServer.reset();
        Device device = new Device();
        List<Status> got = new ArrayList<>();
        App.preferences().setUP("alice", "alice123");
        // The callback only records the status. The assertions below read what the login saved to
        // the default file.
        UserManager.getInstance().login((status, user) -> got.add(status));
        assertTrue(device.waitUntil(() -> !got.isEmpty()));

        Preferences prefs = load(stored());
        // The logged-in state has been persisted, so a new Preferences read at start sees it.
        assertEquals(LoginHelper.State.STATE_LOGGED, prefs.getLoginState());
        // The client of the next start is built from these cookies (NetService).
        Object[] session = new Object[1];
        // The cookies saved by the login build a new worker. The session call answers with alice's
        // id only if the server accepts those cookies.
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
