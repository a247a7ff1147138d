/*
 * Robolectric tests that drive the reading screens of the app on a simulated device logged in as a
 * test account, with the server started once per class. Each test starts from the main screen
 * stored in main, and the helpers chain board, thread, replies and reply to reach a thread and
 * scroll a reply to the top. Loading is asynchronous, so rows are found by their visible text
 * through row and texts, and device.waitUntil polls until the wanted row or count appears. Screens
 * opened by a click are picked up with device.follow, and the cached boards are cleared after each
 * test so no reading mode carries over.
 */
package com.dortaza.weism.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortaza.weism.App;
import com.dortaza.weism.Launch;
import com.dortaza.weism.R;
import com.dortaza.weism.data.messages.Reply;
import com.dortaza.weism.data.posts.BoardManager;
import com.dortaza.weism.fragment.BaseBoxFragment;
import com.dortaza.weism.fragment.FavoritesGridFragment;
import com.dortaza.weism.fragment.RecentBoxesGridFragment;
import com.dortaza.weism.fragment.SimpleBoxFragment;
import com.dortaza.weism.fragment.TextFragment;
import com.dortaza.weism.image.newloader.SessionDownloader;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Device;
import uk.co.senab.photoview.PhotoView;

/**
 * Jobs 17-25 from the app's start: one author's posts, jumping from an article to its place in
 * the thread (locator and archive id), related posts, recent posts and boards, opening and
 * expanding items, the image gallery and its actions, attachment lists. The seed's Linux thread
 * has bob's long reply with a photo and a file.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingExtrasTest {
    private Device device;
    private Activity main;

    @BeforeClass
    public static void server() throws Exception {
        Launch.server();
    }

    /**
     * Boards stay cached across the tests of a JVM, in the class an earlier test's reading mode
     * chose: Launch.start drops them before each test, and they are dropped after it.
     */
    @Before
    public void login() {
        // Both fields are replaced before every test; the helpers navigate from main, the screen
        // login returns.
        device = new Device();
        main = Launch.login(device, "alice", "alice123");
    }

    @After
    public void dropBoards() {
        BoardManager.getInstance().clearNormalBoard();
    }

    @Test
    public void byUserShowsOnlyThatAuthorsReplies() {
        Activity post = thread("测试", "Hello world");
        // Waits for at least 12 replies so that the row index used next exists.
        ListView replies = replies(post, 12);
        // Index 1 is the second reply; scrolling it to the top makes it child 0, the row whose
        // context menu is opened.
        View carol = reply(replies, 1);
        assertTrue(texts(carol).contains("carol"));
        contextMenu(replies, carol, "只看此作者");

        Activity byUser = device.follow();
        ListView list = replies(byUser, 3);
        assertTrue(texts(byUser.getWindow().getDecorView()).contains("carol:Hello world"));
        // Adapter count minus header and footer rows is the number of replies; exactly 3 means no
        // other author's reply is listed.
        assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        for (int i = 0; i < 3; i++) {
            Reply r = (Reply) list.getAdapter().getItem(list.getHeaderViewsCount() + i);
            assertEquals("carol", r.user());
            // Worked floors: i = 0, 1, 2 gives 2, 6 and 10, every fourth floor starting at floor
            // 2.
            assertEquals(2 + 4 * i, r.floor());
        }
    }

    @Test
    public void articleOfTermModeJumpsToItsPageOfTheThread() {
        ListView articles = termModeBoard("测试", "bob");
        View bob = row(articles, "bob");
        assertTrue(texts(bob).contains("Re: Hello world"));
        // The first tap opens the article in place, and the row with the floor link appears only
        // after that load, hence the wait.
        click(articles, bob);
        assertTrue(device.waitUntil(() -> row(articles, "第 11 楼回复") != null));

        click(articles, row(articles, "第 11 楼回复"));
        Activity post = device.follow();
        ListView replies = replies(post, 3);
        Reply first = (Reply) replies.getAdapter().getItem(replies.getHeaderViewsCount());
        Reply shown = (Reply) replies.getAdapter().getItem(replies.getFirstVisiblePosition());
        // The first reply after the headers is floor 10 while the first visible position is floor
        // 11, so the page is loaded from its start but scrolled to the article's own floor.
        assertEquals(10, first.floor());
        assertEquals(11, shown.floor());
        // A page that does not start at the thread's first floor must show the header for loading
        // the floors before it.
        assertEquals(View.VISIBLE, post.findViewById(R.id.click_to_prepend_header).getVisibility());
    }

    @Test
    public void archiveHitOfAReplyOpensItsThread() {
        ListView list = board("测试");
        // The result of this wait is not asserted; it only lets the board finish loading before
        // the search menu is used.
        device.waitUntil(() -> row(list, "Hello world") != null);
        shadowOf(main).clickMenuItem(R.id.menu_search);
        Activity search = device.follow();
        search.findViewById(R.id.search_option_title).performClick();
        search.findViewById(R.id.search_option_thread).performClick();
        ((TextView) search.findViewById(R.id.menu_search_keyword)).setText("收到");
        search.findViewById(R.id.menu_search_search).performClick();
        ListView hits = fragment(search, BaseBoxFragment.class).getListView();
        // row matches on the joined texts of a hit, so the title must come directly before the
        // author, each followed by '|'.
        assertTrue(device.waitUntil(() -> row(hits, "Re: 测试主题 20|alice|") != null));
        click(hits, row(hits, "Re: 测试主题 20|alice|"));

        Activity post = device.follow();
        View screen = post.getWindow().getDecorView();
        assertTrue(device.waitUntil(() -> texts(screen).contains("这是第 20 个测试主题。")));
    }

    @Test
    public void relatedPostsLoadAndOpenTheirThread() {
        Activity post = thread("测试", "Hello world");
        ListView related = post.findViewById(R.id.relatives);
        // The related list fills asynchronously; six entries are expected, and the one at position
        // 0 is the thread numbered 24.
        assertTrue(device.waitUntil(() -> related.getAdapter().getCount() == 6));
        assertEquals("测试主题 24", ((Reply) related.getAdapter().getItem(0)).title());
        related.performItemClick(null, 0, 0);

        Activity other = device.follow();
        assertTrue(device.waitUntil(() -> texts(other.getWindow().getDecorView()).contains("这是第 24 个测试主题。")));
    }

    @Test
    public void recentPostsStripSwitchesBetweenThreads() {
        // commit writes at once, and reload makes the app's preference object read the new value
        // before any thread opens.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("settings_show_recent_posts", true).commit();
        App.preferences().reload();
        // Opening one thread and leaving it gives the strip two entries once the second thread
        // opens.
        replies(thread("测试", "Hello world"), 12);
        device.back();
        ListView list = fragment(main, SimpleBoxFragment.class).getListView();
        click(list, row(list, "测试主题 24"));
        Activity post = device.follow();
        AdapterView<?> tabs = post.findViewById(R.id.boxTabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // texts joins the tab labels with '|': the thread just opened first, the one read before
        // it second.
        assertEquals("测试主题 24|Hello world|", texts(tabs));
        // Switching to tab 1 reloads the replies in the same screen, so post is read again rather
        // than a followed screen.
        tabs.performItemClick(tabs.getChildAt(1), 1, 1);
        ListView replies = replies(post, 12);
        assertEquals("Re: Hello world", ((Reply) replies.getAdapter().getItem(replies.getHeaderViewsCount())).title());
        assertTrue(texts(post.getWindow().getDecorView()).endsWith("|Hello world|"));
    }

    @Test
    public void recentBoardsListTheBoardsRead() {
        ListView list = board("Linux");
        // Lets the board's threads load so it counts as read before the recent boards panel is
        // opened.
        device.waitUntil(() -> row(list, "内核编译问题") != null);
        main.findViewById(R.id.menu_recent_boards).performClick();
        device.idle();
        assertTrue(texts(fragment(main, RecentBoxesGridFragment.class).getView()).contains("Linux"));
    }

    @Test
    public void longArticleOpensInPlaceCutAndExpandsToItsFullText() {
        ListView articles = termModeBoard("Linux", "bob");
        click(articles, row(articles, "bob"));
        assertTrue(device.waitUntil(() -> row(articles, "顶一下。") != null));
        View opened = row(articles, "顶一下。");
        TextView content = opened.findViewById(R.id.contentTV);
        // The opened long article is cut to six lines, so a line further down in the log must not
        // be in the cut text.
        assertEquals(6, content.getMaxLines());
        assertTrue(!content.getText().toString().contains("Error 1"));
        // Expanding shows the full text in a separate fragment, which is then looked up by its
        // tag.
        opened.findViewById(R.id.expandTV).performClick();
        device.idle();

        Fragment full = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("TextFragment");
        assertTrue(full instanceof TextFragment);
        String text = texts(full.getView());
        // The message argument prints the collected text on failure; the full text starts with the
        // reply's title followed by its body.
        assertTrue(text, text.startsWith("Re: 内核编译问题|顶一下。我的编译日志：") && text.contains("make: *** [vmlinux] Error 1"));
    }

    @Test
    public void postImageOpensInTheZoomableGallery() {
        Activity gallery = openGallery();
        PhotoView photo = gallery.findViewById(R.id.image_image);
        // A drawable with no intrinsic width does not count as loaded, so the wait holds until the
        // decoded image is set.
        assertTrue(device.waitUntil(() -> photo.getDrawable() != null && photo.getDrawable().getIntrinsicWidth() > 0));
        // The seeded photo is 64 pixels wide, matching the width in the EXIF check below.
        assertEquals(64, photo.getDrawable().getIntrinsicWidth());
        assertEquals(16f, photo.getMaximumScale(), 0f);
    }

    @Test
    public void galleryImageIsSavedSharedOpenedAndItsExifShown() throws Exception {
        Activity gallery = openGallery();
        // The actions are used only after the progress view is gone; this wait's result is not
        // asserted.
        device.waitUntil(() -> gallery.findViewById(R.id.image_progresser).getVisibility() == View.GONE);
        Application app = RuntimeEnvironment.getApplication();

        gallery.findViewById(R.id.gallery_action_save).performClick();
        String toast = ShadowToast.getTextOfLatestToast();
        // The file path is taken from the toast starting at its first '/', so the toast must hold
        // no slash before the path.
        File saved = new File(toast.substring(toast.indexOf('/')));
        assertTrue(toast, saved.getParent().endsWith("/saved_images"));
        // Byte 1 of a JPEG file is 0xD8, part of its start-of-image marker, so this checks the
        // saved bytes are a JPEG image.
        assertEquals((byte) 0xd8, Files.readAllBytes(saved.toPath())[1]);

        gallery.findViewById(R.id.gallery_action_share).performClick();
        // getNextStartedActivity returns started intents in order, so each action's intent is read
        // right after its click.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        // The shared stream must point at a local file that exists.
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());

        gallery.findViewById(R.id.gallery_action_web_site).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getDataString(), open.getDataString().matches("http://att\\.vallanex\\.net/nForum/att/Linux/\\d+/1"));

        gallery.findViewById(R.id.gallery_action_exif).performClick();
        device.idle();
        // The newest alert dialog is the EXIF dialog opened by the click above.
        String exif = texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        // Dialog texts are joined with '|', so each label and value must be consecutive text
        // views.
        assertTrue(exif, exif.contains("宽度: 64|高度: 48|") && exif.contains("厂商: Vallanex|型号: StandIn One|"));
    }

    @Test
    public void imagesOfTheSiteCarryTheSessionAndOtherSitesGetNone() throws Exception {
        // The local subclass exists only to call createConnection from the test and read the
        // Cookie header it set.
        class Images extends SessionDownloader {
            Images() {
                super(RuntimeEnvironment.getApplication());
            }

            String cookie(String url) throws IOException {
                return createConnection(url, null).getRequestProperty("Cookie");
            }
        }
        Images images = new Images();
        String cookie = images.cookie("http://att.vallanex.net/nForum/att/Linux/1/1");
        // A connection to the site's attachment host carries a session cookie with UTMPKEY.
        assertTrue(cookie, cookie.contains("UTMPKEY="));
        // A connection to another host has no Cookie header at all, so getRequestProperty returns
        // null.
        assertNull(images.cookie("https://www.homesite.example/app/icon/link1.png"));
    }

    @Test
    public void attachmentListLinksEachFileWithItsSize() {
        // The reply's attachment list holds one file, while its photo is shown in the separate
        // image pager.
        ListView attaches = linuxReply().findViewById(R.id.attachItemsLV);
        assertEquals(View.VISIBLE, attaches.getVisibility());
        assertEquals(1, attaches.getAdapter().getCount());
        // getView with a null convert view builds a fresh row, so the check does not depend on the
        // list having been laid out.
        TextView link = (TextView) attaches.getAdapter().getView(0, null, attaches);
        // The label is the file name followed by its size in bytes in parentheses.
        assertEquals("make.log(28B)", link.getText().toString());
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
        // The first URLSpan of the label is taken as the file's link; \d+ accepts any article id.
        assertTrue(spans[0].getURL(), spans[0].getURL().matches("http://www\\.vallanex\\.net/nForum/att/Linux/\\d+/2"));
    }

    // ---- steps of a user

    /** bob's reply in the Linux thread, scrolled into view. */
    private View linuxReply() {
        Activity post = thread("Linux", "内核编译问题");
        // Waits for the first reply, the seeded long one, and scrolls it to the top.
        View reply = reply(replies(post, 1), 0);
        assertTrue(texts(reply).contains("顶一下。"));
        return reply;
    }

    private Activity openGallery() {
        // The reply's images are pages of this ViewPager; the one page is child 0.
        ViewPager images = linuxReply().findViewById(R.id.imagesLV);
        assertEquals(1, images.getAdapter().getCount());
        images.getChildAt(0).performClick();
        Activity gallery = device.follow();
        // The click must have opened the gallery, not another screen, before its views are looked
        // up.
        assertEquals(GalleryActivity.class, gallery.getClass());
        return gallery;
    }

    /** Turns term mode on in the reading settings, opens the board, waits for an article by user. */
    private ListView termModeBoard(String name, String user) {
        readingSettings().findViewById(R.id.term_mode).performClick();
        // idle lets the toggle's effects settle before the board is opened.
        device.idle();
        ListView articles = board(name);
        device.waitUntil(() -> row(articles, user) != null);
        return articles;
    }

    /** Taps a board in the favourites panel; the main screen shows it. */
    private ListView board(String name) {
        // The favourites grid sits inside a pull-to-refresh wrapper; the inner GridView holds the
        // board cells.
        GridView grid = ((PullToRefreshGridView) fragment(main, FavoritesGridFragment.class).getView()
                .findViewById(R.id.all_items)).getRefreshableView();
        // The wait's result is ignored; a missing board leaves row returning null and the click
        // below fails.
        device.waitUntil(() -> row(grid, name) != null);
        click(grid, row(grid, name));
        return fragment(main, SimpleBoxFragment.class).getListView();
    }

    private Activity thread(String board, String title) {
        ListView list = board(board);
        // On timeout the message prints all texts of the main screen, showing what loaded instead.
        assertTrue(texts(main.getWindow().getDecorView()), device.waitUntil(() -> row(list, title) != null));
        click(list, row(list, title));
        return device.follow();
    }

    /** The thread's reply list once it holds at least n replies. */
    private ListView replies(Activity post, int n) {
        ListView list = post.findViewById(R.id.all_items);
        // Header and footer rows are not replies, so they are subtracted from the adapter count.
        assertTrue(device.waitUntil(() -> list.getAdapter().getCount() - list.getHeaderViewsCount()
                - list.getFooterViewsCount() >= n));
        return list;
    }

    /** Scrolls reply i to the top and returns its row. */
    private View reply(ListView list, int i) {
        // setSelection takes an adapter position, which counts header rows, hence the offset.
        list.setSelection(list.getHeaderViewsCount() + i);
        device.idle();
        // After idle the list has laid out from the selection, so child 0 is the requested reply's
        // row.
        return list.getChildAt(0);
    }

    private View readingSettings() {
        shadowOf(main).clickMenuItem(R.id.menu_reading_settings);
        device.idle();
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("ReadingSettingsFragment").getView();
    }

    /** Long-press on a list row, then the menu entry with that label. */
    private void contextMenu(ListView list, View row, String label) {
        list.showContextMenuForChild(row);
        // The context menu appears as an alert dialog listing its labels; the newest dialog is the
        // one just shown.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(label)) {
                // Passes child i as the row view, which needs every entry up to i to be laid out.
                menu.performItemClick(menu.getChildAt(i), i, i);
                device.idle();
                return;
            }
        }
        // No entry matched the label exactly.
        throw new AssertionError("no menu entry " + label);
    }

    private static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        // Returns the first fragment of that type in the manager's list order, and fails when
        // there is none.
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static View row(AdapterView<?> list, String text) {
        // Only attached children are checked, so a row that is not laid out gives null and callers
        // wait and retry.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static void click(AdapterView<?> list, View row) {
        // The position comes from the view, so header rows are counted; the id passed is 0.
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    /** The visible texts under a view, each followed by '|'. */
    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // Views that are invisible or gone are skipped together with all their children.
        if (view.getVisibility() == View.VISIBLE) {
            // Empty text views add nothing, so no empty fields appear; a row with texts A and b
            // gives "A|b|".
            if (view instanceof TextView && ((TextView) view).length() > 0) {
                sb.append(((TextView) view).getText()).append('|');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    sb.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return sb.toString();
    }
}
