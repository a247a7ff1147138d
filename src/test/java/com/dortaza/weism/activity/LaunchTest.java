package com.dortaza.weism.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dortaza.weism.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Device;
import stubs.host.Start;
import stubs.server.StubServer;

/** The app as a user starts it: the launcher, a login, the main screen with its home box. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    @Test
    public void launcherLogsInToTheMainScreen() {
        Device device = new Device();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dortaza.weism");
        Activity login = device.launch(launch);
        assertEquals(LoginActivity.class, login.getClass());
        ((EditText) login.findViewById(R.id.login_username)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password)).setText("alice123");
        ((CheckBox) login.findViewById(R.id.login_agreement_checkbox)).setChecked(true);
        login.findViewById(R.id.login_login).performClick();

        Activity main = device.follow();
        assertEquals(NewMainActivity.class, main.getClass());
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_footer).getVisibility());
        // A member's home box is favourites: the footer panel opens with alice's favourite boards.
        assertTrue(device.waitUntil(() -> Start.describe(main).contains("Linux系统")));
    }
}
