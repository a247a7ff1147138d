/*
 * Drives the app through Robolectric from its login screen to browse boards and read threads, and
 * checks what each screen shows once background loads finish. Each test logs in through the shared
 * Device, which returns the activities that clicks start and waits for queued work. Tests then
 * reach the main screen's footer tabs and fragments through helpers that find fragments by class
 * and click adapter rows. freshApp runs before and after every test to reset static caches, so
 * posts, board lists or a pending index fetch from one test cannot reach the next. Assertions read
 * text snapshots of the window or joined row titles, so most of them poll with device.waitUntil
 * rather than read once.
 */
package com.dortaza.weism.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.dortaza.weism.Launch;
import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.BaseBoxItem;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.BoardInfoManager;
import com.dortaza.weism.data.posts.BoardManager;
import com.dortaza.weism.data.posts.Post;
import com.dortaza.weism.data.posts.SingleOrderedBoard;
import com.dortaza.weism.data.posts.TermModeBoard;
import com.dortaza.weism.fragment.AllBoardsGridFragment;
import com.dortaza.weism.fragment.AllCategoriesGridFragment;
import com.dortaza.weism.fragment.BaseBoxFragment;
import com.dortaza.weism.fragment.HotGridFragment;
import com.dortaza.weism.fragment.ReadingSettingsFragment;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;

import stubs.host.Device;
import stubs.host.Start;

