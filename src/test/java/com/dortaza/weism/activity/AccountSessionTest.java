/*
 * Drives account and session flows end to end. Each test opens the launcher screen on a new
 * Device, acts on real views, and checks the app's state (preferences, UserManager, toasts,
 * started activities). It also checks the server's view of a user, which it reads over HTTP
 * alongside the app. Launch.start puts the server back to its seed for every test. waitUntil
 * guards every check that depends on a network answer arriving later.
 */
package com.dortaza.weism.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.dortaza.weism.App;
import com.dortaza.weism.Launch;
import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.smth.LoginHelper;
import com.dortaza.weism.data.user.UserManager;
import com.dortaza.weism.preference.Preference;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Device;

/** Account and session (JOBS.md jobs 1-7), from the launcher against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountSessionTest {
    /**
     * Once per class, so the app's start-up requests find a server to answer them.
     */
    @BeforeClass
    public static void server() throws Exception {
        Launch.server();
    }

    /** The server's view of a user (user/query), read beside the app. */
    private static JSONObject user(String id) {
        // Fetches the user's query record as JSON without a session of its own. Any I/O or parse
        // failure becomes an IllegalStateException, so the test fails at once.
        try (InputStream in = new URL("http://www.vallanex.net/nForum/user/query/" + id + ".json").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * optBoolean gives false when the field is absent.
     */
    private static boolean online(String id) {
        return user(id).optBoolean("is_online");
    }

    /**
     * Takes the next started activity from the application's record and returns its data URI. Each
     * call consumes one, so link tests read them in click order.
     */
    private static String nextUrl() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
    }

    @Test
    public void logInWithNameAndPassword() {
        Device device = new Device();
        Activity main = Launch.login(device, "alice", "alice123");
        assertEquals(NewMainActivity.class, main.getClass());
        assertTrue(online("alice"));
        // The saved login state is the logged one, not just the screen change.
        assertEquals(LoginHelper.State.STATE_LOGGED, App.preferences().getLoginState());
    }

    @Test
    public void loginErrorsAndAnEmptyName() {
        Device device = new Device();
        Activity login = Launch.start(device);
        EditText name = login.findViewById(R.id.login_username);
        EditText password = login.findViewById(R.id.login_password);
        name.setText("alice");
        password.setText("alice123");
        login.findViewById(R.id.login_login).performClick();
        device.idle();
        // With the agreement unticked, the click only shows the agreement toast; idle runs the
        // pending work first.
        assertEquals(login.getString(R.string.privacy_agreement_error), ShadowToast.getTextOfLatestToast());

        ((CheckBox) login.findViewById(R.id.login_agreement_checkbox)).setChecked(true);
        password.setText("wrong");
        login.findViewById(R.id.login_login).performClick();
        // A wrong password waits for the server's refusal to reach the toast. Afterwards no
        // activity may have started and the user stays offline.
        assertTrue(device.waitUntil(() -> login.getString(R.string.error_bad_up).equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(online("alice"));

        // An empty name is taken as the guest.
        name.setText("");
        password.setText("");
        login.findViewById(R.id.login_login).performClick();
        assertEquals(NewMainActivity.class, device.follow().getClass());
        assertTrue(UserManager.getInstance().isGuest());
    }

    @Test
    public void guestLogin() {
        Device device = new Device();
        Activity login = Launch.start(device);
        ((CheckBox) login.findViewById(R.id.login_agreement_checkbox)).setChecked(true);
        login.findViewById(R.id.login_guest_login).performClick();
        Activity main = device.follow();
        assertEquals(NewMainActivity.class, main.getClass());
        assertTrue(UserManager.getInstance().isGuest());
        // A guest's main screen hides the friends shortcut and offers registration instead.
        assertEquals(View.GONE, main.findViewById(R.id.sliding_quick_friends).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.sliding_quick_register).getVisibility());
    }

    @Test
    public void resumeASavedSessionAndReLoginSilently() {
        Launch.login(new Device(), "alice", "alice123");
        // The app starts again from what it saved; meanwhile the site dropped the session.
        RuntimeEnvironment.getApplication().onCreate();
        Device device = new Device();
        Launch.start(device);
        Activity main = device.follow();
        assertEquals(NewMainActivity.class, main.getClass());
        // The main screen's first call for alice is refused: the app logs in once by itself.
        assertTrue(device.waitUntil(() -> user("alice").optInt("login_count") == 1));
        // Logged again only through that silent login, since the saved session was refused.
        assertTrue(UserManager.getInstance().isLogged());
    }

    @Test
    public void registerLink() {
        Device device = new Device();
        Activity login = Launch.start(device);
        login.findViewById(R.id.login_register).performClick();
        // Confirms the dialog the register link shows; only then is the registration page opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.idle();
        assertEquals("http://www.vallanex.net/nForum/#!reg", nextUrl());
    }

    @Test
    public void privacyAndHomePageLinks() {
        Device device = new Device();
        Activity login = Launch.start(device);
        login.findViewById(R.id.login_agreement_hint).performClick();
        // Read straight after each click, so the two links' activities are not mixed up.
        assertEquals("http://www.app-home.example/app/privacy", nextUrl());
        login.findViewById(R.id.login_weism_home).performClick();
        assertEquals("http://www.app-home.example/app", nextUrl());
    }

    @Test
    public void logOutThreeWays() {
        Device device = new Device();
        // From the "More" screen.
        Activity main = Launch.login(device, "alice", "alice123");
        shadowOf(main).clickMenuItem(R.id.menu_more);
        ListView more = device.follow().findViewById(R.id.fragment);
        int row = 0;
        // Finds the logout row by preference key rather than a fixed position.
        while (!((Preference) more.getAdapter().getItem(row)).getKey().equals("more_settings_logout")) {
            row++;
        }
        // Builds the row's view and clicks it as a tap on that row would.
        more.performItemClick(more.getAdapter().getView(row, null, more), row, row);
        Activity login = device.follow();
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(device.waitUntil(() -> !online("alice")));

        // From the pinned logout in the sliding menu, after logging in again with the kept fields.
        login.findViewById(R.id.login_login).performClick();
        ListView pins = device.follow().findViewById(R.id.box_list);
        // The logout shortcut is the last pinned box in the sliding menu's list.
        int last = pins.getAdapter().getCount() - 1;
        assertEquals("goto_logout", ((Box) pins.getAdapter().getItem(last)).boxId());
        pins.performItemClick(pins.getAdapter().getView(last, null, pins), last, last);
        login = device.follow();
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(device.waitUntil(() -> !online("alice")));

        // A guest's login button in the sliding menu goes back to the login screen.
        login.findViewById(R.id.login_guest_login).performClick();
        // Goes through the guest's main screen to its login shortcut.
        device.follow().findViewById(R.id.sliding_quick_login).performClick();
        assertEquals(LoginActivity.class, device.follow().getClass());
    }

    @Test
    public void quitByPressingBackTwice() {
        Device device = new Device();
        Activity main = Launch.login(device, "alice", "alice123");
        // The double-back setting "exit and log out".
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("settings_double_back", "1").commit();
        // Makes the app read the value just written.
        App.preferences().reload();
        device.back(); // closes the footer panel
        device.back();
        // The first back after the panel only warns with the quit toast and leaves the screen
        // open.
        assertEquals(main.getString(R.string.quit_weism), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        device.back();
        // The next back finishes the screen and logs out, so no activity remains current and the
        // server shows the user offline.
        assertTrue(device.waitUntil(() -> device.current() == null));
        assertFalse(online("alice"));
    }
}
