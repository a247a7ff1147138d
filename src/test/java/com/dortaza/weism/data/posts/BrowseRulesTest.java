/*
 * Checks the rules that browsing relies on. These are which Box class BoardManager builds for a
 * board and how long it keeps it, how PostRepliesBox merges thread pages by reply id and decides a
 * thread is over, how a SingleOrderedBoard reopens after a refresh, and how a reading position
 * stored in the app database returns after Post's cache is cleared. The page helper tags each
 * reply with its page and page count, and ids renders a box as id/page pairs for compact
 * comparison.
 */
package com.dortaza.weism.data.posts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.dortaza.weism.App;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.messages.Reply;
import com.dortaza.weism.data.user.Preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules boards and threads rest on: which board kind, thread paging and id order, the reading position. */
@RunWith(RobolectricTestRunner.class)
public class BrowseRulesTest {

    /** Replies with the given ids, as a thread page of page `page` of `pages` gives them. */
    private static List<Reply> page(int page, int pages, int... ids) {
        List<Reply> list = new ArrayList<>();
        for (int id : ids) {
            Reply r = new Reply("Test", String.valueOf(id), String.valueOf(id), "bob", null, 0);
            r.setPageNumberInfo(Pair.create(page, pages));
            list.add(r);
        }
        return list;
    }

