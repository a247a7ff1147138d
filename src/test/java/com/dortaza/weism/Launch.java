package com.dortaza.weism;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dortaza.weism.data.messages.Mail;
import com.dortaza.weism.data.posts.BoardManager;
import com.dortaza.weism.util.LRUCache;

import java.lang.reflect.Field;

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

    /**
     * Puts the server back to its seed and opens the launcher activity (the login screen). Each
     * start is a new process, as on a device: the boxes BoardManager keeps are dropped, for a box
     * whose answer was lost when an earlier test ended would wait for it in vain, and so are the
     * mails Mail keeps, for a fresh seed's mail has the same key (box, time in seconds, sender) as
     * one an earlier test read in the same second, and shown from the cache it is never fetched,
     * so the server never marks it read.
     */
    public static Activity start(Device device) {
        StubServer.reset();
        try {
            Field boards = BoardManager.class.getDeclaredField("mBoardCache");
            boards.setAccessible(true);
            ((LRUCache<?, ?>) boards.get(BoardManager.getInstance())).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Mail.getGlobalCache().evictAll();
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
