/*
 * Turns pages, script fragments and JSON from a bulletin-board site into the app's model objects
 * (posts, replies, board listings, mailbox items and users), and maps the site's error messages to
 * the negative SP_ status codes. Most parse methods first call parseActionResult,
 * parseBasicJSONResult or parseBasicSDKResult to detect an error response. They then scan the text
 * with regular expressions built from the shared sFormat fragments. Results are appended to a
 * caller-supplied list or stored in slot 0 of a caller-supplied array, and the method returns
 * SP_OK or an error code. Post and reply bodies go through parseContent, which separates images,
 * attachments, emoticons, headers, signatures, the FROM line and quoted blocks into an Entity. The
 * compiled patterns and month table are static and shared; the only instance state is the lazily
 * built error-message map.
 */
package com.dortaza.weism.data.smth;

import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;

import com.dortaza.weism.App;
import com.dortaza.weism.data.basic.BaseBoxItem;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.content.Attach;
import com.dortaza.weism.data.content.Entity;
import com.dortaza.weism.data.content.Image;
import com.dortaza.weism.data.messages.Like;
import com.dortaza.weism.data.messages.Mail;
import com.dortaza.weism.data.messages.Msg;
import com.dortaza.weism.data.messages.Refer;
import com.dortaza.weism.data.messages.Reply;
import com.dortaza.weism.data.posts.AllHotBoardItem;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.Post;
import com.dortaza.weism.data.posts.TermModeBoard;
import com.dortaza.weism.data.user.User;
import com.dortaza.weism.data.user.UserManager;
import com.dortaza.weism.util.Log;
import com.dortaza.weism.util.StringUtils;
import com.dortaza.weism.util.Time;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmthParser {

    /**
     * Matches any run of characters without angle brackets, so the match cannot cross into the
     * next tag.
     */
    private static final String sFormatNonTag = "[^<>]*";
    private static final String sFormatHrefStartClose = "\">";
    /**
     * Status codes returned by the parse methods. SP_OK and SP_LOGIN_OK are both 0, specific
     * failures are small negatives, and the two large negatives mark failures that were not
     * recognised.
     */
    static final int SP_OK = 0;
    static final int SP_LOGIN_OK = 0;
    static final int SP_LOGIN_BADUP = -1;
    static final int SP_LOGIN_MULT_LOGIN = -2;
    static final int SP_LOGIN_REQUIRED = -3;
    static final int SP_LOGIN_FREQUENTLY = -4;
    static final int SP_NOT_EXIST = -5;
    static final int SP_MAIBOX_FAIL = -6;
    static final int SP_MSG_TO_SELF = -7;
    static final int SP_ALREADY_EXISTS = -8;
    static final int SP_FORBIDDEN = -9;
    static final int SP_VALIDATION = -10;
    static final int SP_LOGIN_FULL = -11;
    static final int SP_ERROR_UNKNOWN = -200000;
    static final int SP_LOGIN_UNKNOWN = -100000;
    private static final String TAG = SmthParser.class.getCanonicalName();
    /**
     * A title starting with this prefix marks a collected thread. parseSinglePost and
     * parseSingleJSONResult then keep the whole body as plain lines instead of running
     * parseContent.
     */
    private static final String THREAD_PREFIX = "[合集]";
    private static final String sBoardTypeHot = "热点";
    /**
     * parseBoardList checks the cell text before the link for this word to mark a board entry, and
     * for sBoardTypeDir to mark a directory or favourites folder.
     */
    private static final String sBoardTypeBoard = "版面";
    private static final String sBoardTypeDir = "目录";
    private static final String sFormatHrefStart = "<a href=\"";
    private static final String sFormatHrefEnd = "</a>";
    private static final String sFormatDate_ = "\\d{4}-\\d{2}-\\d{2}";
    private static final String sFormatTime_ = "\\d{2}:\\d{2}:\\d{2}";
    private static final String sFormatDate = "(" + sFormatDate_ + ")";
    private static final String sFormatTime = "(" + sFormatTime_ + ")";
    private static final String sFormatDateOrTime = "(" + sFormatDate_ + "|" + sFormatTime_ + ")";
    private static final String sFormatDateAndTime = "(" + sFormatDate_ + " " + sFormatTime_ + ")";
    /**
     * Board IDs may contain '%' and '.', because some pages carry the name URL-encoded;
     * parseBoardName decodes it.
     */
    private static final String sFormatBoardID = "([a-zA-Z_0-9%\\.]+)";
    private static final String sFormatUserID = "([a-zA-Z_0-9%]+)";
    private static final String sFormatUniqueID = "([a-zA-Z_0-9%]+)";
    private static final String sFormatPostID = "(\\d+)";
    private static final String sFormatPostStart = "/article";
    /**
     * Article link of the form "/article/<board>/<id>", which contributes two capture groups:
     * board and post ID.
     */
    private static final String sFormatPost =
        sFormatPostStart + "/" + sFormatBoardID + "/" + sFormatPostID;
    /**
     * sFormatPost without the "/article" prefix. It is used where a split has already consumed
     * that prefix, or where the prefix is written separately.
     */
    private static final String sFormatPost2 = "/" + sFormatBoardID + "/" + sFormatPostID;
    private static final String sFormatUser = "/user/query/" + sFormatUserID;
    private static final String sFormatReply =
        sFormatPostStart + "/" + sFormatBoardID + "/forward/" + sFormatPostID;
    private static final String sFormatIsTop = "top";
    /**
     * Pager text "current/total" inside the plant anchor, read by getPageNumberInfo.
     */
    private static final String sFormatReplyPagination = "<a\\s+class=\"plant\">(\\d+)/(\\d+)</a>";
    /**
     * One list item, matched lazily so each find stops at the first closing li tag. parseBoardPost
     * hands each item to parseReply.
     */
    private static final String sFormatReplyContainer = "<li\\b[^<>]*>.*?</li>";
    /**
     * Captures, in order: the floor label (the opening post's label, or digits plus one trailing
     * character), author ID, date-time, the text between the date and the body, and the body.
     * parseReply looks for the reply's tid in the fourth group.
     */
    private static final String sFormatReplySection =
        "<a class=\"plant\">(楼主|\\d+楼)</a>\\|<a href=\"" + sFormatUser + "\">.*?" +
            sFormatDateAndTime + "(.*?)" + "<div class=\"sp\">(.*?)</div>";
    /**
     * The reply ID sits in the tid attribute of an empty div.
     */
    private static final String sFormatReplyIDSection =
        "<div tid=\"" + sFormatPostID + "\".*?></div>";
    private static final String sFormatReplyIDSectionOld = "<a href=\"" + sFormatReply +
        "\">";
    /**
     * Quote header with the user ID in group 1. parseContent does not use it; it uses the looser
     * keyReferPrefix instead.
     */
    private static final String sFormatReferPrefix = "【 在 " + sFormatUserID + " \\(.*?\\) 的大作中提到: 】";
    private static final String sFormatFrom = "<br>--<br />FROM (.*?)$";
    private static final String sFormatContent1 = "(.*)" + sFormatFrom;
    private static final String sFormatContent2 = "(.*?)" + sFormatReferPrefix +
        "(.*)";
    /**
     * A complete user link whose only capture group is the user ID, so it adds one group wherever
     * it is embedded.
     */
    private static final String sFormatUserHref = sFormatHrefStart + sFormatUser + sFormatNonTag + sFormatHrefStartClose + sFormatNonTag + sFormatHrefEnd;
    /**
     * Applied to each piece after splitting on "<a href=\"", so it is anchored at the start.
     * Groups are board, post ID, title and the number inside the red span.
     */
    private static final String sFormatTop10Post =
        "^" + sFormatPost + sFormatNonTag + sFormatHrefStartClose + "(.*)\\(<span style=\"color:red\">(\\d+)</span>\\)" +
            sFormatHrefEnd;
    /**
     * Applied after splitting on the link start plus "/article". Groups are: board, post ID, the
     * rest of the anchor attributes (checked for "top"), title, comment count, post time, author,
     * last reply time and last replier.
     */
    private static final String sFormatBoardPost =
        "^" + sFormatPost2 + "(" + sFormatNonTag + ")" + sFormatHrefStartClose + "(.*)" + sFormatHrefEnd +
            "\\((\\d+)\\).*" + sFormatDateOrTime + ".*" + sFormatUserHref + ".*" + sFormatDateOrTime + ".*"
            + sFormatUserHref;

    /**
     * Groups are board, post ID, the remaining anchor attributes and title; parseHot10Posts reads
     * the title from the fourth group.
     */
    private static final String sFormatHot10Post =
        "^" + sFormatPost + "(" + sFormatNonTag + ")" + sFormatHrefStartClose + "(.*)" + sFormatHrefEnd;

    /**
     * Attachment path with an optional host prefix. Groups are board, post ID and attachment ID.
     */
    private static final String sFormatPicUrl =
        "(?:http://att.vallanex.net)?/nForum/att/" + sFormatBoardID + "/" + sFormatPostID + "/" + sFormatPostID;
    /**
     * Anchors that wrap resizeable images. Group 1 is the full-size link, which parseContent turns
     * into an Image before it removes the whole anchor from the body.
     */
    private static final String sFormatAllPic = "<a target=\"_blank\" href=\"(" + sFormatNonTag + ")\"><img.*?src=\".*?\" class=\"resizeable\" /></a>";
    /**
     * Archive image tags. Groups are the unique ID and the remaining path, which parseContent
     * joins into an absolute archive attachment URL.
     */
    private static final String sFormatArchivePic =
        "<img src=\"att/" + sFormatUniqueID + "/(.*?)\" />";
    /**
     * Emoticon image. Groups are the emoticon directory and its number, which parseContent
     * rewrites as "[<dir><number>]".
     */
    private static final String sFormatMotion =
        "<img src=\"" + sFormatNonTag + "/img/ubb/(.*?)/" + sFormatPostID + ".gif\"" + sFormatNonTag + "/>";
    /**
     * Looser quote header than sFormatReferPrefix. Group 1 is the user ID, and group 2 is whatever
     * lies between it and the closing text; parseContent pulls the parenthesised nickname out of
     * group 2.
     */
    private static String keyReferPrefix;

    static {
        // This block must stay above the pattern block below. Static initialisers run in textual
        // order, and sPatternReferPrefix is compiled from this value.
        keyReferPrefix = "在 " + sFormatUserID + "(.*?)大作中提到: 】";
    }

    private static Pattern sPatternTop10Post;
    private static Pattern sPatternHot10Post;
    private static Pattern sPatternBoardPost;
    private static Pattern sPatternReplyPagination;
    private static Pattern sPatternReplyContainer;
    private static Pattern sPatternReplySection;
    private static Pattern sPatternReplyIDSection;
    private static Pattern sPatternAllPic;
    private static Pattern sPatternArchivePic;
    private static Pattern sPatternReferPrefix;

    static {
        // Compiled once at class load and shared by all instances. Each use creates its own
        // Matcher from these patterns.
        sPatternTop10Post = Pattern.compile(sFormatTop10Post);
        sPatternHot10Post = Pattern.compile(sFormatHot10Post);
        sPatternBoardPost = Pattern.compile(sFormatBoardPost);
        sPatternReplyPagination = Pattern.compile(sFormatReplyPagination);
        sPatternReplyContainer = Pattern.compile(sFormatReplyContainer);
        sPatternReplySection = Pattern.compile(sFormatReplySection);
        sPatternReplyIDSection = Pattern.compile(sFormatReplyIDSection);
        sPatternAllPic = Pattern.compile(sFormatAllPic);
        sPatternArchivePic = Pattern.compile(sFormatArchivePic);
        sPatternReferPrefix = Pattern.compile(keyReferPrefix);
    }

    /**
     * Attachment line. Groups are the size text, board, post ID, attachment ID and file name. The
     * trailing line break is part of the match, so removing the match leaves no empty line behind.
     */
    private static final String sFormatAttach = String.format(
        "<font[^>]*?>附件\\((.*?)\\)</font>.*?<a href=\"(?:http://att.vallanex.net)?/nForum/att/%s/%s/%s.*?>(.*?)</a> *(?:<br />|<br>)",
        sFormatBoardID, sFormatPostID, sFormatPostID);

    private static Pattern sPatternAttach = Pattern.compile(sFormatAttach);

    private static boolean mDebug = App.debug();
    /**
     * Lengths of the date-only, time-only and full date-time forms (10, 8 and 19). parseTime
     * chooses its parsing path by comparing the input length with these values.
     */
    static int sDateLength = "2013-08-08".length();
    static int sTimeLength = "20:20:20".length();
    static int sDataTimeLength = "2013-08-08 20:20:20".length();

    /**
     * Maps three-letter English month abbreviations to Calendar month indexes 0 to 11, for
     * parseTimeFromDate.
     */
    static Map<String, Integer> sMonths;

    /**
     * Message-to-code table for this instance, built on the first getError call.
     */
    private Map<String, Integer> mErrorMap;

    static {
        sMonths = new HashMap<>();
        String[] months = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        for (int i = 0; i < months.length; i++) {
            sMonths.put(months[i], i);
        }
    }

    /**
     * Parses "Mon D" as local midnight of that day in the current year. For example, "Aug 8" maps
     * "Aug" to index 7 and returns the epoch millis of 8 August this year at 00:00. An unknown
     * month unboxes null and throws, a missing or non-numeric day throws, and in either case 0 is
     * returned.
     */
    static long parseTimeFromDate(String text) {
        String[] parts = text.split(" ");
        long timestamp = 0;
        try {
            int month = sMonths.get(parts[0]);
            int day = Integer.valueOf(parts[1]);
            Calendar c = new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR), month, day, 0, 0, 0);
            timestamp = c.getTime().getTime();
        } catch (Exception e) {
        }
        return timestamp;
    }

    /**
     * Chooses a path by input length: a bare date (10 chars) is parsed on its own, a bare time (8
     * chars) is prefixed with today's date, and a full date-time (19 chars) is parsed directly.
     * Any other length is read as relative text: a number, a unit, then the trailing "ago" marker.
     * Input that cannot be parsed yields 0.
     */
    static long parseTime(String text) {
        String format = "yyyy-MM-dd HH:mm:ss";
        long millis;
        if (text.length() == sDateLength) {
            millis = 0;
            try {
                millis = new SimpleDateFormat("yyyy-MM-dd").parse(text).getTime();
            } catch (ParseException e) {
            }
        } else {
            if (text.length() == sTimeLength) {
                // For example, "20:20:20" becomes "<today> 20:20:20" and is then parsed by the
                // shared date-time format below.
                text = String.format("%s %s", new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text);
            } else if (text.length() == sDataTimeLength) {
            } else {
                // For relative text such as "3" followed by the minute unit, 3 * 60000 ms is
                // subtracted from now. The hour unit uses 3600000 ms, and any other unit is
                // counted as seconds.
                Pattern p = Pattern.compile("(\\d+)(.*?)前");
                Matcher m = p.matcher(text);
                if (m.find()) {
                    String unitStr = m.group(2);
                    long unit;
                    if (unitStr.equals("小时")) {
                        unit = 60 * 60 * 1000;
                    } else if (unitStr.equals("分钟")) {
                        unit = 60 * 1000;
                    } else {
                        unit = 1000;
                    }
                    int time = Integer.parseInt(m.group(1));
                    // unit is a long, so time * unit is computed in long arithmetic.
                    return Time.now() - time * unit;
                }
                // Text of any other length that has no relative form yields 0.
                return 0;
            }
            DateFormat dateFormat = new SimpleDateFormat(format);
            try {
                millis = dateFormat.parse(text).getTime();
            } catch (Exception e) {
                      e.printStackTrace();
                millis = 0;
            }
        }
        return millis;
    }

    /**
     * Decodes a URL-encoded board name as UTF-8.
     */
    public String parseBoardName(String board) {
        String s;
        try {
            s = URLDecoder.decode(board, "UTF-8");
        } catch (UnsupportedEncodingException e) {
                  e.printStackTrace();
            s = "";
        }
        return s;
    }

    public SmthParser(String encoding) {
        init();
    }

    private void init() {
    }

    /**
     * Only pages with the error heading count as failures. The reason is then matched against
     * three known messages, and any other error page gives SP_LOGIN_UNKNOWN.
     */
    public int parseLogin(String content) {
        if (content.contains(">发生错误<")) {
            if (content.contains(">您的用户名并不存在，或者您的密码错误<")) {
                return SP_LOGIN_BADUP;
            } else if (content.contains(">请勿频繁登录<")) {
                return SP_LOGIN_FREQUENTLY;
            } else if (content.contains(">您所使用的IP已被本站禁用<")) {
                return SP_FORBIDDEN;
            } else {
                return SP_LOGIN_UNKNOWN;
            }
        } else {
            return SP_LOGIN_OK;
        }
    }

    /**
     * Splitting on the link start leaves each piece beginning with a link target. The anchored
     * top-ten pattern is tried on every piece, and pieces that do not match are skipped. The
     * method returns SP_OK even when nothing matched.
     */
    int parseTop10Posts(String content, List<Post> posts) {
        Log.i(TAG, content);
        String[] sections = content.split(sFormatHrefStart);
        for (int i = 0; i < sections.length; i++) {
            String s = sections[i];
            Matcher matcher = sPatternTop10Post.matcher(s);
            if (matcher.find()) {
                try {
                    // URLDecoder throws on a malformed escape; the catch below then logs the piece
                    // and skips it, as it does for a count that is not a number.
                    String board = parseBoardName(matcher.group(1));
                    String id = matcher.group(2);
                    String title = Html.fromHtml(matcher.group(3)).toString();
                    int number = Integer.parseInt(matcher.group(4));

                    // Top-ten entries carry no author or time; the bracketed count becomes the
                    // post's up count.
                    Post post = new Post(board, id, null, title, 0);
                    post.setIsTop10(true);
                    post.setUps(number);
                    posts.add(post);
                } catch (Exception e) {
                    Log.e(TAG, "exception in parsing: " + s);
                }
            }
        }
        return SP_OK;
    }

    int parseAllHotPosts(String content, List<AllHotBoardItem> boards) {
        Log.i(TAG, content);
        // Newlines are removed so the lazy row patterns can match across source lines, and the
        // page is split at each section title cell. The first piece holds the top-ten rows, with
        // groups board, group ID, title and author.
        String[] sections = content.replace("\n", "").split("<td valign=\"top\" class=\"SectionTitle\">");
        Pattern pTop = Pattern.compile("<tr><td class=\"HotTitle\">.*?<a href=\"bbstcon\\.php\\?board=" +
            sFormatBoardID + "&gid=" + sFormatPostID + "\">(.*?)</a>.*?<a href=\"bbsqry\\.php\\?userid=" + sFormatUserID + "\">.*?</tr>");
        String section = sections[0];
        List<Post> posts = new ArrayList<>();
        Matcher matcher = pTop.matcher(section);
        while (matcher.find()) {
            String board = matcher.group(1);
            String id = matcher.group(2);
            String title = matcher.group(3);
            String user = matcher.group(4);
            Post post = new Post(board, id, user, title, 0);
            posts.add(post);
        }
        int i;
        // If no top-ten row is found, the method returns SP_ERROR_UNKNOWN and adds nothing to
        // boards.
        if (posts.size() == 0) {
            i = SP_ERROR_UNKNOWN;
        } else {
            // The top-ten list is added first, under a fixed synthetic ID.
            boards.add(new AllHotBoardItem("_TOP10_", "水木十大", posts));

            Pattern pOther = Pattern.compile("<tr><td class=\"SectionItem\">.*?<a href=\"bbstcon\\.php\\?board=" +
                sFormatBoardID + "&gid=" + sFormatPostID + "\">(.*?)</a>.*?</tr>");
            Pattern pTitle = Pattern.compile("<a href=\"bbsboa\\.php\\?group=(\\d+)\">(.*?)</a>");
            // Each later piece needs a section title link (numeric group ID and name). A section
            // is added only if it yields at least one post. Authors are not captured here, so
            // these posts have a null user.
            for (int sectionIndex = 1; sectionIndex < sections.length; sectionIndex++) {
                List<Post> posts1 = new ArrayList<>();
                section = sections[sectionIndex];
                Matcher mTitle = pTitle.matcher(section);
                if (mTitle.find()) {
                    String boxId = mTitle.group(1);
                    String boxTitle = mTitle.group(2);
                    Matcher m = pOther.matcher(section);
                    while (m.find()) {
                        String board = m.group(1);
                        String id = m.group(2);
                        String title = m.group(3);
                        Post post = new Post(board, id, null, title, 0);
                        posts1.add(post);
                    }
                    if (posts1.size() > 0) {
                        boards.add(new AllHotBoardItem(boxId, boxTitle, posts1));
                    }
                }
            }
            i = SP_OK;
        }
        return i;
    }

    int parseHot10Posts(String content, List<Post> posts) {
        Log.i(TAG, content);
        // Same split-then-anchor approach as parseTop10Posts. These entries carry no count, and
        // the title comes from group 4 because group 3 holds the anchor attributes.
        String[] sections = content.split(sFormatHrefStart);
        for (int i = 0; i < sections.length; i++) {
            String s = sections[i];
            Matcher matcher = sPatternHot10Post.matcher(s);
            if (matcher.find()) {
                try {
                    String board = parseBoardName(matcher.group(1));
                    String id = matcher.group(2);
                    String title = Html.fromHtml(matcher.group(4)).toString();

                    Post post = new Post(board, id, null, title, 0);
                    posts.add(post);
                } catch (Exception e) {
                    Log.e(TAG, "exception in parsing: " + s);
                }
            }
        }
        return SP_OK;
    }

    private static void dumpMatches(Matcher matcher) {
        for (int j = 1; j <= matcher.groupCount(); j++) {
        }
    }

    /**
     * The ocWriter call carries the paging arguments: argument 5 is the current page and argument
     * 6 the last row number. The page count is that number divided by 30, rounded up; for example,
     * 61 gives (61 + 29) / 30 = 3.
     */
    public int parseOrderedBoardPosts(String board, String content, List<Post> posts) {
        Log.i(TAG, content);
        int error = parseActionResult(content);
        int postNumberPerPage = 30;
        if (error == SP_OK) {
            Pattern pattern = Pattern.compile("ocWriter\\((.*?)\\);");
            Matcher matcher = pattern.matcher(content);
            if (!matcher.find()) {
                error = SP_ERROR_UNKNOWN;
            } else {
                String[] parts = matcher.group(1).split(",");
                if (parts.length < 10) {
                    error = SP_ERROR_UNKNOWN;
                } else {
                    int cur = Integer.valueOf(parts[5]);
                    int end = Integer.valueOf(parts[6]);
                    int total = (end + postNumberPerPage - 1) / postNumberPerPage;
                    // Each c.o(...) call is one row. Argument 0 is the ID, 2 the quoted author, 3
                    // a quoted flag whose value starting with d (either case) marks a pinned post,
                    // 4 a Unix time in seconds and 5 the quoted title. The quotes are removed by
                    // dropping the first and last characters.
                    Pattern p = Pattern.compile("c.o\\((.*?)\\);");
                    Matcher m = p.matcher(content);
                    while (m.find()) {
                        String s = m.group(1);
                        parts = s.split(",");
                        // A row with too few arguments aborts with SP_ERROR_UNKNOWN; rows already
                        // inserted stay in the list.
                        if (parts.length < 9) {
                            error = SP_ERROR_UNKNOWN;
                            return error;
                        } else {
                            String id = parts[0];
                            String user = parts[2].substring(1, parts[2].length() - 1);
                            boolean isTop = parts[3].toLowerCase().startsWith("'d");
                            String title = Html.fromHtml(parts[5].substring(1, parts[5].length() - 1)).toString();
                            long time = Integer.valueOf(parts[4]) * 1000L;
                            Post post = new Post(board, id, user, title, time);
                            post.setIsTop(isTop);
                            // Inserting at index 0 stores the rows in reverse page order.
                            posts.add(0, post);
                        }
                    }
                    // Page info (current page, page count) goes on the entry at index 0 after the
                    // loop, which is the last row parsed when any row was found.
                    if (posts.size() > 0) {
                        posts.get(0).setPageNumberInfo(new Pair<>(cur, total));
                    }
                }
            }
        }
        return error;
    }

    /**
     * Search results arrive as ta.r(...) calls. Argument 4 holds the article link (bid, ID,
     * title), argument 2 the author link and argument 3 the date. Rows whose link or author does
     * not match are skipped, and a row with fewer than five arguments aborts with
     * SP_ERROR_UNKNOWN. Results are inserted at index 0, so they come out in reverse page order.
     */
    public int parseTitleSearchPosts(String board, String content, List<Reply> posts) {
        Log.i(TAG, content);
        int error = parseActionResult(content);
        if (error == SP_OK) {
            Pattern pattern = Pattern.compile("ocWriter\\((.*?)\\);");
            Matcher matcher = pattern.matcher(content);
            if (!matcher.find()) {
                error = SP_ERROR_UNKNOWN;
            } else {
                // Groups are the numeric board ID, the article ID and the title; only the last two
                // are used.
                Pattern mainP = Pattern.compile("<a href=\"bbscon.php\\?bid=" + sFormatPostID + "&id=" + sFormatPostID + "\">(.*?)</a>");
                Pattern userP = Pattern.compile("<a href=\"bbsqry.php\\?userid=" + sFormatUserID + "\">");
                Pattern p = Pattern.compile("ta.r\\((.*?)\\);");
                Matcher m = p.matcher(content);
                while (m.find()) {
                    String s = m.group(1);
                    String[] parts = s.split(",");
                    if (parts.length < 5) {
                        error = SP_ERROR_UNKNOWN;
                        return error;
                    }

                    String mainPart = parts[4];
                    Matcher mm = mainP.matcher(mainPart);
                    if (!mm.find()) {
                        continue;
                    }
                    String id = mm.group(2);
                    String title = mm.group(3);

                    String userPart = parts[2];
                    mm = userP.matcher(userPart);
                    if (!mm.find()) {
                        continue;
                    }

                    String user = mm.group(1);

                    long time = 0;
                    try {
                        // The date field is a quoted "Mon D" value with &nbsp; spacing. Any
                        // failure leaves the time at 0.
                        String datePart = parts[3].replace("&nbsp;", " ");
                        time = parseTimeFromDate(datePart.substring(1, datePart.length() - 1));
                    } catch (Exception e) {
                    }

                    Post post = new Post(board, id, user, title, time);
                    post.setIsTop(false);
                    posts.add(0, post);
                }
            }
        }
        return error;
    }

    /**
     * Parses one article from the single-article page into replies[0]. The inline pattern captures
     * board, thread ID, this article's ID (the s parameter), title, author, date-time and body.
     */
    public int parseSinglePost(String board, String id, String content, Reply[] replies) {
        Log.i(TAG, Log.__LINE__() + ": " + content);
        int result;
        // A null page, a missing-article page and an access-denied page are recognised by marker
        // text before any pattern work is done.
        if (content == null) {
            result = SP_ERROR_UNKNOWN;
        } else if (content.contains("指定的文章不存在或链接错误")) {
            result = SP_NOT_EXIST;
        } else if (content.contains("您无权阅读此版面")) {
            result = SP_LOGIN_REQUIRED;
        } else {
            String sFormatReplySection = "<a href=\"/article/" + sFormatBoardID +
                "/" + sFormatPostID + "\\?s=" + sFormatPostID + "\">展开</a>" +
                ".*?<ul" + sFormatNonTag + "><li" + sFormatNonTag + ">(.*?)</li>" +
                ".*?<a href=\"" + sFormatUser + "\">" + ".*?" + sFormatDateAndTime + ".*?<div class=\"sp\">(.*?)</div>";

            Pattern pattern = Pattern.compile(sFormatReplySection);
            Matcher secMatcher = pattern.matcher(content);
            if (!secMatcher.find()) {
                result = SP_ERROR_UNKNOWN;
            } else {
                String pid = secMatcher.group(2);
                String title = Html.fromHtml(secMatcher.group(4)).toString();
                String user = secMatcher.group(5);
                long time = parseTime(secMatcher.group(6));
                String rid = secMatcher.group(3);
                String replyContent = secMatcher.group(7);
                Entity entity;
                if (title.startsWith(THREAD_PREFIX)) {
                    // For a collected thread, the whole page's text becomes the lines, and no
                    // header, signature or quote splitting is done.
                    entity = new Entity(Html.fromHtml(content).toString().split("\n"));
                } else {
                    entity = parseContent(replyContent, ContentSource.MOBILE);
                }
                // The thread's first post is formatted with no parent; any other article is
                // formatted against the cached thread post.
                if (pid.equals(rid)) {
                    entity.getFormatedContent(null);
                } else {
                    entity.getFormatedContent(Post.getPost(board, pid));
                }
                // id is the ID passed in by the caller; rid and pid come from the page.
                Reply reply = new Reply(board, id, rid, user, title, time);
                reply.setpid(pid);
                reply.setEntity(entity);
                replies[0] = reply;
                result = SP_OK;
            }
        }
        return result;
    }

    /**
     * Splitting on the link start plus "/article" leaves each piece starting with "/<board>/<id>",
     * which sPatternBoardPost is anchored to. Pieces are scanned only if the page passes
     * parseActionResult. A piece whose count does not parse is logged and skipped.
     */
    public int parseBoardPosts(String content, List<Post> posts) {
        Log.i(TAG, content);
        int error = parseActionResult(content);
        if (error == SP_OK) {
            String[] sections = content.split(sFormatHrefStart + sFormatPostStart);
            for (int i = 0; i < sections.length; i++) {
                String s = sections[i];
                Matcher matcher = sPatternBoardPost.matcher(s);
                if (matcher.find()) {
                    try {
                        String board = matcher.group(1);
                        String id = matcher.group(2);
                        // The anchor's remaining attributes contain "top" for pinned posts.
                        boolean isTop = matcher.group(3).contains(sFormatIsTop);
                        String title = Html.fromHtml(matcher.group(4)).toString();
                        int count = Integer.parseInt(matcher.group(5));
                        String timeStr = matcher.group(6);
                        String user = matcher.group(7);
                        String replyTime = matcher.group(8);
                        String replyUser = matcher.group(9);
                        long time = parseTime(timeStr);

                        Post post = new Post(board, id, user, title, time);
                        post.setIsTop(isTop);
                        post.setComments(count);
                        post.setLastReplyTime(parseTime(replyTime));
                        post.setLastReplyUser(replyUser);
                        posts.add(post);
                    } catch (Exception e) {
                        Log.e(TAG,"exception in parsing: " + s);
                    }
                }
            }
        }
        return error;
    }

    /**
     * mode is written into the single-article URL, so only links for that mode match. Groups are
     * board, ID, the remainder of the URL (checked for "top"), title, sequence number, time and
     * author. The board is then rewritten by TermModeBoard.getModeBoard for that mode, and rows
     * that fail to parse are dropped without logging.
     */
    public int parseBoardReplies(String content, List<Reply> replies, int mode) {
        Log.i(TAG, content);
        int error = parseActionResult(content);
        if (error == SP_OK) {
            String sFormatBoardReply = "<li" + sFormatNonTag + ">.*?" +
                "<a href=\"/article/" + sFormatBoardID + "/single/" + sFormatPostID + "/" + mode + "(.*?)\">(.*?)</a>" +
                ".*?" + sFormatPostID + ".*?" + sFormatDateOrTime + ".*?" + sFormatUserHref + ".*?</li>";
            Pattern pattern = Pattern.compile(sFormatBoardReply);
            Matcher matcher = pattern.matcher(content);
            while (matcher.find()) {
                try {
                    String board = matcher.group(1);
                    String id = matcher.group(2);
                    boolean isTop = matcher.group(3).contains(sFormatIsTop);
                    String title = Html.fromHtml(matcher.group(4)).toString();
                    int seq = Integer.parseInt(matcher.group(5));
                    String timeStr = matcher.group(6);
                    String user = matcher.group(7);
                    long time = parseTime(timeStr);
                    board = TermModeBoard.getModeBoard(board, mode);

                    Reply reply = new Reply(board, id, null, user, title, time);
                    reply.setSeq(seq);
                    reply.setIsTop(isTop);
                    replies.add(reply);
                } catch (Exception e) {
                }
            }
        }
        return error;
    }

    /**
     * Parses one page of a thread. List items are handed to parseReply in page order until one
     * returns a non-OK code, and that code becomes the result. A missing article marks the dummy
     * post deleted, and an access-denied page marks it access-denied, before the method returns.
     */
    public int parseBoardPost(String board, String pid, int page, String content, List<Reply> replies, boolean checkLogin) {
        Log.i(TAG, Log.__LINE__() + ": " + content);
        int result;
        Post post = Post.createDummyPost(board, pid);
        if (content == null) {
            result = SP_ERROR_UNKNOWN;
        } else if (content.contains("指定的文章不存在或链接错误")) {
            result = SP_NOT_EXIST;
            post.setDeleted(true);
        } else if (content.contains("您无权阅读此版面")) {
            result = SP_LOGIN_REQUIRED;
            post.setAccessDenied(true);
        } else {
            // The page info may be null when the pager is missing; it is copied onto every reply
            // below. The subject line supplies the title for the opening post.
            Pair<Integer, Integer> pageNumberInfo = getPageNumberInfo(content);
            Pattern pattern = Pattern.compile("<li class=\"f\">主题:(.*?)</li>");
            Matcher m = pattern.matcher(content);
            String title = null;
            if (m.find()) {
                title = Html.fromHtml(m.group(1)).toString();
            }
            if (pageNumberInfo != null) {
                Log.d(TAG, String.format("request page=%d, current page=%d, page count=%d", page, pageNumberInfo.first, pageNumberInfo.second));
            }
            Matcher matcher = sPatternReplyContainer.matcher(content);
            result = SP_OK;
            while (matcher.find()) {
                String section = matcher.group(0);
                result = parseReply(board, section, replies, pid, checkLogin);
                if (result != SP_OK) {
                    break;
                }
            }
            // If the first reply is the opening post (its rid equals pid), it becomes the
            // reference for the others and takes the page title when its own title is empty.
            // Otherwise the cached thread post is the reference. Each entity is then formatted
            // with null for the opening post and with that reference for every other reply.
            if (result == SP_OK) {
                Reply existing = null;
                if (replies.size() > 0) {
                    existing = replies.get(0);
                    if (!pid.equals(existing.rid())) {
                        existing = null;
                    } else if (TextUtils.isEmpty(existing.title())) {
                        existing.setTitle(title);
                    }
                }
                if (existing == null) {
                    existing = Post.getPost(board, pid);
                }
                for (Reply each : replies) {
                    each.setPageNumberInfo(pageNumberInfo);
                    if (each.entity() != null) {
                        each.entity().getFormatedContent(pid.equals(each.rid()) ? null : existing);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Parses archive search results. The "last page" link gives the page count, which is paired
     * with the requested page; a page without that link gives SP_NOT_EXIST. Row groups are board
     * number, board title, user ID (twice), archive key, title, date-time and body.
     */
    public int parseArchivePosts(int page, String content, List<Reply> replies) {
        Log.i(TAG, Log.__LINE__() + ": " + content);
        int result;
        if (content == null) {
            result = SP_ERROR_UNKNOWN;
        } else {
            content = content.replaceAll("\n", "");
            Matcher mPage = Pattern.compile("<a href=\"searchArticle.do\\?.*?&pageno=(\\d+)\">最后一页</a>").matcher(content);
            if (mPage.find()) {
                Pair<Integer, Integer> pageInfo = Pair.create(page, Integer.valueOf(mPage.group(1)));
                String sFormatArchiveReply =
                    "<tr><td><a href=\"board-" + sFormatPostID + "\\.html\">(.*?)</a>" +
                        ".*?<a href=\"abyu-" + sFormatUserID + "\\.html\">" + sFormatUserID + "</a>" +
                        ".*?<a href=\"searchThreadByAURL.do\\?aurl=(.*?)\">(.*?)</a>" +
                        ".*?<td>" + sFormatDateAndTime + "</td>" +
                        ".*?<td.*?>(.*?)<input type=\"hidden\" value=\".*?\" />";

                Pattern pattern = Pattern.compile(sFormatArchiveReply);
                Matcher matcher = pattern.matcher(content);
                // The board ID follows the label and a non-breaking space in the first header line
                // that parseContent split off.
                Pattern pBoard = Pattern.compile("信区:\u00a0" + sFormatBoardID);
                while (matcher.find()) {
                    String userID = matcher.group(3);
                    String arKey = matcher.group(5);
                    String title = Html.fromHtml(matcher.group(6)).toString();
                    long time = parseTime(matcher.group(7));
                    String replyContent = matcher.group(8);

                    String board = null;
                    // With the ARCHIVE source the offset is 4, so the first three lines become
                    // headers and the fourth is dropped.
                    Entity entity = parseContent(replyContent, ContentSource.ARCHIVE, ContentType.POST);
                    String[] headers = entity.headers();
                    if (headers != null && headers.length >= 1) {
                        String line = headers[0];
                        Matcher m = pBoard.matcher(line);
                        if (m.find()) {
                            board = m.group(1);
                        }
                    }
                    Reply reply = new Reply(board, null, null, userID, title, time);
                    reply.setEntity(entity);
                    reply.setARKey(arKey);
                    reply.setPageNumberInfo(pageInfo);
                    replies.add(reply);
                }
                result = SP_OK;
            } else {
                result = SP_NOT_EXIST;
            }
        }
        return result;
    }

    /**
     * Times arrive in seconds and are scaled to milliseconds. count includes the opening post, so
     * comments is one less; for example, a count of 5 gives 4. Any missing field returns null.
     */
    public Post parseSDKPost(JSONObject object){
        Post post;
        try {
            post = new Post(object.getString("board_id"),
                object.getString("id"),
                object.getString("author_id"),
                object.getString("subject"),
                object.getLong("time") * 1000);
            post.setLastReplyTime(object.getLong("last_time") * 1000);
            post.setLastReplyUser(object.getString("last_user_id"));
            post.setComments(object.getInt("count") - 1);
        } catch (JSONException e) {
            post = null;
        }
        return post;
    }

    /**
     * Stops with SP_ERROR_UNKNOWN at the first thread that cannot be parsed, keeping the earlier
     * posts in the list. A missing threads array also gives SP_ERROR_UNKNOWN.
     */
    public int parseSDKPosts(int page, JSONObject root, List<Post> posts) {
        Log.i(TAG, Log.__LINE__() + ": " + root);
        int st = parseBasicSDKResult(root);
        if (st == SP_OK) {
            // The status is preset to an error so that a JSONException leaves an error code in
            // place.
            st = SP_ERROR_UNKNOWN;
            try {
                JSONArray threads = root.getJSONArray("threads");
                for (int i = 0; i < threads.length(); i++) {
                    Post post = parseSDKPost(threads.getJSONObject(i));
                    if (post == null) {
                        return SP_ERROR_UNKNOWN;
                    }
                    posts.add(post);
                }
                st = SP_OK;
            } catch (JSONException e) {
            }
        }
        return st;
    }

    /**
     * Reads "current/total" from the pager; for example, "2/5" gives (2, 5). Returns null when
     * there is no pager.
     */
    private Pair<Integer, Integer> getPageNumberInfo(String content) {
        Matcher matcher = sPatternReplyPagination.matcher(content);
        Pair pair;
        if (matcher.find()) {
            Log.d(TAG, "find: " + matcher.group(0));
            Integer currentPage = Integer.parseInt(matcher.group(1));
            Integer pageCount = Integer.parseInt(matcher.group(2));
            pair = Pair.create(currentPage, pageCount);
        } else {
            pair = null;
        }
        return pair;
    }

    /**
     * Uses ContentType.POST as the default type.
     */
    private Entity parseContent(String rawContent, ContentSource source) {
        return parseContent(rawContent, source, ContentType.POST);
    }

    /**
     * Splits a raw HTML body into an Entity, and returns null only for null input. The order
     * matters: image links and attachment lines are extracted and removed before Html.fromHtml
     * runs, because the tags are gone after conversion. Next, emoticons are rewritten, the text is
     * split into lines and header lines are cut off. The FROM line, signature and tail are then
     * found by scanning from the end, and finally quoted blocks are separated from the body.
     */
    private Entity parseContent(String rawContent, ContentSource source, ContentType type) {
        Entity entity;
        if (rawContent == null) {
            entity = null;
        } else {
            String s;
            ArrayList<Image> images = new ArrayList<>();
            Matcher matcher;
            String pic;
            // Archive images are rebuilt into absolute URLs from the unique ID and path, and the
            // same URL serves as both full size and preview.
            if (source == ContentSource.ARCHIVE) { // ArchiveContent
                matcher = sPatternArchivePic.matcher(rawContent);
                while (matcher.find()) {
                    pic = String.format("http://ar.vallanex.net/att/%s/%s", matcher.group(1), matcher.group(2));
                    images.add(new Image(pic, pic));
                }
                s = rawContent.replaceAll(sFormatArchivePic, "");
            } else {
                // Site-relative links get the attachment host prepended and a "/middle" preview
                // variant. Other links are used as given for both sizes.
                Matcher altMatcher = sPatternAllPic.matcher(rawContent);
                while (altMatcher.find()) {
                    pic = altMatcher.group(1);
                    if (pic.startsWith("/nForum")) {
                        pic = "http://att.vallanex.net" + pic;
                        images.add(new Image(pic, pic + "/middle"));
                    } else if (pic.startsWith("/att")) {
                        pic = "http://att.vallanex.net/nForum" + pic;
                        images.add(new Image(pic, pic + "/middle"));
                    } else {
                        images.add(new Image(pic, pic));
                    }
                }
                s = rawContent.replaceAll(sFormatAllPic, "");
            }
            ArrayList<Attach> attaches = new ArrayList<>();
            matcher = sPatternAttach.matcher(s);
            while (matcher.find()) {
                String sizeStr = matcher.group(1);
                String board = matcher.group(2);
                String id1 = matcher.group(3);
                String id2 = matcher.group(4);
                String name = matcher.group(5);
                attaches.add(new Attach(board, id1, id2, name, sizeStr));
            }
            // Attachment lines are removed after extraction so their text does not appear in the
            // body.
            String plain = s.replaceAll(sFormatAttach, "");
            boolean hasEmotion = false;
            Pattern pattern = Pattern.compile(sFormatMotion);
            Matcher altMatcher = pattern.matcher(plain);
            StringBuilder builder = new StringBuilder();
            int i = 0;
            // Rebuilds the text by copying the span before each match followed by its replacement.
            // The remainder after the last match is appended only when at least one emoticon was
            // found; otherwise plain is left as it was.
            while (altMatcher.find()) {
                String replacement = "[" + altMatcher.group(1) + altMatcher.group(2) + "]";
                builder.append(plain.substring(i, altMatcher.start()));
                builder.append(replacement);
                i = altMatcher.end();
                hasEmotion = true;
            }
            if (hasEmotion) {
                builder.append(plain.substring(i, plain.length()));
                plain = builder.toString();
            }

            // Trailing newlines are removed before splitting so the backward scans below start at
            // the last real line.
            String content = Html.fromHtml(plain).toString().replaceAll("\n+$", "");
            String[] raws = content.split("\n");
            String[] headers = null;
            int len = raws.length;
            int offset;
            // offset is the number of leading lines consumed: offset - 1 header lines plus one
            // separator line. A mail that opens with the conversation line has no headers (0),
            // other mails use 5, and posts use 4.
            if (type == ContentType.MAIL) {
                String msg = String.format("^与 %s 的对话", sFormatUserID);
                if (Pattern.compile(msg).matcher(content).find()) {
                    offset = 0;
                } else {
                    offset = 5;
                }
            } else if (source == ContentSource.ARCHIVE) {
                offset = 4;
            } else {
                offset = 4;
            }

            if (source == ContentSource.FORUM ||
                source == ContentSource.ARCHIVE) {
                if (len >= offset && offset > 0) {
                    // 解析Header与From
                    headers = new String[offset - 1];
                    String[] lines = new String[len - offset];
                    System.arraycopy(raws, 0, headers, 0, offset - 1);
                    System.arraycopy(raws, offset, lines, offset - offset, len - offset);
                    raws = lines;
                    len -= offset;
                }
            }
            String from = null;
            // Only forum mails have a fourth header line. It holds the source label followed by
            // two non-breaking spaces, and the text between them is taken as from.
            if (source == ContentSource.FORUM && headers != null && type == ContentType.MAIL &&
                headers.length >= 4) {
                Pattern pfrom = Pattern.compile("^来\u00a0\u00a0源: (.*?)\u00a0\u00a0");
                Matcher m = pfrom.matcher(headers[3]);
                if (m.find()) {
                    from = m.group(1);
                }
            }
            entity = new Entity(raws, images);
            entity.hasEmotion = hasEmotion;
            if (attaches.size() > 0) {
                entity.setAttaches(attaches);
            }
            entity.setHeaders(headers);
            entity.setRaws(raws);
            entity.from = from;
            // For forum mails the last line is tried as a signature. When parseQMD recognises it,
            // contents excludes that line and len shrinks by one.
            if (source == ContentSource.FORUM && type == ContentType.MAIL && len > 0) {
                entity.version = UserManager.parseQMD(raws[len - 1]);
                if (entity.version != null) {
                    len--;
                    String[] contents = new String[len];
                    System.arraycopy(raws, 0, contents, 0, len);
                    entity.contents = contents;
                }
            }
            // i marks where the trailer starts. It is the index of the FROM or source line found
            // by the backward scan, -1 if the scan found nothing, or 0 when no scan ran (for
            // example, for a forum mail).
            if (len != 0) {
                i = 0;
                if (from == null) {
                    if (source == ContentSource.MOBILE) {
                        for (i = len - 1; i >= 0; i--) {
                            String line = raws[i];
                            // Mobile bodies end with a "FROM <origin>" line, and the text after
                            // the prefix becomes from.
                            if (line.startsWith("FROM ")) {
                                from = line.substring("FROM ".length());
                                break;
                            }
                        }
                    } else if (source == ContentSource.FORUM ||
                        source == ContentSource.ARCHIVE) {
                        if (type != ContentType.MAIL) {
                            // Forum and archive posts end with a source line. Group 2, inside the
                            // FROM brackets, is kept after stripping.
                            Pattern pfrom = Pattern.compile("^※.*?来源.*?水木社区(.*?)\\[FROM:(.*?)\\]");
                            for (i = len - 1; i >= 0; i--) {
                                String line = raws[i];
                                Matcher m = pfrom.matcher(line);
                                if (m.find()) {
                                    from = StringUtils.strip(m.group(2));
                                    break;
                                }
                            }
                        }
                    }
                    entity.from = from;
                }
                // The body ends before the trailer line. Scanning continues upward for the "--"
                // separator, and if the line just above it is a signature that parseQMD
                // recognises, that line is excluded from the body as well.
                if (i >= 0) {
                    len = i;
                    String kQMD = "^-- ?$";
                    // If no separator is found, the loop leaves i at -1, so contents, tail and
                    // refers are not set below.
                    for (i--; i >= 0; i--) {
                        if (raws[i].matches(kQMD)) {
                            if (i >= 1) {
                                entity.version = UserManager.parseQMD(raws[i - 1]);
                                if (entity.version != null) {
                                    i--;
                                }
                            }
                            break;
                        }
                    }
                    // The lines after index i, up to the trailer line, are joined as tail; tail
                    // stays null when i is the line right before the trailer. The body is then cut
                    // to the lines before i.
                    if (i >= 0) {
                        String tail = null;
                        if (i != len - 1) {
                            tail = StringUtils.join("\n", raws, i + 1, len);
                        }
                        len = i;
                        List<Entity.Referred> refers = new ArrayList<>();
                        String[] changes = new String[len];
                        int first = -1;
                        Entity.Referred refer = null;
                        Pattern p2 = Pattern.compile("\\((.*?)\\)");
                        // Each quote header starts a Referred with the user ID and the nickname
                        // found in parentheses, and the ID in that header line is replaced with
                        // User.linkify's output. Following lines are added to the current refer
                        // with leading colons, one space and empty upload tags removed. Blank
                        // lines and lines starting with three fixed header-style prefixes are
                        // skipped.
                        for (i = 0; i < len; i++) {
                            String line = raws[i];
                            altMatcher = sPatternReferPrefix.matcher(line);
                            if (altMatcher.find()) {
                                if (first == -1) {
                                    first = i;
                                }

                                String user = altMatcher.group(1);
                                String nick = altMatcher.group(2);
                                if (nick != null) {
                                    Matcher m2 = p2.matcher(nick);
                                    if (m2.find()) {
                                        nick = m2.group(1);
                                    } else {
                                        nick = null;
                                    }
                                }
                                refer = new Entity.Referred(user, nick);
                                refers.add(refer);
                                String s1 = line.substring(0, altMatcher.start(1)) + User.linkify(user) +
                                    line.substring(altMatcher.end(1));
                                changes[i] = s1;
                            } else if (refer != null) {
                                String checkLine = line.replaceAll("^:+ ?", "").replaceAll("\\[upload=\\d+\\]\\[/upload\\]", "").trim();
                                if (checkLine.length() != 0 && !checkLine.startsWith("标\u00a0\u00a0题:") &&
                                    !checkLine.startsWith("发信站: 水木社区") &&
                                    !checkLine.startsWith("--来自微水木")) {
                                    refer.addContent(checkLine);
                                }
                            }
                        }
                        // For example, the lines "hi", a quote header, ": a" and ": b" give
                        // contents ["hi"] and one refer holding "a" and "b". If the last line were
                        // "ok" instead, it would differ in quoting, refers would be cleared and
                        // all four lines would stay in contents.
                        if (first >= 0) {
                            int check = first + 1;
                            if (check < len) {
                                // the line after the first refer decides whether quoted lines follow;
                                // a later switch of quoting means the refer is not a trailing quote
                                boolean referMode = raws[check].length() >= 1 && raws[check].charAt(0) == ':';
                                for (check++; check < len; check++) {
                                    String line = raws[check];
                                    if (line.length() > 0 && (line.charAt(0) == ':') != referMode) {
                                        refers.clear();
                                        first = len;
                                        break;
                                    }
                                }
                            }
                        } else {
                            first = len;
                        }

                        // Forum content keeps quoted text inline in contents and carries no
                        // refers, whatever the check above found.
                        if (source == ContentSource.FORUM) {
                            first = len;
                            refers.clear();
                        }

                        // contents holds the lines before first, using the linkified version of
                        // any quote header line.
                        String[] contents = new String[first];
                        for (i = 0; i < first; i++) {
                            if (changes[i] != null) {
                                contents[i] = changes[i];
                            } else {
                                contents[i] = raws[i];
                            }
                        }
                        entity.contents = contents;
                        entity.tail = tail;
                        if (refers.size() > 0) {
                            entity.addRefers(refers);
                        }
                    }
                }
            }
        }
        return entity;
    }

    /**
     * Selects the mail-specific header offset, from-line and signature handling in parseContent.
     */
    private enum ContentType {
        POST, MAIL,
    }

    /**
     * Where the body came from; this decides the image pattern, the header offset and how the
     * trailer line is found.
     */
    private enum ContentSource {
        MOBILE,
        FORUM,
        ARCHIVE,
    }

    /**
     * Parses one list item; an item that does not match returns SP_OK and adds nothing. When
     * checkID is set and the text between the date and the body has no tid, SP_LOGIN_REQUIRED is
     * returned, and the caller stops on that code.
     */
    private int parseReply(String board, String section, List<Reply> replies, String pid, boolean checkID) {
        Matcher secMatcher = sPatternReplySection.matcher(section);
        if (secMatcher.find()) {
            String floor = secMatcher.group(1);
            String content = secMatcher.group(5);
            Entity entity = parseContent(content, ContentSource.MOBILE);

            String title = null;
            String user = secMatcher.group(2);
            long time = parseTime(secMatcher.group(3));
            String id = null;

            if (secMatcher.group(4) != null) {
                Matcher idMatcher = sPatternReplyIDSection.matcher(secMatcher.group(4));
                if (idMatcher.find()) {
                    id = idMatcher.group(1);
                } else if (checkID) {
                    return SP_LOGIN_REQUIRED;
                }
            }
            int floorID;
            // The opening post's label gives floor 0 and falls back to pid as its ID. Other labels
            // drop their last character and parse the digits, so a label of "12" plus the suffix
            // gives floor 12.
            if (floor.equals("楼主")) {
                floorID = 0;
                if (id == null) {
                    id = pid;
                }
            } else {
                floorID = Integer.valueOf(floor.substring(0, floor.length() - 1));
            }

            // The ID serves as both the reply ID and the rid. The title stays null here;
            // parseBoardPost fills it for the opening post.
            Reply reply = new Reply(board, id, id, user, title, time);
            reply.setFloor(floorID);
            reply.setEntity(entity);
            replies.add(reply);
        }
        return SP_OK;
    }

    int parseDirChildren(String html, List<BoardInfo> infos) {
        // Directory children use the same markup as board lists.
        return parseBoardList(html, infos);
    }

    /**
     * Keeps only entries whose type name is TYPE_BOARD. An unknown type name or a malformed entry
     * stops the loop, and the entries collected so far are returned.
     */
    List<BoardInfo> parseArchiveBoardInfos(JSONObject object) {
        List<BoardInfo> infos = new ArrayList<>();
        try {
            JSONArray array = object.getJSONArray("obj");
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                BoardInfo.Type type = BoardInfo.Type.valueOf(obj.getString("type"));
                if (type == BoardInfo.Type.TYPE_BOARD) {
                    BoardInfo info = new BoardInfo(obj.getString("id"),
                        obj.getString("name"),
                        type);
                    infos.add(info);
                }
            }
        } catch (Exception e) {
              e.printStackTrace();
        }
        return infos;
    }

    /**
     * The row pattern runs with DOTALL so rows may span lines. In each item match, the second
     * capture becomes the ID and the third the name.
     */
    List<BoardInfo> parseArchiveBoardInfosOld(String html) {
        List<BoardInfo> infos = new ArrayList<>();
        int flag = Pattern.MULTILINE | Pattern.DOTALL;
        Pattern pattern = Pattern.compile("<tr.*?>(.*?)</tr>", flag);
        Matcher matcher = pattern.matcher(html);
        Pattern pItem = Pattern.compile("<td><a href=\"board-(\\d+)\\.html\">(.*?)</a></td>" +
            ".*?<td><a.*?>(.*)</a></td>" +
            ".*?<td>(.*?)</td>" +
            ".*?<td>(.*?)</td>", flag);

        while (matcher.find()) {
            Log.i(TAG, matcher.group(1));
            Matcher m = pItem.matcher(matcher.group(1));
            dumpMatches(m);
            if (m.find()) {
                infos.add(new BoardInfo(m.group(2), m.group(3), BoardInfo.Type.TYPE_BOARD));
            }
        }
        return infos;
    }

    /**
     * Returns null when any field is missing. The date goes through parseTime, so it may be a
     * date, a time or relative text.
     */
    Post parseLastPost(String board, JSONObject object) {
        Post post = null;
        try {
            String id = object.getString("id");
            String title = object.getString("title");
            String user = object.getString("owner");
            String date = object.getString("date");
            long time = parseTime(date);
            post = new Post(board, id, user, title, time);
        } catch (JSONException e) {
        }
        return post;
    }

    /**
     * "section" becomes TYPE_DIR, "fav" becomes TYPE_FAV, and anything else becomes TYPE_BOARD. A
     * missing name, description or type returns null, while a bad "last" object only leaves the
     * last post unset.
     */
    BoardInfo parseJSONBoardInfo(JSONObject object) {
        BoardInfo info = null;
        try {
            String name = object.getString("name");
            String cnName = object.getString("description");
            String sType = object.getString("type");
            BoardInfo.Type type;
            if (sType.equals("section")) {
                type = BoardInfo.Type.TYPE_DIR;
            } else if (sType.equals("fav")) {
                type = BoardInfo.Type.TYPE_FAV;
            } else {
                type = BoardInfo.Type.TYPE_BOARD;
            }
            info = new BoardInfo(name, cnName, type);
        } catch (JSONException e) {
            return info;
        }
        if (info.type == BoardInfo.Type.TYPE_BOARD && object.has("last")) {
            try {
                Post post = parseLastPost(info.id(), object.getJSONObject("last"));
                if (post != null) {
                    info.setLastPost(post);
                }
            } catch (JSONException e) {
                  e.printStackTrace();
            }
        }
        return info;
    }

    /**
     * injectJSONResult adds a success status when the object has none, so a favourites response
     * without ajax_st passes parseBasicJSONResult. Any entry that fails parseJSONBoardInfo aborts
     * with SP_ERROR_UNKNOWN, leaving earlier entries in the list.
     */
    int parseFavoritesJSONResult(JSONObject object, List<BoardInfo> infos) {
        int st;
        if (injectJSONResult(object) != SP_OK) {
            st = SP_ERROR_UNKNOWN;
        } else {
            st = parseBasicJSONResult(object);
            if (st == SP_OK) {
                try {
                    JSONArray array = object.getJSONArray("obj");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject boardObj = array.getJSONObject(i);
                        BoardInfo info = parseJSONBoardInfo(boardObj);
                        if (info == null) {
                            st = SP_ERROR_UNKNOWN;
                            return st;
                        }
                        infos.add(info);
                    }
                    st = SP_OK;
                } catch (JSONException e) {
                      e.printStackTrace();
                    st = SP_ERROR_UNKNOWN;
                }
            }
        }
        return st;
    }

    /**
     * Favourites pages use the board-list markup once they pass the error-page check.
     */
    int parseFavorites(String html, List<BoardInfo> infos) {
        Log.i(TAG, html);
        int error = parseActionResult(html);
        if (error == SP_OK) {
            error = parseBoardList(html, infos);
        }
        return error;
    }

    /**
     * Groups are the optional highlight class, the text before '|', the URL type, the board ID and
     * the display name. The text before '|' decides the type: a directory whose URL type is favor
     * becomes TYPE_FAV, and entries containing neither word are logged and skipped. The display
     * name is cut at the first '<' and then at the first '(', so "Linux(12)" gives "Linux".
     */
    int parseBoardList(String html, List<BoardInfo> infos) {
        Log.i(TAG, html);
        Pattern pattern = Pattern.compile("<li( class=\"hl\")?>(.*?)\\|" +
            "<a href=\"/(board|section|favor)/" + sFormatBoardID + "\">" +
            "(.*?)</a></li>");
        Matcher matcher = pattern.matcher(html);
        while (matcher.find()) {
            dumpMatches(matcher);

            BoardInfo.Type type;
            String t = matcher.group(2);
            if (t.contains(sBoardTypeBoard)) {
                type = BoardInfo.Type.TYPE_BOARD;
            } else if (t.contains(sBoardTypeDir)) {
                String urlType = matcher.group(3);
                if ("favor".equals(urlType)) {
                    type = BoardInfo.Type.TYPE_FAV;
                } else {
                    type = BoardInfo.Type.TYPE_DIR;
                }
            } else {
                Log.e(TAG, "bad type " + t);
                continue;
            }
            String cnName = matcher.group(5).replaceAll("<.*", "").replaceAll("\\(.*", "");
            infos.add(new BoardInfo(matcher.group(4), cnName, type));
        }
        return SP_OK;
    }

    /**
     * users[0] receives the parsed user, or null together with SP_ERROR_UNKNOWN when fields are
     * missing.
     */
    int parseUserJSONResult(JSONObject object, User[] users) {
        int result;
        result = parseBasicJSONResult(object);
        if (result == SP_OK) {
            User user = parseJSONUser(object);
            users[0] = user;
            result = user != null ? SP_OK : SP_ERROR_UNKNOWN;
        }
        return result;
    }

    /**
     * The avatar URL is kept only when it starts with the site's uploaded-face path; anything else
     * is stored as null. The whole JSON object is stored as the profile. A missing id, user_name,
     * face_url or gender returns null.
     */
    User parseJSONUser(JSONObject object) {
        User user = null;
        try {
            String id = object.getString("id");
            String name = object.getString("user_name");
            String url = object.getString("face_url");
            String gender = object.getString("gender");
            user = new User(id);
            if (url.startsWith("http://images.vallanex.net/nForum/uploadFace")) {
                user.setAvatarUrl(url);
            } else {
                user.setAvatarUrl(null);
            }
            user.setUid(id);
            user.setNick(name);
            user.setProfile(object);
            user.setGender(gender);
        } catch (JSONException e) {
                e.printStackTrace();
            user = null;
        }
        return user;
    }

    /**
     * Mail bodies go through parseContent as forum mail, so headers, from and signature follow the
     * mail rules there.
     */
    int parseMailJSONResult(JSONObject object, Entity[] entities) {
        int result;
        result = parseBasicJSONResult(object);
        if (result == SP_OK) {
            try {
                String content = object.getString("content");
                Entity entity = parseContent(content, ContentSource.FORUM, ContentType.MAIL);
                entities[0] = entity;
                result = SP_OK;
            } catch (JSONException e) {
                  e.printStackTrace();
                result = SP_ERROR_UNKNOWN;
            }
        }
        return result;
    }

    /**
     * Adds ajax_st = 1, the success value that parseBasicJSONResult checks, when the key is
     * absent; an existing value is left unchanged. A null object also returns SP_OK here, but
     * parseBasicJSONResult then reports it as an error.
     */
    int injectJSONResult(JSONObject object) {
        if (object == null) {
        } else if (object.has("ajax_st")) {
            // already have key field
        } else {
            try {
                object.put("ajax_st", 1);
            } catch (JSONException e) {
                return SP_ERROR_UNKNOWN;
            }
        }
        return SP_OK;
    }

    /**
     * obj is an array of user ID strings; each is resolved through UserManager and gets its uid
     * set. Any JSON failure gives SP_ERROR_UNKNOWN and keeps the friends already added.
     */
    int parseFriendsJSONResult(JSONObject object, List<User> friends) {
        int result;
        if (injectJSONResult(object) != SP_OK) {
            result = SP_ERROR_UNKNOWN;
        } else {
            result = parseBasicJSONResult(object);
            if (result == SP_OK) {
                try {
                    JSONArray array = object.getJSONArray("obj");
                    for (int i = 0; i < array.length(); i++) {
                        String id = array.getString(i);
                        User user = UserManager.getInstance().getUser(id);
                        user.setUid(id);
                        friends.add(user);
                    }
                    result = SP_OK;
                } catch (JSONException e) {
                      e.printStackTrace();
                    result = SP_ERROR_UNKNOWN;
                }
            }
        }
        return result;
    }

    /**
     * The user field may be a plain ID string or a user object. If it cannot be read, the reply is
     * still built with a null author.
     */
    int parseSingleJSONResult(JSONObject object, Reply[] replies) {
        int result;
        String board;
        result = parseBasicJSONResult(object);
        if (result == SP_OK) {
            String uid = null;
            try {
                Object userObj = object.get("user");
                if (userObj instanceof String) {
                    uid = (String) userObj;
                } else if (userObj instanceof JSONObject) {
                    JSONObject userJSON = (JSONObject) userObj;
                    User user = parseJSONUser(userJSON);
                    if (user != null) {
                        uid = user.id();
                    }
                }
            } catch (JSONException e) {
                    e.printStackTrace();
            }
            try {
                // group_id is the thread ID and id is this article's ID. Any missing field aborts
                // with SP_ERROR_UNKNOWN and leaves replies[0] untouched.
                String postID = object.getString("group_id");
                String replyID = object.getString("id");
                String ownerID = object.getString("reply_id");
                String content = object.getString("content");
                String title = object.getString("title");
                board = object.getString("board_name");
                boolean isTop = object.getBoolean("is_top");
                boolean isSubject = object.getBoolean("is_subject");
                boolean hasAttachment = object.getBoolean("has_attachment");
                long time = object.getLong("post_time") * 1000;
                Entity entity;
                if (title.startsWith(THREAD_PREFIX)) {
                    entity = new Entity(Html.fromHtml(content).toString().split("\n"));
                } else {
                    // With the FORUM source, parseContent keeps quoted text inline and returns no
                    // refers.
                    entity = parseContent(content, ContentSource.FORUM);
                }
                if (postID.equals(replyID)) {
                    entity.getFormatedContent(null);
                } else {
                    entity.getFormatedContent(Post.getPost(board, postID));
                }

                Reply reply = new Reply(board, replyID, replyID, uid, title, time);
                reply.setEntity(entity);
                reply.setpid(postID);
                replies[0] = reply;
                result = SP_OK;
            } catch (JSONException e) {
                  e.printStackTrace();
                result = SP_ERROR_UNKNOWN;
            }
        }
        return result;
    }

    /**
     * An exact message match comes from the table, and a message starting with the
     * mailbox-over-capacity text maps to SP_MAIBOX_FAIL. Any other message is logged and gives
     * SP_ERROR_UNKNOWN.
     */
    int getError(String msg) {
        int error;
        if (mErrorMap == null) {
            mErrorMap = new HashMap<>();
            mErrorMap.put("您未登录,请登录后继续操作", SP_LOGIN_REQUIRED);
            mErrorMap.put("您无权在本版发表文章", SP_LOGIN_REQUIRED);
            mErrorMap.put("指定的文章不存在或链接错误", SP_NOT_EXIST);
            mErrorMap.put("指定的版面不存在", SP_NOT_EXIST);
            mErrorMap.put("未知的论坛ID", SP_NOT_EXIST);
            mErrorMap.put("您无权发信", SP_MAIBOX_FAIL);
            mErrorMap.put("您不能给自己发送短信", SP_MSG_TO_SELF);
            mErrorMap.put("你的好友名单中已存在这个好友", SP_ALREADY_EXISTS);
            mErrorMap.put("您无权发信", SP_MAIBOX_FAIL);
            mErrorMap.put("您所使用的IP已被本站禁用", SP_FORBIDDEN);
            mErrorMap.put("验证码错误", SP_VALIDATION);
            mErrorMap.put("请勿频繁登录", SP_LOGIN_FREQUENTLY);
            mErrorMap.put("您的用户名并不存在，或者您的密码错误", SP_LOGIN_BADUP);
            mErrorMap.put("系统在线人数已达上限，请稍后再访问本站", SP_LOGIN_FULL);
        }
        if (mErrorMap.containsKey(msg)) {
            error = mErrorMap.get(msg);
        } else if (msg.startsWith("您的信箱超容")) {
            error = SP_MAIBOX_FAIL;
        } else {
            error = SP_ERROR_UNKNOWN;
              Log.e(TAG, "Unknown error: " + msg);
        }
        return error;
    }

    //根据请求的返回的结果的json对象，得到错误信息
    int parseBasicJSONResult(JSONObject object) {
        // An ajax_st of 1 means success; any other value passes ajax_msg to getError. Missing keys
        // give SP_ERROR_UNKNOWN.
        int error;
        if (object == null) {
            error = SP_ERROR_UNKNOWN;
        } else {
            try {
                if (object.getInt("ajax_st") != 1) {
                    String msg = object.getString("ajax_msg");
                    error = getError(msg);
                } else {
                    error = SP_OK;
                }
            } catch (JSONException e) {
                error = SP_ERROR_UNKNOWN;
            }
        }
        return error;
    }

    /**
     * SDK responses signal success with error 0; otherwise error_description is mapped through
     * getError.
     */
    int parseBasicSDKResult(JSONObject object) {
        int error;
        if (object == null) {
            error = SP_ERROR_UNKNOWN;
        } else {
            try {
                int st = object.getInt("error");
                if (st == 0) {
                    error = SP_OK;
                } else {
                    String msg = object.getString("error_description");
                    error = getError(msg);
                }
            } catch (JSONException e) {
                error = SP_ERROR_UNKNOWN;
            }
        }
        return error;
    }

    /**
     * Pages shorter than 1200 characters count as failures. Only the first 1200 characters are
     * searched for the three error-page headings. For the third heading the reason is searched in
     * the whole page; for the other two, only in that prefix. Recognised reasons map to their
     * codes and any other reason to SP_ERROR_UNKNOWN.
     */
    int parseActionResult(String html) {
        Log.i(TAG, html);
        int error;
        if (html.length() < 1200) {
            error = SP_ERROR_UNKNOWN;
        } else {
            String s = html;
            html = html.substring(0, 1200);
            if (html.contains(">发生错误<") ||
                html.contains(">论坛错误信息<") ||
                html.contains(">水木社区-错误信息<")) {
                Log.e(TAG, html);
                if (html.contains(">水木社区-错误信息<")) {
                    html = s;
                }
                if (html.contains(">您未登录,请登录后继续操作<")) {
                    error = SP_LOGIN_REQUIRED;
                } else if (html.contains(">您无权在本版发表文章<")) {
                    error = SP_LOGIN_REQUIRED;
                } else if (html.contains(">请勿频繁登录<")) {
                    error = SP_LOGIN_FREQUENTLY;
                } else if (html.contains(">指定的文章不存在或链接错误<") ||
                    html.contains(">未指定版面或链接错误<") ||
                    html.contains(">错误的讨论区<")) {
                    error = SP_NOT_EXIST;
                } else if (html.contains(">您所使用的IP已被本站禁用<")) {
                    error = SP_FORBIDDEN;
                } else {
                    error = SP_ERROR_UNKNOWN;
                }
            } else {
                error = SP_OK;
            }
        }
        return error;
    }

    /**
     * Dispatches on the box type; any other type gives SP_ERROR_UNKNOWN.
     */
    int parseBoxItems(Box.Type type, String html, String boxID, List<BaseBoxItem> items) {
        int error;
        switch (type) {
            case TYPE_REFER:
                error = parseRefers(html, boxID, items);
                break;
            case TYPE_MSG:
                error = parseMsgs(html, boxID, items);
                break;
            case TYPE_MAIL:
                error = parseMails(html, boxID, items);
                break;
            default:
                error = SP_ERROR_UNKNOWN;
                break;
        }
        return error;
    }

    /**
     * Each table row gives, in group order: row attributes, checkbox ID, sender, mail ID from the
     * link, title and date-time. The checkbox ID becomes the item ID, boxID is inserted into the
     * pattern as literal text, and rows whose attributes include the no-read class are marked
     * unread.
     */
    int parseMails(String html, String boxID, List<BaseBoxItem> items) {
        int result;
        result = parseActionResult(html);
        if (result == SP_OK) {

            String p = "<tr\\b([^<>]*?)>" +
                "<td class=\"title_1\">" +
                "<input .*?name=\"m_" + sFormatPostID + "\".*?" +
                "</td>" +
                "<td.*?>" +
                "<a href=\"/nForum/user/query/" + sFormatUserID + "\">" +
                ".*?" +
                "</td>" +
                "<td.*?>" +
                "<a href=\"/nForum/mail/" + boxID + "/" + sFormatPostID + ".json\".*?>(.*?)</a>" +
                "</td>" +
                "<td.*?>" +
                sFormatDateAndTime +
                "</td>" +
                "</tr>";

            Pattern pattern = Pattern.compile(p);
            Matcher matcher = pattern.matcher(html);
            while (matcher.find()) {
                long time = parseTime(matcher.group(6));
                String id = matcher.group(2);
                String user = matcher.group(3);
                String title = Html.fromHtml(matcher.group(5)).toString();
                Mail item = new Mail(boxID, id, user, title, time);
                if (matcher.group(1).contains("class=\"no-read\"")) {
                    item.setUnread(true);
                } else {
                    item.setUnread(false);
                }
                items.add(item);
            }
            result = SP_OK;
        }
        return result;
    }

    /**
     * List-item variant of the mailbox parser. Groups are mail ID, the rest of the anchor, title,
     * sender (from the user link) and date-time, and an anchor that carries the top class is
     * marked unread.
     */
    int parseMails2(String html, String boxID, List<BaseBoxItem> items) {
        int result;
        result = parseActionResult(html);
        if (result == SP_OK) {

            String mail = "<a href=\"/mail/" + boxID + "/" + sFormatPostID + "(.*?)>(.*?)</a>";
            Pattern pattern = Pattern.compile("<li\\b[^<>]*>.*?" +
                mail + ".*?" +
                sFormatUserHref + ".*?" +
                sFormatDateAndTime + "</li>");

            Matcher matcher = pattern.matcher(html);
            while (matcher.find()) {
                long time = parseTime(matcher.group(5));
                String title = Html.fromHtml(matcher.group(3)).toString();
                Mail m = new Mail(boxID, matcher.group(1), matcher.group(4), title, time);
                if (matcher.group(2).contains("class=\"top\"")) {
                    m.setUnread(true);
                } else {
                    m.setUnread(false);
                }
                items.add(m);
            }
            result = SP_OK;
        }
        return result;
    }

    /**
     * Splits the page into message blocks and flattens each block to one line. The user ID also
     * serves as the item ID. The info text before its first tag is split into time, source and
     * record count, and a last content line that parseQMD recognises is moved into the entity's
     * version.
     */
    int parseMsgs(String html, String boxID, List<BaseBoxItem> items) {
        int result;
        result = parseActionResult(html);
        if (result == SP_OK) {
            String[] parts = html.split("<div class=\"msg-user\">");
            String format = "<div class=\"msg-user-logo\">" +
                "<a href=\"/nForum/user/query/" + sFormatUserID + "\">" +
                "<img src=\"(.*?)\".*>" +
                ".*?</div>" +
                "(" +
                "<div class=\"msg-user-main\">|" +
                "<div class=\"msg-send\">" +
                ")" +
                ".*" +
                "</div>" +
                "<div class=\"msg-user-content\"" + sFormatNonTag + ">(.*?)</div>" +
                ".*?" +
                "(.*?)" +

                "<div class=\"msg-user-info\">(.*?)</div>";

            Pattern pattern = Pattern.compile(format, Pattern.DOTALL);
            Pattern patt = Pattern.compile("<div class=\"msg-user-attachment\".*?>(.*?)" +
                "附件: <a href=\"/nForum/att/msg/" +
                sFormatPostID + "/" + sFormatPostID + "\".*?>(.*?)</a> \\((.*)\\)</div>");

            // Splits the info text around three fixed words into time, source and count.
            Pattern pextra = Pattern.compile("(.*?)来自(.*?)共(.*?)条记录");

            for (String part : parts) {
                part = part.replaceAll("\n", "");
                Matcher matcher = pattern.matcher(part);
                if (matcher.find()) {
                    String user = matcher.group(1);
                    String id = matcher.group(1);
                    String title = null;
                    String content = Html.fromHtml(matcher.group(4)).toString();
                    String att = matcher.group(5);
                    String extras = matcher.group(6).replaceAll("<.*", "");
                    long time = 0;
                    Matcher mextra = pextra.matcher(extras);
                    String from = null;
                    Integer number = null;
                    if (mextra.find()) {
                        from = StringUtils.strip(mextra.group(2));
                        try {
                            // A count that is not a number leaves number null; the time still goes
                            // through parseTime.
                            number = Integer.parseInt(StringUtils.strip(mextra.group(3)));
                        } catch (Exception e) {
                        }
                        time = parseTime(StringUtils.strip(mextra.group(1)));
                    }
                    Msg item = new Msg(boxID, id, user, title, time);
                    item.setComments(number);
                    item.setUnread(false);

                    String v = null;
                    String[] contentParts = content.split("\n");
                    if (contentParts.length >= 1) {
                        String line = contentParts[contentParts.length - 1];
                        v = UserManager.parseQMD(line);
                        if (v != null) {
                            content = StringUtils.join("\n", contentParts, 0, contentParts.length - 1);
                        }
                    }
                    Entity entity = new Entity(new String[]{content});
                    entity.from = from;
                    entity.version = v;
                    {
                        // An attachment whose hint already holds an image tag for the same
                        // attachment is added as an image via SmthHelper.getAttachUrl. Otherwise
                        // it becomes the message's Attach, with the board fixed to "msg".
                        Matcher m = patt.matcher(att);
                        if (m.find()) {
                            String board = "msg";
                            String hint = m.group(1);
                            String id1 = m.group(2);
                            String id2 = m.group(3);
                            String name = m.group(4);
                            String sizeStr = m.group(5);

                            String pImg = String.format("<img src=\"/nForum/att/msg/%s/%s\"", id1, id2);
                            if (hint.contains(pImg)) {
                                String img2 = SmthHelper.getAttachUrl("msg", id1, id2);
                                entity.addImage(new Image(img2, img2));
                            } else {
                                item.setAtt(new Attach(board, id1, id2, name, sizeStr));
                            }
                        }
                    }
                    item.setEntity(entity);
                    items.add(item);
                }
            }

            result = 0;
        }

        return result;
    }

    int parseMsg(String html, Msg[] items) {
        int result;
        result = parseActionResult(html);
        if (result == SP_OK) {

            result = SP_OK;
        }
        return result;
    }

    /**
     * Row groups are attributes, checkbox ID, user, board from the board link, board from the
     * article link, article ID, title and date-time. The "like" box yields Like items and other
     * boxes yield Refer items. A cached post is attached only when its level is at least 3.
     */
    int parseRefers(String html, String boxID, List<BaseBoxItem> items) {
        int result;
        result = parseActionResult(html);
        if (result == SP_OK) {

            String p = "<tr\\b([^<>]*?)>" +
                "<td class=\"title_1\">" +
                "<input .*?name=\"m_" + sFormatPostID + "\".*?" +
                "</td>" +
                "<td.*?>" +
                "<a href=\"/nForum/user/query/" + sFormatUserID + "\">" +
                ".*?" +
                "</td>" +
                "<td.*?>" +
                "<a href=\"/nForum/board/" + sFormatBoardID + "\">" +
                ".*?" +
                "</td>" +
                "<td.*?>" +
                "<a href=\"/nForum/article/" + sFormatBoardID + "/ajax_single/" + sFormatPostID + ".json\".*?>(.*?)</a>" +
                "</td>" +
                "<td.*?>" +

                sFormatDateAndTime +
                "</td>" +
                "</tr>";

            Pattern pattern = Pattern.compile(p);
            Matcher matcher = pattern.matcher(html);
            while (matcher.find()) {
                long time = parseTime(matcher.group(8));
                String id = matcher.group(2);
                String rid = matcher.group(6);
                String board = matcher.group(4);
                String user = matcher.group(3);
                String title = Html.fromHtml(matcher.group(7)).toString();
                Refer item;
                if (boxID.equals("like")) {
                    item = new Like(boxID, id, user, title, time, board, rid);
                } else {
                    item = new Refer(boxID, id, user, title, time, board, rid);
                }
                Post post = Post.getPost(board, rid);
                if (post != null && post.level() >= 3) {
                    item.setPost(post);
                }
                if (matcher.group(1).contains("class=\"no-read\"")) {
                    item.setUnread(true);
                } else {
                    item.setUnread(false);
                }
                items.add(item);
            }
            result = SP_OK;
        }
        return result;
    }

    /**
     * The upload number from "no" is stored in ids[0]; a missing field gives SP_ERROR_UNKNOWN.
     */
    int parseUploadResult(JSONObject object, int[] ids) {
        int st = parseBasicJSONResult(object);
        if (st == SP_OK) {
            st = SP_ERROR_UNKNOWN;
            try {
                int id = object.getInt("no");
                ids[0] = id;
                st = SP_OK;
            } catch (JSONException e) {
            }
        }
        return st;
    }

    /**
     * Each title_1 row is split into cells. Rows with fewer than three cells, or with no section
     * or board link in the first cell, are skipped. Sections become TYPE_DIR and boards
     * TYPE_BOARD.
     */
    int parseBoardDirResult(String html, List<BoardInfo> infos) {
        Pattern pattern = Pattern.compile("<tr><td class=\"title_1.*?\">.*?</td></tr>");
        Matcher matcher = pattern.matcher(html);
        Pattern pRow = Pattern.compile("<td.*?>(.*?)</td>");
        Pattern pName = Pattern.compile("<a href=\"/nForum/(section|board)/" + sFormatBoardID +
            "\">(.*)</a>");
        Pattern pPost = Pattern.compile("<a href=\"/nForum/article" + sFormatPost2 + "\">(.*?)</a>" +
            ".*?" + sFormatUserID + ".*?" + sFormatDateAndTime);
        while (matcher.find()) {
            String row = matcher.group();
            Matcher m2 = pRow.matcher(row);
            List<String> parts = new ArrayList<String>();
            while (m2.find()) {
                parts.add(m2.group(1));
            }
            if (parts.size() < 3) {
                continue;
            }
            Matcher m = pName.matcher(parts.get(0));
            if (!m.find()) {
                continue;
            }
            String board = m.group(2);
            String cnName = m.group(3);
            BoardInfo.Type type;
            if (m.group(1).equals("section")) {
                type = BoardInfo.Type.TYPE_DIR;
            } else {
                type = BoardInfo.Type.TYPE_BOARD;
            }
            BoardInfo info = new BoardInfo(board, cnName, type);
            // For boards, the third cell gives the last post, with groups board, ID, title, author
            // and date-time.
            if (type == BoardInfo.Type.TYPE_BOARD) {
                String lastPost = parts.get(2);
                Matcher lastPostMatcher = pPost.matcher(lastPost);
                if (lastPostMatcher.find()) {
                    String user = lastPostMatcher.group(4);
                    long time = parseTime(lastPostMatcher.group(5));
                    Post post = new Post(board, lastPostMatcher.group(2), user,
                        lastPostMatcher.group(3), time);
                    info.setLastPost(post);
                }
            }
            // The fourth and fifth cells give the online count and today's posts. A missing or
            // non-numeric value is skipped silently, keeping whatever was set before it.
            if (parts.size() >= 4 && type == BoardInfo.Type.TYPE_BOARD) {
                try {
                    info.setOnlines(Integer.valueOf(parts.get(3)));
                    info.setTodayPosts(Integer.valueOf(parts.get(4)));
                } catch (Exception e) {
                }
            }
            infos.add(info);
        }
        return SP_OK;
    }

    /**
     * Only the first 4000 characters are searched for the link back to the main-site article. Its
     * post ID becomes the reply's pid; if the link is absent, the result is SP_NOT_EXIST.
     */
    int parseARPostId(String content, Reply reply) {
        int result = SP_OK;
        String s = content.substring(0, Math.min(content.length(), 4000));
        Pattern p = Pattern.compile("<a href=\"http://www.vallanex.net/nForum/article/" + sFormatBoardID +
            "/" + sFormatPostID + "\" .*?>回主站参与讨论</a>");
        Matcher matcher = p.matcher(s);
        if (matcher.find()) {
            reply.setpid(matcher.group(2));
        } else {
            result = SP_NOT_EXIST;
        }
        return result;
    }

    /**
     * The redirect URL carries board, thread ID, page and anchor; the thread ID and page are set
     * on the reply. Any other URL gives SP_NOT_EXIST.
     */
    int parseSinglePostRedirectUrl(String url, Reply reply) {
        Matcher m = Pattern.compile("http://m.vallanex.net" + sFormatPost + "\\?p=(\\d+)#a(\\d+)").matcher(url);
        if (m.find()) {
            try {
                int page = Integer.parseInt(m.group(3));
                String pid = m.group(2);
                reply.setpid(pid);
                reply.setPage(page);
                return SP_OK;
            } catch (Exception e) {
            }
        }
        return SP_NOT_EXIST;
    }

    /**
     * Extracts the groups path from the docWriter script call and builds a directory URL from it;
     * returns null when the call is absent.
     */
    String parseXPath(String content) {
        Pattern p = Pattern.compile("var c = new docWriter\\('.*?'/groups/(.*?)'.*?\\);");
        Matcher m = p.matcher(content);
        return m.find() ? "http://www.vallanex.net/bbs0an.php?path=/groups/" + m.group(1) : null;
    }
}
