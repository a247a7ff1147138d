/*
 * Drives the app end to end under Robolectric to check writing: posting to one or several boards,
 * attaching gallery pictures, replying, editing, deleting, forwarding, sharing, copying, and the
 * draft box. Before each test the process-wide send singleton and caches are rebuilt, and a
 * watcher is hung on the new queue; it records every queue size with a timestamp and counts items
 * reported FAILED. Tests drive screens through the shared Device, then use that history to wait
 * until sends finish and to compare send times. Helpers find views by their text, scroll lists,
 * tap items and pick long-press menu entries, polling with waitUntil until background work shows
 * on screen.
 */
package com.dortaza.weism.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortaza.weism.App;
import com.dortaza.weism.Launch;
import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.BaseContentItem;
import com.dortaza.weism.data.content.Image;
import com.dortaza.weism.data.posts.BoardManager;
import com.dortaza.weism.data.posts.Post;
import com.dortaza.weism.data.posts.PostItem;
import com.dortaza.weism.data.smth.SendManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Device;
import stubs.host.Start;

/**
 * Writing (jobs 27-38) from the app's start: new posts, pictures, replies, edits, deletes,
 * forwards, sharing, copying, the outbox and drafts. Sends go through the app's queue
 * (SendManager, BackgroundService); a later read through the app shows each write.
 */
