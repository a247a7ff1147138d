/*
 * Builds request URLs for a web forum's several hosts, sends requests through the shared
 * NetService, turns the responses into posts, replies, boards, mail, users and action results with
 * one SmthParser, and reports each outcome to a caller-supplied listener together with a request
 * sequence number. Requests that need a session are wrapped in a LoginHelper.OneMoreAction and
 * posted to LoginHelper. When the parser reports that login is required, such an action can call
 * retry(); a failed action is reported through onFail. Larger HTML pages are parsed inside an
 * AsyncTask, so the listener is called from onPostExecute, while JSON and small results are
 * handled directly in the network callback. Raw response codes are turned into Status values by
 * mapStatus, and parser return codes such as 0, -3 and -5 are mapped in each callback.
 */
package com.dortaza.weism.data.smth;

import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;

import com.dortaza.weism.data.basic.BaseBoxItem;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.InfoBoxManager;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.content.Entity;
import com.dortaza.weism.data.messages.Reply;
import com.dortaza.weism.data.posts.AllHotBoardItem;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.BoardInfoManager;
import com.dortaza.weism.data.posts.Post;
import com.dortaza.weism.data.posts.TermModeBoard;
import com.dortaza.weism.data.user.User;
import com.dortaza.weism.data.user.UserManager;
import com.dortaza.weism.net.HttpWorker;
import com.dortaza.weism.net.NetService;
import com.dortaza.weism.util.FileSystem;
import com.dortaza.weism.util.Log;
import com.dortaza.weism.util.SimpleCrypto;
import com.dortaza.weism.util.Time;
import com.dortaza.weism.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton facade whose request methods return at once with a long sequence number, and later
 * report the result through a listener whose first argument is a sequence. For login-wrapped
 * requests the number is action.seq(), and the listener also receives seq(), so the two match. A
 * few paths call the listener synchronously before returning and then return 0: guest login and
 * logout, getARPostId when the pid is already known, and getPostRelatives when encoding fails.
 */
public class SmthHelper {
    /**
     * Tag for Log.i tracing of URLs and login results, and for the Log.printBacktrace calls made
     * whenever a status falls through to an unknown error.
     */
    private static final String TAG = SmthHelper.class.getSimpleName();

    private static final String sScheme = "http";
    private static final String sHost = "m.vallanex.net";
    private static final String sArchiveHost = "ar.vallanex.net";
    private static final String sWWWHost = "www.vallanex.net";
    private static final String sPathBoard = "/board";
    private static final String sPathSendPost = "/post";
    static final String sPathArticle = "/article";
    private static final String sPathSendMail = "/send";
    static final String sPathMail = "/mail";
    static final String sPathMsg = "/msg";
    private static final String sPathDeletePost = "/delete";
    private static final String sPathEditPost = "/edit";
    private static final String sPathMailForwardPost = "/forward";
    private static final String sPathLogin = "/user/login";
    private static final String sPathLogout = "/user/logout";
    private static final String sPathDirectory = "/section";
    private static final String sPathFavorite = "/favor";
    private static final String sPathFavorites = "/favor";
    private static final String sPathRefer = "/refer";
    private static final String sPathTop10 = "/hot/topTen";
    private static final String sPathFav = "/fav";
    private static final String sPathHotFormat = "/hot/%s";
    /**
     * Full URL of the board list page that getAllBoardInfosOld fetches as plain text; it is not
     * built by any of the URL helpers below.
     */
    private static final String sAllBoardInfosUrl = "http://ar.vallanex.net/boards.html";
    /**
     * Formats first and prefixes afterwards, so placeholders apply only to the path:
     * getWWWFormatUrl("/user/query/%s.json", "bob") yields the getWWWUrl prefix followed by
     * "/user/query/bob.json". Arguments are inserted as they are, without URL encoding.
     */
    static String getWWWFormatUrl(String format, Object... args){
        return getWWWUrl(String.format(format, args));
    }
    /**
     * The argument is a raw query string appended after "bbsdoc.php?", for example
     * "board=Foo&ftype=6" from getOrderedBoardUrl; callers must supply any separators and
     * encoding.
     */
    public static String getWWW2Url(String path) {
        return "http://www.vallanex.net/bbsdoc.php?" + path;
    }
    /**
     * Prefixes the host and the "/nForum" root, so every path must begin with "/". getWWWPostUrl
     * passes a "/#!article/..." path, which puts the article part after a fragment marker.
     */
    public static String getWWWUrl(String path) {
        return "http://www.vallanex.net/nForum" + path;
    }
    /**
     * Archive-host counterpart of getUrl; the path must start with "/" because it is concatenated
     * directly after the host.
     */
    static String getARUrl(String path){
        return "http://ar.vallanex.net" + path;
    }
    /**
     * Same format-then-prefix order as getWWWFormatUrl, used by the archive search and
     * getARPostUrl.
     */
    static String getARFormatUrl(String format, Object... args){
        return getARUrl(String.format(format, args));
    }
    /**
     * Format-then-prefix helper for the host in getUrl, used for top-level article, board and
     * directory paths.
     */
    static String getFormatUrl(String format, Object... args){
        return getUrl(String.format(format, args));
    }
    /**
     * Base of most page URLs in this class; plain concatenation, so getUrl("/board/Foo/2?p=1")
     * adds nothing beyond the host.
     */
    static String getUrl(String path){
        return "http://m.vallanex.net" + path;
    }
    /**
     * Adds the "?ajax" query to the section path; getBoardDir fetches this with JSON args. For dir
     * "3" the path becomes "/section/3?ajax".
     */
    static String getWWWDirectoryUrl(String dir) {
        return getWWWFormatUrl("/section/%s?ajax", dir);
    }
    /**
     * Chooses sPathDirectory only for TYPE_DIR and sPathFavorites for every other type, then
     * appends the dir: ("X", TYPE_FAV) gives "/favor/X". getDirChildren handles TYPE_DIR and
     * TYPE_FAV itself, so from there only the sPathFavorites branch is reached.
     */
    static String getDirectoryUrl(String dir, BoardInfo.Type type){
        return getFormatUrl("%s/%s", type == BoardInfo.Type.TYPE_DIR ? sPathDirectory
                : sPathFavorites, dir);
    }
    /**
     * Builds the same "/fav/op/<dir>.json" shape that changeFavorite builds inline from sPathFav.
     */
    static String getFavoriteOpUrl(String dir) {
        return getWWWFormatUrl("%s/op/%s.json", sPathFav, dir);
    }
    /**
     * JSON favorites listing for a directory; getFavDir passes "0" for the top level, which gives
     * "/fav/0.json".
     */
    static String getFavoriteUrl(String dir) {
        return getWWWFormatUrl("%s/%s.json", sPathFav, dir);
    }
    /**
     * Substitutes the id into sPathHotFormat; getBoardPosts passes the text after "_HOT_", so
     * "_HOT_abc" becomes "/hot/abc".
     */
    static String getHotUrl(String hotID) {
        return getUrl(String.format(sPathHotFormat, hotID));
    }
    /**
     * Mode is a path segment and page a query value: ("Foo", 2, 6) gives "/board/Foo/6?p=2". A
     * page of 0 is still sent as "p=0".
     */
    static String getBoardUrl(String board, int page, int mode) {
        return getUrl(sPathBoard + "/" + board + "/" + mode + "?p=" + page);
    }
    /**
     * The page parameter is added only when positive: ("Foo", 0) gives "board=Foo&ftype=6", while
     * ("Foo", 3) adds "&page=3". The board name is not encoded.
     */
    static String getOrderedBoardUrl(String board, int page) {
        String query = "board=" + board + "&ftype=6";
        if (page > 0) {
            query += "&page=" + page;
        }
        return getWWW2Url(query);
    }
    /**
     * Attachment path of board, article number and file name, all inserted unencoded; it is public
     * so that callers outside this class can build links.
     */
    public static String getAttachUrl(String board, String number, String name){
        return getWWWFormatUrl("/att/%s/%s/%s", board, number, name);
    }
    /**
     * HTML mail page on the host in getUrl; getMail uses the JSON variant below instead.
     */
    static String getMailUrl(String box, String id) {
        return getUrl(sPathMail + "/" + box + "/" + id);
    }
    /**
     * JSON mail endpoint that getMail fetches with JSON args and parses with parseMailJSONResult.
     */
    static String getWWWMailUrl(String box, String id) {
        return getWWWUrl(sPathMail + "/" + box + "/" + id + ".json");
    }
    /**
     * JSON single-article endpoint that the public getSinglePost uses when the board carries mode
     * 0.
     */
    static String getSinglePostUrl(String board, String id) {
        return getWWWUrl("/article/" + board + "/ajax_single/" + id + ".json");
    }
    /**
     * The archive key is placed into the aurl query parameter unencoded; getARPostId posts to this
     * URL to look up a post id.
     */
    static String getARPostUrl(String arKey) {
        return getARFormatUrl("/searchThreadByAURL.do?aurl=%s", arKey);
    }

    /**
     * Created eagerly when the class initialises; with the constructor private, this is the only
     * instance, and getInstance always returns it.
     */
    private static SmthHelper sHelper = new SmthHelper();
    public static SmthHelper getInstance(){
        return sHelper;
    }

    private SmthHelper(){ }

    /**
     * Network service shared by every request method; its get and post calls return the sequence
     * numbers that non-login methods hand back to callers.
     */
    private NetService mNet = NetService.instance();
    /**
     * One parser, configured with "UTF-8", shared by every callback in this class, including those
     * running inside AsyncTask background work.
     */
    private SmthParser mParser = new SmthParser("UTF-8");
    /**
     * Runs the OneMoreAction objects posted by login-dependent methods; it is also consulted
     * directly for the username in getSearchPosts.
     */
    private LoginHelper mLoginHelper = LoginHelper.getInstance();

    /**
     * Maps transport codes to Status. Any code from 500 to 599 counts as a network error, 0 to -5
     * map one to one, and anything else logs a backtrace and yields STATUS_UNKNOWN_ERR; for
     * example 503 gives STATUS_NETWORK_ERR and 404 gives STATUS_UNKNOWN_ERR.
     */
    private Status mapStatus(int status) {
        if (status >= 500 && status < 600) {
            return Status.STATUS_NETWORK_ERR;
        }
        switch (status){
            case 0: return Status.STATUS_OK;
            case -1: return Status.STATUS_UNSUPPORTED_ARGS;
            case -2: return Status.STATUS_NETWORK_ERR;
            case -3: return Status.STATUS_UNSUPPORTED_RESULT;
            case -4: return Status.STATUS_UNSUPPORTED_TYPE;
            case -5: return Status.STATUS_CANCELLED;
        }
        Log.printBacktrace(TAG);
        return Status.STATUS_UNKNOWN_ERR;
    }

