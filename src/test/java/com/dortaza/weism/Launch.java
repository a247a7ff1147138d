package com.dortaza.weism;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import stubs.host.Device;
import stubs.server.StubServer;

/**
 * Test helper: the app as a user starts it, from the manifest's launcher activity, against the
 * stand-in server (seed users alice/alice123, bob/bob123, carol/carol123).
 */
public final class Launch {

    /** Call from @BeforeClass: the server must be up before Robolectric creates App. */
    public static void server() throws Exception {
        StubServer.start();
    }

    /** Puts the server back to its seed and opens the launcher activity (the login screen). */
    public static Activity start(Device device) {
        StubServer.reset();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return device.launch(launch);
    }

    /** Logs in through the login screen with the agreement ticked; returns the main screen. */
    public static Activity login(Device device, String user, String password) {
        Activity login = start(device);
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.login_agreement_checkbox)).setChecked(true);
        login.findViewById(R.id.login_login).performClick();
        return device.follow();
    }
}