@RunWith(RobolectricTestRunner.class)
public class WritingTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own Device; every helper
     * follows, idles, goes back and waits through it.
     */
    private final Device device = new Device();
    /** Sizes of the app's send queue, with their times, as SendManager tells its watchers. */
    private final List<long[]> queue = Collections.synchronizedList(new ArrayList<>());
    /** How many items were told changed as failed (after their draft row was written). */
    private volatile int failed;
    /**
     * Added to the fresh SendManager in setUp; it only writes to queue and failed, which the
     * helpers and tests then read.
     */
    private final SendManager.PostItemsWatcher watcher = new SendManager.PostItemsWatcher() {
        @Override
        public void onItemsChanged(List<PostItem> items) {
            // Entry layout: index 0 is wall-clock milliseconds, index 1 the queue size; last() and
            // sent() read these indexes. A post to two boards leaves entries of size 2, then 1,
            // then 0.
            queue.add(new long[]{System.currentTimeMillis(), items.size()});
        }

        @Override
        public void onItemChanged(PostItem item) {
            // Counts every notice whose status is FAILED, so the outbox test waits for exactly one
            // after a send that cannot succeed.
            failed += item.status == SendManager.PostStatus.FAILED ? 1 : 0;
        }
    };

    @BeforeClass
    public static void server() throws Exception {
        // Started once, before any test of the class; login() and fetch() reach the app's data
        // through it.
        Launch.server();
    }

    /**
     * SendManager and the board and post caches are process-wide; Robolectric gives each test a
     * new App in the same class loader, so they start afresh here as in a new process (a box left
     * loading by an earlier test would never finish).
     */
    public static void newProcess() throws Exception {
        // The singleton is replaced by reflection because its field and constructor are not
        // public.
        Field f = SendManager.class.getDeclaredField("sInstance");
        Constructor<SendManager> c = SendManager.class.getDeclaredConstructor();
        f.setAccessible(true);
        c.setAccessible(true);
        // The new instance must be in place before setUp adds the watcher, or the watcher would
        // hang on the old queue and hear nothing.
        f.set(null, c.newInstance());
        // Cached posts and boards are dropped so each screen reads from the server again.
        Post.clearCache();
        BoardManager.getInstance().clearNormalBoard();
    }

    @Before
    public void setUp() throws Exception {
        newProcess();
        // Added right after the reset, so the recorded history holds only this test's queue
        // changes.
        SendManager.getInstance().addWatcher(watcher, true);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void newPostGoesToEachBoardSixSecondsApart() {
        Activity main = board(login(), "Test");
        shadowOf(main).clickMenuItem(R.id.menu_compose);
        Activity compose = device.follow();
        // Composing from an open board fills that board in as the recipient.
        assertEquals("Test", text(compose, R.id.wrBoards));
        // As the board suggestions fill it: "name 中文名, " per board.
        submit(compose, "Test, Linux Linux系统, ", "Two boards", "Same text");
        assertTrue(sent());
        // One task per board: both queued, the second sent 6.2 s after the first.
        long[] two = last(2);
        long[] one = last(1);
        // Example: entries at 1000 ms (size 2), 1500 ms (size 1), 7700 ms (size 0) pass, since
        // 1000 <= 1500 and 7700 - 1500 = 6200 >= 6000.
        assertTrue(two[0] <= one[0] && last(0)[0] - one[0] >= 6000);
        // Each board must show one of its existing threads and the new one, so the post reached
        // both.
        assertTrue(shows(board(main, "Linux"), "内核编译问题", "Two boards"));
        assertTrue(shows(board(main, "Test"), "Hello world", "Two boards"));
    }

    @Test
    public void aGuestIsAskedToLogInInsteadOfComposing() {
        // A guest logs in with an empty password; for a guest the compose menu answers with a
        // dialog rather than the editor.
        compose(Launch.login(device, "guest", ""));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("游客不能发表内容，是否登录？", shadowOf(ask).getTitle().toString());
        // Accepting the dialog must lead to the login screen.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.idle();
        assertEquals(LoginActivity.class, device.follow().getClass());
    }

    /**
     * Native graphics make the app's bitmap decoding and scaling produce real pixels, which the
     * width check below needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void picturesFromTheGalleryAreUploadedAndShownInTheThread() throws Exception {
        // A small 64x64 picture and a large 1600x1200 one; the large one is the photo the app has
        // to scale.
        File first = picture("cat.jpg", 64, 64);
        File photo = picture("photo.jpg", 1600, 1200);
        // Media.paths must be set before the provider is registered, since the provider reads it
        // on every query.
        Media.paths = new String[]{first.getPath(), photo.getPath()};
        // Registers Media under the "media" authority, so the picker's media-store queries are
        // answered by it.
        Robolectric.setupContentProvider(Media.class, "media");
        Activity main = board(login(), "Test");
        shadowOf(main).clickMenuItem(R.id.menu_compose);
        Activity compose = device.follow();
        compose.findViewById(R.id.menu_compose_picture).performClick();
        Activity picker = device.follow();
        // The picker loads its buckets in the background; wait until the Camera bucket is listed.
        assertTrue(device.waitUntil(() -> Start.describe(picker).contains("Camera")));
        tap(picker, "Camera");
        GridView grid = picker.findViewById(R.id.gallery);
        // Both pictures must be laid out as grid children before they can be clicked.
        assertTrue(device.waitUntil(() -> grid.getChildCount() > 1));
        // Clicked in this order; the thread is later expected to hold them in the same order.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        picker.findViewById(R.id.pick_save).performClick();
        device.idle();
        // Saving the pick closes the picker and returns to the editor, which shows one preview per
        // picture.
        assertEquals(compose, device.current());
        assertEquals(2, ((ViewGroup) compose.findViewById(R.id.previewLT)).getChildCount());
        submit(compose, "Linux", "With pictures", "Look");
        assertTrue(sent());

        Activity post = thread(board(main, "Linux"), "With pictures");
        View header = row(post.findViewById(R.id.all_items), "Look");
        assertEquals(View.VISIBLE, header.findViewById(R.id.imagesLT).getVisibility());
        // The thread header shows the picture panel, and its pager holds both pictures.
        assertEquals(2, ((ViewPager) header.findViewById(R.id.imagesLV)).getAdapter().getCount());
        // The thread's pictures are the picked files, in the order picked; a photo of 300,000
        // bytes or more is sent scaled, as a smaller JPEG.
        List<Image> images = ((PostActivity) post).getCurrentItem(header).images();
        // The small picture is uploaded unchanged, byte for byte.
        assertArrayEquals(Files.readAllBytes(first.toPath()), fetch(images.get(0).url));
        byte[] scaled = fetch(images.get(1).url);
        // The noise photo is at least 300,000 bytes, so it must come back smaller and scaled down
        // from 1600 to 960 pixels wide.
        assertTrue(photo.length() >= 300000 && scaled.length < photo.length());
        assertEquals(960, ImageIO.read(new ByteArrayInputStream(scaled)).getWidth());
    }

    @Test
    public void replyFromTheEditorShowsInTheThread() {
        // Replying from the long-press menu of the thread's first post.
        Activity post = thread(board(login(), "Test"), "Hello world");
        ListView list = post.findViewById(R.id.all_items);
        menu(row(list, "大家好"), "回复");
        Activity compose = device.follow();
        // The editor is filled in for a reply: "Re: " title, a quote header naming alice, and a
        // boards field that cannot be changed.
        assertEquals("Re: Hello world", text(compose, R.id.wrTitle));
        assertTrue(text(compose, R.id.wrContent).contains("【 在 alice 的大作中提到: 】"));
        assertFalse(compose.findViewById(R.id.wrBoards).isEnabled());
        // Prepending keeps the quoted text the editor filled in; passing null leaves boards and
        // title as they are.
        submit(compose, null, null, "From the editor" + text(compose, R.id.wrContent));
        assertTrue(sent());
        // After sending, the editor closes and the thread is the current screen again.
        assertEquals(post, device.current());
        ((View) post.findViewById(R.id.pull_to_refresh_append).getParent()).performClick();
        // has() checks adapter items, so the reply counts even if its row is scrolled out of view.
        assertTrue(device.waitUntil(() -> has(list, "From the editor")));
    }

    @Test
    public void quickReplyShowsInTheThread() {
        Activity post = thread(board(login(), "Test"), "Hello world");
        ListView list = post.findViewById(R.id.all_items);
        // The reply button on the fifth-floor row opens a quick-reply dialog rather than the
        // editor.
        row(list, "第 5 楼回复").findViewById(R.id.replyTV).performClick();
        device.idle();
        List<?> fragments = ((FragmentActivity) post).getSupportFragmentManager().getFragments();
        // The dialog is taken to be the last fragment added to the thread screen.
        DialogFragment quick = (DialogFragment) fragments.get(fragments.size() - 1);
        TextView text = quick.getDialog().findViewById(R.id.text1);
        // The hint names the author being replied to, bob.
        assertTrue(text.getHint().toString().contains("bob"));
        text.setText("Quick one");
        quick.getDialog().findViewById(R.id.menu_post_reply).performClick();
        // The thread watches the queue and loads the reply once it is sent, also when memory is
        // collected meanwhile.
        System.gc();
        assertTrue(device.waitUntil(() -> has(list, "Quick one")));
        // The reply shows before the queue is checked; sent() then confirms the queue emptied.
        assertTrue(sent());
    }

    @Test
    public void editingOwnPostChangesIt() {
        Activity post = thread(board(login(), "Test"), "Hello world");
        ListView list = post.findViewById(R.id.all_items);
        // Editing is offered on alice's own fourth-floor reply.
        menu(row(list, "第 4 楼回复"), "修改");
        Activity compose = device.follow();
        // In edit mode the submit button reads "修改", and the editor starts with the post's current
        // text.
        assertEquals("修改", ((TextView) compose.findViewById(R.id.wrSubmit)).getText().toString());
        assertTrue(text(compose, R.id.wrContent).contains("第 4 楼回复"));
        submit(compose, null, null, "Edited fourth floor");
        assertTrue(sent());
        // A fresh read: alice's posts in this thread.
        menu(row(list, "第 4 楼回复"), "只看此作者");
        ListView mine = device.follow().findViewById(R.id.all_items);
        assertTrue(device.waitUntil(() -> has(mine, "Edited fourth floor")));
        // The old text must be gone, so the edit replaced the post instead of adding one.
        assertFalse(has(mine, "第 4 楼回复"));
    }

    @Test
    public void deletingOwnPostsRemovesThemAndTheThread() {
        Activity main = board(login(), "Test");
        Activity post = thread(main, "Hello world");
        ListView list = post.findViewById(R.id.all_items);
        menu(row(list, "第 8 楼回复"), "删除");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The deleted reply must leave the adapter, not just the visible rows.
        assertTrue(device.waitUntil(() -> !has(list, "第 8 楼回复")));
        // The thread's own post: the thread goes, and its screen closes.
        menu(row(list, "大家好"), "删除");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting the thread's first post removes the thread and closes its screen, leaving the
        // main screen current.
        assertTrue(device.waitUntil(() -> device.current() == main));
        // Goes to Linux first, so the Test board is opened anew below rather than still being
        // shown.
        board(main, "Linux");
        assertTrue(device.waitUntil(() -> listed(main, "内核编译问题")));
        assertTrue(shows(board(main, "Test"), "测试主题 24", "测试主题 23"));
        // The Test board lists other threads but no longer the deleted one.
        assertFalse(listed(main, "Hello world"));
    }

    @Test
    public void forwardingToBoardsPostsTheTextOnEach() {
        Activity main = board(login(), "Test");
        Activity post = thread(main, "Hello world");
        menu(row(post.findViewById(R.id.all_items), "大家好"), "转载");
        Activity compose = device.follow();
        // Forwarding starts with no boards and a content field that cannot be edited.
        assertEquals("", text(compose, R.id.wrBoards));
        assertFalse(compose.findViewById(R.id.wrContent).isEnabled());
        // Boards separated by a bare comma, with no space, must also be accepted.
        submit(compose, "Linux,Java", null, null);
        assertTrue(sent());
        // Forwards to several boards go 0.5 s apart, not 6.2 s.
        assertTrue(last(0)[0] - last(1)[0] < 6000);
        // Back from the thread to the main screen.
        device.back();
        assertTrue(shows(board(main, "Linux"), "内核编译问题", "Hello world (转载)"));
        assertTrue(shows(board(main, "Java"), "泛型问题", "Hello world (转载)"));
    }

    @Test
    public void forwardingByMailDeliversThePostAndTheThread() {
        Activity main = board(login(), "Test");
        Activity post = thread(main, "Hello world");
        ListView list = post.findViewById(R.id.all_items);
        // Both mail forwards, the single post and the whole thread, run through the same steps.
        for (String item : new String[]{"转寄", "合集转寄"}) {
            menu(row(list, "大家好"), item);
            Activity compose = device.follow();
            // The recipient is filled in as the logged-in user, alice, so both mails land in her
            // own inbox.
            assertEquals("alice", text(compose, R.id.wrUsers));
            submit(compose, null, null, null);
            assertTrue(sent());
            // The app keeps one mail per box, sender and second (Mail's cache key): the next comes a second later.
            long second = System.currentTimeMillis() / 1000;
            // Integer division makes the wait last until the next whole second; at 1,700,000,000.9
            // s it ends at 1,700,000,001 s.
            device.waitUntil(() -> System.currentTimeMillis() / 1000 > second);
        }
        device.back();
        // Opens the boxes panel and the inbox; row() fails the test if either mail is missing.
        main.findViewById(R.id.menu_info_boxes).performClick();
        device.idle();
        tap(main, "收件箱");
        row(main.findViewById(android.R.id.list), "[合集] Hello world");
        row(main.findViewById(android.R.id.list), "[转载] Hello world");
    }

    @Test
    public void sharingAPostMakesAnImage() {
        Activity post = thread(board(login(), "Test"), "Hello world");
        menu(row(post.findViewById(R.id.all_items), "第 5 楼回复"), "分享");
        Intent[] share = new Intent[1];
        // The one-element array lets the lambda keep the intent; the wait covers the image being
        // built in the background.
        assertTrue(device.waitUntil(() -> (share[0] = shadowOf(post.getApplication()).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_SEND, share[0].getAction());
        assertEquals("image/jpeg", share[0].getType());
        assertTrue(share[0].getStringExtra(Intent.EXTRA_TEXT).contains("第 5 楼回复"));
        // The shared image is a file the stream Uri points to, and it must not be empty.
        File image = new File(((Uri) share[0].getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(image.length() > 0);
    }

    @Test
    public void copyingTextAndOpeningThePostsAddress() {
        Activity post = thread(board(login(), "Test"), "Hello world");
        ListView list = post.findViewById(R.id.all_items);
        menu(row(list, "第 5 楼回复"), "复制内容");
        ClipboardManager clipboard = (ClipboardManager) post.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying puts the post's text on the system clipboard.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("第 5 楼回复"));
        menu(row(list, "第 5 楼回复"), "在浏览器中打开");
        Intent browser = shadowOf(post.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // A post opens in the browser at its article address on its board, with numeric id and s
        // parameter.
        assertTrue(browser.getDataString().matches("http://m\\.vallanex\\.net/article/Test/\\d+\\?s=\\d+"));
        // A mail's address.
        device.back();
        Activity main = device.current();
        main.findViewById(R.id.menu_info_boxes).performClick();
        device.idle();
        tap(main, "收件箱");
        menu(row(main.findViewById(android.R.id.list), "周末聚会"), "在浏览器中打开");
        browser = shadowOf(post.getApplication()).getNextStartedActivity();
        // A mail opens at its fixed inbox address.
        assertEquals("http://www.vallanex.net/nForum/mail/inbox/1.json", browser.getDataString());
    }

    @Test
    public void outboxAndDraftsResendDeleteEditAndClear() {
        Activity main = board(login(), "Test");
        // A post to a board that does not exist fails; the watcher's count reaching 1 marks that.
        submit(compose(main), "NoSuchBoard", "Lost post", "Nowhere");
        assertTrue(device.waitUntil(() -> failed == 1));
        // Each title is typed, the editor left with back, and the save prompt accepted, leaving
        // three drafts.
        for (String title : new String[]{"Kept", "Dropped", "Cleared"}) {
            Activity compose = compose(main);
            ((EditText) compose.findViewById(R.id.wrTitle)).setText(title);
            device.back();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            device.idle();
        }
        main.findViewById(R.id.menu_info_boxes).performClick();
        device.idle();
        tap(main, "草稿箱");
        Activity drafts = device.follow();
        ListView list = drafts.findViewById(R.id.all_items);
        // The failed post stays, with the reason, beside the three drafts.
        assertEquals(4, list.getCount());
        assertNotNull(find(row(list, "Lost post"), "发送失败"));

        // Resending a draft removes its row once it has been sent, leaving three.
        menu(row(list, "Kept"), "重新发送");
        assertTrue(device.waitUntil(() -> list.getCount() == 3));
        menu(row(list, "Dropped"), "删除");
        // Deleting a draft removes its row at once, without waiting.
        assertEquals(2, list.getCount());
        // Opening the failed post brings back its original board; changing it to Linux and sending
        // removes that row.
        tap(drafts, "Lost post");
        Activity compose = device.follow();
        assertEquals("NoSuchBoard", text(compose, R.id.wrBoards));
        submit(compose, "Linux", null, null);
        assertTrue(device.waitUntil(() -> list.getCount() == 1));
        // Clearing all asks for confirmation; afterwards both the list and alice's draft rows in
        // the database are empty.
        drafts.findViewById(R.id.draft_clearall).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.idle();
        assertEquals(0, list.getCount());
        assertTrue(App.getCurrentApplication().getDB().getDrafts("alice").isEmpty());
        device.back();
        // The repaired post reached Linux and the resent draft reached Test.
        assertTrue(shows(board(main, "Linux"), "内核编译问题", "Lost post"));
        assertTrue(shows(board(main, "Test"), "Hello world", "Kept"));
    }

    @Test
    public void leavingTheEditorAsksToSaveADraft() {
        Activity main = board(login(), "Test");
        // Nothing typed: it closes without asking.
        compose(main);
        device.back();
        assertEquals(main, device.current());
        // Typed, then not kept.
        Activity compose = compose(main);
        ((EditText) compose.findViewById(R.id.wrContent)).setText("Half a thought");
        device.back();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        device.idle();
        assertEquals(main, device.current());
        assertTrue(App.getCurrentApplication().getDB().getDrafts("alice").isEmpty());
        // Typed and kept: a FAILED draft row holds it.
        compose = compose(main);
        ((EditText) compose.findViewById(R.id.wrContent)).setText("A whole thought");
        device.back();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("内容尚未发送，是否保存为草稿？", shadowOf(ask).getTitle().toString());
        // Accepting saves a draft row with the typed content, the board as recipient, and status
        // FAILED.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.idle();
        assertEquals(main, device.current());
        List<PostItem> rows = App.getCurrentApplication().getDB().getDrafts("alice");
        assertEquals(1, rows.size());
        assertEquals("A whole thought", rows.get(0).content);
        assertEquals("Test", rows.get(0).recipients);
        assertEquals(SendManager.PostStatus.FAILED, rows.get(0).status);
    }

    // ---------------------------------------------------------------- helpers

    /** The device's media store: one bucket, "Camera", holding the test's pictures. */
    public static class Media extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; the test must set it before
         * registering the provider.
         */
        static String[] paths;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The projection must be given and non-empty, since its last column decides the mode.
            boolean buckets = projection[projection.length - 1].startsWith("MAX(");
            for (int i = 0; i < (buckets ? 1 : paths.length); i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    String name = projection[c];
                    // Columns are filled by name: bucket_id 7, bucket_display_name "Camera", _data
                    // the path of the row, COUNT(*) the number of paths, anything else 0. With two
                    // paths the bucket row has COUNT(*) 2 and _data of the first path.
                    row[c] = name.equals("bucket_id") ? 7 : name.equals("bucket_display_name") ? "Camera"
                            : name.equals("_data") ? paths[i] : name.equals("COUNT(*)") ? paths.length : 0;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Writes, type lookups and deletes do nothing here; the picker only queries.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A JPEG of noise in the device's camera folder, as large as a camera's photo of that size. */
    private static File picture(String name, int width, int height) throws Exception {
        // Pictures go in the public DCIM folder; mkdirs creates it if missing.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        File file = new File(dir, name);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Seeded with the width, so each picture's pixels are the same on every run.
        Random random = new Random(width);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Random pixels compress poorly, which the test needs to keep the 1600x1200 JPEG
                // at or above 300,000 bytes.
                image.setRGB(x, y, random.nextInt());
            }
        }
        ImageIO.write(image, "jpg", file);
        return file;
    }

    private static byte[] fetch(String url) throws Exception {
        // Reads the whole response; try-with-resources closes the stream even if reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private Activity login() {
        return Launch.login(device, "alice", "alice123");
    }

    /** Opens a board on the main screen by typing its name in the favourites panel. */
    private Activity board(Activity main, String board) {
        // Typing a name in the filter and pressing Enter opens that board; the same main activity
        // is returned so calls can be chained.
        TextView filter = main.findViewById(R.id.menu_board_filter);
        filter.setText(board);
        filter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        device.idle();
        return main;
    }

    /** The board's options menu: compose. */
    private Activity compose(Activity main) {
        shadowOf(main).clickMenuItem(R.id.menu_compose);
        return device.follow();
    }

    /** Taps a thread in the board list and waits for its first page. */
    private Activity thread(Activity main, String title) {
        // Waits until the title is listed, opens the thread and follows to its screen.
        assertTrue(device.waitUntil(() -> listed(main, title)));
        tap(main, title);
        Activity post = device.follow();
        // The list's footer says "loading" until the page is in.
        String loading = post.getString(R.string.pull_to_refresh_appending_label);
        // Returns only once the footer no longer shows the loading label, that is, once the first
        // page is in.
        assertTrue(device.waitUntil(() -> !text(post, R.id.pull_to_refresh_append).equals(loading)));
        return post;
    }

    private void submit(Activity compose, String to, String title, String content) {
        // Null leaves a field as the editor filled it; "bob" goes to the users field, any other
        // value to the boards field.
        if (to != null) {
            ((EditText) compose.findViewById(to.equals("bob") ? R.id.wrUsers : R.id.wrBoards)).setText(to);
        }
        if (title != null) {
            ((EditText) compose.findViewById(R.id.wrTitle)).setText(title);
        }
        if (content != null) {
            ((EditText) compose.findViewById(R.id.wrContent)).setText(content);
        }
        // Pressing submit queues the send; idle lets the editor react before the caller checks the
        // queue.
        compose.findViewById(R.id.wrSubmit).performClick();
        device.idle();
    }

    /** Waits until the send queue is empty again. */
    private boolean sent() {
        // True once the newest recorded size is 0, meaning the queue emptied after this test's
        // sends.
        return device.waitUntil(() -> last(-1)[1] == 0);
    }

    /** The last queue change to the given size (any size for -1), or null. */
    private long[] last(int size) {
        // Iterating a synchronized list requires holding its lock, as the watcher may add entries
        // from another thread.
        synchronized (queue) {
            // Searches newest first: with sizes 1, 2, 1, 0 recorded, last(1) gives the third
            // entry, last(2) the second, last(-1) the fourth.
            for (int i = queue.size() - 1; i >= 0; i--) {
                if (size < 0 || queue.get(i)[1] == size) {
                    return queue.get(i);
                }
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the screen shows both texts. */
    private boolean shows(Activity activity, String text, String other) {
        // Both texts must be on screen in the same check, not just each at some point.
        return device.waitUntil(() -> listed(activity, text) && listed(activity, other));
    }

    private static boolean listed(Activity activity, String text) {
        // Searches the whole window's view tree, including panels outside the list.
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /** Whether an item the list holds (shown or scrolled away) has the text. */
    private static boolean has(ListView list, String text) {
        // Only BaseContentItem items are checked; String.valueOf turns a null content into "null"
        // rather than throwing.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof BaseContentItem
                    && String.valueOf(((BaseContentItem) item).getFormattedContent()).contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static View find(View view, String text) {
        // A hidden view and all its children are skipped, so only visible text matches.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches on contained text, so a part of a post is enough.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        // Depth first, returning the first match in child order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Scrolls the list until a row shows the text (waiting for it); returns that row. */
    private View row(ListView list, String text) {
        View[] row = new View[1];
        // The failure message names the missing text; each retry of the wait scans the list again
        // from the top.
        assertTrue("no row shows " + text, device.waitUntil(() -> (row[0] = scroll(list, text)) != null));
        return row[0];
    }

    private View scroll(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            // Selecting each position and idling lays out the rows around it, so rows off screen
            // are reached.
            list.setSelection(i);
            device.idle();
            for (int c = 0; c < list.getChildCount(); c++) {
                if (find(list.getChildAt(c), text) != null) {
                    // Returns the list's direct child, the whole row, not the text view inside it.
                    return list.getChildAt(c);
                }
            }
        }
        return null;
    }

    /** Taps the list or grid item that shows the text. */
    private void tap(Activity activity, String text) {
        // The text must be on screen; climbing stops at the view whose parent is the list or grid.
        View view = find(activity.getWindow().getDecorView(), text);
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) view.getParent();
        // The position comes from the adapter view, so a scrolled list still gets the right item
        // and id.
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        device.idle();
    }

    /** Long-presses a row and picks an item of the context menu the app shows. */
    private void menu(View row, String title) {
        // A long press opens the app's context menu as a dialog whose list holds the entries.
        row.performLongClick();
        device.idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are matched by exact text; the click goes to the matching child and its
            // position.
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                items.performItemClick(items.getChildAt(i), i, i);
                device.idle();
                return;
            }
        }
        // No entry with that title means the test fails with its name.
        throw new AssertionError("no menu item " + title);
    }
}
