/*
 * Feeds SmthParser hand-written HTML and JSON in the site's formats and checks the SP_ codes it
 * returns and the Reply and Entity fields it fills. Thread pages go through parseBoardPost, and a
 * single article through parseSingleJSONResult or parseSinglePost. Thread ids come from
 * parseSinglePostRedirectUrl and parseARPostId. Each test works on a parser built for UTF-8, and
 * StubServer is started once for the class.
 */
package com.dortaza.weism.data.smth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.dortaza.weism.data.content.Attach;
import com.dortaza.weism.data.content.Entity;
import com.dortaza.weism.data.content.Image;
import com.dortaza.weism.data.messages.Reply;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/**
 * SmthParser's reading of the article pages that jobs 17-25 use: thread pages (also by author),
 * the single article as JSON and as a mobile page, the locator's redirect, the archive's thread
 * link, and the body format with pictures, files, emoticons, quote, signature and origin.
 */
@RunWith(RobolectricTestRunner.class)
public class SmthParserArticleTest {
    /**
     * JUnit creates a new test instance for each test, so every test gets its own parser.
     */
    private final SmthParser parser = new SmthParser("UTF-8");

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    /** One reply of a thread page, as the mobile site writes it on one line. */
    private static String li(String floor, String user, String tid, String body) {
        // Builds one reply in this order: floor label, author link, time, the given tid markup,
        // then the body, the "--" separator and the FROM line the parser reads as origin. The
        // trailing newline keeps one reply per line.
        return "<li><div class=\"nav hl\"><div><a class=\"plant\">" + floor + "</a>|<a href=\"/user/query/" + user
                + "\">" + user + "</a>|<a class=\"plant\">2013-08-08 12:40:00</a></div>" + tid + "</div>"
                + "<div class=\"sp\">" + body + "<br />--<br />FROM 10.0.0.*</div></li>\n";
    }

    @Test
    public void threadPageGivesEachReplyItsFloorIdAuthorAndPage() {
        // The title line's &amp; is decoded, and the "1/3" nav link gives page 1 of 3.
        String page = "<ul class=\"list sec\"><li class=\"f\">主题:Tom &amp; Jerry</li>\n"
                + li("楼主", "alice", "<div tid=\"1002\"></div>", "hi") + li("12楼", "bob", "<div tid=\"1030\"></div>", "re")
                + "</ul><div class=\"sec nav\"><a class=\"plant\">1/3</a></div>";
        List<Reply> replies = new ArrayList<>();
        assertEquals(SmthParser.SP_OK, parser.parseBoardPost("Test", "1002", 1, page, replies, true));
        assertEquals(2, replies.size());
        assertEquals("Tom & Jerry", replies.get(0).title());
        // The first-post floor label reads as 0, and a label with a number reads as that number,
        // 12 for bob.
        assertEquals(0, replies.get(0).floor());
        Reply bob = replies.get(1);
        assertEquals("1030", bob.rid());
        assertEquals("bob", bob.user());
        assertEquals(12, bob.floor());
        // Only the first reply of the page carries the thread title.
        assertNull(bob.title());
        assertEquals(Pair.create(1, 3), bob.getPageNumberInfo());
        // The text before the "--" separator is the one content line, and the FROM line gives the
        // origin.
        assertArrayEquals(new String[]{"re"}, bob.entity().contents);
        assertEquals("10.0.0.*", bob.entity().from);
    }

    @Test
    public void threadPageErrorsAndTheMissingIdOfALostSession() {
        List<Reply> replies = new ArrayList<>();
        // Each error text maps to its code before any reply is read.
        assertEquals(SmthParser.SP_NOT_EXIST, parser.parseBoardPost("Test", "9", 1, "<p>指定的文章不存在或链接错误</p>", replies, true));
        assertEquals(SmthParser.SP_LOGIN_REQUIRED, parser.parseBoardPost("Test", "9", 1, "<p>您无权阅读此版面</p>", replies, true));
        // Without the tid marker a member's page is read as a lost session; a guest's is read, the
        // first post taking the thread id.
        String page = li("楼主", "alice", "<div></div>", "hi");
        // The last argument marks a member. With an empty tid marker, a member's page is read as a
        // lost session.
        assertEquals(SmthParser.SP_LOGIN_REQUIRED, parser.parseBoardPost("Test", "1002", 1, page, replies, true));
        assertEquals(SmthParser.SP_OK, parser.parseBoardPost("Test", "1002", 1, page, replies, false));
        // As a guest, the first post takes the thread id passed in. Without a nav link the page
        // info stays null.
        assertEquals("1002", replies.get(0).rid());
        assertNull(replies.get(0).getPageNumberInfo());
    }