    /**
     * Fetches one page of a board in the given mode and parses it into Reply items. Mode 2 is
     * handed to getBoardPosts, which parses Post items instead, so the listener's item type
     * depends on mode.
     */
    public long getBoardReplies(final String boardID, final int page,
            final SmthBoxListener listener, final int mode) {
        if (mode == 2) {
            return getBoardPosts(boardID, page, listener);
        }

        String url = getBoardUrl(boardID, page, mode);

        return mNet.get(url,
                new NetService.OnTaskDoneListener() {
                    @Override
                    public void onProgress(long seq, int size) {
                    }

                    @Override
                    public void onTaskDone(long seq, final HttpWorker.Response response) {
                        // Parsing runs in doInBackground and the listener is called from
                        // onPostExecute, so the HTML parse stays off the UI thread and the
                        // listener runs on it.
                        AsyncTask<Object, Void, List<Reply>> asyncTask = new AsyncTask<Object, Void, List<Reply>>() {
                            // Carries the outcome from doInBackground to onPostExecute; it stays
                            // STATUS_UNKNOWN_ERR only if doInBackground never assigns it.
                            com.dortaza.weism.data.basic.Status status = com.dortaza.weism.data.basic.Status.STATUS_UNKNOWN_ERR;

                            @Override
                            protected List<Reply> doInBackground(Object... params) {
                                status = mapStatus(response.status);
                                List<Reply> replies = null;
                                if (status == com.dortaza.weism.data.basic.Status.STATUS_OK) {
                                    // Only type 0 is accepted, and the entity is then cast to
                                    // String; any other type is reported as
                                    // STATUS_UNSUPPORTED_TYPE with a null list.
                                    if (response.type != 0) {
                                        status = com.dortaza.weism.data.basic.Status.STATUS_UNSUPPORTED_TYPE;
                                    } else {
                                        replies = new ArrayList<>();
                                        int ret = mParser.parseBoardReplies((String) response.entity,
                                                replies, mode);
                                        // Parser code 0 is success, -5 means the board does not
                                        // exist, and any other code logs a backtrace; in every
                                        // case the list built so far is still returned.
                                        if (ret == 0) {
                                            status = com.dortaza.weism.data.basic.Status.STATUS_OK;
                                        } else if (ret == -5){
                                            status = com.dortaza.weism.data.basic.Status.STATUS_NOT_EXISTS;
                                        } else {
                                            Log.printBacktrace(TAG);
                                            status = com.dortaza.weism.data.basic.Status.STATUS_UNKNOWN_ERR;
                                        }
                                    }
                                }
                                return replies;
                            }

                            @Override
                            protected void onPostExecute(List<Reply> result) {
                                // The list is null when the transport status or response type
                                // failed, and non-null, possibly empty, once parsing was
                                // attempted.
                                listener.onGetItemsDone(seq, status, result);
                            }
                        };
                        Utils.execute(asyncTask);
                    }
                });
    }

    /**
     * Fetches a fixed main page decoded as GBK and parses every hot item on it into
     * AllHotBoardItem entries, taking the same AsyncTask and status path as getBoardReplies.
     */
    public long getAllHotPosts(final SmthBoxListener listener) {
        String url = "http://www.vallanex.net/mainpage.html";
        Log.i(TAG, url);
        HttpWorker.Args args = new HttpWorker.Args();
        args.encoding = "GBK";
        return mNet.get(url, args,
                new NetService.OnTaskDoneListener() {
                    @Override
                    public void onProgress(long seq, int size) {
                    }

                    @Override
                    public void onTaskDone(long seq, final HttpWorker.Response response) {
                        AsyncTask<Object, Void, List<AllHotBoardItem>> asyncTask = new AsyncTask<Object, Void, List<AllHotBoardItem>>() {
                            com.dortaza.weism.data.basic.Status status = com.dortaza.weism.data.basic.Status.STATUS_UNKNOWN_ERR;

                            @Override
                            protected List<AllHotBoardItem> doInBackground(Object... params) {
                                status = mapStatus(response.status);
                                List<AllHotBoardItem> posts = null;
                                if (status == com.dortaza.weism.data.basic.Status.STATUS_OK) {
                                    if (response.type != 0) {
                                        status = com.dortaza.weism.data.basic.Status.STATUS_UNSUPPORTED_TYPE;
                                    } else {
                                        posts = new ArrayList<>();
                                        int ret = mParser.parseAllHotPosts((String) response.entity, posts);
                                        if (ret == 0) {
                                            status = com.dortaza.weism.data.basic.Status.STATUS_OK;
                                        } else if (ret == -5){
                                            status = com.dortaza.weism.data.basic.Status.STATUS_NOT_EXISTS;
                                        } else {
                                            Log.printBacktrace(TAG);
                                            status = com.dortaza.weism.data.basic.Status.STATUS_UNKNOWN_ERR;
                                        }
                                    }
                                }
                                return posts;
                            }

                            @Override
                            protected void onPostExecute(List<AllHotBoardItem> result) {
                                listener.onGetItemsDone(seq, status, result);
                            }
                        };
                        Utils.execute(asyncTask);
                    }
                });
    }

    /**
     * Chooses URL and parser by ID: "_TOP10_" fetches sPathTop10 with parseTop10Posts, an ID
     * starting with "_HOT_" fetches the hot page for its suffix with parseHot10Posts, and any
     * other ID fetches board mode 2 with parseBoardPosts. The page argument is used only in the
     * last case.
     */
    public long getBoardPosts(final String boardID, final int page,
            final SmthBoxListener listener) {
        String url;
        final boolean hot;
        // The exact "_TOP10_" check must come first; the startsWith test below would not match it,
        // but hot stays false here so that the parser choice in doInBackground repeats the same
        // test.
        if (boardID.equals("_TOP10_")){
            url = getUrl(sPathTop10);
            hot = false;
        }else if(boardID.startsWith("_HOT_")){
            hot = true;
            String hotID = boardID.substring("_HOT_".length());
            url = getHotUrl(hotID);
        }else{
            hot = false;
            url = getBoardUrl(boardID, page, 2);
        }
        Log.i(TAG, url);

        return mNet.get(url,
                new NetService.OnTaskDoneListener() {
                    @Override
                    public void onProgress(long seq, int size) {
                    }

                    @Override
                    public void onTaskDone(long seq, final HttpWorker.Response response) {
                        AsyncTask<Object, Void, List<Post>> asyncTask = new AsyncTask<Object, Void, List<Post>>() {
                            com.dortaza.weism.data.basic.Status status = com.dortaza.weism.data.basic.Status.STATUS_UNKNOWN_ERR;

                            @Override
                            protected List<Post> doInBackground(Object... params) {
                                status = mapStatus(response.status);
                                List<Post> posts = null;
                                if (status == com.dortaza.weism.data.basic.Status.STATUS_OK) {
                                    if (response.type != 0) {
                                        status = com.dortaza.weism.data.basic.Status.STATUS_UNSUPPORTED_TYPE;
                                    } else {
                                        posts = new ArrayList<>();
                                        // The -1 start is always overwritten, because the three
                                        // branches below cover every case.
                                        int ret = -1;
                                        if (boardID.equals("_TOP10_")) {
                                            ret = mParser.parseTop10Posts((String) response.entity, posts);
                                        } else if (hot) {
                                            ret = mParser.parseHot10Posts((String) response.entity, posts);
                                        } else {
                                            ret = mParser.parseBoardPosts((String) response.entity, posts);
                                        }

                                        if (ret == 0) {
                                            status = com.dortaza.weism.data.basic.Status.STATUS_OK;
                                        } else if (ret == -5){
                                            status = com.dortaza.weism.data.basic.Status.STATUS_NOT_EXISTS;
                                        } else {
                                            Log.printBacktrace(TAG);
                                            status = com.dortaza.weism.data.basic.Status.STATUS_UNKNOWN_ERR;
                                        }
                                    }
                                }
                                return posts;
                            }

                            @Override
                            protected void onPostExecute(List<Post> result) {
                                listener.onGetItemsDone(seq, status, result);
                            }
                        };
                        Utils.execute(asyncTask);
                    }
                });
    }

    /**
     * Converts a 1-based page into a start offset: page 1 gives 0, page 3 with sz 10 gives 20, and
     * 0 or a negative page is treated like page 1, so it gives 0.
     */
    public static int calFrom(int page, int sz) {
        int from = page > 0 ? page - 1 : 0;
        from = from * sz;
        return from;
    }

    /**
     * Loads ten threads per page through SmthSDKHelper with brcmode 0 and sort "1" when order is
     * true; page 2 therefore sends from=10 and size=10. Parsing runs directly in the network
     * callback, and items is always a non-null list, empty on failure.
     */
    public long getSDKBoardPosts(final String boardID, final int page, boolean order, final SmthBoxListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("board_id", boardID);
        int sz = 10;
        int from = calFrom(page, sz);
        params.put("from", String.valueOf(from));
        params.put("size", String.valueOf(sz));
        params.put("brcmode", String.valueOf(0));
        params.put("sort", order ? "1" : "0");
        String path = "board/load_thread.json";

        // The path is relative and passed to SmthSDKHelper, which builds the request; the result
        // is expected as type 2, a JSONObject.
        return SmthSDKHelper.getInstance().execute(path, params, new NetService.OnTaskDoneListener() {
            @Override
            public void onProgress(long seq, int size) {

            }

            @Override
            public void onTaskDone(long seq, HttpWorker.Response response) {
                Status status = mapStatus(response.status);
                List<Post> items = new ArrayList<>();
                if (Status.STATUS_OK == status){
                    if (response.type == 2){
                        // parseSDKPosts receives the page number as well as the JSON; any nonzero
                        // code is treated as an unknown error, with no separate not-exists case.
                        int ret = mParser.parseSDKPosts(page, (JSONObject) response.entity, items);
                        if (ret == 0){
                            status = Status.STATUS_OK;
                        }else {
                            status = Status.STATUS_UNKNOWN_ERR;
                            Log.printBacktrace(TAG);
                        }
                    }else {
                        status = Status.STATUS_UNSUPPORTED_TYPE;
                    }
                }
                listener.onGetItemsDone(seq, status, items);
            }
        });
    }

