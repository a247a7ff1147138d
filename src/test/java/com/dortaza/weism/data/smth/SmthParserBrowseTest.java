/*
 * Feeds SmthParser hand-built pages for board lists, top-ten and section hot lists, the all-hot
 * page, section directories, ordered lists, article-mode lists and thread pages. It checks the SP_
 * codes returned and the fields filled in Post, Reply, BoardInfo and AllHotBoardItem. No network
 * is used. Pages that must pass the parser's length check are wrapped by page().
 */
package com.dortaza.weism.data.smth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.dortaza.weism.data.messages.Reply;
import com.dortaza.weism.data.posts.AllHotBoardItem;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.Post;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How SmthParser reads the pages of boards, hot lists and threads (jobs 8 to 16). */
@RunWith(RobolectricTestRunner.class)
public class SmthParserBrowseTest {
    private final SmthParser parser = new SmthParser("UTF-8");

    /** List pages are judged as action pages: shorter than 1200 characters is an error. */
    private static String page(String body) {
        // %1200s formats the empty string as 1200 spaces, so every wrapped page is longer than
        // 1200 characters, whatever its body.
        return String.format("<html><body>%s%1200s</body></html>", body, "");
    }

    @Test
    public void boardListKeepsPinnedFlagCountsAndRepliersAndMapsErrors() {
        List<Post> posts = new ArrayList<>();
        // In the first row, class "top" marks it pinned and "(3)" is the comment count. The first
        // user link is the author and the second is the last replier.
        assertEquals(SmthParser.SP_OK, parser.parseBoardPosts(page(
                "<li><div><a href=\"/article/Test/1001\" class=\"top\">置顶</a>(3)</div><div>2013-08-08&nbsp;"
                + "<a href=\"/user/query/alice\">alice</a>|12:34:56&nbsp;<a href=\"/user/query/bob\">bob</a></div></li>\n"
                + "<li><div><a href=\"/article/Test/1002\">Hello &amp; bye</a>(0)</div><div>2013-08-09&nbsp;"
                + "<a href=\"/user/query/carol\">carol</a>|2013-08-09&nbsp;<a href=\"/user/query/carol\">carol</a></div></li>"),
                posts));
        assertEquals(2, posts.size());
        assertTrue(posts.get(0).isTop());
        assertEquals(Integer.valueOf(3), posts.get(0).comments());
        assertEquals("alice", posts.get(0).user());
        assertEquals("bob", posts.get(0).getLastReplyUser());
        assertFalse(posts.get(1).isTop());
        // The &amp; in the title is decoded.
        assertEquals("Hello & bye", posts.get(1).title());

        // The page is too short, so the answer is ERROR_UNKNOWN before any row is sought.
        assertEquals(SmthParser.SP_ERROR_UNKNOWN, parser.parseBoardPosts("<html></html>", new ArrayList<>()));
        // The error markers on a padded page give NOT_EXIST.
        assertEquals(SmthParser.SP_NOT_EXIST, parser.parseBoardPosts(
                page("<div>发生错误</div><div>错误的讨论区</div>"), new ArrayList<>()));
    }

    @Test
    public void topTenAndSectionHotLists() {
        List<Post> top = new ArrayList<>();
        // Only the row with a red count span is kept and the row without one is dropped, leaving
        // 1. Board and id come from the /article/Test/1002 path.
        parser.parseTop10Posts("<ul><li><a href=\"/article/Test/1002\">Hello world(<span style=\"color:red\">42</span>)"
                + "</a></li><li><a href=\"/article/Linux/1003\">no count</a></li></ul>", top);
        assertEquals(1, top.size());
        assertEquals("Test", top.get(0).box());
        assertEquals("1002", top.get(0).id());
        assertEquals(Integer.valueOf(42), top.get(0).ups());
        // Rows read by parseTop10Posts are flagged as top-ten.
        assertTrue(top.get(0).isTop10());

        List<Post> hot = new ArrayList<>();
        // The section hot list has no count, yet its row is still kept.
        parser.parseHot10Posts("<li><a href=\"/article/Linux/1003\">内核编译问题</a></li>", hot);
        assertEquals("Linux", hot.get(0).box());
        assertEquals("内核编译问题", hot.get(0).title());
    }

