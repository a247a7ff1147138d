/*
 * Robolectric tests of the settings screens and app-level actions, each starting from a login on a
 * fresh simulated device, with the server started once per class. Screens are reached by menu item
 * or by preference key through the open overloads, and a screen opened by a click is taken with
 * device.follow. Intents that leave the app are read one at a time with started, in the order they
 * were started. Preference rows are found by key with tapKey in the first list view on the screen.
 * Text is looked up with find, which needs the view shown, or findAny, which does not.
 */
package com.dortaza.weism.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dortaza.weism.App;
import com.dortaza.weism.Launch;
import com.dortaza.weism.R;
import com.dortaza.weism.data.smth.LoginHelper;
import com.dortaza.weism.fragment.ReadingSettingsFragment;
import com.dortaza.weism.net.MyDownloadManager;
import com.dortaza.weism.service.TimerService;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Device;
import stubs.host.Start;

/** Settings and app-level jobs (JOBS.md 55-65), each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit builds a new instance for each test, so each test runs on its own device.
     */
    private final Device device = new Device();

    @BeforeClass
    public static void server() throws Exception {
        Launch.server();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void readingSettingsRedrawTheOpenBoard() {
        Activity main = board();
        TextView title = (TextView) find(main.getWindow().getDecorView(), "内核编译问题");
        // The default title size is 16; one press of the increase button makes it 17.
        assertEquals(16f, title.getTextSize(), 0.01);
        View panel = readingSettings(main);
        panel.findViewById(R.id.font_size_inc).performClick();
        panel.findViewById(R.id.last_reply).performClick();
        // Waits for the redraw, seen when a name the old rows showed leaves the screen.
        assertTrue(device.waitUntil(() -> !Start.describe(main).contains("bob")));
        // The title view is looked up again, since the redraw may replace the row views.
        title = (TextView) find(main.getWindow().getDecorView(), "内核编译问题");
        assertEquals(17f, title.getTextSize(), 0.01);
        // The full-text-reply toggle is a button of the panel too.
        panel.findViewById(R.id.full_text_reply).performClick();
        assertEquals(main.getString(R.string.reading_settings_reply_force_expand_no), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nightModeReloadsTheScreenDarkWithItsBoard() {
        Activity main = board();
        readingSettings(main).findViewById(R.id.night_mode).performClick();
        // Night mode opens a new main screen with the dark theme, so the followed activity is
        // checked rather than main.
        Activity dark = device.follow();
        assertEquals(NewMainActivity.class, dark.getClass());
        assertEquals(R.style.ThemeDark, dark.getThemeResId());
        assertTrue(device.waitUntil(() -> Start.describe(dark).contains("内核编译问题")));
    }

    @Test
    public void firstRunPresetIsOfferedOnce() {
        Activity main = Launch.login(device, "alice", "alice123");
        View hint = main.findViewById(R.id.hint_layout);
        // The first-run hint shows after the first login; its preset button hides it and turns on
        // avatars and thread order.
        assertEquals(View.VISIBLE, hint.getVisibility());
        main.findViewById(R.id.hint_weibo_settings).performClick();
        assertEquals(View.GONE, hint.getVisibility());
        assertTrue(App.preferences().getShowAvatar());
        assertTrue(App.preferences().getThreadOrder());
        // The next start must not show the hint again, because the choice was stored.
        Launch.start(device);
        assertEquals(View.GONE, device.follow().findViewById(R.id.hint_layout).getVisibility());
    }

    @Test
    public void appSettingsChangeDirectionAndHomePage() {
        Activity main = Launch.login(device, "alice", "alice123");
        Activity settings = open(main, R.id.menu_settings);
        assertEquals(AndroidPreferenceActivity.class, settings.getClass());
        choose(settings, "settings_sliding_direction", 1);
        // Entry 1 of the sliding direction is the right side, applied at once to the open settings
        // screen.
        assertEquals(SlidingMenu.RIGHT, ((BaseActivity) settings).getSlidingMenu().getMode());
        choose(settings, "settings_default_homepage", 1);
        tapKey(settings, "settings_preload_hot_board");
        device.back();
        // A new main screen opens on the top ten, titles only, with its menu on the right.
        Launch.start(device);
        Activity top = device.follow();
        assertEquals(SlidingMenu.RIGHT, ((BaseActivity) top).getSlidingMenu().getMode());
        assertTrue(device.waitUntil(() -> Start.describe(top).contains("Hello world")));
    }

    @Test
    public void moreAndSquareEntriesOpenTheirScreens() {
        Activity main = Launch.login(device, "alice", "alice123");
        main.findViewById(R.id.sliding_quick_square).performClick();
        Activity square = device.follow();
        // assertOpens compares only the started intent's target class; the screen is not followed.
        assertOpens(square, "square_all_boards", BoardListActivity.class);
        assertOpens(square, "square_all_categories", BoardListActivity.class);
        assertOpens(square, "square_search", SearchActivity.class);
        assertOpens(square, "square_friendlinks", FriendLinksActivity.class);
        device.back();

        Activity more = open(main, R.id.menu_more);
        // The more screen's action bar title is the more tab's label.
        assertEquals(main.getString(R.string.tab_more), title(more));
        assertOpens(more, "more_my_favorites", BoardListActivity.class);
        assertOpens(more, "more_my_friends", AllUsersActivity.class);
        assertOpens(more, "more_info_boxes", InfoBoxesActivity.class);
        assertOpens(more, "more_data_manager_draft", DraftsActivity.class);
        assertOpens(more, "more_settings", AndroidPreferenceActivity.class);
        assertOpens(more, "more_about", CommonPreferenceActivity.class);
        tapKey(more, "more_settings_logout");
        // Logging out starts the login screen and finishes the more screen.
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(more.isFinishing());
    }

    @Test
    public void clearingTmpAndImageCacheEmptiesThem() throws Exception {
        Activity more = open(Launch.login(device, "alice", "alice123"), R.id.menu_more);
        File tmp = new File(App.getCurrentApplication().getTmpPath("/share.jpg"));
        // createNewFile returns false when the file already exists, so a leftover file fails the
        // test here.
        assertTrue(tmp.createNewFile());
        tapKey(more, "more_data_manager_clear_tmp");
        confirm();
        // Clearing finishes asynchronously; the done toast marks its end, and only then is the
        // file checked.
        assertTrue(device.waitUntil(() -> more.getString(R.string.clear_tmp_done).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(tmp.exists());
        File image = new File(App.getCurrentApplication().getExternalPath("/cache/a"));
        assertTrue(image.createNewFile());
        tapKey(more, "more_data_manager_clear_cache");
        confirm();
        assertTrue(device.waitUntil(() -> more.getString(R.string.clear_cache_done).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(image.exists());
    }

    @Test
    public void updateCheckByHandAndOnStartFindNothingNewer() {
        Activity main = Launch.login(device, "alice", "alice123");
        // The start's timed check is stored, so the next start does not check again.
        assertTrue(prefs().getLong("last_checked_time", 0) > 0);
        Activity about = open(open(main, R.id.menu_more), "more_about");
        // The about screen shows the version number.
        assertTrue(Start.describe(about).contains("1.0"));
        tapKey(about, "more_about_update");
        assertEquals(about.getString(R.string.no_new_version), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackRatingAndSharing() {
        Activity main = Launch.login(device, "alice", "alice123");
        // Nothing from the report item is checked; the next started intent read must be the
        // rating's market link.
        shadowOf(main).clickMenuItem(R.id.more_about_report);
        shadowOf(main).clickMenuItem(R.id.more_about_rating);
        assertEquals("market://details?id=com.dortaza.weism", started().getDataString());
        // findAny matches the exact label even in a hidden view, so the share entry need not be
        // shown.
        findAny(main.getWindow().getDecorView(), main.getString(R.string.share_weism)).performClick();
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.share_weism_description), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void friendLinksListAndOpenTheSites() {
        Activity main = Launch.login(device, "alice", "alice123");
        main.findViewById(R.id.sliding_quick_square).performClick();
        Activity links = open(device.follow(), "square_friendlinks");
        assertTrue(device.waitUntil(() -> Start.describe(links).contains("微水木的介绍与下载")));
        ListView list = links.findViewById(R.id.all_items);
        // Clicks row 0 built fresh from the adapter; the wait below needs the refreshing label
        // gone and the entries shown again.
        list.getAdapter().getView(0, null, list).performClick();
        String refreshing = links.getString(R.string.pull_to_refresh_refreshing_label);
        assertTrue(device.waitUntil(() -> !Start.describe(links).contains(refreshing)
                && Start.describe(links).contains("微水木的介绍与下载")));
        // tap climbs from the link's text to its list row and clicks that row.
        tap(links, "水木社区");
        assertEquals("http://www.vallanex.net/", started().getDataString());
    }

    @Test
    public void browserShowsTheAboutPage() {
        Activity main = Launch.login(device, "alice", "alice123");
        Activity browser = open(open(open(main, R.id.menu_more), "more_about"), "more_about_us");
        assertEquals(BrowserActivity.class, browser.getClass());
        assertEquals(browser.getString(R.string.more_about_us), title(browser));
        WebView web = (WebView) browser.findViewById(R.id.webview);
        // The browser loads the app's home page for the about entry.
        assertEquals("http://www.app-home.example/app", shadowOf(web).getLastLoadedUrl());
        // Market links leave the browser for the market app.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=x"));
        assertEquals("market://details?id=x", started().getDataString());
        // Other http links stay in the web view, so the client returns false.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.vallanex.net/"));
    }

    @Test
    public void downloadEndsInANotificationThatOpensTheFile() throws Exception {
        Activity main = Launch.login(device, "alice", "alice123");
        // Runs before the download starts, so the download uses a manager built with this test's
        // App.
        freshDownloadManager();
        // Showing where IPs are needs the IP database: the app offers to download it.
        readingSettings(main).findViewById(R.id.ip_address).performClick();
        confirm();
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the finished download has posted a notification.
        assertTrue(device.waitUntil(() -> shadowOf(nm).size() > 0));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notification's content intent is the saved intent that views the file.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        File zip = new File(open.getData().getPath());
        assertEquals(App.getCurrentApplication().getDownloadPath("/qqwry.zip"), zip.getPath());
        // The downloaded zip is not empty.
        assertTrue(zip.length() > 0);
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void settingsScreenStopsTheMessageCheckAndAppliesTheTimeout() {
        Activity settings = open(Launch.login(device, "alice", "alice123"), R.id.menu_settings);
        // Turns the message check off; the timer service is stopped once the screen closes.
        tapKey(settings, "settings_check_msg_enable");
        tapKey(settings, "settings_network_timeout");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(android.R.id.edit)).setText("30");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.idle();
        // Out of range: the longest timeout, 20 s, applies at once.
        assertEquals(20000, App.preferences().getNetworkTimeoutInMill());
        device.back();
        // The stopped service is read after back has closed the settings screen.
        assertEquals(TimerService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStoppedService().getComponent().getClassName());
        assertFalse(App.preferences().getSessionInfoUpdateEnabled());
    }

    @Test
    public void doubleBackSettingLogsOutAndQuits() {
        Activity main = Launch.login(device, "alice", "alice123");
        // Entry 1 of the double-back setting makes the backs below log out and quit.
        choose(open(main, R.id.menu_settings), "settings_double_back", 1);
        device.back();
        device.back(); // closes the footer panel
        device.back();
        device.back();
        // Logged out, and the login screen below closes too.
        assertTrue(device.waitUntil(() -> device.current() == null));
        assertFalse(LoginHelper.getInstance().isLogged());
    }

    // ------------------------------------------------------------------ helpers

    /** alice's main screen with her board Linux open. */
    private Activity board() {
        Activity main = Launch.login(device, "alice", "alice123");
        // Its Chinese name is the server's or, when an earlier test's App had no server, the seed's.
        assertTrue(device.waitUntil(() -> find(main.getWindow().getDecorView(), "Linux") != null));
        // Taps the board's row in the list that shows it.
        tap(main, "Linux");
        assertTrue(device.waitUntil(() -> Start.describe(main).contains("内核编译问题")));
        return main;
    }

    /** Opens the reading settings panel from the overflow menu; returns its view. */
    private View readingSettings(Activity main) {
        shadowOf(main).clickMenuItem(R.id.menu_reading_settings);
        device.idle();
        // The reading settings panel is a dialog fragment tagged with its class's simple name; its
        // view holds the controls.
        DialogFragment panel = (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag(ReadingSettingsFragment.class.getSimpleName());
        return panel.getView();
    }

    private Activity open(Activity from, int menuItem) {
        // Both open overloads click first, then follow the screen the click started.
        shadowOf(from).clickMenuItem(menuItem);
        return device.follow();
    }

    private Activity open(Activity from, String key) {
        tapKey(from, key);
        return device.follow();
    }

    private void assertOpens(Activity screen, String key, Class<?> target) {
        tapKey(screen, key);
        assertEquals(target.getName(), started().getComponent().getClassName());
    }

    private static String title(Activity screen) {
        // Reads the action bar title set by the screen.
        return ((BaseActivity) screen).getSupportActionBar().getTitle().toString();
    }

    private static Intent started() {
        // Each call takes the next started intent from the application's shadow, oldest first.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps the row of a list that shows a text starting with text. */
    private static void tap(Activity activity, String text) {
        View row = find(activity.getWindow().getDecorView(), text);
        // Climbs to the row directly under the adapter view; if no ancestor is an AdapterView, the
        // climb fails with a cast error.
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        // The item id comes from the adapter at the row's position.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Taps the preference row with key, of the app's own or the platform's preference screens. */
    private static void tapKey(Activity activity, String key) {
        // Uses the first ListView found depth-first under the window, which on these screens is
        // the preference list.
        ListView list = (ListView) findList(activity.getWindow().getDecorView());
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Each item must be a platform or an app preference; any other item fails the cast.
            String k = item instanceof android.preference.Preference ? ((android.preference.Preference) item).getKey()
                    : ((com.dortaza.weism.preference.Preference) item).getKey();
            if (key.equals(k)) {
                // Clicks with a null view, passing the index as both position and id.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Picks the entry at index in the list dialog of a list preference. */
    private void choose(Activity settings, String key, int index) {
        tapKey(settings, key);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the entry at index in the dialog's list, passing the index as both position and
        // id.
        dialog.getListView().performItemClick(null, index, index);
        // The list preference closes its dialog from a callback of the dialog's window, which is
        // never attached here.
        dialog.dismiss();
        device.idle();
    }

    private void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirms the newest dialog with its positive button; callers wait or idle themselves.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static android.content.SharedPreferences prefs() {
        // The default shared preferences of the test's application, read directly.
        return android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** MyDownloadManager is built once per JVM with the App of its time; a test's App gets its own. */
    private static void freshDownloadManager() throws Exception {
        Constructor<MyDownloadManager> c = MyDownloadManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        // The singleton field is named sInstance; setting it to a new instance from the private
        // constructor replaces the one built earlier.
        Field f = MyDownloadManager.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, c.newInstance());
    }

    /** The first shown text view whose text starts with text. */
    private static View find(View view, String text) {
        // isShown needs the view and every ancestor visible, so hidden copies of the text are
        // skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().startsWith(text)) {
            return view;
        }
        return view instanceof ViewGroup ? findIn((ViewGroup) view, text, true) : null;
    }

    private static View findAny(View view, String text) {
        // Exact match of the whole text, hidden views included.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        return view instanceof ViewGroup ? findIn((ViewGroup) view, text, false) : null;
    }

    private static View findIn(ViewGroup group, String text, boolean shown) {
        for (int i = 0; i < group.getChildCount(); i++) {
            // Children are searched depth-first in order and the first match wins; the flag keeps
            // the recursion on one of the two matchers.
            View v = shown ? find(group.getChildAt(i), text) : findAny(group.getChildAt(i), text);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static View findList(View view) {
        // Depth-first, so the first ListView in child order is returned, or null when there is
        // none.
        if (view instanceof ListView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = findList(((ViewGroup) view).getChildAt(i));
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }
}