    /**
     * Fetches the ordered board listing (ftype=6) decoded as GBK and parses it with the board ID.
     * The list is null unless a type 0 response arrived, and parse code -5 maps to
     * STATUS_NOT_EXISTS.
     */
    public long getOrderedBoardPosts(final String boardID, final int page,
                              final SmthBoxListener listener) {
        String url = getOrderedBoardUrl(boardID, page);

        Log.i(TAG, url);

        HttpWorker.Args args = new HttpWorker.Args();
        args.encoding = "GBK";
        return mNet.get(url, args,
                new NetService.OnTaskDoneListener() {
                    @Override
                    public void onProgress(long seq, int size) {
                    }

                    @Override
                    public void onTaskDone(long seq, final HttpWorker.Response response) {
                        Status status = mapStatus(response.status);
                        List<Post> posts = null;
                        if (Status.STATUS_OK == status){
                            if (response.type == 0){
                                posts = new ArrayList<>();
                                int ret = mParser.parseOrderedBoardPosts(boardID, (String)response.entity, posts);
                                if (ret == 0){
                                    status = Status.STATUS_OK;
                                }else if (ret == -5){
                                    status = Status.STATUS_NOT_EXISTS;
                                }else {
                                    Log.printBacktrace(TAG);
                                    status = Status.STATUS_UNKNOWN_ERR;
                                }
                            }else {
                                status = Status.STATUS_UNSUPPORTED_TYPE;
                            }
                        }
                        listener.onGetItemsDone(seq, status, posts);
                    }
                });
    }

