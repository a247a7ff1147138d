/*
 * Robolectric tests of the search screen, each on a fresh simulated device logged in as a test
 * account, with the server started once per class. A test opens search from a pin or from a box's
 * search menu, fills the form and presses search through search, and then waits on hits. hits
 * reads the current box of the SearchFragment, so it counts the loaded results rather than the
 * drawn rows. A hit is opened with clickItem, and the thread screen is taken with device.follow.
 */
package com.dortaza.weism.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.dortaza.weism.Launch;
import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.GlobalBoxRegistry;
import com.dortaza.weism.data.messages.Reply;
import com.dortaza.weism.data.posts.SearchBox;
import com.dortaza.weism.data.posts.TitleSearchBox;
import com.dortaza.weism.fragment.SearchFragment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Device;
import stubs.host.Start;

/** Search (jobs 53 and 54): from the pinned search or a box's search menu to the hits and a thread. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    @BeforeClass
    public static void server() throws Exception {
        Launch.server();
    }

    private static void clickPin(Activity main, String globalId) {
        // The pin list is the box_list view of the fragment in fragment_root.
        ListView pins = (ListView) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_root).getView().findViewById(R.id.box_list);
        for (int i = 0; i < pins.getAdapter().getCount(); i++) {
            // Pins are matched by global id through GlobalBoxRegistry, not by their label.
            if (GlobalBoxRegistry.equals(globalId, (Box) pins.getAdapter().getItem(i))) {
                // The row view is built fresh from the adapter, so the pin need not be on screen.
                pins.performItemClick(pins.getAdapter().getView(i, null, pins), i, i);
                return;
            }
        }
        // No pin in the list has that global id.
        throw new AssertionError("no pin " + globalId);
    }

    /** alice's search screen, opened from the pinned search. */
    private static Activity openSearch(Device device) {
        // The global id names the pinned search entry; follow returns the screen that it opens.
        clickPin(Launch.login(device, "alice", "alice123"), "TYPE_GOTO:goto_search");
        return device.follow();
    }

    private static ListView items(Activity activity) {
        // all_items is a pull-to-refresh wrapper; the inner ListView holds the header rows and the
        // hits.
        return ((PullToRefreshListView) activity.findViewById(R.id.all_items)).getRefreshableView();
    }

    /** The shown hits (items of the current box). */
    private static int hits(Activity activity) {
        // Gives 0 before any search has made a box, so waits on a count see no null box.
        return fragment(activity).getCurrentBox() == null ? 0 : fragment(activity).getCurrentBox().list().size();
    }

    private static SearchFragment fragment(Activity activity) {
        return (SearchFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private static void clickItem(ListView list, int pos) {
        // Shifts the hit index by the header count to get the adapter position; the item id comes
        // from the adapter.
        int p = pos + list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getAdapter().getItemId(p));
    }

    /** Fills in the fields (board and user only when given, in advanced mode) and options, and searches. */
    private static void search(Activity s, String keyword, String board, String user, boolean title, boolean thread) {
        ((EditText) s.findViewById(R.id.menu_search_keyword)).setText(keyword);
        // A null board skips the advanced fields entirely, while an empty string still opens the
        // panel and sets both fields.
        if (board != null) {
            // The mode button toggles the panel, so it is pressed only when the panel is closed; a
            // second press would close it again.
            if (s.findViewById(R.id.search_advance_panel).getVisibility() != View.VISIBLE) {
                s.findViewById(R.id.menu_search_mode).performClick();
            }
            ((EditText) s.findViewById(R.id.menu_search_board)).setText(board);
            ((EditText) s.findViewById(R.id.menu_search_user)).setText(user);
        }
        ((CheckBox) s.findViewById(R.id.search_option_title)).setChecked(title);
        ((CheckBox) s.findViewById(R.id.search_option_thread)).setChecked(thread);
        // setChecked above sets each option's exact state rather than toggling it, so earlier
        // searches do not change these.
        s.findViewById(R.id.menu_search_search).performClick();
    }

    @Test
    public void searchesByAuthorFromTheirPostsAndOpensAnArchiveHit() {
        Device device = new Device();
        Activity main = Launch.login(device, "alice", "alice123");
        clickPin(main, "TYPE_USER_POST:alice");
        shadowOf(main).clickMenuItem(R.id.menu_search);
        Activity s = device.follow();
        // The user box's search opens in advanced mode with the author filled in.
        assertEquals(View.VISIBLE, s.findViewById(R.id.search_advance_panel).getVisibility());
        // The box's own user name is filled in as the author.
        assertEquals("alice", ((EditText) s.findViewById(R.id.menu_search_user)).getText().toString());

        // The author and board given here replace the ones that were filled in.
        search(s, "楼回复", "Test", "carol", false, false);
        // carol's replies 2, 6 and 10 in "Hello world", newest first, from the archive.
        assertTrue(device.waitUntil(() -> hits(s) == 3));
        // Index 0 of the current box's list is the first hit shown.
        Reply hit = (Reply) fragment(s).getCurrentBox().list().get(0);
        assertEquals("carol", hit.user());
        assertTrue(Start.describe(s).contains("第 10 楼回复"));

        // Opening a hit leads to the thread screen, whose start is checked below.
        clickItem(items(s), 0);
        Activity post = device.follow();
        assertEquals(PostActivity.class, post.getClass());
        assertTrue(device.waitUntil(() -> Start.describe(post).contains("大家好，这里是 Test 版。")));
    }

    @Test
    public void titleSearchWithinABoardOpensAThread() {
        Device device = new Device();
        Activity s = openSearch(device);
        // The empty user still sets the user field, because the board is given.
        search(s, "测试主题", "Test", "", true, true);
        // Thread starters only: the 24 threads, no "Re:" replies.
        assertTrue(device.waitUntil(() -> hits(s) == 24));
        assertTrue(fragment(s).getCurrentBox() instanceof TitleSearchBox);
        assertFalse(Start.describe(s).contains("Re: 测试主题"));

        // A hit opens once its text has loaded.
        assertTrue(device.waitUntil(() -> Start.describe(s).contains("这是第 24 个测试主题。")));
        clickItem(items(s), 0);
        Activity post = device.follow();
        assertTrue(device.waitUntil(() -> Start.describe(post).contains("这是第 24 个测试主题。")));
    }

    @Test
    public void failedSearchOffersATitleSearch() {
        Device device = new Device();
        Activity s = openSearch(device);
        search(s, "无此内容", null, null, false, false);
        // A search with no hits shows a dialog offering a title search.
        assertTrue(device.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s.getString(R.string.search_title_hint), shadowOf(offer).getMessage().toString());

        // Accepting ticks the title option and opens the advanced panel, and a toast asks for a
        // board.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.idle();
        assertTrue(((CheckBox) s.findViewById(R.id.search_option_title)).isChecked());
        assertEquals(View.VISIBLE, s.findViewById(R.id.search_advance_panel).getVisibility());
        assertEquals(s.getString(R.string.search_title_hint_board), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pinnedSearchOpensFromThePinList() {
        Device device = new Device();
        Activity s = openSearch(device);
        search(s, "Hello", null, null, true, true);
        assertTrue(device.waitUntil(() -> hits(s) == 1));
        // The global id of the current search box is kept to find its pin after going back.
        String pin = GlobalBoxRegistry.getGlobalId(fragment(s).getCurrentBox());
        shadowOf(s).clickMenuItem(R.id.menu_pin);
        // Back returns to the main screen, where the new pin must be listed.
        device.back();

        Activity main = device.current();
        clickPin(main, pin);
        assertTrue(device.waitUntil(() -> Start.describe(main).contains("大家好，这里是 Test 版。")));
    }

    @Test
    public void fieldsChooseTheSearchPath() {
        Device device = new Device();
        Activity s = openSearch(device);
        // Normal mode needs a keyword.
        search(s, "", null, null, false, false);
        assertEquals(s.getString(R.string.error_keyword_empty), ShadowToast.getTextOfLatestToast());
        // No box is made when the keyword is empty, so the fragment still has none.
        assertEquals(null, fragment(s).getCurrentBox());

        // Normal mode leaves out a board left in the closed panel: "顶一下" is found in six boards.
        s.findViewById(R.id.menu_search_mode).performClick();
        ((EditText) s.findViewById(R.id.menu_search_board)).setText("Linux");
        s.findViewById(R.id.menu_search_mode).performClick();
        search(s, "顶一下", null, null, false, false);
        assertTrue(device.waitUntil(() -> hits(s) == 6));

        // Title without a board searches the archive's titles in every board (22 "Re:" titles, 20 a page).
        search(s, "Re:", null, null, true, false);
        assertTrue(device.waitUntil(() -> hits(s) == 20));
        assertTrue(fragment(s).getCurrentBox() instanceof SearchBox);
        // Hits of this search carry an archive key.
        assertTrue(((Reply) fragment(s).getCurrentBox().list().get(0)).arKey() != null);

        // A search from the open panel closes it, and the next search is a normal one again.
        search(s, "顶一下", "Linux", "", false, false);
        assertTrue(device.waitUntil(() -> hits(s) == 1));
        // The panel is closed after the search even though search opened it.
        assertEquals(View.GONE, s.findViewById(R.id.search_advance_panel).getVisibility());
        search(s, "顶一下", null, null, false, false);
        assertTrue(device.waitUntil(() -> hits(s) == 6));
    }
}