    @Test
    public void articleJsonGivesTheThreadIdAndReadsTheForumBody() throws Exception {
        // ajax_st 1 marks a successful answer.
        JSONObject json = new JSONObject().put("ajax_st", 1).put("id", 1005).put("group_id", 1002).put("reply_id", 1002)
                .put("title", "Re: hi").put("board_name", "Test").put("is_top", false).put("is_subject", false)
                .put("has_attachment", false).put("post_time", 1376000000).put("user", "bob")
                .put("content", "发信人: bob (Bob), 信区: Test<br />标&nbsp;&nbsp;题: Re: hi<br />发信站: 水木社区 (Thu Aug  8 "
                        + "12:34:56 2013), 站内<br /><br />yes<br />【 在 alice (Alice) 的大作中提到: 】<br />: hi<br />--<br /><br />"
                        + "※ 来源:·水木社区 http://www.vallanex.net·[FROM: 10.1.2.*]<br />");
        Reply[] reply = new Reply[1];
        assertEquals(SmthParser.SP_OK, parser.parseSingleJSONResult(json, reply));
        // The thread id comes from group_id and the reply id from id.
        assertEquals("1002", reply[0].pid());
        assertEquals("1005", reply[0].rid());
        assertEquals("bob", reply[0].user());
        // post_time is in seconds and becomes milliseconds: 1376000000 times 1000 is
        // 1376000000000.
        assertEquals(1376000000000L, reply[0].time());
        Entity entity = reply[0].entity();
        // The lines before the first empty line become headers, the sender line first.
        assertEquals("发信人: bob (Bob), 信区: Test", entity.headers()[0]);
        assertEquals("10.1.2.*", entity.from);
        // The forum body keeps its quote inline.
        assertEquals("yes", entity.contents[0]);
        // Index 1 holds the quote's opening line, so the answer, the quote header and the quoted
        // line stay in that order.
        assertEquals(": hi", entity.contents[2]);

        // A collection is shown as plain lines; a missing article is NOT_EXIST.
        json.put("title", "[合集] hi").put("content", "a<br />b");
        assertEquals(SmthParser.SP_OK, parser.parseSingleJSONResult(json, reply));
        assertArrayEquals(new String[]{"a", "b"}, reply[0].entity().contents);
        JSONObject missing = new JSONObject().put("ajax_st", 0).put("ajax_msg", "指定的文章不存在或链接错误");
        // ajax_st 0 together with the not-exist message gives NOT_EXIST.
        assertEquals(SmthParser.SP_NOT_EXIST, parser.parseSingleJSONResult(missing, reply));
    }

    @Test
    public void singleArticlePageOfADigestGivesItsThreadAndItself() {
        // The expand link carries both ids, the thread 1002 in its path and the article 2001 in s.
        // The title comes from the class "f" item.
        String page = "<div class=\"sec nav\"><a href=\"/article/Test/1002?s=2001\">展开</a></div><ul class=\"list sec\">"
                + "<li class=\"f\">Digest one</li><li><div class=\"nav hl\"><a href=\"/user/query/alice\">alice</a>|<a class=\""
                + "plant\">2013-08-08 12:34:56</a></div><div class=\"sp\">body<br />--<br />FROM 1.2.3.*</div></li></ul>";
        Reply[] reply = new Reply[1];
        // The box is the board with its mode suffix, as the article-mode list gives it.
        assertEquals(SmthParser.SP_OK, parser.parseSinglePost("Test:1", "2001", page, reply));
        assertEquals("1002", reply[0].pid());
        assertEquals("2001", reply[0].rid());
        assertEquals("Digest one", reply[0].title());
        assertEquals("alice", reply[0].user());
        assertEquals("1.2.3.*", reply[0].entity().from);
        assertEquals(SmthParser.SP_NOT_EXIST, parser.parseSinglePost("Test:1", "1", "指定的文章不存在或链接错误", reply));
    }

