package com.dortaza.weism.data.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.dortaza.weism.Launch;
import com.dortaza.weism.util.Time;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Preferences' defaults, saving, the ranges of the settings and the update interval. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @BeforeClass
    public static void server() throws Exception {
        Launch.server();
    }

    private static SharedPreferences file() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("preferences_test", 0);
    }

    /** The preferences as the app reads them at its start. */
    private static Preferences load() {
        Preferences p = new Preferences(file());
        p.init();
        return p;
    }

    @Test
    public void defaultsOfAFreshInstall() {
        Preferences p = load();
        assertEquals(Preferences.HOMEPAGE_FAV, p.getDefaultHomepage());
        assertEquals(0, p.getSlidingDirection());
        assertEquals(8000, p.getNetworkTimeoutInMill());
        assertTrue(p.getSessionInfoUpdateEnabled());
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
        p.incFontSize();
        p.setShowAvatar(true);
        p.setTermMode(true);
        p.setShowSlidingAndPinHint(false);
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
        file().edit().putString("settings_network_timeout", "60").putString("settings_check_msg_intervals", "5")
                .putString("settings_recent_count", "100").putString("settings_font_size", "x").commit();
        Preferences p = load();
        assertEquals(20000, p.getNetworkTimeoutInMill());
        assertEquals(5 * 60 * 1000, p.getSessionInfoUpdateIntervalInMilliSeconds());
        assertEquals(16, p.getRecentCount());
        assertEquals(16, p.getFontSize());
        p.setNetworkTimeout(0);
        assertEquals(2000, p.getNetworkTimeoutInMill());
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
        load().setLastCheckedVersion("1.0");
        assertFalse(load().readyToAutoUpdate());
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
        file().edit().putLong("last_checked_time", Time.now() - days * 86400000L).commit();
    }
}
