/*
 * Drives the IP location setting end to end from a logged-in main screen. The first press of the
 * reading-settings button asks for confirmation and leaves the setting off, and the second press
 * turns it on. An opened thread then shows its origin with a location. The same IPDBHelper
 * instance is then queried directly for masked, full, loopback and non-address inputs. The helpers
 * find a fragment by type, poll visible rows for a text, and open a thread from the favourites
 * panel.
 */
package com.dortaza.weism.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dortaza.weism.App;
import com.dortaza.weism.Launch;
import com.dortaza.weism.R;
import com.dortaza.weism.fragment.FavoritesGridFragment;
import com.dortaza.weism.fragment.SimpleBoxFragment;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Device;

/**
 * Job 26, the poster's IP location: the reading setting downloads the IP database once (the
 * device stand-in plays the download manager), then origins show their location.
 * <p>
 * A sandbox of its own (the extra instrumented package only makes the configuration differ):
 * IPDBHelper and MyDownloadManager fix their folders when first loaded, once per process on a
 * device; in a sandbox shared with earlier tests they would hold other tests' folders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dortaza.weism.data.db")
public class IPDBHelperTest {
    @BeforeClass
    public static void server() throws Exception {
        Launch.server();
    }

    @Test
    public void ipLocationDownloadsTheDatabaseThenShowsWhereOriginsAre() {
        Device device = new Device();
        FragmentActivity main = (FragmentActivity) Launch.login(device, "alice", "alice123");
        // No IPDBHelper instance exists yet after login, before the setting is touched.
        assertNull(IPDBHelper.getInstance());
        shadowOf(main).clickMenuItem(R.id.menu_reading_settings);
        device.idle();
        Fragment settings = main.getSupportFragmentManager().findFragmentByTag("ReadingSettingsFragment");
        View button = settings.getView().findViewById(R.id.ip_address);
        button.performClick();
        // Confirming the dialog of the first press leaves the setting off; only the next press
        // turns it on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.idle();
        assertFalse(App.preferences().getIPAddress());

        button.performClick();
        assertTrue(App.preferences().getIPAddress());
        assertEquals("显示IP所在地", ShadowToast.getTextOfLatestToast());
        ((DialogFragment) settings).dismiss();
        TextView from = thread(device, main).findViewById(R.id.fromTV);
        // The origin keeps the masked last part of the address and adds its location in brackets.
        assertEquals("10.0.0.* (局域网)", from.getText().toString());

        // Range starts are signed 32-bit: addresses from 128.0.0.0 on are stored below zero.
        IPDBHelper db = IPDBHelper.getInstance();
        assertEquals("北京市 清华大学", db.getLocation("166.111.8.*"));
        assertEquals("上海市 中国教育网", db.getLocation("202.120.77.5"));
        assertEquals("本机地址", db.getLocation("127.0.0.1"));
        assertEquals("北京市", db.getLocation("127.0.0.0"));
        // A host name is not taken for an address.
        assertFalse(IPDBHelper.isIP("bbs.vallanex.net"));
    }

    /** Favourites panel, board 测试, thread Hello world: the opened thread screen. */
    private static Activity thread(Device device, FragmentActivity main) {
        // click only searches children that are currently laid out, so the board row and the
        // thread row must be on screen.
        AdapterView<?> grid = ((PullToRefreshGridView) fragment(main, FavoritesGridFragment.class).getView()
                .findViewById(R.id.all_items)).getRefreshableView();
        click(device, grid, "测试");
        click(device, fragment(main, SimpleBoxFragment.class).getListView(), "Hello world");
        Activity post = device.follow();
        assertTrue(device.waitUntil(() -> ((TextView) post.findViewById(R.id.fromTV)).length() > 0));
        return post;
    }

    private static void click(Device device, AdapterView<?> list, String text) {
        View[] row = new View[1];
        // Polls until a laid-out child row's text contains the wanted string; the loop does not
        // break, so the last matching child is the one clicked.
        assertTrue(device.waitUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) {
                    row[0] = list.getChildAt(i);
                }
            }
            return row[0] != null;
        }));
        // The id argument is 0; the position comes from the row itself.
        list.performItemClick(row[0], list.getPositionForView(row[0]), 0);
    }

    private static String texts(View view) {
        // A TextView contributes its own text and any other view an empty string; children follow
        // depth first, each after a '|'.
        StringBuilder sb = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append('|').append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        // A missing fragment fails the test here with its class name instead of returning null.
        throw new AssertionError("no " + type.getSimpleName());
    }
}
