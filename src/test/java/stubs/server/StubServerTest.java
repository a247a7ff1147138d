package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stand-in server answers in the markup the app parses (patterns copied from SmthParser) and
 * keeps its state between requests. Reached by name through stubs/hosts, as the app reaches it.
 */
public class StubServerTest {

    private static final String BOARD = "([a-zA-Z_0-9%\\.]+)";
    private static final String USER = "([a-zA-Z_0-9%]+)";
    private static final String TIME = "(\\d{4}-\\d{2}-\\d{2}|\\d{2}:\\d{2}:\\d{2})";
    private static final Pattern BOARD_POST = Pattern.compile("^/" + BOARD + "/(\\d+)([^<>]*)\">(.*)</a>\\((\\d+)\\).*"
            + TIME + ".*<a href=\"/user/query/" + USER + "[^<>]*\">[^<>]*</a>.*" + TIME + ".*<a href=\"/user/query/"
            + USER + "[^<>]*\">[^<>]*</a>");
    private static final Pattern REPLY = Pattern.compile("<a class=\"plant\">(楼主|\\d+楼)</a>\\|<a href=\"/user/query/"
            + USER + "\">.*?(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})(.*?)<div class=\"sp\">(.*?)</div>");
    private static final Pattern MAIL = Pattern.compile("<tr\\b([^<>]*?)><td class=\"title_1\"><input .*?name=\"m_(\\d+)\""
            + ".*?</td><td.*?><a href=\"/nForum/user/query/" + USER + "\">.*?</td><td.*?><a href=\"/nForum/mail/inbox/"
            + "(\\d+).json\".*?>(.*?)</a></td><td.*?>(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})</td></tr>");

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Test
    public void boardListAndThreadPagesParseWithTheAppsPatterns() throws Exception {
        List<Matcher> rows = boardRows("Test", 1);
        assertEquals(21, rows.size());
        assertTrue(rows.get(0).group(3).contains("top"));
        assertEquals("Hello world", rows.get(1).group(4));
        assertEquals("12", rows.get(1).group(5));
        assertEquals(5, boardRows("Test", 2).size());

        String gid = rows.get(1).group(2);
        String page = call("GET", "http://m.vallanex.net/article/Test/" + gid, null, null)[0];
        assertTrue(page.contains("<a class=\"plant\">1/2</a>"));
        List<String> ids = new ArrayList<>();
        Matcher li = Pattern.compile("<li\\b[^<>]*>.*?</li>").matcher(page);
        while (li.find()) {
            Matcher m = REPLY.matcher(li.group());
            if (m.find()) {
                Matcher tid = Pattern.compile("<div tid=\"(\\d+)\".*?></div>").matcher(m.group(4));
                assertTrue(tid.find());
                ids.add(tid.group(1));
            }
        }
        assertEquals(10, ids.size());
        assertEquals(gid, ids.get(0));
        assertTrue(call("GET", "http://m.vallanex.net/article/Test/" + gid + "?p=-1", null, null)[0]
                .contains("<a class=\"plant\">2/2</a>"));
    }

    @Test
    public void replyReachesThreadAndRefersAndDeleteRemovesIt() throws Exception {
        String bob = login("bob", "bob123");
        String carol = login("carol", "carol123");
        Matcher before = row("Joke", "今天的笑话");  // carol's thread
        String thread = before.group(2);
        String[] denied = call("POST", "http://m.vallanex.net/article/Joke/post/" + thread, null, "subject=Re&content=x");
        assertTrue(denied[0].length() >= 1200 && denied[0].substring(0, 1200).contains(">您未登录,请登录后继续操作<"));
        int unread = count(call("GET", "http://www.vallanex.net/nForum/user/ajax_session.json", carol, null)[0],
                "\"new_reply\":(\\d+)");

        String done = call("POST", "http://m.vallanex.net/article/Joke/post/" + thread, bob, "subject=Re&content=hi")[0];
        assertTrue(done.length() >= 1200);
        assertFalse(done.substring(0, 1200).contains(">发生错误<"));
        assertEquals(Integer.parseInt(before.group(5)) + 1, Integer.parseInt(row("Joke", "今天的笑话").group(5)));
        String page = call("GET", "http://m.vallanex.net/article/Joke/" + thread, null, null)[0];
        Matcher tids = Pattern.compile("<div tid=\"(\\d+)\"").matcher(page);
        String rid = null;
        while (tids.find()) {
            rid = tids.group(1);
        }
        assertEquals(unread + 1, count(call("GET", "http://www.vallanex.net/nForum/user/ajax_session.json", carol,
                null)[0], "\"new_reply\":(\\d+)"));
        assertTrue(call("GET", "http://www.vallanex.net/nForum/refer/reply?ajax&p=1", carol, null)[0]
                .contains("<a href=\"/nForum/article/Joke/ajax_single/" + rid + ".json\""));

        String url = "http://www.vallanex.net/nForum/article/Joke/ajax_delete/" + rid + ".json";
        assertTrue(call("POST", url, login("alice", "alice123"), "")[0].startsWith("{\"ajax_st\":0"));  // not hers
        assertTrue(call("POST", url, bob, "")[0].startsWith("{\"ajax_st\":1"));
        assertTrue(call("GET", "http://www.vallanex.net/nForum/article/Joke/ajax_single/" + rid + ".json", null, null)[0]
                .contains("\"ajax_msg\":\"指定的文章不存在或链接错误\""));
    }