    private static String ids(PostRepliesBox box) {
        StringBuilder sb = new StringBuilder();
        for (Reply r : box.list()) {
            // Each reply renders as id/page, so reply 110 from page 2 becomes 110/2.
            sb.append(r.id()).append('/').append(r.page()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void boardKindFollowsTermModeThenThreadOrderAndIsKeptUntilCleared() {
        Preferences prefs = App.preferences();
        BoardManager boards = BoardManager.getInstance();
        boards.clearNormalBoard();
        BoardInfo test = new BoardInfo("Test", "测试", BoardInfo.Type.TYPE_BOARD);
        prefs.setTermMode(false);
        prefs.setThreadOrder(false);
        // Term mode and thread order both off give a SingleBoard.
        Box single = boards.getBoard(test);
        assertTrue(single instanceof SingleBoard);

        prefs.setThreadOrder(true);
        // Changing the thread order does not rebuild a board already made: the cached one comes
        // back until clearNormalBoard.
        assertSame(single, boards.getBoard(test));
        Box top10 = boards.getBoard(new BoardInfo("_TOP10_", "水木十大", BoardInfo.Type.TYPE_HOT));
        assertTrue(top10 instanceof HotBoard);
        boards.clearNormalBoard();
        assertTrue(boards.getBoard(test) instanceof SingleOrderedBoard);
        // clearNormalBoard leaves the hot board cached, so the same instance comes back.
        assertSame(top10, boards.getBoard(new BoardInfo("_TOP10_", "水木十大", BoardInfo.Type.TYPE_HOT)));

        prefs.setTermMode(true);
        boards.clearNormalBoard();
        // Term mode wins over the thread order, which is still on here.
        assertTrue(boards.getBoard(test) instanceof TermModeBoard);
        assertTrue(boards.getBoard(new BoardInfo("_TOPALL_", "各种十大", BoardInfo.Type.TYPE_HOT_ALL)) instanceof AllHotBoard);
        assertTrue(boards.getBoard(new BoardInfo("9", "电脑技术", BoardInfo.Type.TYPE_DIR)) instanceof BoardDir);
        boards.clearNormalBoard();
    }

    @Test
    public void threadPagesAddOnlyNewIdsAndEndOnAShortOrLastPage() {
        Post post = Post.createDummyPost("Test", "100");
        PostRepliesBox box = post.getItems();
        box.append(page(1, 2, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109), box.next());
        // The thread's own post fills the header, not the list; a full page that is not the last goes on.
        assertEquals(9, box.list().size());
        assertEquals("100", post.id());
        assertEquals(1, box.last());
        assertFalse(box.isEnd());

        box.append(page(2, 2, 110, 111), box.next());
        // Only the tail from 110 on is compared; both new replies carry page 2, and being on the
        // last page ends the box.
        assertEquals("110/2 111/2", ids(box).substring(ids(box).indexOf("110")));
        assertTrue(box.isEnd());

        // New replies: the page is asked again, known ids only update their rows.
        post.setHasNewReplies();
        box.append(page(2, 2, 110, 111, 112), box.next());
        // The re-asked page adds only 112: nine from page one, plus 110 and 111, plus 112 make 12;
        // a second identical answer adds nothing.
        assertEquals(12, box.list().size());
        box.append(page(2, 2, 110, 111, 112), box.next());
        assertEquals(12, box.list().size());
        assertTrue(box.isEnd());
    }

    @Test
    public void earlierPagesGoInFrontAndJumpingToTheLastPageRestartsThere() {
        Post post = Post.createDummyPost("Test", "200");
        PostRepliesBox box = post.getItems();
        box.setFirst(2);
        box.setLast(1);
        box.append(page(2, 2, 210, 211), box.next());
        box.prepend(page(1, 2, 200, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210), box.prev());
        assertEquals(1, box.first());
        // 200 is the thread's own post, so the list starts at 201 of page 1.
        assertEquals("201/1", ids(box).substring(0, 5));
        // Page one adds 201 to 209, nine replies; its 210 is already known from page 2, so nine
        // plus 210 and 211 make 11.
        assertEquals(11, box.list().size());

        Post other = Post.createDummyPost("Test", "300");
        PostRepliesBox jump = other.getItems();
        jump.append(page(1, 3, 300, 301, 302, 303, 304, 305, 306, 307, 308, 309), jump.next());
        other.setToLast();
        // The page asked for is unknown: the server answers with its last page and says which it is.
        assertEquals(Integer.MAX_VALUE, jump.next());
        jump.append(page(3, 3, 320, 321), jump.next());
        // The jump's answer replaces the ten page-one replies instead of adding to them.
        assertEquals("320/3 321/3", ids(jump));
        assertEquals(3, jump.first());
        // Opened at page 3, the box asks for page 2 to get earlier replies.
        assertEquals(2, jump.prev());
    }

    @Test
    public void anOrderedBoardRefreshedAfterItsOldestPageLoadsOlderPagesAgain() {
        SingleOrderedBoard board = new SingleOrderedBoard("Test");
        Post oldest = new Post("Test", "901", "bob", "oldest", 0);
        oldest.setPageNumberInfo(Pair.create(1, 3));
        board.append(Collections.singletonList(oldest), board.next());
        // Page 1 of 3 ends this ordered board; putting the newest page 3 in front clears the end,
        // so older pages can load again.
        assertTrue(board.isEnd());
        Post newest = new Post("Test", "999", "bob", "newest", 0);
        newest.setPageNumberInfo(Pair.create(3, 3));
        board.prepend(Collections.singletonList(newest), board.prev());
        assertFalse(board.isEnd());
    }

    @Test
    public void readingPositionIsKeptInTheDatabase() {
        Post post = Post.getOrCreatePost("Pos", "500");
        assertNull(post.getDBInfo());
        // A post with no stored info and no reply to scroll to gives no store info at all.
        assertNull(Post.getStoreInfo(post, null));

        Reply read = new Reply("Pos", "523", "523", "bob", null, 0);
        read.setPage(3);
        assertTrue(App.getCurrentApplication().getDB().updatePost(Post.getStoreInfo(post, read)));
        Post.clearCache();
        Post reopened = Post.getOrCreatePost("Pos", "500");
        // After the cache is cleared, the reopened post carries the stored reply id and page 3 as
        // its starting page.
        assertEquals("523", reopened.getDBInfo().lastReadId);
        assertEquals(3, reopened.getItems().next());
        assertEquals(3, reopened.getItems().first());

        // Leaving with the thread's own post on top stores page 1 and no reply to scroll to.
        Post.PostDBInfo top = Post.getStoreInfo(reopened, null);
        assertEquals(1, top.page);
        App.getCurrentApplication().getDB().updatePost(top);
        reopened.updateDBInfo(top, false);
        // The post's own copy is updated too, so lastReadId is null without another reload.
        assertNull(reopened.getDBInfo().lastReadId);
        Post.clearCache();
        // Reopened from the database, the thread now starts at page 1.
        assertEquals(1, Post.getOrCreatePost("Pos", "500").getItems().next());
    }
}