    @Test
    public void allTopsNeedTheTopTenAndKeepSectionsWithPosts() {
        String top = "<table><tr><td class=\"HotTitle\"><a href=\"bbstcon.php?board=Test&gid=1002\">Hello world</a></td>"
                + "<td><a href=\"bbsqry.php?userid=alice\">alice</a></td></tr></table>\n";
        String section = "<table><tr><td valign=\"top\" class=\"SectionTitle\"><a href=\"bbsboa.php?group=1\">国内院校</a>"
                + "</td></tr>\n<tr><td class=\"SectionItem\">[<a href=\"bbsdoc.php?board=Test\">Test</a>] "
                + "<a href=\"bbstcon.php?board=Test&gid=1002\">Hello world</a></td></tr></table>";
        String empty = "<table><tr><td valign=\"top\" class=\"SectionTitle\"><a href=\"bbsboa.php?group=2\">休闲娱乐</a>"
                + "</td></tr></table>";
        List<AllHotBoardItem> items = new ArrayList<>();
        // The top-ten table becomes the first item, "_TOP10_". The section with a post takes the
        // group number as its id, and the section with no posts is dropped, giving 2.
        assertEquals(SmthParser.SP_OK, parser.parseAllHotPosts(top + section + empty, items));
        assertEquals(2, items.size());
        assertEquals("_TOP10_", items.get(0).id());
        // A top-ten row's author comes from its user query link.
        assertEquals("alice", items.get(0).list().get(0).user());
        assertEquals("1", items.get(1).id());
        assertEquals("国内院校", items.get(1).title());
        assertEquals("1002", items.get(1).list().get(0).id());

        // Without the top-ten table the whole page is ERROR_UNKNOWN, even though a section would
        // parse.
        assertEquals(SmthParser.SP_ERROR_UNKNOWN, parser.parseAllHotPosts(section, new ArrayList<>()));
    }

    @Test
    public void sectionDirectoryHasBoardsWithLastPostAndSubSections() {
        List<BoardInfo> infos = new ArrayList<>();
        // A board link in title_1 gives TYPE_BOARD with the link text as cnName. title_3 gives the
        // last post, title_4 the online count and title_5 today's posts.
        parser.parseBoardDirResult("<tr><td class=\"title_1\"><a href=\"/nForum/board/Test\">测试</a><br />Test</td>"
                + "<td class=\"title_2\"><a href=\"/nForum/user/query/SYSOP\">SYSOP</a></td><td class=\"title_3\">"
                + "<a href=\"/nForum/article/Test/1002\">Hello world</a> alice 2013-08-08 12:34:56</td>"
                + "<td class=\"title_4 middle c-num\">12</td><td class=\"title_5 middle c-num\">34</td></tr>\n"
                + "<tr><td class=\"title_1\"><a href=\"/nForum/section/Sub1\">子分区</a></td><td class=\"title_2\">"
                + "[二级目录]</td><td class=\"title_3\">&nbsp;</td></tr>", infos);
        assertEquals(2, infos.size());
        BoardInfo board = infos.get(0);
        assertEquals(BoardInfo.Type.TYPE_BOARD, board.type);
        assertEquals("测试", board.cnName);
        assertEquals("1002", board.getLastPost().id());
        assertEquals("alice", board.getLastPost().user());
        assertEquals(Integer.valueOf(12), board.onlines());
        assertEquals(Integer.valueOf(34), board.todayPosts());
        // A section link gives TYPE_DIR, and the board field holds the section name.
        assertEquals(BoardInfo.Type.TYPE_DIR, infos.get(1).type);
        assertEquals("Sub1", infos.get(1).board);
    }

