/*
 * Checks SendManager's send queue and the draft rows it keeps in the database, posting as alice
 * against StubServer. Before each test the server is reset, WritingTest.newProcess is called and
 * the watcher is added again, so mQueue holds the list SendManager last reported and mFailed
 * counts FAILED item updates. Sends finish in the background, so tests wait on mFailed and then
 * compare the queue with the rows from DBHelper.getDrafts. The last test writes and removes rows
 * from four threads at once.
 */
package com.dortaza.weism.data.smth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortaza.weism.App;
import com.dortaza.weism.Launch;
import com.dortaza.weism.activity.WritingTest;
import com.dortaza.weism.data.basic.BaseBoxItem;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.content.Image;
import com.dortaza.weism.data.db.DBHelper;
import com.dortaza.weism.data.posts.PostItem;
import com.dortaza.weism.data.smth.SendManager.PostAction;
import com.dortaza.weism.data.smth.SendManager.PostStatus;
import com.dortaza.weism.data.smth.SendManager.PostType;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Device;
import stubs.server.StubServer;

/** The rules writing rests on: the send queue, draft rows, uploads before the text, failures. */
@RunWith(RobolectricTestRunner.class)
public class SendManagerTest {
    private final Device device = new Device();
    /** The queue as SendManager shows it to its watchers (the list is its own, kept current). */
    private List<PostItem> mQueue;
    /** How many items were told changed as failed, once their draft row was written. */
    private final AtomicInteger mFailed = new AtomicInteger();
    /**
     * onItemsChanged swaps mQueue for the manager's list, while onItemChanged counts only FAILED
     * updates and ignores every other status.
     */
    private final SendManager.PostItemsWatcher mWatcher = new SendManager.PostItemsWatcher() {
        @Override
        public void onItemsChanged(List<PostItem> items) {
            mQueue = items;
        }

        @Override
        public void onItemChanged(PostItem item) {
            if (item.status == PostStatus.FAILED) {
                mFailed.incrementAndGet();
            }
        }
    };

    @BeforeClass
    public static void server() throws Exception {
        Launch.server();
    }

    @Before
    public void setUp() throws Exception {
        StubServer.reset();
        WritingTest.newProcess();
        App.preferences().setUP("alice", "alice123");
        // The true flag matters: the assertions after the second addWatcher read mQueue at once,
        // so they rely on the watcher being handed the current list during this call.
        SendManager.getInstance().addWatcher(mWatcher, true);
    }

    @Test
    public void aFailedCopyOfAPostToSeveralBoardsStaysAsAFailedDraft() {
        // send answers OK on queueing the item, before any copy goes out; failures only arrive
        // through the watcher.
        assertEquals(Status.STATUS_OK, SendManager.getInstance().send(App.getCurrentApplication(),
                post("Test, NoSuchBoard", "Half sent")));
        // The second board's copy goes 6.2 s after the first.
        assertTrue(device.waitUntil(() -> mFailed.get() == 1));
        // The sent copy has left the queue, and the remaining item now names only the failed
        // board, so a resend will not post to Test again.
        assertEquals(1, mQueue.size());
        PostItem left = mQueue.get(0);
        assertEquals("NoSuchBoard", left.recipients);
        assertEquals("发送失败：未知错误", left.msg);
        // The same item is the only draft row: it has the same dbid, with the status and message
        // it has in memory.
        List<PostItem> rows = App.getCurrentApplication().getDB().getDrafts("alice");
        assertEquals(1, rows.size());
        assertEquals(left.dbid, rows.get(0).dbid);
        assertEquals(PostStatus.FAILED, rows.get(0).status);
        assertEquals("发送失败：未知错误", rows.get(0).msg);
        // Read back through SmthHelper, this shows the first copy did reach the board.
        assertTrue(titles("Test").contains("Half sent"));
    }

