package com.dortaza.weism.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.dortaza.weism.Launch;
import com.dortaza.weism.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Device;
import stubs.host.Start;

/** The app as a user starts it: the launcher, a login, the main screen with its home box. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @BeforeClass
    public static void server() throws Exception {
        Launch.server();
    }

    @Test
    public void launcherLogsInToTheMainScreen() {
        Device device = new Device();
        assertEquals(LoginActivity.class, Launch.start(device).getClass());

        Activity main = Launch.login(device, "alice", "alice123");
        assertEquals(NewMainActivity.class, main.getClass());
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_footer).getVisibility());
        // A member's home box is favourites: the footer panel opens with alice's favourite boards.
        assertTrue(device.waitUntil(() -> Start.describe(main).contains("Linux系统")));
    }
}