    @Test
    public void mailIdsArePositionsThatMoveDownOnDelete() throws Exception {
        String sysop = login("SYSOP", "sysop");
        String bob = login("bob", "bob123");
        call("POST", "http://m.vallanex.net/mail/send", sysop, "title=first&content=1&id=bob");
        call("POST", "http://m.vallanex.net/mail/send", sysop, "title=second&content=2&id=bob");
        int first = mailId(bob, "first");
        assertEquals(first + 1, mailId(bob, "second"));
        assertTrue(call("POST", "http://www.vallanex.net/nForum/mail/inbox/ajax_delete.json", bob, "m_" + first + "=on")[0]
                .startsWith("{\"ajax_st\":1"));
        assertEquals(first, mailId(bob, "second"));
        assertEquals(-1, mailId(bob, "first"));
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        String alice = login("alice", "alice123");
        String session = "http://www.vallanex.net/nForum/user/ajax_session.json";
        assertTrue(call("GET", session, alice, null)[0].contains("\"id\":\"alice\""));
        call("POST", "http://m.vallanex.net/user/logout", alice, "");
        assertTrue(call("GET", session, alice, null)[0].contains("\"id\":\"guest\""));
    }

    private static List<Matcher> boardRows(String board, int page) throws Exception {
        String html = call("GET", "http://m.vallanex.net/board/" + board + "/2?p=" + page, null, null)[0];
        assertTrue(html.length() >= 1200);
        List<Matcher> rows = new ArrayList<>();
        for (String piece : html.split("<a href=\"/article")) {
            Matcher m = BOARD_POST.matcher(piece);
            if (m.find()) {
                rows.add(m);
            }
        }
        return rows;
    }

    private static Matcher row(String board, String title) throws Exception {
        for (Matcher m : boardRows(board, 1)) {
            if (m.group(4).equals(title)) {
                return m;
            }
        }
        throw new AssertionError(title);
    }

    private static int mailId(String cookie, String title) throws Exception {
        Matcher m = MAIL.matcher(call("GET", "http://www.vallanex.net/nForum/mail/inbox?ajax&p=1", cookie, null)[0]);
        while (m.find()) {
            if (m.group(5).equals(title)) {
                return Integer.parseInt(m.group(2));
            }
        }
        return -1;
    }

    private static int count(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(text, m.find());
        return Integer.parseInt(m.group(1));
    }

    /** Logs in as the app does; gives the session cookie, which must be set for every host of the site. */
    private static String login(String id, String password) throws Exception {
        String[] r = call("POST", "http://www.vallanex.net/nForum/user/ajax_login.json", null,
                "id=" + id + "&passwd=" + password + "&CookieDate=3");
        assertTrue(r[0].startsWith("{\"ajax_st\":1"));
        Matcher m = Pattern.compile("(UTMPKEY=\\w+); Domain=\\.vallanex\\.net; Path=/; Expires=").matcher(r[1]);
        assertTrue(r[1], m.find());
        return m.group(1);
    }

    /** Body in the answer's charset, and the Set-Cookie lines. */
    private static String[] call(String method, String url, String cookie, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        Matcher charset = Pattern.compile("charset=([\\w-]+)").matcher(c.getContentType());
        String body = new String(in.readAllBytes(), charset.find() ? Charset.forName(charset.group(1))
                : StandardCharsets.UTF_8);
        StringBuilder cookies = new StringBuilder();
        for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(e.getKey())) {
                cookies.append(String.join("\n", e.getValue()));
            }
        }
        return new String[]{body, cookies.toString()};
    }
}