    @Test
    public void picturesAreUploadedBeforeTheTextAndAFailureKeepsWhatWasUploaded() throws Exception {
        File file = new File(App.getCurrentApplication().getTmpPath("pic.jpg"));
        // Writes a 40 by 30 JPEG into the app's temp path so there is a real file to upload.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // OldBoard takes the upload but refuses the text; a board that does not exist refuses both.
        PostItem closed = post("OldBoard", "Closed");
        PostItem missing = post("NoSuchBoard", "Missing");
        for (PostItem item : new PostItem[]{closed, missing}) {
            // The target is taken before the send. Each item adds exactly one FAILED update, and
            // waiting for that number keeps the two sends one after the other.
            int failed = mFailed.get() + 1;
            item.images.add(new Image("file://" + file.getPath(), "file://" + file.getPath()));
            SendManager.getInstance().send(App.getCurrentApplication(), item);
            assertTrue(device.waitUntil(() -> mFailed.get() == failed));
        }
        // A resend starts after the pictures already uploaded.
        List<PostItem> rows = App.getCurrentApplication().getDB().getDrafts("alice");
        // Rows are taken by position, so getDrafts must list them in send order.
        assertEquals("Closed", rows.get(0).title);
        // imageIdx counts the pictures already uploaded. It is 1 for Closed, whose upload
        // succeeded before the text was refused, and 0 for Missing, where the upload itself failed
        // and the picture stays listed.
        assertEquals(1, rows.get(0).imageIdx);
        assertEquals("Missing", rows.get(1).title);
        assertEquals(0, rows.get(1).imageIdx);
        assertEquals(1, rows.get(1).images.size());
    }

    @Test
    public void aSavedDraftIsOneRowThatANewProcessListsAgain() throws Exception {
        // As the editor keeps a draft: status FAILED.
        PostItem draft = post("Linux", "First title");
        // save keeps a row for the draft, and FAILED is how the editor marks a kept draft.
        draft.status = PostStatus.FAILED;
        SendManager.getInstance().save(draft);
        draft.title = "Second title";
        // The second save updates the row found by the dbid from the first save, rather than
        // adding a row.
        SendManager.getInstance().save(draft);
        List<PostItem> rows = App.getCurrentApplication().getDB().getDrafts("alice");
        assertEquals(1, rows.size());
        assertEquals(draft.dbid, rows.get(0).dbid);

        // After a fresh start, the queue can only come back from the draft rows.
        WritingTest.newProcess();
        SendManager.getInstance().addWatcher(mWatcher, true);
        assertEquals(1, mQueue.size());
        assertEquals("Second title", mQueue.get(0).title);
        assertEquals("Linux", mQueue.get(0).recipients);
        assertEquals(PostStatus.FAILED, mQueue.get(0).status);
        // remove drops both the queue item and its row.
        SendManager.getInstance().remove(mQueue.get(0));
        assertTrue(App.getCurrentApplication().getDB().getDrafts("alice").isEmpty());
    }

    @Test
    public void draftRowsAreWrittenFromSeveralSendThreadsAtOnce() throws Exception {
        // Sends end on the background service's threads, each writing or removing its draft row.
        DBHelper db = App.getCurrentApplication().getDB();
        // The list is synchronized because four threads may add to it at once. Errors are
        // collected rather than thrown because an exception on another thread would not fail the
        // test.
        List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                try {
                    for (int i = 0; i < 50; i++) {
                        PostItem draft = post("Linux", "Draft");
                        db.addDraft(draft);
                        db.removeDraft(draft);
                    }
                } catch (Throwable e) {
                    errors.add(e);
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            // Joining every thread before the assertions ensures all 200 add and remove pairs have
            // finished.
            thread.join();
        }
        // Comparing with an empty list prints any caught errors in the failure message.
        assertEquals(List.of(), errors);
        // Each addDraft is paired with its removeDraft, so no row may be left for alice.
        assertTrue(db.getDrafts("alice").isEmpty());
    }

    /**
     * Boards are comma separated, as in the first test; the item is a composed post with fixed
     * content.
     */
    private static PostItem post(String boards, String title) {
        PostItem item = new PostItem();
        item.sendType = item.sourceType = PostType.POST;
        item.action = PostAction.COMPOSE;
        item.recipients = boards;
        item.title = title;
        item.content = "text";
        return item;
    }

    /** The board's thread titles, read through the app. */
    private List<String> titles(String board) {
        List<String> titles = new ArrayList<>();
        // The callback adds every title on page 1. The waitUntil result is ignored, so on a
        // timeout an empty list comes back and the caller's contains check fails.
        SmthHelper.getInstance().getBoardPosts(board, 1, (seq, status, items) -> {
            for (BaseBoxItem item : items) {
                titles.add(item.title());
            }
        });
        device.waitUntil(() -> !titles.isEmpty());
        return titles;
    }
}