    /**
     * Runs two requests in sequence: AddItem.do first, and only if that reports success, P.do,
     * whose result is parsed into Post items. Both use the post's id and its board's cnName,
     * URL-encoded, as the category.
     */
    public long getPostRelatives(final Post post, final SmthBoxListener listener) {
        String boardId = post.box();
        String id = post.id();
        BoardInfo info = BoardInfoManager.getInstance().getBoardInfo(boardId);

        String cat;
        // Any exception while encoding the board's display name reports STATUS_UNSUPPORTED_ARGS
        // with sequence 0 synchronously and sends no request.
        try {
            cat = URLEncoder.encode(info.cnName, "utf8");
        } catch (Exception e) {
            listener.onGetItemsDone(0, Status.STATUS_UNSUPPORTED_ARGS, null);
            return 0;
        }

        // Both query strings include Time.now() as their random parameter; recUrl is built here,
        // once, before the first request, and reused inside the nested callback.
        String addItemUrl = String.format("http://ds.api.baifendian.com/2.0/AddItem.do?iid=%s&cat=%s&cid=YOUR_CLIENT_ID&typ=bbs&random=%d",
                                          id, cat, Time.now());
        String recUrl = String.format("http://rec.api.baifendian.com/2.0/P.do?iid=%s&random=%d&cat=%s",
                                      id, Time.now(), cat)
                        +
                        "&req=rec_YOUR_RECOMMENDER_ID%24%7B%22num%22%3A%226%22%7D&fmt=%7B%22iid%22%3A%24id%2C%22name%22%3A%24title%2C%22url%22%3A%24url%7D&cid=YOUR_CLIENT_ID&typ=bbs";

        // The same args object, and so the same Referer header, is passed to both requests.
        HttpWorker.Args args = new HttpWorker.Args();
        args.headers = new HashMap<>();
        args.headers.put("Referer", "http://www.vallanex.net/nForum/");

        return mNet.get(addItemUrl, args, new NetService.OnTaskDoneListener() {
            @Override
            public void onProgress(long sequence, int size) {

            }

            @Override
            public void onTaskDone(final long infoSeq, HttpWorker.Response response) {
                Status status = mapStatus(response.status);
                if (Status.STATUS_OK == status){
                    try {
                        // A body that is not a JSON array, or whose first element is missing or
                        // not an int, throws JSONException and becomes STATUS_UNKNOWN_ERR. A first
                        // element other than 0 is also treated as failure.
                        JSONArray resultArray = new JSONArray((String)response.entity);
                        if (resultArray.getInt(0) != 0) {
                            Log.printBacktrace(TAG);
                            status = Status.STATUS_UNKNOWN_ERR;
                        }
                    } catch (JSONException e) {
                        Log.printBacktrace(TAG);
                        status = Status.STATUS_UNKNOWN_ERR;
                    }
                }

                // On any failure of the first request the chain stops there and the listener
                // receives a null list under the first request's sequence.
                if (status != Status.STATUS_OK) {
                    listener.onGetItemsDone(infoSeq, status, null);
                } else {
                    // The sequence returned by this second get is discarded; the listener is later
                    // given infoSeq, the value this method returned to the caller.
                    mNet.get(recUrl, args, new NetService.OnTaskDoneListener() {
                        @Override
                        public void onProgress(long sequence, int size) {

                        }

                        @Override
                        public void onTaskDone(long sequence, HttpWorker.Response response) {
                            Status status = mapStatus(response.status);
                            List<Post> relativePosts = new ArrayList<>();
                            if (Status.STATUS_OK == status){
                                // Assumed failed until the whole nested structure has been read,
                                // so only a complete parse resets the status to OK.
                                status = Status.STATUS_UNKNOWN_ERR;
                                try {
                                    JSONArray resultArray = new JSONArray((String)response.entity);
                                    if (resultArray.getInt(0) == 0) {
                                        // Expects outer element 2 to be an array whose first entry
                                        // is itself an array with 0 at index 0 and the item list
                                        // at index 3; a missing piece throws and ends in
                                        // STATUS_UNKNOWN_ERR.
                                        resultArray = resultArray.getJSONArray(2).getJSONArray(0);
                                        if (resultArray.getInt(0) == 0) {
                                            resultArray = resultArray.getJSONArray(3);
                                            int N = resultArray.length();
                                            for (int i = 0; i < N; i++) {
                                                JSONObject postJSON = resultArray.getJSONObject(i);
                                                String url = postJSON.getString("url");
                                                // The post key is the second-to-last URL segment
                                                // plus "_" plus iid: for url ".../article/Foo/123"
                                                // and iid "123", split gives [..., "Foo", "123"] and
                                                // the key is "Foo_123". URLs with fewer than two
                                                // segments are skipped.
                                                String[] parts = url.split("/");
                                                // The name field may hold HTML entities or markup,
                                                // so Html.fromHtml turns it into plain text before
                                                // it becomes the title.
                                                String title = Html.fromHtml(postJSON.getString("name")).toString();
                                                if (parts.length >= 2) {
                                                    Post relativepost = Post.getOrCreatePostFromKey(parts[parts.length - 2] + "_" + postJSON.getString("iid"), title);
                                                    relativePosts.add(relativepost);
                                                }
                                            }
                                            status = Status.STATUS_OK;
                                        }
                                    }
                                } catch (JSONException e) {
                                    Log.printBacktrace(TAG);
                                    status = Status.STATUS_UNKNOWN_ERR;
                                }
                            }
                            // relativePosts is never null here, even on failure, and may hold
                            // entries that were added before a parse error.
                            listener.onGetItemsDone(infoSeq, status, relativePosts);
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches one page of a thread, optionally filtered by author, inside a login-aware action.
     * The returned value and the listener's sequence both come from the action, not from the
     * network request.
     */
    public long getPostReplies(final String boardID, final String id, final String byUser,
            final int page, final SmthBoxListener listener)
    {
        final String url = getPostUrl(boardID, id, byUser, page);

        Log.i(TAG, url);

        LoginHelper.Action action = new LoginHelper.OneMoreAction() {
            @Override
            public void execute() {
                mNet.get(url, new NetService.OnTaskDoneListener() {
                    @Override
                    public void onProgress(long seq, int size) {
                    }

                    @Override
                    public void onTaskDone(long seq, final HttpWorker.Response response) {
                        // Read when the response arrives rather than when the request is made;
                        // non-guest sessions ask the parser to check login state, which is what
                        // can produce code -3 below.
                        boolean checkLogin = !UserManager.getInstance().isGuest();
                        Status status = mapStatus(response.status);
                        List<Reply> replies = null;
                        if (status == Status.STATUS_OK){
                            if (response.type == 0){
                                replies = new ArrayList<>();
                                int ret = mParser.parseBoardPost(boardID, id, page,
                                        (String)response.entity, replies, checkLogin);
                                if (ret == 0){
                                    status = Status.STATUS_OK;
                                } else if (ret == -5){
                                    status = Status.STATUS_NOT_EXISTS;
                                } else if (ret == -3) {
                                    status = Status.STATUS_LOGIN_REQUIRED;
                                    if (retry()){
                                        return;
                                    }
                                } else {
                                    Log.printBacktrace(TAG);
                                    status = Status.STATUS_UNKNOWN_ERR;
                                }
                            }
                            else {
                                status = Status.STATUS_UNSUPPORTED_TYPE;
                            }
                        }
                        // seq() ties this report to the value returned from getPostReplies, which
                        // a caller may use to discard stale results.
                        listener.onGetItemsDone(seq(), status, replies);
                    }
                });
            }

            @Override
            public void onFail(Status status) {
                listener.onGetItemsDone(seq(), status, null);
            }
        };
        mLoginHelper.post(action);
        return action.seq();
    }

    /**
     * Page 1 and below give the bare article link, while page 3 adds "?p=3"; the "#!" places the
     * article route after a fragment marker on the nForum root.
     */
    public static String getWWWPostUrl(String board, String pid, int page) {
        return page > 1 ? getWWWUrl("/#!article/" + board + "/" + pid + "?p=" + page) :
                getWWWUrl("/#!article/" + board + "/" + pid);
    }

    /**
     * Uses the reply's own box, pid and page, so a Reply from any list can be turned into a
     * browser link.
     */
    public static String getWWWPostUrl(Reply reply) {
        return getWWWPostUrl(reply.box(), reply.pid(), reply.page());
    }

    /**
     * Without an author filter, page 1 gives "/article/Foo/9" and page 2 adds "?p=2". With one,
     * the form is always "/article/Foo/9?au=bob&p=<page>", even for page 0 or 1.
     */
    static String getPostUrl(String board, String id, String byUser, int page) {
        if (TextUtils.isEmpty(byUser)) {
            return page > 1 ? getUrl(sPathArticle + "/" + board + "/" + id + "?p=" + page) :
                    getUrl(sPathArticle + "/" + board + "/" + id);
        } else {
            return getFormatUrl("/article/%s/%s?au=%s&p=%s", board, id, byUser, page);
        }
    }

    /**
     * Points at a thread with the "s" query set to a reply id; getPostStartInfo requests it with
     * redirect args and reads the target from the result.
     */
    static String getPostStartUrl(String board, String pid, String rid) {
        return getUrl(sPathArticle + "/" + board + "/" + pid + "?s=" + rid);
    }

    /**
     * parseModeBoard splits a board key into real board and mode. Mode 0 links to the thread start
     * at this reply, using reply.box() unchanged, and any other mode links to
     * "/article/<board>/single/<id>/<mode>" on the real board.
     */
    public static String getPostUrl(Reply reply) {
        Pair<String, Integer> pair = TermModeBoard.parseModeBoard(reply.box());
        return pair.second == 0 ? getPostStartUrl(reply.box(), reply.pid(), reply.id())
                : getUrl(sPathArticle + "/" + pair.first + "/single/" + reply.id() + "/" + pair.second);
    }

    /**
     * Requests the full board list as JSON with the key from SimpleCrypto.getServerKey in the
     * query. Success needs raw status 0 and type 2 together; anything else gives
     * STATUS_UNKNOWN_ERR and null, without going through mapStatus.
     */
    public long getAllBoardInfos(final SmthBoxListener listener) {
        String key = SimpleCrypto.getServerKey();

        return mNet.get("http://www.boardindex.example/boards.php?key=" + key,
                new NetService.OnTaskDoneListener() {
                    @Override
                    public void onProgress(long seq, int size) {
                    }

                    @Override
                    public void onTaskDone(long seq, final HttpWorker.Response response) {
                        List<BoardInfo> infos = null;
                        Status status = Status.STATUS_UNKNOWN_ERR;
                        // Once both checks pass the status is set to OK whatever
                        // parseArchiveBoardInfos returns.
                        if (response.status == 0 && response.type == 2) {
                            JSONObject content = (JSONObject)response.entity;
                            infos = mParser.parseArchiveBoardInfos(content);
                            status = Status.STATUS_OK;
                        }
                        listener.onGetItemsDone(seq, status, infos);
                    }
                });
    }

    /**
     * Text-based variant of getAllBoardInfos. Raw status 0 with a non-empty body is parsed and
     * reported OK; an empty body or any nonzero status gives STATUS_UNKNOWN_ERR with a null list.
     */
    public long getAllBoardInfosOld(final SmthBoxListener listener) {
        return mNet.get(sAllBoardInfosUrl,
                new NetService.OnTaskDoneListener() {
                    @Override
                    public void onProgress(long seq, int size) {
                    }

                    @Override
                    public void onTaskDone(long seq, final HttpWorker.Response response) {
                        List<BoardInfo> infos = null;
                        Status status = Status.STATUS_UNKNOWN_ERR;
                        if (response.status == 0) {
                            String content = (String)response.entity;
                            if (content.length() == 0) {
                                Log.printBacktrace(TAG);
                                status = Status.STATUS_UNKNOWN_ERR;
                            } else {
                                infos = mParser.parseArchiveBoardInfosOld(content);
                                status = Status.STATUS_OK;
                            }
                        }
                        listener.onGetItemsDone(seq, status, infos);
                    }
                });
    }

    /**
     * Loads one section directory through its "?ajax" URL with JSON args, yet casts the entity to
     * String for parseBoardDirResult. Only parse code 0 counts as success; any other outcome logs
     * a backtrace and reports unknown error, with an empty list after a failed parse and null
     * after a failed request.
     */
    public long getBoardDir(String id, final SmthBoxListener listener) {
        String url = getWWWDirectoryUrl(id);
        HttpWorker.Args args = HttpWorker.Args.jsonArgs();
        return mNet.get(url, args, new NetService.OnTaskDoneListener() {
            @Override
            public void onProgress(long seq, int progress) {

            }

            @Override
            public void onTaskDone(long seq, HttpWorker.Response response) {
                List<BoardInfo> infos = null;
                Status status = Status.STATUS_UNKNOWN_ERR;
                if (response.status == 0) {
                    infos = new ArrayList<>();
                    int ret = mParser.parseBoardDirResult((String)response.entity, infos);
                    if (ret == 0){
                        status = Status.STATUS_OK;
                    }
                }

                if (status == Status.STATUS_UNKNOWN_ERR) {
                    Log.printBacktrace(TAG);
                }

                listener.onGetItemsDone(seq, status, infos);
            }
        });
    }

    /**
     * Dispatches on the node type: favourites go to getFavDir, which is login-aware, directories
     * go to getBoardDir, and every other type fetches getDirectoryUrl here. The sequence of
     * whichever request is started is returned.
     */
    public long getDirChildren(BoardInfo info, final SmthBoxListener listener) {
        final String board = info.getRealBoard();
        BoardInfo.Type type = info.type;
        long seq = 0;
        if (type == BoardInfo.Type.TYPE_FAV) {
            seq = getFavDir(board, listener);
        } else if (type == BoardInfo.Type.TYPE_DIR) {
            seq = getBoardDir(board, listener);
        } else {
            String url = getDirectoryUrl(board, type);
            seq = mNet.get(url, new NetService.OnTaskDoneListener() {
                @Override
                public void onProgress(long taskSeq, int progress) {

                }

                @Override
                public void onTaskDone(long taskSeq, HttpWorker.Response response) {
                    List<BoardInfo> infos = null;
                    Status status = Status.STATUS_UNKNOWN_ERR;
                    if (response.status == 0) {
                        infos = new ArrayList<>();
                        int ret = mParser.parseDirChildren((String) response.entity, infos);
                        if (ret == 0){
                            status = Status.STATUS_OK;
                        } else if (ret == -3) {
                            status = Status.STATUS_LOGIN_REQUIRED;
                        }
                    }

                    if (status == Status.STATUS_UNKNOWN_ERR) {
                        Log.printBacktrace(TAG);
                    }

                    listener.onGetItemsDone(taskSeq, status, infos);
                }
            });
        }

        return seq;
    }

    /**
     * "0" selects the top-level favourites directory, as shown by getFavoriteUrl("0").
     */
    public long getFavDir(SmthBoxListener listener) {
        return getFavDir("0", listener);
    }

    /**
     * Fetches one favourites directory as JSON inside a login-aware action; the listener receives
     * the action's sequence.
     */
    public long getFavDir(final String board, final SmthBoxListener listener) {
        LoginHelper.Action action = new LoginHelper.OneMoreAction(){
            @Override
            public void execute() {
                final HttpWorker.Args args = HttpWorker.Args.jsonArgs();
                mNet.get(getFavoriteUrl(board), args, new NetService.OnTaskDoneListener() {
                    @Override
                    public void onProgress(long seq, int progress) {

                    }

                    @Override
                    public void onTaskDone(long seq, HttpWorker.Response response) {
                        List<BoardInfo> infos = null;
                        // Starts at STATUS_NETWORK_ERR, so a nonzero raw status, a non-JSON
                        // response, or a parse code other than 0 and -3 is reported as a network
                        // error with a null list.
                        Status status = Status.STATUS_NETWORK_ERR;
                        if (response.status == 0 && response.type == 2) {
                            infos = new ArrayList<>();
                            int ret = mParser.parseFavoritesJSONResult((JSONObject) response.entity, infos);
                            if (ret == 0) {
                                status = Status.STATUS_OK;
                            } else if (ret == -3){
                                // When login is required and retry() returns true, nothing is
                                // reported here; otherwise STATUS_LOGIN_REQUIRED is sent and the
                                // half-built list is dropped.
                                if (retry()) {
                                    return;
                                } else {
                                    status = Status.STATUS_LOGIN_REQUIRED;
                                    infos = null;
                                }
                            } else {
                                infos = null;
                            }
                        }
                        listener.onGetItemsDone(seq(), status, infos);
                    }
                });
            }

            @Override
            public void onFail(Status status) {
                listener.onGetItemsDone(seq(), status, null);
            }
        };
        mLoginHelper.post(action);
        return action.seq();
    }

    /**
     * Runs a generic action inside a login-aware action: GET when params is null, POST otherwise.
     * The result is accepted as HTML or JSON and reduced to an int code that selects the Status.
     * The extra value passed to the listener is always 0.
     */
    public long simpleAction(final String url, final Map<String, String> params,
                             final HttpWorker.Args args, final SmthActionListener listener) {
        LoginHelper.Action action = new LoginHelper.OneMoreAction() {
            @Override
            public void execute() {
                if (params == null) {
                    mNet.get(url, args, new SimpleActionListener());
                } else {
                    mNet.post(url, params, args, new SimpleActionListener());
                }

            }

            @Override
            public void onFail(Status status) {
                listener.onActionDone(seq(), status, 0);
            }

            // A new instance is made for each request, so every retry gets its own listener, and
            // all of them report under the enclosing action's seq().
            class SimpleActionListener implements NetService.OnTaskDoneListener {
                @Override
                public void onProgress(long taskSeq, int progress) {

                }

                @Override
                public void onTaskDone(long sequence, HttpWorker.Response response) {
                    long seq = seq();
                    Status status = Status.STATUS_NETWORK_ERR;
                    if (response.status == 0) {
                        // Sentinel for a response type other than 0 or 2; it matches none of the
                        // codes below and so falls to the final branch, which reports
                        // STATUS_NETWORK_ERR.
                        int v = -200000;
                        if (response.type == 0) {
                            v =  mParser.parseActionResult((String) response.entity);
                        } else if (response.type == 2) {
                            v = mParser.parseBasicJSONResult((JSONObject) response.entity);
                        }
                        // Codes 0, -5, -6, -7 and -10 map to distinct statuses. -3 may trigger a
                        // retry, and any other code falls back to the network error set above.
                        if (v == 0) {
                            listener.onActionDone(seq, Status.STATUS_OK, 0);
                        } else if (v == -5 ){
                            listener.onActionDone(seq, Status.STATUS_NOT_EXISTS, 0);
                        } else if (v == -6 ){
                            listener.onActionDone(seq, Status.STATUS_MAILBOX_FAILED, 0);
                        } else if (v == -7 ){
                            listener.onActionDone(seq, Status.STATUS_MSG_TO_SELF, 0);
                        } else if (v == -10 ){
                            listener.onActionDone(seq, Status.STATUS_VALIDATION, 0);
                        } else if (v == -3) {
                            //need login
                            if (retry()) {
                                return;
                            }
                            listener.onActionDone(seq, Status.STATUS_LOGIN_REQUIRED, 0);
                        } else {
                            listener.onActionDone(seq, status, 0);
                        }
                    } else {
                        // The raw status is checked here without mapStatus, so any nonzero
                        // transport code, a 5xx included, is reported as STATUS_NETWORK_ERR.
                        listener.onActionDone(seq, status, 0);
                    }
                }
            }
        };
        mLoginHelper.post(action);
        return action.seq();
    }

    /**
     * Fetches one mail as JSON inside a login-aware action and reports a single Entity, null on
     * any failure; login-required results may retry.
     */
    public long getMail(final String box, final String id,
            final SmthMailListener listener) {
        final String url = getWWWMailUrl(box, id);

        LoginHelper.Action action = new LoginHelper.OneMoreAction(){
            @Override
            public void execute() {
                HttpWorker.Args args = HttpWorker.Args.jsonArgs();
                mNet.get(url, args, new NetService.OnTaskDoneListener() {
                    @Override
                    public void onProgress(long seq, int size) {
                    }

                    @Override
                    public void onTaskDone(long seq, final HttpWorker.Response response) {
                        Status status = mapStatus(response.status);
                        Entity item = null;
                        if (status == Status.STATUS_OK){
                            if (response.type == 2){
                                // One-element array used as an out parameter: the parser fills
                                // slot 0, and it is read only when the return code is 0.
                                Entity[] mails = new Entity[1];
                                int ret = mParser.parseMailJSONResult((JSONObject)response.entity, mails);
                                if (ret == 0){
                                    item = mails[0];
                                    status = Status.STATUS_OK;
                                }else if (ret == -5){
                                    status = Status.STATUS_NOT_EXISTS;
                                } else if (ret == -3) {
                                    status = Status.STATUS_LOGIN_REQUIRED;
                                    if (retry()){
                                        return;
                                    }
                                } else {
                                    status = Status.STATUS_UNKNOWN_ERR;
                                    Log.printBacktrace(TAG);
                                }
                            }else {
                                status = Status.STATUS_UNSUPPORTED_TYPE;
                            }
                        }
                        listener.onGetMailDone(seq(), status, item);
                    }
                });
            }
            @Override
            public void onFail(Status status) {
                listener.onGetMailDone(seq(), status, null);
            }
        };

        mLoginHelper.post(action);
        return action.seq();
    }

    /**
     * Fetches one page of an info box whose URL comes from InfoBoxManager for the box type, id and
     * page, with the caller's args. items is a non-null list, possibly empty, for every response,
     * and null only from onFail.
     */
    public long getBoxItems(final Box.Type type, final String boxID, final int page,
            final HttpWorker.Args args, final SmthBoxListener listener) {
        final String url = InfoBoxManager.getBoxUrl(type, boxID, page);

        LoginHelper.Action action = new LoginHelper.OneMoreAction(){
            @Override
            public void execute() {
                mNet.get(url, args, new NetService.OnTaskDoneListener() {
                    @Override
                    public void onProgress(long seq, int size) {
                    }

                    @Override
                    public void onTaskDone(long seq, final HttpWorker.Response response) {
                        Status status = mapStatus(response.status);
                        List<BaseBoxItem> items = new ArrayList<>();
                        if (status == Status.STATUS_OK){
                            if (response.type == 0){
                                // The box type is passed on so that the parser can pick the item
                                // layout for this box; the box ID is passed so that items can be
                                // tied to it.
                                int ret = mParser.parseBoxItems(type, (String)response.entity,
                                        boxID, items);
                                if (ret == 0){
                                    status = Status.STATUS_OK;
                                } else if (ret == -3) {
                                    status = Status.STATUS_LOGIN_REQUIRED;
                                    if (retry()) {
                                        return;
                                    }
                                } else {
                                    status = Status.STATUS_UNKNOWN_ERR;
                                    Log.printBacktrace(TAG);
                                }
                            }else {
                                status = Status.STATUS_UNSUPPORTED_TYPE;
                            }
                        }
                        listener.onGetItemsDone(seq(), status, items);
                    }
                });
            }

            @Override
            public void onFail(Status status) {
                listener.onGetItemsDone(seq(), status, null);
            }
        };
        mLoginHelper.post(action);
        return action.seq();
    }

    /**
     * HTML variant used for board keys carrying a nonzero mode. It fetches
     * "/article/<board>/single/<rid>/<mode>" and parses off the UI thread with parseSinglePost.
     */
    private long getSinglePost(final String board, final String rid, final int mode,
            final SmthSinglePostListener listener){
        String url = getFormatUrl("/article/%s/single/%s/%s", board, rid, mode);
        return mNet.get(url,
                new NetService.OnTaskDoneListener() {
                    @Override
                    public void onProgress(long seq, int size) {
                    }

                    @Override
                    public void onTaskDone(long seq, final HttpWorker.Response response) {
                        AsyncTask<Object, Void, Reply> asyncTask = new AsyncTask<Object, Void, Reply>() {
                            com.dortaza.weism.data.basic.Status status = com.dortaza.weism.data.basic.Status.STATUS_UNKNOWN_ERR;

                            @Override
                            protected Reply doInBackground(Object... params) {
                                status = mapStatus(response.status);
                                Reply reply = null;
                                if (status == com.dortaza.weism.data.basic.Status.STATUS_OK) {
                                    if (response.type == 0) {
                                        Reply[] replies = new Reply[1];
                                        int ret = mParser.parseSinglePost(board, rid,
                                                (String) response.entity, replies);
                                        // Success leaves status as mapStatus set it, which is
                                        // STATUS_OK in this branch, so no assignment is needed.
                                        if (ret == 0) {
                                            reply = replies[0];
                                        } else if (ret == -5) {
                                            status = com.dortaza.weism.data.basic.Status.STATUS_NOT_EXISTS;
                                        } else {
                                            status = com.dortaza.weism.data.basic.Status.STATUS_UNKNOWN_ERR;
                                            Log.printBacktrace(TAG);
                                        }
                                    } else {
                                        status = com.dortaza.weism.data.basic.Status.STATUS_UNSUPPORTED_TYPE;
                                    }
                                }
                                return reply;
                            }

                            @Override
                            protected void onPostExecute(Reply result) {
                                listener.onGetSinglePostDone(seq, status, result);
                            }
                        };
                        Utils.execute(asyncTask);
                    }
                });
    }

    /**
     * Splits the board key into real board and mode; nonzero modes use the HTML single-post path
     * above, and mode 0 fetches the JSON single-article endpoint with the key as given.
     */
    public long getSinglePost(final String board, final String rid,
            final SmthSinglePostListener listener) {
        Pair<String, Integer> parts = TermModeBoard.parseModeBoard(board);
        String realBoard = parts.first;
        int mode = parts.second;

        if (mode != 0){
            return getSinglePost(realBoard, rid, mode, listener);
        }

        String url = getSinglePostUrl(board, rid);
        HttpWorker.Args args = HttpWorker.Args.jsonArgs();
        return mNet.get(url, args,
                new NetService.OnTaskDoneListener() {
                    @Override
                    public void onProgress(long seq, int size) {
                    }

                    @Override
                    public void onTaskDone(long seq, final HttpWorker.Response response) {
                        AsyncTask<Object, Void, Reply> asyncTask = new AsyncTask<Object, Void, Reply>() {
                            com.dortaza.weism.data.basic.Status status = com.dortaza.weism.data.basic.Status.STATUS_UNKNOWN_ERR;

                            @Override
                            protected Reply doInBackground(Object... params) {
                                status = mapStatus(response.status);
                                Reply reply = null;
                                if (status == com.dortaza.weism.data.basic.Status.STATUS_OK) {
                                    // Only type 2 (JSON) is parsed here, the opposite of the
                                    // private overload, which accepts only type 0.
                                    if (response.type == 2) {
                                        Reply[] replies = new Reply[1];
                                        int ret = mParser.parseSingleJSONResult((JSONObject) response.entity,
                                                replies);
                                        if (ret == 0) {
                                            reply = replies[0];
                                        } else if (ret == -5) {
                                            status = com.dortaza.weism.data.basic.Status.STATUS_NOT_EXISTS;
                                        } else {
                                            status = com.dortaza.weism.data.basic.Status.STATUS_UNKNOWN_ERR;
                                            Log.printBacktrace(TAG);
                                        }
                                    } else {
                                        status = com.dortaza.weism.data.basic.Status.STATUS_UNSUPPORTED_TYPE;
                                    }
                                }
                                return reply;
                            }

                            @Override
                            protected void onPostExecute(Reply result) {
                                listener.onGetSinglePostDone(seq, status, result);
                            }
                        };
                        Utils.execute(asyncTask);
                    }
                });
    }

    /**
     * Looks up a user's profile as JSON. No login action wraps this request, so a login-required
     * result cannot trigger a retry, and any code other than 0 and -5 is an unknown error.
     */
    public long getUser(String userId, final SmthUserListener listener) {
        String url = getWWWFormatUrl("/user/query/%s.json", userId);
        HttpWorker.Args args = HttpWorker.Args.jsonArgs();
        return mNet.get(url, args,
                new NetService.OnTaskDoneListener() {
                    @Override
                    public void onProgress(long seq, int size) {
                    }

                    @Override
                    public void onTaskDone(long seq, final HttpWorker.Response response) {
                        Status status = mapStatus(response.status);
                        User user = null;
                        if (status == Status.STATUS_OK) {
                            if (response.type == 2) {
                                User[] users = new User[1];
                                int ret = mParser.parseUserJSONResult((JSONObject) response.entity,
                                        users);
                                if (ret == 0) {
                                    user = users[0];
                                    status = Status.STATUS_OK;
                                } else if (ret == -5) {
                                    status = Status.STATUS_NOT_EXISTS;
                                } else {
                                    status = Status.STATUS_UNKNOWN_ERR;
                                    Log.printBacktrace(TAG);
                                }
                            } else {
                                status = Status.STATUS_UNSUPPORTED_TYPE;
                            }
                        }
                        listener.onGetUserDone(seq, status, user);
                    }
                });
    }

    /**
     * Fetches the friend list as JSON inside a login-aware action; the URL and args are built
     * inside execute, so each attempt creates them anew.
     */
    public long getFriends(final SmthFriendsListener listener) {
        LoginHelper.Action action = new LoginHelper.OneMoreAction(){
            @Override
            public void execute() {
                String url = "http://www.vallanex.net/nForum/friend/ajax_list.json";
                HttpWorker.Args args = HttpWorker.Args.jsonArgs();
                mNet.get(url, args, new NetService.OnTaskDoneListener() {
                    @Override
                    public void onProgress(long seq, int size) {
                    }

                    @Override
                    public void onTaskDone(long seq, final HttpWorker.Response response) {
                        Status status = mapStatus(response.status);
                        List<User> friends = null;
                        if (status == Status.STATUS_OK){
                            if (response.type == 2){
                                friends = new ArrayList<>();
                                int ret = mParser.parseFriendsJSONResult((JSONObject)response.entity,
                                        friends);
                                if (ret == 0){
                                    status = Status.STATUS_OK;
                                } else if (ret == -5){
                                    status = Status.STATUS_NOT_EXISTS;
                                } else if (ret == -3) {
                                    status = Status.STATUS_LOGIN_REQUIRED;
                                    if (retry()){
                                        return;
                                    }
                                } else {
                                    status = Status.STATUS_UNKNOWN_ERR;
                                    Log.printBacktrace(TAG);
                                }
                            }else {
                                status = Status.STATUS_UNSUPPORTED_TYPE;
                            }
                        }
                        listener.onGetFriendsDone(seq(), status, friends);
                    }
                });
            }
            @Override
            public void onFail(Status status) {
                listener.onGetFriendsDone(seq(), status, null);
            }
        };
        mLoginHelper.post(action);
        return action.seq();
    }

    /**
     * Posts the user id to the friend-add endpoint inside a login-aware action. The params map is
     * built once and reused by every attempt. Code -8 means the friend is already listed.
     */
    public long addFriend(final String user, final SmthFriendActionListener listener) {
        final String url = getWWWUrl("/friend/ajax_add.json");
        HttpWorker.Args.jsonArgs();
        final Map<String, String> params = new HashMap<>();
        params.put("id", user);

        LoginHelper.Action action = new LoginHelper.OneMoreAction(){
            @Override
            public void execute() {
                HttpWorker.Args args = HttpWorker.Args.jsonArgs();
                mNet.post(url, params, args, new NetService.OnTaskDoneListener() {
                    @Override
                    public void onProgress(long seq, int size) {
                    }

                    @Override
                    public void onTaskDone(long seq, final HttpWorker.Response response) {
                        Status status = mapStatus(response.status);
                        if (status == Status.STATUS_OK){
                            if (response.type == 2){
                                int ret = mParser.parseBasicJSONResult((JSONObject)response.entity);
                                if (ret == 0){
                                    status = Status.STATUS_OK;
                                } else if (ret == -8){
                                    status = Status.STATUS_ALREADY_EXISTS;
                                } else if (ret == -5){
                                    status = Status.STATUS_NOT_EXISTS;
                                } else if (ret == -3) {
                                    status = Status.STATUS_LOGIN_REQUIRED;
                                    if (retry()){
                                        return;
                                    }
                                } else {
                                    status = Status.STATUS_UNKNOWN_ERR;
                                    Log.printBacktrace(TAG);
                                }
                            }else {
                                status = Status.STATUS_UNSUPPORTED_TYPE;
                            }
                        }
                        // The user name is echoed back on every path, including onFail, so the
                        // listener can tell which friend the result belongs to.
                        listener.onFriendActionDone(seq(), status, user);
                    }
                });
            }
            @Override
            public void onFail(Status status) {
                listener.onFriendActionDone(seq(), status, user);
            }
        };
        mLoginHelper.post(action);
        return action.seq();
    }

    /**
     * Removal sends a checkbox-style field named after the user: for "bob" the single parameter is
     * "f_bob"="on". Codes map as in addFriend except that -8 has no special case.
     */
    public long delFriend(final String user, final SmthFriendActionListener listener) {
        final String url = getWWWUrl("/friend/ajax_delete.json");
        HttpWorker.Args.jsonArgs();
        final Map<String, String> params = new HashMap<>();
        params.put(String.format("f_%s", user), "on");

        LoginHelper.Action action = new LoginHelper.OneMoreAction(){
            @Override
            public void execute() {
                HttpWorker.Args args = HttpWorker.Args.jsonArgs();
                mNet.post(url, params, args, new NetService.OnTaskDoneListener() {
                    @Override
                    public void onProgress(long seq, int size) {
                    }

                    @Override
                    public void onTaskDone(long seq, final HttpWorker.Response response) {
                        Status status = mapStatus(response.status);
                        if (status == Status.STATUS_OK){
                            if (response.type == 2){
                                int ret = mParser.parseBasicJSONResult((JSONObject)response.entity);
                                if (ret == 0){
                                    status = Status.STATUS_OK;
                                } else if (ret == -5){
                                    status = Status.STATUS_NOT_EXISTS;
                                } else if (ret == -3) {
                                    status = Status.STATUS_LOGIN_REQUIRED;
                                    if (retry()){
                                        return;
                                    }
                                } else {
                                    status = Status.STATUS_UNKNOWN_ERR;
                                    Log.printBacktrace(TAG);
                                }
                            }else {
                                status = Status.STATUS_UNSUPPORTED_TYPE;
                            }
                        }
                        listener.onFriendActionDone(seq(), status, user);
                    }
                });
            }
            @Override
            public void onFail(Status status) {
                listener.onFriendActionDone(seq(), status, user);
            }
        };
        mLoginHelper.post(action);
        return action.seq();
    }

    /**
     * A search with empty keyword and board, filtered only by author and page; with topTitle false
     * it always takes the archive search path and matches the empty body keyword.
     */
    public long getUserPosts(String id, int page, final SmthBoxListener listener) {
        return getSearchPosts("", "", id, false, false, false, page, listener);
    }

    /**
     * Title search through SmthSDKHelper, twenty results per page, so page 2 sends from=20. The
     * author filter "u" is added only when id is non-empty, and isAttachment is not sent.
     */
    public long getSearchPostsBySDK(String keyword, String board, String id, boolean isAttachment,
            final int page, final SmthBoxListener listener){
        int sz = 20;
        int from = calFrom(page, sz);

        Map<String, String> params = new HashMap<>();
        params.put("board_id", board);
        params.put("from", String.valueOf(from));
        params.put("size", String.valueOf(sz));
        String path = "board/search_article_title.json";
        params.put("t", keyword);
        if (!TextUtils.isEmpty(id)){
            params.put("u", id);
        }

        return SmthSDKHelper.getInstance().execute(path, params, new NetService.OnTaskDoneListener() {
            @Override
            public void onProgress(long seq, int size) {

            }

            @Override
            public void onTaskDone(long seq, HttpWorker.Response response) {
                Status status = mapStatus(response.status);
                List<Post> items = new ArrayList<>();
                if (Status.STATUS_OK == status){
                    if (response.type == 2){
                        int ret = mParser.parseSDKPosts(page, (JSONObject) response.entity, items);
                        if (ret == 0){
                            status = Status.STATUS_OK;
                        }else {
                            status = Status.STATUS_UNKNOWN_ERR;
                            Log.printBacktrace(TAG);
                        }
                    }else {
                        status = Status.STATUS_UNSUPPORTED_TYPE;
                    }
                }
                listener.onGetItemsDone(seq, status, items);
            }
        });
    }

    /**
     * Title searches within a named board go to getSearchPostsBySDK when LoginHelper has a
     * non-empty username. Every other case queries the archive search page, with board, author and
     * page formatted into the URL, and parses the results off the UI thread.
     */
    public long getSearchPosts(String keyword, String board, String id,
                            boolean self, boolean topTitle, boolean isAttachment,
                            final int page, final SmthBoxListener listener){
        if (topTitle && !TextUtils.isEmpty(board)){
            String user = LoginHelper.getInstance().getUsername();
            if (!TextUtils.isEmpty(user)){
                return getSearchPostsBySDK(keyword, board, id, isAttachment, page, listener);
            }
        }

        String url = getARFormatUrl("/searchArticle.do?boardname=%s&author=%s&pageno=%d&sbyt=true",
                board, id, page);
        // "firstonly=true" is appended when self is set; the keyword is appended later because it
        // must be URL-encoded first.
        if (self) {
            url += "&firstonly=true";
        }

        // If UTF-8 encoding were to fail, the raw keyword would be appended unchanged.
        try {
            keyword = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }

        // The same encoded keyword goes into subject for title searches and into body otherwise,
        // so exactly one of the two is sent.
        if (topTitle) {
            url += "&subject=" + keyword;
        } else {
            url += "&body=" + keyword;
        }

        if (isAttachment){
            url += "&aonly=true";
        }
        return mNet.get(url,
                new NetService.OnTaskDoneListener() {
                    @Override
                    public void onProgress(long seq, int size) {
                    }

                    @Override
                    public void onTaskDone(long seq, final HttpWorker.Response response) {
                        AsyncTask<Object, Void, List<Reply>> asyncTask = new AsyncTask<Object, Void, List<Reply>>() {
                            com.dortaza.weism.data.basic.Status status = com.dortaza.weism.data.basic.Status.STATUS_UNKNOWN_ERR;

                            @Override
                            protected List<Reply> doInBackground(Object... params) {
                                status = mapStatus(response.status);
                                List<Reply> items = new ArrayList<>();
                                if (status == com.dortaza.weism.data.basic.Status.STATUS_OK) {
                                    if (response.type == 0) {
                                        int ret = mParser.parseArchivePosts(page, (String) response.entity, items);
                                        if (ret == 0) {
                                            status = com.dortaza.weism.data.basic.Status.STATUS_OK;
                                        } else {
                                            status = com.dortaza.weism.data.basic.Status.STATUS_UNKNOWN_ERR;
                                            Log.printBacktrace(TAG);
                                        }
                                    } else {
                                        status = com.dortaza.weism.data.basic.Status.STATUS_UNSUPPORTED_TYPE;
                                    }
                                }
                                return items;
                            }

                            @Override
                            protected void onPostExecute(List<Reply> result) {
                                listener.onGetItemsDone(seq, status, result);
                            }
                        };
                        Utils.execute(asyncTask);
                    }
                });
    }

    /**
     * Older title search: the keyword is URL-encoded as GBK and the response is decoded as GBK.
     * interval becomes the dt value, and self and isAttachment add "og=on" and "ag=on".
     */
    public long getSearchPostsByTitle(String keyword, String board, String id,
                               boolean self, boolean isAttachment, int interval,
                               final SmthBoxListener listener){
        try {
            keyword = URLEncoder.encode(keyword, "gbk");
        } catch (UnsupportedEncodingException ignored) {
        }
        String url = String.format("http://www.vallanex.net/bbsbfind.php?q=1&board=%s&title=%s&userid=%s&dt=%d",
                board, keyword, id, interval);
        if (self) {
            url += "&og=on";
        }
        if (isAttachment) {
            url += "&ag=on";
        }

        HttpWorker.Args args = new HttpWorker.Args();

        args.encoding = "GBK";

        return mNet.get(url, args,
                new NetService.OnTaskDoneListener() {
                    @Override
                    public void onProgress(long seq, int progress) {
                    }

                    @Override
                    public void onTaskDone(long seq, final HttpWorker.Response response) {
                        AsyncTask<Object, Void, List<Reply>> asyncTask = new AsyncTask<Object, Void, List<Reply>>() {
                            com.dortaza.weism.data.basic.Status status = com.dortaza.weism.data.basic.Status.STATUS_UNKNOWN_ERR;

                            @Override
                            protected List<Reply> doInBackground(Object... params) {
                                status = mapStatus(response.status);
                                List<Reply> items = new ArrayList<>();
                                if (status == com.dortaza.weism.data.basic.Status.STATUS_OK) {
                                    if (response.type == 0) {
                                        // The board is passed along so that parsed results can be
                                        // tied to it.
                                        int ret = mParser.parseTitleSearchPosts(board, (String) response.entity, items);
                                        if (ret == 0) {
                                            status = com.dortaza.weism.data.basic.Status.STATUS_OK;
                                        } else {
                                            status = com.dortaza.weism.data.basic.Status.STATUS_UNKNOWN_ERR;
                                            Log.printBacktrace(TAG);
                                        }
                                    } else {
                                        status = com.dortaza.weism.data.basic.Status.STATUS_UNSUPPORTED_TYPE;
                                    }
                                }
                                return items;
                            }

                            @Override
                            protected void onPostExecute(List<Reply> result) {
                                listener.onGetItemsDone(seq, status, result);
                            }
                        };
                        Utils.execute(asyncTask);
                    }
                });
    }

    /**
     * The user "guest" is reported OK synchronously with sequence 0 and no request. Any other user
     * posts an empty form to the logout path, and the raw status is switched on directly instead
     * of passing through mapStatus.
     */
    public long logout(final String username, final SmthLoginListener listener) {
        long seq = 0;
        if (username.equals("guest")) {
            listener.onLoginComplete(seq, Status.STATUS_OK, username);
        } else {
            String url = getUrl(sPathLogout);
            final Map<String, String> params = new HashMap<>();
            seq = mNet.post(url, params,
                    new NetService.OnTaskDoneListener() {
                        @Override
                        public void onProgress(long seq, int size) {
                        }

                        @Override
                        public void onTaskDone(long seq, HttpWorker.Response response) {
                            Status status = Status.STATUS_UNKNOWN_ERR;
                            // Only 0, -1, -2 and -3 are handled; other codes, 5xx included, keep
                            // STATUS_UNKNOWN_ERR. On 0 the body is logged and parsed with
                            // parseLogin, and only result 0 counts as success.
                            switch (response.status) {
                                case 0: {
                                    String content = (String) response.entity;
                                    Log.i(TAG, content);
                                    int result = mParser.parseLogin(content);
                                    Log.i(TAG, "login result: " + Integer.toString(result));
                                    switch (result) {
                                        case 0: {
                                            status = Status.STATUS_OK;
                                            break;
                                        }
                                        default:
                                            status = Status.STATUS_UNKNOWN_ERR;
                                            Log.printBacktrace(TAG);
                                            break;
                                    }
                                    break;
                                }
                                case -1:
                                    status = Status.STATUS_UNSUPPORTED_ARGS;
                                    break;
                                case -2:
                                    status = Status.STATUS_NETWORK_ERR;
                                    break;
                                case -3:
                                    status = Status.STATUS_UNSUPPORTED_RESULT;
                                    break;
                            }
                            listener.onLoginComplete(seq, status, username);
                        }
                    });

        }
        return seq;
    }

    /**
     * Logs in through the JSON login endpoint with id, password and a CookieDate of "3"; "guest"
     * succeeds synchronously with sequence 0. The username is echoed to the listener on every
     * path.
     */
    public long login(final String username, final String password, final SmthLoginListener listener) {
        long seq = 0;

        if (username.equals("guest")) {
            listener.onLoginComplete(seq, Status.STATUS_OK, username);
        } else {
            String url = getWWWUrl("/user/ajax_login.json");
            final Map<String, String> params = new HashMap<>();
            params.put("id", username);
            params.put("passwd", password);
            params.put("CookieDate", "3");
            HttpWorker.Args args = HttpWorker.Args.jsonArgs();
            seq = mNet.post(url, params, args,
                    new NetService.OnTaskDoneListener() {
                        @Override
                        public void onProgress(long seq, int size) {
                        }

                        @Override
                        public void onTaskDone(long seq, HttpWorker.Response response) {
                            Status status = mapStatus(response.status);
                            // Only STATUS_OK gets further checks; every other mapped status, such
                            // as a network error, goes to the listener unchanged.
                            switch (status){
                                case STATUS_OK: {
                                    // Sentinel for a non-JSON body; it matches no case below and
                                    // ends in the default branch, which reports
                                    // STATUS_UNKNOWN_ERR.
                                    int result = -200000;
                                    if (response.type == 2){
                                        JSONObject object = (JSONObject) response.entity;
                                        result = mParser.parseBasicJSONResult(object);
                                    }
                                    Log.i(TAG, "login result: " + Integer.toString(result));
                                    switch (result) {
                                        // Codes 0 and -4 are both treated as a successful login.
                                        case 0:
                                        case -4: {
                                            status = Status.STATUS_OK;
                                            break;
                                        }
                                        case -1:
                                            status = Status.STATUS_INVALID_USER_PASSWORD;
                                            break;
                                        case -2:
                                            //登录过多次
                                            status = Status.STATUS_MULTIPLE_LOGIN;
                                            break;
                                        case -9:
                                            status = Status.STATUS_LOGIN_FREQUENTLY;
                                            break;
                                        case -11:
                                            status = Status.STATUS_SITE_FULL;
                                            break;
                                        default:
                                            status = Status.STATUS_UNKNOWN_ERR;
                                            Log.printBacktrace(TAG);
                                            break;
                                    }
                                    break;
                                }
                            }
                            listener.onLoginComplete(seq, status, username);
                        }
                    });
        }
        return seq;
    }

    /**
     * Adds or removes a board or sub-directory within the favourites directory root. The "ac"
     * value is "a" or "d" for add or delete followed by "d" or "b" for directory or board, so
     * adding a board sends "ab" and deleting a directory sends "dd"; "v" is the real board name of
     * the target.
     */
    public long changeFavorite(final BoardInfo root, final String board, final boolean isAdd,
            final boolean isFavDir, final SmthFavoriteListener listener) {
        final String realBoard = root.getRealBoard();
        final String url = getWWWFormatUrl("%s/op/%s.json", sPathFav, realBoard);

        final Map<String, String> params = new HashMap<>();
        params.put("ac", (isAdd ? "a" : "d") + (isFavDir ? "d" : "b"));
        // getOrCreateBoardInfo resolves the target to its real board before the request is built,
        // so "v" carries the board's real name rather than the key passed in.
        String realName = BoardInfoManager.getInstance().getOrCreateBoardInfo(board).getRealBoard();
        params.put("v", realName);

        LoginHelper.Action action = new LoginHelper.OneMoreAction(){
            @Override
            public void execute() {
                HttpWorker.Args args = HttpWorker.Args.jsonArgs();
                mNet.post(url, params, args, new NetService.OnTaskDoneListener() {
                    @Override
                    public void onProgress(long seq, int size) {
                    }

                    @Override
                    public void onTaskDone(long seq, final HttpWorker.Response response) {
                        Status status = mapStatus(response.status);
                        if (status == Status.STATUS_OK){
                            if (response.type == 2){
                                int ret = mParser.parseBasicJSONResult((JSONObject)response.entity);
                                if (ret == 0){
                                    status = Status.STATUS_OK;
                                } else if (ret == -5){
                                    status = Status.STATUS_NOT_EXISTS;
                                } else if (ret == -3) {
                                    status = Status.STATUS_LOGIN_REQUIRED;
                                    if (retry()){
                                        return;
                                    }
                                } else if (isFavDir) {
                                    status = Status.STATUS_UNSUPPORTED_TYPE;
                                } else {
                                    status = Status.STATUS_UNKNOWN_ERR;
                                    Log.printBacktrace(TAG);
                                }
                            }else {
                                status = Status.STATUS_UNSUPPORTED_TYPE;
                            }
                        }
                        listener.onFavoriteActionDone(seq(), status, root, board);
                    }
                });
            }
            @Override
            public void onFail(Status status) {
                listener.onFavoriteActionDone(seq(), status, root, board);
            }
        };
        mLoginHelper.post(action);
        return action.seq();
    }

    /**
     * Uploads the file at path as an attachment for a board inside a login-aware action; the file
     * name for the URL is the second element returned by FileSystem.paths. The same UploadResult
     * goes to the listener on every path, and its number stays -1 unless the parse succeeds.
     */
    public long uploadAttachment(final String board, final String path, final SmthUploadListener listener){
        final String name = FileSystem.paths(path)[1];
        final String url = getWWWFormatUrl("/att/%s/ajax_add.json?name=%s", board, name);
        final UploadResult result = new UploadResult();
        result.board = board;
        result.path = path;
        result.name = name;
        result.number = -1;
        LoginHelper.Action action = new LoginHelper.OneMoreAction(){
            @Override
            public void execute() {
                HttpWorker.Args args = HttpWorker.Args.uploadArgs(path);
                // The upload content comes from uploadArgs(path); the empty map supplies no form
                // fields.
                mNet.post(url, new HashMap<String, String>(), args, new NetService.OnTaskDoneListener() {
                    @Override
                    public void onProgress(long seq, int size) {
                    }

                    @Override
                    public void onTaskDone(long seq, final HttpWorker.Response response) {
                        Status status = mapStatus(response.status);
                        if (status == Status.STATUS_OK){
                            if (response.type == 2){
                                int[] numbers = new int[1];
                                // parseUploadResult writes the attachment number into slot 0 of
                                // this array, and it is copied into the shared result only on code
                                // 0.
                                int ret = mParser.parseUploadResult((JSONObject)response.entity, numbers);
                                if (ret == 0){
                                    result.number = numbers[0];
                                    status = Status.STATUS_OK;
                                } else if (ret == -5){
                                    status = Status.STATUS_NOT_EXISTS;
                                } else if (ret == -3) {
                                    status = Status.STATUS_LOGIN_REQUIRED;
                                    if (retry()){
                                        return;
                                    }
                                } else {
                                    status = Status.STATUS_UNKNOWN_ERR;
                                    Log.printBacktrace(TAG);
                                }
                            }else {
                                status = Status.STATUS_UNSUPPORTED_TYPE;
                            }
                        }
                        listener.onUploadDone(seq(), status, result);
                    }
                });
            }
            @Override
            public void onFail(Status status) {
                listener.onUploadDone(seq(), status, result);
            }
        };
        mLoginHelper.post(action);
        return action.seq();
    }

    /**
     * Reads the current session as JSON. A guest user counts as not logged in and may trigger a
     * retry; otherwise the cached user is updated and a SessionInfo is built from the same JSON
     * object.
     */
    public long getSessionInfo(final SmthSessionInfoListener listener){
        final String url = getWWWFormatUrl("/user/ajax_session.json");
        LoginHelper.Action action = new LoginHelper.OneMoreAction(){
            @Override
            public void execute() {
                HttpWorker.Args args = HttpWorker.Args.jsonArgs();
                mNet.get(url, args, new NetService.OnTaskDoneListener() {
                    @Override
                    public void onProgress(long seq, int size) {
                    }

                    @Override
                    public void onTaskDone(long seq, final HttpWorker.Response response) {
                        SessionInfo info = null;
                        Status status = mapStatus(response.status);
                        if (status == Status.STATUS_OK){
                            if (response.type == 2){
                                User[] users = new User[1];
                                JSONObject object = (JSONObject)response.entity;
                                int ret = mParser.parseUserJSONResult(object, users);
                                if (ret == 0){
                                    // A parse code of 0 with no user in slot 0 is still a failure,
                                    // because both the guest check and the cache update need a
                                    // user.
                                    if (users[0] != null) {
                                        if (User.isGuest(users[0])){
                                            status = Status.STATUS_LOGIN_REQUIRED;
                                            if (retry()) {
                                                return;
                                            }
                                        } else {
                                            // The cached User for this id is updated from the
                                            // parsed one before the SessionInfo is built, so the
                                            // cache is refreshed even if createFromJSON later
                                            // returns null.
                                            UserManager.getInstance().getUser(users[0].id()).update(users[0]);
                                            info = SessionInfo.createFromJSON(object);
                                            if (info != null) {
                                                status = Status.STATUS_OK;
                                            } else {
                                                status = Status.STATUS_UNKNOWN_ERR;
                                                Log.printBacktrace(TAG);
                                            }
                                        }
                                    } else {
                                        status = Status.STATUS_UNKNOWN_ERR;
                                        Log.printBacktrace(TAG);
                                    }
                                } else if (ret == -5){
                                    status = Status.STATUS_NOT_EXISTS;
                                } else {
                                    status = Status.STATUS_UNKNOWN_ERR;
                                    Log.printBacktrace(TAG);
                                }
                            }else {
                                status = Status.STATUS_UNSUPPORTED_TYPE;
                            }
                        }
                        listener.onGetSessionInfoDone(seq(), status, info);
                    }
                });
            }
            @Override
            public void onFail(Status status) {
                listener.onGetSessionInfoDone(seq(), status, null);
            }
        };
        mLoginHelper.post(action);
        return action.seq();
    }

    /**
     * Asks for the thread-start page with redirect args and lets parseSinglePostRedirectUrl fill a
     * Reply that starts from the board and rid. The Reply is passed to the listener even on
     * failure, so callers must check the status before trusting its fields.
     */
    public long getPostStartInfo(final String board, final String pid, final String rid,
            final SmthSinglePostListener listener) {
        final String url = getPostStartUrl(board, pid, rid);
        return mNet.get(url, HttpWorker.Args.getRedirectArgs(),
                new NetService.OnTaskDoneListener() {
                    @Override
                    public void onProgress(long seq, int progress) {
                    }

                    @Override
                    public void onTaskDone(long seq, HttpWorker.Response response) {
                        Reply reply = new Reply(board, rid, rid, null, null, 0);
                        Status status = mapStatus(response.status);
                        if (status == Status.STATUS_OK) {
                            int ret = mParser.parseSinglePostRedirectUrl((String) response.entity, reply);
                            if (ret == 0) {
                                status = Status.STATUS_OK;
                            } else {
                                status = Status.STATUS_UNKNOWN_ERR;
                                Log.printBacktrace(TAG);
                            }
                        }
                        listener.onGetSinglePostDone(seq, status, reply);
                    }
                });
    }

    /**
     * Resolves the post id for a reply found in the archive. If pid is already set, it reports OK
     * synchronously with sequence 0; otherwise it posts to the archive lookup URL and
     * parseARPostId fills the same Reply object in place.
     */
    public long getARPostId(Reply reply, final SmthSinglePostListener listener){
        final Reply newReply = reply;
        long seq = 0;
        if (newReply.pid() != null){
            listener.onGetSinglePostDone(seq, Status.STATUS_OK, newReply);
        }else {
            final String url = getARPostUrl(newReply.arKey());
            seq = mNet.post(url, null, new NetService.OnTaskDoneListener() {
                @Override
                public void onProgress(long taskSeq, int progress) {
                }

                @Override
                public void onTaskDone(long taskSeq, HttpWorker.Response response) {
                    Status status = mapStatus(response.status);
                    if (status == Status.STATUS_OK){
                        int ret = mParser.parseARPostId((String)response.entity, newReply);
                        if (ret == 0){
                            status = Status.STATUS_OK;
                        }else {
                            status = Status.STATUS_UNKNOWN_ERR;
                            Log.printBacktrace(TAG);
                        }
                    }
                    // The listener receives the very Reply passed in, after the parser has filled
                    // it, and on failure also whatever state the parser left in it.
                    listener.onGetSinglePostDone(taskSeq, status, newReply);
                }
            });
        }
        return seq;
    }

    /**
     * Loads the board's main page decoded as GBK and extracts an xpath string; success means
     * parseXPath returned a non-null value, and any nonzero raw status or null result is reported
     * as STATUS_UNKNOWN_ERR.
     */
    public long getBoardXPath(final String board, final SmthBoardInfoListener listener){
        final String url = String.format("http://www.vallanex.net/bbsdoc.php?board=%s", board);
        HttpWorker.Args args = new HttpWorker.Args();
        args.encoding = "GBK";
        return mNet.get(url, args, new NetService.OnTaskDoneListener() {
            @Override
            public void onProgress(long seq, int progress) {

            }

            @Override
            public void onTaskDone(long seq, HttpWorker.Response response) {
                Status status = Status.STATUS_UNKNOWN_ERR;
                String xpath = null;
                if (response.status == 0) {
                    xpath = mParser.parseXPath((String)response.entity);
                    if (xpath == null) {
                        status = Status.STATUS_UNKNOWN_ERR;
                    } else {
                        status = Status.STATUS_OK;
                    }
                }
                listener.onXPathGot(seq, status, xpath);
            }
        });
    }

    /**
     * Describes one upload; the fields are package-private and set by uploadAttachment, and number
     * holds the server's attachment number or -1 when the upload did not succeed.
     */
    public static class UploadResult {
        String board;
        String path;
        String name;
        int number;
    }
    /**
     * Called once per upload with the shared UploadResult, whether the upload succeeded or failed.
     */
    public interface SmthUploadListener{
        void onUploadDone(long seq, Status status, UploadResult result);
    }

    /**
     * item is non-null only when status is STATUS_OK.
     */
    public interface SmthSessionInfoListener {
        void onGetSessionInfoDone(long seq, Status status, SessionInfo item);
    }

    /**
     * Used by both login and logout; the username is echoed back, and seq is 0 for the synchronous
     * guest case.
     */
    public interface SmthLoginListener {
        void onLoginComplete(long seq, Status status, String username);
    }

    public interface SmthMailListener {
        void onGetMailDone(long seq, Status status, Entity item);
    }

    /**
     * Shared by both getSinglePost overloads, getPostStartInfo and getARPostId; the latter two may
     * pass a Reply even when the status is not OK.
     */
    public interface SmthSinglePostListener {
        void onGetSinglePostDone(long seq, Status status, Reply item);
    }

    /**
     * user echoes the id passed to addFriend or delFriend.
     */
    public interface SmthFriendActionListener {
        void onFriendActionDone(long seq, Status status, String user);
    }

    public interface SmthUserListener {
        void onGetUserDone(long seq, Status status, User user);
    }

    public interface SmthFriendsListener {
        void onGetFriendsDone(long seq, Status status, List<User> friends);
    }

    /**
     * extra is always 0 in simpleAction.
     */
    public interface SmthActionListener {
        void onActionDone(long seq, Status status, int extra);
    }

    /**
     * Echoes both the favourites directory root and the board key so that the caller can update
     * the matching entry.
     */
    public interface SmthFavoriteListener {
        void onFavoriteActionDone(long seq, Status status, BoardInfo boardInfo,
                                String board);
    }

    /**
     * The wildcard lets one listener take Reply, Post, BoardInfo, AllHotBoardItem and BaseBoxItem
     * lists; a null list means the request or response type failed before parsing, as described at
     * each caller.
     */
    public interface SmthBoxListener {
        void onGetItemsDone(long seq, Status status, List<? extends BaseBoxItem> items);
    }

    /**
     * xpath is null whenever status is not STATUS_OK.
     */
    public interface SmthBoardInfoListener {
        void onXPathGot(long seq, Status status, String xpath);
    }
}