    @Test
    public void locatorAndArchiveLinkGiveTheThread() {
        Reply reply = new Reply("Test", "1030", "1030", null, null, 0);
        assertEquals(SmthParser.SP_OK,
                parser.parseSinglePostRedirectUrl("http://m.vallanex.net/article/Test/1002?p=2#a11", reply));
        assertEquals("1002", reply.pid());
        assertEquals(2, reply.page());
        // Without a p parameter the redirect is refused as NOT_EXIST, even though the path holds
        // an id.
        assertEquals(SmthParser.SP_NOT_EXIST, parser.parseSinglePostRedirectUrl("http://m.vallanex.net/article/Test/1002", reply));

        String link = "<a href=\"http://www.vallanex.net/nForum/article/Test/1007\" target=\"_blank\">回主站参与讨论</a>";
        Reply hit = new Reply("Test", null, null, "bob", "Re: x", 0);
        // The link back to the main site's article gives thread id 1007.
        assertEquals(SmthParser.SP_OK, parser.parseARPostId("<p>" + link, hit));
        assertEquals("1007", hit.pid());
        // Only the page's first 4000 characters are searched.
        assertEquals(SmthParser.SP_NOT_EXIST, parser.parseARPostId(" ".repeat(4000) + link, hit));
    }

    @Test
    public void bodyGivesPicturesFilesEmoticonsQuoteSignatureAndOrigin() {
        // The body holds an emoticon, three linked pictures, one file, a trailing quote and the
        // "--" version signature.
        String body = "look <img src=\"/img/ubb/em/12.gif\" alt=\"\" /><br />"
                + "<a target=\"_blank\" href=\"/nForum/att/Test/1005/1\"><img border=\"0\" src=\"/nForum/att/Test/1005/1/middle\" class=\"resizeable\" /></a>"
                + "<a target=\"_blank\" href=\"/att/Test/1005/2\"><img src=\"x\" class=\"resizeable\" /></a>"
                + "<a target=\"_blank\" href=\"http://pics.example/p.png\"><img src=\"x\" class=\"resizeable\" /></a>"
                + "<font color=\"blue\">附件(12.3KB)</font>&nbsp;<a href=\"/nForum/att/Test/1005/3\" target=\"_blank\">doc.pdf</a><br />"
                + "【 在 alice (Alice) 的大作中提到: 】<br />: quoted<br />--来自微水木2.1";
        List<Reply> replies = new ArrayList<>();
        parser.parseBoardPost("Test", "1002", 1, li("3楼", "bob", "<div tid=\"1005\"></div>", body), replies, true);
        Entity entity = replies.get(0).entity();
        // The emoticon becomes the inline text [em12]. Pictures and the file link leave the
        // contents, and the trailing quote is dropped from them.
        assertArrayEquals(new String[]{"look [em12]"}, entity.contents);
        // The text after the final "--" is read as the client version.
        assertEquals("来自微水木2.1", entity.version);
        assertEquals("10.0.0.*", entity.from);
        List<Image> images = entity.images;
        // An nForum attachment link is moved to the att host, and the img under it becomes the
        // thumbnail.
        assertEquals("http://att.vallanex.net/nForum/att/Test/1005/1", images.get(0).url);
        assertEquals("http://att.vallanex.net/nForum/att/Test/1005/1/middle", images.get(0).thumbnail);
        // An attachment path without the nForum prefix is put under nForum on the att host, with
        // /middle added for the thumbnail.
        assertEquals("http://att.vallanex.net/nForum/att/Test/1005/2/middle", images.get(1).thumbnail);
        // An off-site link is kept unchanged as the thumbnail.
        assertEquals("http://pics.example/p.png", images.get(2).thumbnail);
        Attach file = entity.attaches.get(0);
        assertEquals("doc.pdf", file.name());
        // The size comes from the parenthesised text before the link, and the file link is put on
        // the www host.
        assertEquals("12.3KB", file.sizeStr());
        assertEquals("http://www.vallanex.net/nForum/att/Test/1005/3", file.getLink());

        // A quote that the author's own text follows is no trailing quote: it stays in the body.
        replies.clear();
        parser.parseBoardPost("Test", "1002", 1, li("3楼", "bob", "<div tid=\"1005\"></div>",
                "【 在 alice (Alice) 的大作中提到: 】<br />: quoted<br />my answer"), replies, true);
        // The quote header, the quoted line and the answer make three content lines.
        assertEquals(3, replies.get(0).entity().contents.length);
    }
}