/** Browsing boards and reading threads (jobs 8 to 16), from the launcher against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * JUnit builds a new test instance for each test method, so every test starts with its own
     * Device.
     */
    private final Device device = new Device();
    /**
     * Assigned by each test after login; the helpers fragment, tab, list and box read it, so a
     * test must set it before calling any of them.
     */
    private Activity main;

    /**
     * Runs once for the class, before any test logs in.
     */
    @BeforeClass
    public static void server() throws Exception {
        Launch.server();
    }

    /**
     * A fresh process: no posts or board lists kept by the app's singletons from other tests, and no
     * board index fetch left pending by an earlier test's App (its answer never comes); a phone the
     * user taps is in touch mode.
     */
    @Before
    @After
    public void freshApp() throws Exception {
        Post.clearCache();
        BoardManager.getInstance().clearNormalBoard();
        // getDeclaredField matches the private field by name, so renaming mBoardsPending in
        // BoardInfoManager makes setup throw NoSuchFieldException and fails every test here.
        Field pending = BoardInfoManager.class.getDeclaredField("mBoardsPending");
        pending.setAccessible(true);
        // The value must be a Long because the field is set to 0L through reflection; a field of
        // another type makes Field.set throw IllegalArgumentException.
        pending.set(BoardInfoManager.getInstance(), 0L);
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    @Test
    public void guestHomeIsTopTen() {
        // The agreement box is ticked before the guest button is clicked, which is the order a
        // user follows on the login screen.
        Activity login = Launch.start(device);
        ((CheckBox) login.findViewById(R.id.login_agreement_checkbox)).setChecked(true);
        login.findViewById(R.id.login_guest_login).performClick();
        // follow returns the activity that the guest click started, which is the main screen.
        main = device.follow();
        assertTrue(waitFor(main, "Hello world"));
        assertTrue(texts(main).contains("水木十大"));
        // Turned, the screen shows the same list again.
        main = device.rotate();
        // rotate returns the recreated activity, so main is reassigned before the list is checked
        // again.
        assertTrue(waitFor(main, "Hello world"));
    }

    @Test
    public void hotListsOpenTheirThreads() {
        main = Launch.login(device, "alice", "alice123");
        GridView hot = tab(R.id.menu_hot_boards, HotGridFragment.class);
        click(hot, 9);
        // titles renders the rows as a List.toString such as "[内核编译问题, 泛型问题, ...]", so startsWith
        // with an unclosed bracket checks only the first titles, in order.
        assertTrue(device.waitUntil(() -> titles(list()).startsWith("[内核编译问题, 泛型问题")));
        assertTrue(texts(main).contains("电脑技术"));
        click(hot, 0);
        assertTrue(device.waitUntil(() -> titles(list()).startsWith("[Hello world")));
        // Opening a thread starts a separate PostActivity, and follow hands it back for the
        // content check.
        click(list(), 1);
        Activity post = device.follow();
        assertEquals(PostActivity.class, post.getClass());
        assertTrue(waitFor(post, "大家好，这里是 Test 版。"));
    }

    @Test
    public void allTopsOpenFirstSectionAndItsPosts() {
        main = Launch.login(device, "alice", "alice123");
        click(tab(R.id.menu_hot_boards, HotGridFragment.class), 10);
        assertTrue(waitFor(main, "Hello world"));
        assertTrue(texts(main).contains("各种十大"));
        // getChildAt counts the views laid out on screen, not adapter positions, so this is the
        // second row currently attached to the list.
        View first = list().getChildAt(1);
        ListView posts = (ListView) first.findViewById(R.id.postsLV);
        assertEquals(View.VISIBLE, posts.getVisibility());
        // Clicking the section row collapses its embedded posts list from VISIBLE to GONE; click
        // still works on the hidden list because it builds row 0 through the adapter.
        list().performItemClick(first, 1, 0);
        assertEquals(View.GONE, posts.getVisibility());
        click(posts, 0);
        Activity post = device.follow();
        assertTrue(waitFor(post, "大家好，这里是 Test 版。"));
    }

    @Test
    public void allBoardsFilterRefreshAndTypedBoard() {
        main = Launch.login(device, "alice", "alice123");
        GridView all = tab(R.id.menu_all_boards, AllBoardsGridFragment.class);
        View panel = fragment(AllBoardsGridFragment.class).getView();
        // The count is taken before the refresh, so the wait needs a fresh log entry rather than
        // accepting the fetch that login already made.
        int fetched = indexFetches();
        panel.findViewById(R.id.menu_board_refresh).performClick();
        assertTrue(device.waitUntil(() -> indexFetches() > fetched && all.getAdapter().getCount() == 8));
        EditText filter = (EditText) panel.findViewById(R.id.menu_board_filter);
        filter.setText("lin");
        // The filter "lin" leaves only Linux, so the match ignores case and keeps boards whose
        // names contain the text.
        assertTrue(device.waitUntil(() -> names(all).equals("[Linux]")));

        filter.setText("Java");
        // Enter with a full board name opens that board in the main screen, which is why thread
        // titles and the board's title appear afterwards.
        filter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(waitFor(main, "泛型问题"));
        assertTrue(texts(main).contains("Java语言"));
    }

    @Test
    public void categoryTreeOpensSubSectionsAndBoards() {
        main = Launch.login(device, "alice", "alice123");
        GridView tree = tab(R.id.menu_all_categories, AllCategoriesGridFragment.class);
        // The top level of the category tree holds 11 entries; position 9 leads to a level with
        // two entries, and menu_up returns to it from Java.
        assertEquals(11, tree.getAdapter().getCount());
        click(tree, 9);
        assertTrue(device.waitUntil(() -> names(tree).equals("[ProgramLang, Linux]")));
        click(tree, 0);
        assertTrue(device.waitUntil(() -> names(tree).equals("[Java]")));
        fragment(AllCategoriesGridFragment.class).getView().findViewById(R.id.menu_up).performClick();
        assertTrue(device.waitUntil(() -> names(tree).equals("[ProgramLang, Linux]")));
        click(tree, 1);
        assertTrue(waitFor(main, "内核编译问题"));
    }

    @Test
    public void boardListPagesDownAndOpensAThread() {
        main = Launch.login(device, "alice", "alice123");
        openBoard("Test");
        ListView rows = list();
        assertTrue(device.waitUntil(() -> rows.getAdapter().getCount() == 22));
        // The first page holds 22 adapter rows, and no board rule post appears among the normal
        // threads.
        assertFalse(titles(rows).contains("版规"));
        // The next-screen button pages down; near the end of the list the next page is loaded.
        PullToRefreshListView pull = (PullToRefreshListView) fragment(BaseBoxFragment.class).getView().findViewById(R.id.all_items);
        // The loop stops after 10 clicks, so a list that never reaches 27 rows fails at the
        // assertEquals below instead of spinning forever.
        for (int i = 0; i < 10 && rows.getAdapter().getCount() < 27; i++) {
            main.findViewById(R.id.menu_box_next_screen).performClick();
            // Each click waits until the refresh ends so that page loads do not overlap; a false
            // result is ignored here and only the final count decides.
            device.waitUntil(() -> !pull.isRefreshing());
        }
        assertEquals(27, rows.getAdapter().getCount());
        click(rows, 1);
        Activity post = device.follow();
        assertTrue(waitFor(post, "大家好，这里是 Test 版。"));
    }

    @Test
    public void threadOrderAndTermModeChooseTheBoardKind() {
        main = Launch.login(device, "alice", "alice123");
        // Clicking this hint before the board opens makes it load as a SingleOrderedBoard with 27
        // rows, against 22 in the default mode.
        main.findViewById(R.id.hint_weibo_settings).performClick();
        openBoard("Test");
        assertTrue(device.waitUntil(() -> list().getAdapter().getCount() == 27));
        assertTrue(box() instanceof SingleOrderedBoard);
        assertTrue(titles(list()).startsWith("[Hello world, 测试主题 24"));

        // Term mode wins over thread order: the open board is reloaded as a term-mode list.
        shadowOf(main).clickMenuItem(R.id.menu_reading_settings);
        // idle lets the menu's fragment transaction run, so the lookup on the next line finds
        // ReadingSettingsFragment.
        device.idle();
        fragment(ReadingSettingsFragment.class).getView().findViewById(R.id.term_mode).performClick();
        // The box is checked right after the click with no wait, so the switch to TermModeBoard
        // happens on the click itself, before the reload finishes.
        assertTrue(box() instanceof TermModeBoard);
        assertTrue(device.waitUntil(() -> titles(list()).startsWith("[Re: Hello world")));
    }

    @Test
    public void boardModesShowDigestMarkedAndPinned() {
        main = Launch.login(device, "alice", "alice123");
        openBoard("Test");
        assertTrue(device.waitUntil(() -> list().getAdapter().getCount() == 22));
        shadowOf(main).clickMenuItem(R.id.menu_board_g);
        Activity board = device.follow();
        // The mode screen is a separate activity, so its list comes from that activity's own
        // fragment, not from the main screen's helpers.
        ListView rows = ((BaseBoxFragment) ((FragmentActivity) board).getSupportFragmentManager()
                .findFragmentById(R.id.fragment)).getListView();
        assertTrue(device.waitUntil(() -> titles(rows).equals("[Hello world, 测试主题 24, 测试主题 18, 测试主题 12, 测试主题 6]")));
        assertTrue(texts(board).contains("[文摘区]测试"));
        board.findViewById(R.id.menu_board_m).performClick();
        assertTrue(device.waitUntil(() -> titles(rows).equals("[测试主题 24, 测试主题 16, 测试主题 8]")));
        assertTrue(texts(board).contains("[保留区]测试"));
        board.findViewById(R.id.menu_board_top).performClick();
        assertTrue(device.waitUntil(() -> titles(rows).equals("[[公告] 测试版版规]")));
        board.findViewById(R.id.menu_board_normal).performClick();
        assertTrue(device.waitUntil(() -> titles(rows).startsWith("[Hello world, 测试主题 24")));
        // Returning to normal mode leaves the pinned rule post out again, just as on first load.
        assertFalse(titles(rows).contains("版规"));
    }

    @Test
    public void archiveLinkOpensTheBrowser() {
        main = Launch.login(device, "alice", "alice123");
        openBoard("Test");
        assertTrue(device.waitUntil(() -> list().getAdapter().getCount() == 22));
        shadowOf(main).clickMenuItem(R.id.menu_board_xpath);
        Intent[] browser = new Intent[1];
        // The one-slot array lets the lambda keep the intent it polled, since
        // getNextStartedActivity removes each intent it returns.
        assertTrue(device.waitUntil(() -> (browser[0] = shadowOf(main).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        assertEquals("http://www.vallanex.net/bbs0an.php?path=/groups/sec0/Test", browser[0].getDataString());
    }

    @Test
    public void threadPagesAndReopensAtTheReadingPosition() {
        main = Launch.login(device, "alice", "alice123");
        openBoard("Test");
        ListView rows = list();
        // More than 2 rows guarantees that position 1 exists to click.
        assertTrue(device.waitUntil(() -> rows.getAdapter().getCount() > 2));
        click(rows, 1);
        Activity post = device.follow();
        ListView replies = (ListView) post.findViewById(R.id.all_items);
        // Both pages: the post and 12 replies, with 3 headers and 2 footers.
        assertTrue(device.waitUntil(() -> replies.getAdapter().getCount() == 17));
        // Selecting position 14 scrolls to the last replies, and that scroll becomes the reading
        // position checked when the thread is reopened.
        replies.setSelection(14);
        device.idle();
        assertTrue(texts(post).contains("第 12 楼回复"));
        device.back();

        click(rows, 1);
        Activity again = device.follow();
        assertTrue(waitFor(again, "第 12 楼回复"));
        device.back();

        // A new process reads the position from the database: it opens at page 2.
        Post.clearCache();
        click(rows, 1);
        Activity later = device.follow();
        assertTrue(waitFor(later, "第 12 楼回复"));
        ListView laterReplies = (ListView) later.findViewById(R.id.all_items);
        // Only page 2 is loaded at first, giving 8 adapter rows against 17 for both pages; the
        // prepend header then loads page 1 back in.
        assertEquals(8, laterReplies.getAdapter().getCount());
        later.findViewById(R.id.click_to_prepend_header).performClick();
        assertTrue(device.waitUntil(() -> laterReplies.getAdapter().getCount() == 17));
    }

    // ---- helpers

    private static String texts(Activity activity) {
        // Start.describe produces one text snapshot of the activity, which the checks search with
        // contains.
        return Start.describe(activity);
    }

    private boolean waitFor(Activity activity, String text) {
        return device.waitUntil(() -> texts(activity).contains(text));
    }

    private <T extends Fragment> T fragment(Class<T> kind) {
        // Returns the first fragment of the given class, or throws AssertionError with the class
        // name so a failing test shows what was missing.
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(f)) {
                return kind.cast(f);
            }
        }
        throw new AssertionError("no " + kind.getSimpleName());
    }

    /** Opens a footer tab and returns its grid. */
    private GridView tab(int tab, Class<? extends Fragment> kind) {
        main.findViewById(tab).performClick();
        // idle lets the tab's fragment transaction commit before its view is looked up.
        device.idle();
        View grid = fragment(kind).getView().findViewById(R.id.all_items);
        // The tab's all_items view is either a plain GridView or a PullToRefreshGridView, whose
        // inner grid is unwrapped.
        return grid instanceof GridView ? (GridView) grid : ((PullToRefreshGridView) grid).getRefreshableView();
    }

    /** Types a board name into the all-boards filter and presses Enter. */
    private void openBoard(String name) {
        tab(R.id.menu_all_boards, AllBoardsGridFragment.class);
        EditText filter = (EditText) fragment(AllBoardsGridFragment.class).getView().findViewById(R.id.menu_board_filter);
        filter.setText(name);
        filter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private ListView list() {
        return fragment(BaseBoxFragment.class).getListView();
    }

    private Object box() {
        return fragment(BaseBoxFragment.class).getCurrentBox();
    }

    private static void click(AdapterView<?> view, int position) {
        // The row is built through the adapter with no convertView, so positions that are not laid
        // out on screen can be clicked too.
        View item = view.getAdapter().getView(position, null, view);
        view.performItemClick(item, position, view.getAdapter().getItemId(position));
    }

    /** The titles of the rows a list holds, its headers and footers left out. */
    private static String titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only BaseBoxItem rows are kept, so header and footer entries that the adapter
            // reports with getItem drop out of the list.
            if (list.getAdapter().getItem(i) instanceof BaseBoxItem) {
                titles.add(((BaseBoxItem) list.getAdapter().getItem(i)).title());
            }
        }
        return titles.toString();
    }

    private static String names(GridView grid) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Every grid item is cast to BoardInfo, so a grid that holds other item types throws
            // ClassCastException here.
            sb.append(i > 0 ? ", " : "").append(((BoardInfo) grid.getAdapter().getItem(i)).board);
        }
        return sb.append("]").toString();
    }

    /** The all-boards index requests the app has made, as its network worker logs them. */
    private static int indexFetches() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Counts log lines whose message starts with the index address; the number only grows,
            // which lets allBoardsFilterRefreshAndTypedBoard detect a new fetch by comparing
            // before and after.
            n += item.msg.startsWith("http://www.boardindex.example/boards.php") ? 1 : 0;
        }
        return n;
    }
}