    @Test
    public void orderedListIsReversedWithPinnedFlagAndPageCount() {
        List<Post> posts = new ArrayList<>();
        // Each c.o row gives id, author, flag, time in seconds and title. The docWriter line
        // carries the board's figures, 61 among them.
        assertEquals(SmthParser.SP_OK, parser.parseOrderedBoardPosts("Test", page(
                "var c = new docWriter('Test',5,0,0,6,2,61,'/groups/comp.faq/Test',1,1);\n"
                + "c.o(1001,1001,'alice','N ',1376000000,'First',120,0,0);\n"
                + "c.o(1002,1002,'bob','N ',1376000100,'Second',120,0,0);\n"
                + "c.o(1000,1000,'SYSOP','d ',1375000000,'Rules',10,0,0);"), posts));
        // Rows come out reversed, so the last row, 1000, is first; its "d " flag marks it pinned.
        assertEquals("1000", posts.get(0).id());
        assertTrue(posts.get(0).isTop());
        assertEquals("Second", posts.get(1).title());
        // 1376000100 seconds times 1000.
        assertEquals(1376000100000L, posts.get(1).time());
        assertEquals("First", posts.get(2).title());
        // Page 2 of ceil(61 / 30) = 3, on the first row only.
        assertEquals(Pair.create(2, 3), posts.get(0).getPageNumberInfo());
        // Page info is on the first row only.
        assertNull(posts.get(1).getPageNumberInfo());
    }

    @Test
    public void articleModeListTakesOnlyItsModeAndMarksTheBoard() {
        List<Reply> replies = new ArrayList<>();
        // Mode 1 is passed. The second link ends in /3, so that row is skipped, and the box
        // becomes the board with the mode suffix.
        parser.parseBoardReplies(page(
                "<li><div><a href=\"/article/Test/single/2001/1\">Digest one</a></div><div>57&nbsp;2013-08-08&nbsp;"
                + "<a href=\"/user/query/alice\">alice</a></div></li>\n"
                + "<li><div><a href=\"/article/Test/single/2002/3\">Marked</a></div><div>58&nbsp;2013-08-08&nbsp;"
                + "<a href=\"/user/query/bob\">bob</a></div></li>"), replies, 1);
        assertEquals(1, replies.size());
        assertEquals("Test:1", replies.get(0).box());
        assertEquals("2001", replies.get(0).id());
        // The number before the date, 57, becomes seq.
        assertEquals(57, replies.get(0).seq());
        assertEquals("alice", replies.get(0).user());
    }

    @Test
    public void threadPageGivesFloorsIdsTitleAndPagesAndDetectsLostSessions() {
        String first = "<li><div class=\"nav hl\"><div><a class=\"plant\">楼主</a>|<a href=\"/user/query/alice\">alice</a>|"
                + "<a class=\"plant\">2013-08-08 12:34:56</a></div><div tid=\"1002\"></div></div><div class=\"sp\">hello"
                + "<br />--<br />FROM 10.0.0.*</div></li>\n";
        String reply = "<li><div class=\"nav hl\"><div><a class=\"plant\">1楼</a>|<a href=\"/user/query/bob\">bob</a>|"
                + "<a class=\"plant\">2013-08-08 12:40:00</a></div>%s</div><div class=\"sp\">reply<br />--<br />"
                + "FROM 10.0.0.*</div></li>\n";
        // The reply template's %s takes the reply's tid marker, or nothing.
        String content = "<ul><li class=\"f\">主题:Hello world</li>\n" + first + String.format(reply, "<div tid=\"1003\"></div>")
                + "</ul><a class=\"plant\">1/2</a>";
        List<Reply> replies = new ArrayList<>();
        assertEquals(SmthParser.SP_OK, parser.parseBoardPost("Test", "1002", 1, content, replies, true));
        assertEquals(2, replies.size());
        // Each id comes from that reply's tid marker: 1002 for the first post and 1003 for the
        // reply.
        assertEquals("1002", replies.get(0).id());
        assertEquals("Hello world", replies.get(0).title());
        assertEquals(0, replies.get(0).floor());
        assertEquals("1003", replies.get(1).id());
        assertEquals(1, replies.get(1).floor());
        assertEquals(Pair.create(1, 2), replies.get(1).getPageNumberInfo());

        // Here only the reply lacks a tid, and for a member that alone makes the page a lost
        // session.
        String noTid = "<ul>" + first + String.format(reply, "") + "</ul>";
        assertEquals(SmthParser.SP_LOGIN_REQUIRED, parser.parseBoardPost("Test", "1002", 1, noTid, new ArrayList<>(), true));
        // The error text on a padded page gives NOT_EXIST.
        assertEquals(SmthParser.SP_NOT_EXIST, parser.parseBoardPost("Test", "1002", 1,
                page("指定的文章不存在或链接错误"), new ArrayList<>(), true));
    }
}
