package com.dortaza.weism;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.dortaza.weism.service.BackgroundService;
import com.dortaza.weism.service.TimerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/** App.onCreate, as the system runs it from the manifest, sets the whole app up. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void onCreateMakesTheDatabaseAndStartsTheServices() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertSame(app, App.getCurrentApplication());
        // The board table is seeded from R.raw.boards when the database is created.
        assertNotNull(app.getDB().getBoardInfo("Test"));
        ShadowApplication shadow = shadowOf((Application) app);
        assertEquals(BackgroundService.class.getName(),
                shadow.getNextStartedService().getComponent().getClassName());
        assertEquals(TimerService.class.getName(),
                shadow.getNextStartedService().getComponent().getClassName());
    }
}
