/*
 * Blocking client for a JSON web API with board, article, mail, refer, favourite and guess
 * endpoints. Each public net_ method builds name/value pairs, calls net_query and unwraps one
 * member of the reply, reporting failures through net_error and net_error_desc.
 * net_query_with_file adds the stored access token and a signature, then posts from a new worker
 * thread through one static AsyncHttpClient. The caller waits on that client's monitor until a
 * response callback or cancel() wakes it. init_smth must run before any signed query because it
 * sets the token source, and reset_status clears the cancel, error and one-shot login flags
 * between operations.
 */
package net.vallanex.libSMTH;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import net.vallanex.signature.client_signature;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMTHURLConnection {
    private static final boolean DEBUG_EN = false;
    /**
     * Result code of the last query: -1 when cancelled or no JSON object arrived, -4 when the
     * reply lacks an integer "error", -10 when a wrapper finds its expected member missing,
     * otherwise the server's nonzero "error". The normal success path leaves it unchanged, so
     * reset_status should clear it before a query whose outcome is read.
     */
    public int net_error;
    /**
     * Server's "error_description" for a nonzero error; set to null at the start of each query.
     */
    public String net_error_desc;
    /**
     * Percentage for the UI: 10 when the worker starts the post and 80 once the wait ends. The
     * handler message carries no value, so the receiver reads this field.
     */
    public int net_progress;
    public static final int MESSAGE_UI_PROGRESS = 5001;

    /**
     * Client credentials sent by login and the version check; CLIENT_SIGNATURE is the key handed
     * to apiGenerateSignature.
     */
    private static final String CLIENT_SECRET = client_signature.get_secret();
    private static final String CLIENT_USERID = client_signature.get_userid();
    private static final String CLIENT_SIGNATURE = client_signature.get_signature();

    /**
     * Shared by every instance. Its monitor is also the lock that waiters in net_query_with_file
     * sleep on, so a completion or cancel() on any instance wakes all waiters, and each one
     * re-checks its own flags.
     */
    private static AsyncHttpClient net_connection = new AsyncHttpClient();
    /**
     * Written by the response callback and read by the waiting caller after net_done is seen.
     */
    private JSONObject net_responseData;
    private boolean net_done;
    private RequestParams a_dicPara;
    private String a_strURL;
    /**
     * When true, the next query adds no access_token or signature of its own; that query clears
     * it.
     */
    private boolean net_notoken_nosig;
    /**
     * Set by cancel(); every later query fails at once with -1 until reset_status clears it.
     */
    private boolean net_usercancel;
    private smth_netop smthapi;
    private Handler m_handler;
    /**
     * Nonzero makes the next query return the raw reply without checking its "error" member. It is
     * cleared only when a reply actually comes back through that path.
     */
    private int net_nocheckerror;
    /**
     * Article count from the last successful net_GetThread.
     */
    private long last_thread_cnt;

    /**
     * The handler may be null, in which case progress is only stored in net_progress.
     */
    public void init_smth(Handler _handler) {
        net_notoken_nosig = false;
        this.m_handler = _handler;
        smthapi = smth_netop.getInstance();
    }

    /**
     * Clears cancel, progress, the error code and both one-shot flags. The flags stay set if an
     * earlier query returned before consuming them.
     */
    public void reset_status() {
        net_usercancel = false;
        net_progress = 0;
        net_notoken_nosig = false;
        net_nocheckerror = 0;
        net_error = 0;
    }

    /**
     * sendMessage queues the message on the handler's own looper, which lets the worker thread
     * report progress 10.
     */
    private void update_progress(int progress) {
        this.net_progress = progress;

        if (m_handler != null) {
            Message msg = new Message();
            msg.what = MESSAGE_UI_PROGRESS;
            m_handler.sendMessage(msg);
        }
    }

    /**
     * The flag is set before notifying, under the same monitor the waiter uses, so a blocked
     * net_query_with_file wakes, sees the flag and returns null with -1. This method does not call
     * into the HTTP client to stop the request itself.
     */
    public void cancel() {
        this.net_usercancel = true;
        synchronized (net_connection) {
            net_connection.notifyAll();
        }
    }

    /**
     * Performs one POST and blocks until a reply or cancel(). It returns the parsed object only
     * when its integer "error" is 0, or when net_nocheckerror is set. Every failure returns null
     * and records a code in net_error.
     */
    private JSONObject net_query_with_file(String url, List<NameValuePair> param, String upload_file, String upload_file_key) {
        // Reset per call; the worker's done() sets it, and that ends the wait loop below.
        net_done = false;
        net_error_desc = null;

        // Checked before anything is built, so after cancel() no request is sent until
        // reset_status.
        if (net_usercancel) {
            Log.d("SMTH", "user cancel");
            net_error = -1;
            return null;
        }

        String urlbase = "https://open.vallanex.net/";
        a_strURL = urlbase + url;

        /* format to connection param */
        a_dicPara = new RequestParams();
        // A null list is replaced so the token can still be appended and signed; otherwise each
        // caller pair is copied into the request body in order.
        if (param == null) {
            param = new ArrayList<NameValuePair>();
        } else {
            for (NameValuePair pair : param) {
                a_dicPara.add(pair.getName(), pair.getValue());
            }
        }

        /* add access token and signature */
        if (net_notoken_nosig) {
            /* only once */
            net_notoken_nosig = false;
        } else {
            // The token is appended to the caller's own list before signing, so
            // apiGenerateSignature receives the caller pairs plus access_token. The signature goes
            // only into the request body, not into that list.
            String token = smthapi.apiGetAccessToken();
            param.add(new BasicNameValuePair("access_token", token));

            String strSignature = smth_netop.apiGenerateSignature(param, CLIENT_SIGNATURE);
            a_dicPara.add("access_token", token);
            a_dicPara.add("signature", strSignature);
        }
        // Cleared so a reply from an earlier request cannot be taken for this one's.
        net_responseData = null;

        /* post from a worker thread, then wait here for the result */
        Thread net_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                update_progress(10);
                // Each of the four callbacks ends in done(). The string onSuccess stores null when
                // the text is not a JSON object, and the caller then reports -1.
                net_connection.post(a_strURL, a_dicPara, new JsonHttpResponseHandler() {
                    /* marks the request done and wakes its waiter */
                    private void done() {
                        // The flag is set before the lock is taken for the notify, so a waiter
                        // either sees it true on its check or is already waiting when the
                        // notification arrives.
                        net_done = true;
                        synchronized (net_connection) {
                            net_connection.notifyAll();
                        }
                    }

                    @Override
                    public void onFailure(int httpResonpseCode, Header[] headers, String httpResponseContent, Throwable throwable) {
                        // Failures leave net_responseData null, so the caller reports -1 whatever
                        // the HTTP status.
                        Log.d("SMTH", "on failure:" + httpResonpseCode + httpResponseContent);
                        done();
                    }

                    @Override
                    public void onFailure(int httpResonpseCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Log.d("SMTH", "on failure:" + httpResonpseCode);
                        done();
                    }

                    @Override
                    public void onSuccess(int httpResonpseCode, Header[] headers, String httpResponseContent) {
                        try {
                            net_responseData = new JSONObject(httpResponseContent);
                        } catch (JSONException e) {
                            net_responseData = null;
                        }

                        done();
                    }

                    @Override
                    public void onSuccess(int httpResonpseCode, Header[] headers, JSONObject response) {
                        net_responseData = response;

                        done();
                    }
                });
            }
        });
        net_thread.start();

        // The loop is needed because wakeups can come from other instances sharing this monitor,
        // from spurious returns or from an interrupt that is swallowed. Only this call's done flag
        // or the cancel flag ends it.
        synchronized (net_connection) {
            while (!net_done && !net_usercancel) {
                try {
                    net_connection.wait();
                } catch (InterruptedException e) {
                }
            }
        }

        update_progress(80);

        /* process query result */
        if ((net_responseData == null) || net_usercancel) {
            // Covers HTTP failure, non-JSON text, and a cancel that arrives before or after the
            // reply.
            net_error = -1;
            return null;
        }

        /* operation will not parser the retcode and return directly */
        if (net_nocheckerror != 0) {
            net_nocheckerror = 0;
            net_error = 0;
            return net_responseData;
        }

        int ret;
        try {
            // getInt throws when "error" is absent or cannot be converted to an int, and that case
            // is reported as -4.
            ret = net_responseData.getInt("error");
        } catch (JSONException e) {
            net_error = -4;
            return null;
        }

        if (ret != 0) {
            try {
                // An absent description leaves it null while the code is still reported.
                net_error_desc = net_responseData.getString("error_description");
            } catch (JSONException e) {
                net_error_desc = null;
            }

            // Server codes pass through unchanged beside the local negative codes.
            net_error = ret;
            return null;
        }

        // On this path net_error keeps whatever value it had before the call.
        return net_responseData;
    }

    /**
     * Every endpoint wrapper below goes through here except net_modifyFace.
     */
    public JSONObject net_query(String url, List<NameValuePair> param) {
        return net_query_with_file(url, param, null, null);
    }

    /**
     * Returns 1 when the reply has a non-empty access_token, which is then stored through smthapi
     * for all later signed queries. It returns 0 otherwise, including on network failure or
     * cancel.
     */
    public int net_LoginBBS(final String usr, final String pwd) {
        int ret = 0;

        /* login sends no access token; its signature is added to the params here */
        net_notoken_nosig = true;
        // The oauth reply is read for access_token directly, so the "error" check is skipped for
        // this one query.
        net_nocheckerror = 1;

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("username", usr));
        param.add(new BasicNameValuePair("client_secret", CLIENT_SECRET));
        param.add(new BasicNameValuePair("grant_type", "password"));
        param.add(new BasicNameValuePair("client_id", CLIENT_USERID));
        param.add(new BasicNameValuePair("password", pwd));
        param.add(new BasicNameValuePair("libversion", String.valueOf(smth_netop.api_get_version())));
        param.add(new BasicNameValuePair("libtype", "android"));
        // Signed here over the seven credential pairs before signature is appended, because
        // net_query adds no signature while net_notoken_nosig is set.
        String strSignature = smth_netop.apiGenerateSignature(param, CLIENT_SIGNATURE);
        param.add(new BasicNameValuePair("signature", strSignature));

        JSONObject dict = net_query("oauth2/password", param);

        if (dict != null) {
            // optString yields an empty string, not null, for a missing key, so the length test is
            // what rejects a reply without a token.
            String strToken = dict.optString("access_token");
            if (strToken != null && strToken.length() != 0) {
                Log.d("SMTH", "token received");
                smthapi.apiSetAccessToken(strToken);
                ret = 1;
            }
        }
        return ret;
    }

    public void net_LogoutBBS() {
        // Sent with the current token and signature; neither the reply nor the error code is
        // inspected here.
        net_query("session/revoke_token.json", null);
    }

    /**
     * Uses the oauth2/password endpoint with appversion instead of user credentials. Unlike login,
     * it is signed with the current token and its "error" is checked. Any failure is reported as
     * -10, replacing the more specific code that net_query set.
     */
    public JSONObject net_GetVersion() {
        JSONObject versionInfo = null;
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        /* check version */
        param.add(new BasicNameValuePair("appversion", "androidcheck"));

        /* add account info */
        param.add(new BasicNameValuePair("client_secret", CLIENT_SECRET));
        param.add(new BasicNameValuePair("grant_type", "password"));
        param.add(new BasicNameValuePair("client_id", CLIENT_USERID));

        /* check version */
        versionInfo = net_query("oauth2/password", param);
        if (versionInfo == null) {
            net_error = -10;
            versionInfo = null;
        }
        return versionInfo;
    }

    /* thread part */
    public long net_GetThreadCnt(String board_id) {
        JSONObject dict = null;
        long ret = 0;

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("board_id", board_id));
        dict = net_query("board/get_thread.json", param);

        if (dict != null) {
            ret = dict.optLong("count", 0);
        }

        return ret;
    }

    /**
     * Requests article_num threads starting at oldid, with order_thread sent as brcmode. A
     * successful reply without a "threads" array becomes null with -10, and most list loaders
     * below unwrap in the same way.
     */
    public JSONArray net_LoadThreadList(String board_id, long oldid, long article_num, int order_thread) {
        JSONArray dict_article = null;
        JSONObject dict = null;

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("board_id", board_id));
        param.add(new BasicNameValuePair("from", String.valueOf(oldid)));
        param.add(new BasicNameValuePair("size", String.valueOf(article_num)));
        param.add(new BasicNameValuePair("brcmode", String.valueOf(order_thread)));
        dict = net_query("board/load_thread.json", param);

        if (dict == null) {
            dict_article = null;
        } else {
            dict_article = dict.optJSONArray("threads");
            if (dict_article == null) {
                net_error = -10;
                dict_article = null;
            }
        }

        return dict_article;
    }

    /**
     * 0 until a net_GetThread call succeeds.
     */
    public long net_GetLastThreadCnt() {
        return last_thread_cnt;
    }

    /**
     * Besides returning "articles", it records the reply's "count" (0 when absent) for
     * net_GetLastThreadCnt, even when the array is missing.
     */
    public JSONArray net_GetThread(String board_id, long thread_id, long oldid, long article_num, int order) {
        JSONArray dict_article = null;
        JSONObject dict = null;

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("board_id", board_id));
        param.add(new BasicNameValuePair("from", String.valueOf(oldid)));
        param.add(new BasicNameValuePair("size", String.valueOf(article_num)));
        param.add(new BasicNameValuePair("sort", String.valueOf(order)));
        param.add(new BasicNameValuePair("thread_id", String.valueOf(thread_id)));
        dict = net_query("article/show_thread.json", param);

        if (dict == null) {
            dict_article = null;
        } else {
            last_thread_cnt = dict.optLong("count");
            dict_article = dict.optJSONArray("articles");
            if (dict_article == null) {
                net_error = -10;
                dict_article = null;
            }
        }

        return dict_article;
    }

    /**
     * Same pattern as net_GetThreadCnt, for the board's article count.
     */
    public long net_GetArticleCnt(String board_id) {
        JSONObject dict = null;
        long ret = 0;

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("board_id", board_id));
        dict = net_query("board/get_article.json", param);

        if (dict != null) {
            ret = dict.optLong("count", 0);
        }

        return ret;
    }

    /**
     * A non-empty title selects the title search with parameter t, and search_user is then
     * ignored. Otherwise the user search runs with u. Both replies are unwrapped from "threads".
     */
    public JSONArray net_SearchArticle(String board_id, String search_title, String search_user, long oldid, long article_num) {
        JSONArray dict_boards = null;
        JSONObject dict = null;

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("board_id", board_id));
        param.add(new BasicNameValuePair("from", String.valueOf(oldid)));
        param.add(new BasicNameValuePair("size", String.valueOf(article_num)));
        if (search_title != null && search_title.length() > 0) {
            param.add(new BasicNameValuePair("t", search_title));
            dict = net_query("board/search_article_title.json", param);
        } else {
            param.add(new BasicNameValuePair("u", search_user));
            dict = net_query("board/search_article_user.json", param);
        }

        if (dict == null) {
            dict_boards = null;
        } else {
            dict_boards = dict.optJSONArray("threads");
            if (dict_boards == null) {
                net_error = -10;
                dict_boards = null;
            }
        }
        return dict_boards;
    }

    /**
     * Unwraps "article"; a reply without it gives null and -10.
     */
    public JSONObject net_GetArticle(String board_id, long article_id) {
        JSONObject ret = null;
        JSONObject dict_art = null;

        List<NameValuePair> param = new ArrayList<NameValuePair>();

        param.add(new BasicNameValuePair("board_id", board_id));
        param.add(new BasicNameValuePair("article_id", String.valueOf(article_id)));
        dict_art = net_query("article/show_article.json", param);

        if (dict_art == null) {
            ret = null;
        } else {
            ret = dict_art.optJSONObject("article");
            if (ret == null) {
                net_error = -10;
                ret = null;
            }
        }

        return ret;
    }

    /**
     * Returns the new article's id, or 0 when the query fails or the reply has no article_id.
     */
    public long net_PostArticle(String board_id, String subject, String content) {
        JSONObject ret;

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("board_id", board_id));
        param.add(new BasicNameValuePair("subject", subject));
        param.add(new BasicNameValuePair("content", content));
        ret = net_query("article/post.json", param);

        return ret != null ? ret.optLong("article_id", 0) : 0;
    }

    /**
     * Always returns 0; whether the forward worked shows only in net_error.
     */
    public long net_ForwardArticle(String board_id, long article_id, String user_id) {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("board_id", board_id));
        param.add(new BasicNameValuePair("article_id", String.valueOf(article_id)));
        param.add(new BasicNameValuePair("target", user_id));
        net_query("article/forward.json", param);

        return 0;
    }

    /**
     * Like net_ForwardArticle, the outcome shows only in net_error; target_id is sent as target.
     */
    public long net_CrossArticle(String board_id, long article_id, String target_id) {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("board_id", board_id));
        param.add(new BasicNameValuePair("article_id", String.valueOf(article_id)));
        param.add(new BasicNameValuePair("target", target_id));
        net_query("article/cross.json", param);

        return 0;
    }

    /**
     * article_id is sent as reply_id; returns the new article_id or 0, as net_PostArticle does.
     */
    public long net_ReplyArticle(String board_id, long article_id, String subject, String content) {
        JSONObject ret;

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("board_id", board_id));
        param.add(new BasicNameValuePair("reply_id", String.valueOf(article_id)));
        param.add(new BasicNameValuePair("subject", subject));
        param.add(new BasicNameValuePair("content", content));
        ret = net_query("article/reply.json", param);

        return ret != null ? ret.optLong("article_id", 0) : 0;
    }

    /* timeline part */
    public JSONArray net_LoadTimelineList(int friends, int load_old, long oldid, long article_num, int order_thread) {
        JSONArray dict_article = null;
        JSONObject dict = null;

        List<NameValuePair> param = new ArrayList<NameValuePair>();

        param.add(new BasicNameValuePair("oldid", String.valueOf(oldid)));
        param.add(new BasicNameValuePair("size", String.valueOf(article_num)));

        param.add(new BasicNameValuePair("loadold", String.valueOf(load_old)));
        param.add(new BasicNameValuePair("order", String.valueOf(order_thread)));

        dict = net_query("timeline/boards_threads.json", param);

        if (dict == null) {
            dict_article = null;
        } else {
            dict_article = dict.optJSONArray("threads");
            if (dict_article == null) {
                net_error = -10;
                dict_article = null;
            }
        }

        return dict_article;
    }

    /* mail part */
    public int net_GetMailCountSent() {
        JSONObject dict = null;
        int ret = 0;

        dict = net_query("mail/count_send.json", null);
        if (dict == null) {
            ret = 0;
        } else {
            ret = dict.optInt("total_count");
        }

        return ret;
    }

    /**
     * Returns the whole reply object so callers read whichever counters it holds.
     */
    public JSONObject net_GetMailCount() {
        JSONObject dict = null;
        dict = net_query("mail/count.json", null);

        dict = dict == null ? null : dict;

        return dict;
    }

    /**
     * Page of mail_num sent mails from position oldid, unwrapped from "mails".
     */
    public JSONArray net_LoadMailSentList(long oldid, long mail_num) {
        JSONArray dict_attach = null;
        JSONObject dict = null;

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("from", String.valueOf(oldid)));
        param.add(new BasicNameValuePair("size", String.valueOf(mail_num)));
        dict = net_query("mail/load_send.json", param);

        if (dict == null) {
            dict_attach = null;
        } else {
            dict_attach = dict.optJSONArray("mails");
            if (dict_attach == null) {
                net_error = -10;
                dict_attach = null;
            }
        }

        return dict_attach;
    }

    /**
     * Inbox counterpart of net_LoadMailSentList.
     */
    public JSONArray net_LoadMailList(long oldid, long mail_num) {
        JSONArray dict_attach = null;
        JSONObject dict = null;

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("from", String.valueOf(oldid)));
        param.add(new BasicNameValuePair("size", String.valueOf(mail_num)));
        dict = net_query("mail/load.json", param);

        if (dict == null) {
            dict_attach = null;
        } else {
            dict_attach = dict.optJSONArray("mails");
            if (dict_attach == null) {
                net_error = -10;
                dict_attach = null;
            }
        }

        return dict_attach;
    }

    /**
     * Mail is addressed by its position index, not by an id; the reply is unwrapped from "mail".
     */
    public JSONObject net_GetMailSent(int index) {
        JSONObject dict_article = null;
        JSONObject dict = null;

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("position", String.valueOf(index)));
        dict = net_query("mail/get_send_content.json", param);

        if (dict == null) {
            dict_article = null;
        } else {
            dict_article = dict.optJSONObject("mail");
            if (dict_article == null) {
                net_error = -10;
                dict_article = null;
            }
        }

        return dict_article;
    }

    /**
     * Inbox counterpart of net_GetMailSent.
     */
    public JSONObject net_GetMail(int index) {
        JSONObject dict_article = null;
        JSONObject dict = null;

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("position", String.valueOf(index)));
        dict = net_query("mail/get_content.json", param);

        if (dict == null) {
            dict_article = null;
        } else {
            dict_article = dict.optJSONObject("mail");
            if (dict_article == null) {
                net_error = -10;
                dict_article = null;
            }
        }

        return dict_article;
    }

    /**
     * Replies to the mail at position index; returns 0 regardless, with failures only in
     * net_error.
     */
    public int net_ReplyMail(int index, String title, String content) {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("position", String.valueOf(index)));
        param.add(new BasicNameValuePair("subject", title));
        param.add(new BasicNameValuePair("content", content));
        net_query("mail/reply.json", param);

        return 0;
    }

    /**
     * Always returns 0; the outcome shows only in net_error.
     */
    public long net_ForwardMail(int index, String receiver) {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("position", String.valueOf(index)));
        param.add(new BasicNameValuePair("target", receiver));
        net_query("mail/forward.json", param);

        return 0;
    }

    /**
     * Always returns 0; the outcome shows only in net_error.
     */
    public int net_PostMail(String receiver, String subject, String content) {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("recipient", receiver));
        param.add(new BasicNameValuePair("subject", subject));
        param.add(new BasicNameValuePair("content", content));
        net_query("mail/send.json", param);

        return 0;
    }

    /* refer */
    public JSONObject net_GetReferCount(int mode) {
        JSONObject dict = null;
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("mode", String.valueOf(mode)));
        dict = net_query("refer/count.json", param);

        dict = dict == null ? null : dict;

        return dict;
    }

    /**
     * Unwraps "refers" for a page of refer_num entries in the given mode.
     */
    public JSONArray net_LoadRefer(int mode, long oldid, long refer_num) {
        JSONArray dict_attach = null;
        JSONObject dict = null;

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("mode", String.valueOf(mode)));
        param.add(new BasicNameValuePair("from", String.valueOf(oldid)));
        param.add(new BasicNameValuePair("size", String.valueOf(refer_num)));
        dict = net_query("refer/load.json", param);

        if (dict == null) {
            dict_attach = null;
        } else {
            dict_attach = dict.optJSONArray("refers");
            if (dict_attach == null) {
                net_error = -10;
                dict_attach = null;
            }
        }

        return dict_attach;
    }

    /**
     * Marks the entry at position index in that mode's list; always returns 0.
     */
    public int net_SetReferRead(int mode, int index) {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("mode", String.valueOf(mode)));
        param.add(new BasicNameValuePair("position", String.valueOf(index)));
        net_query("refer/read.json", param);

        return 0;
    }

    /* fav part */
    public JSONArray net_LoadFavorites(long type) {
        JSONObject dict = null;
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("group_id", String.valueOf(type)));
        dict = net_query("profile/load_favorites.json", param);

        return dict == null ? null : dict.optJSONArray("favorites");
    }

    /**
     * The server's outcome is left in net_error for the caller.
     */
    public void net_AddFav(String board_id) {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("board_id", board_id));
        net_query("profile/add_favorite_board.json", param);
    }

    public void net_DelFav(String board_id) {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("board_id", board_id));
        net_query("profile/delete_favorite_board.json", param);
    }

    /* board part */
    public JSONArray net_LoadBoards(int type) {
        JSONObject dict = null;
        List<NameValuePair> param = new ArrayList<NameValuePair>();

        param.add(new BasicNameValuePair("group_id", String.valueOf(type)));
        dict = net_query("board/load_boards.json", param);

        return dict == null ? null : dict.optJSONArray("list");
    }

    /**
     * Searches boards by the text key; the reply is unwrapped from "boards" without a -10 check.
     */
    public JSONArray net_QueryBoard(String key) {
        JSONObject dict = null;
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("query", key));
        dict = net_query("board/query.json", param);

        return dict == null ? null : dict.optJSONArray("boards");
    }

    /**
     * No caller parameters are sent, so the request carries only access_token and signature.
     */
    public JSONArray net_LoadSection() {
        JSONObject dict = null;
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        dict = net_query("board/load_section.json", param);

        return dict != null ? dict.optJSONArray("sections") : null;
    }

    /**
     * pagenum is sent as group_id alongside section_id.
     */
    public JSONArray net_ReadSection(int sectionid, int pagenum) {
        JSONArray dict_boards = null;
        JSONObject dict = null;

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("section_id", String.valueOf(sectionid)));
        param.add(new BasicNameValuePair("group_id", String.valueOf(pagenum)));
        dict = net_query("board/read_section.json", param);

        if (dict == null) {
            dict_boards = null;
        } else {
            dict_boards = dict.optJSONArray("boards");
            if (dict_boards == null) {
                net_error = -10;
                dict_boards = null;
            }
        }
        return dict_boards;
    }

    /**
     * Loads the boards user_id belongs to, paged by from and size, with set_board fixed at 1.
     */
    public JSONArray net_LoadMember(String user_id, int from, int size) {
        JSONObject dict = null;

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("from", String.valueOf(from)));
        param.add(new BasicNameValuePair("size", String.valueOf(size)));
        param.add(new BasicNameValuePair("set_board", String.valueOf(1)));
        param.add(new BasicNameValuePair("user_id", user_id));
        dict = net_query("member/load_member_boards.json", param);

        return dict == null ? null : dict.optJSONArray("members");
    }

    /**
     * Returns -1 on failure, else the reply's "candidate" value, which is 0 when absent.
     */
    public int net_JoinMember(String board_id) {
        List<NameValuePair> param;

        param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("board_id", board_id));
        JSONObject dict = net_query("member/join.json", param);

        if (dict == null) {
            return -1;
        } else {
            return dict.optInt("candidate", 0);
        }
    }

    /**
     * Returns -1 on failure and 0 on success; the reply content is not read.
     */
    public int net_QuitMember(String board_id) {
        List<NameValuePair> param;

        param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("board_id", board_id));
        JSONObject dict = net_query("member/quit.json", param);

        if (dict == null) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Hot threads of one section, unwrapped from "threads" without a -10 check.
     */
    public JSONArray net_LoadSectionHot(long section_id) {
        JSONObject dict = null;
        List<NameValuePair> param = new ArrayList<NameValuePair>();

        param.add(new BasicNameValuePair("section_id", String.valueOf(section_id)));
        dict = net_query("board/load_hot.json", param);

        return dict == null ? null : dict.optJSONArray("threads");
    }

    /* Guess part */
    public JSONArray net_ListGuess() {
        JSONArray dict_guess = null;
        JSONObject dict = null;

        List<NameValuePair> param = new ArrayList<NameValuePair>();

        dict = net_query("guess/allguess.json", param);

        if (dict == null) {
            dict_guess = null;
        } else {
            dict_guess = dict.optJSONArray("guesses");
            if (dict_guess == null) {
                net_error = -10;
                dict_guess = null;
            }
        }

        return dict_guess;
    }

    public JSONArray net_ListMatch() {
        JSONArray dict_guess = null;
        JSONObject dict = null;

        List<NameValuePair> param = new ArrayList<NameValuePair>();

        dict = net_query("guess/show_allmatch.json", param);

        if (dict == null) {
            dict_guess = null;
        } else {
            dict_guess = dict.optJSONArray("matches");
            if (dict_guess == null) {
                net_error = -10;
                dict_guess = null;
            }
        }

        return dict_guess;
    }

    /**
     * Unwraps "guess" for one guess id; a reply without it gives null and -10.
     */
    public JSONObject net_LoadGuess(int guess_id) {
        JSONObject dict_guess = null;
        JSONObject dict = null;

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("guessid", String.valueOf(guess_id)));

        dict = net_query("guess/show_guess.json", param);

        if (dict == null) {
            dict_guess = null;
        } else {
            dict_guess = dict.optJSONObject("guess");
            if (dict_guess == null) {
                net_error = -10;
                dict_guess = null;
            }
        }

        return dict_guess;
    }

    /**
     * Ranking for one guess, unwrapped from "top".
     */
    public JSONArray net_ListGuessTop(int guess_id) {
        JSONArray dict_guess = null;
        JSONObject dict = null;

        List<NameValuePair> param = new ArrayList<NameValuePair>();

        param.add(new BasicNameValuePair("guessid", String.valueOf(guess_id)));
        dict = net_query("guess/guess_top.json", param);

        if (dict == null) {
            dict_guess = null;
        } else {
            dict_guess = dict.optJSONArray("top");
            if (dict_guess == null) {
                net_error = -10;
                dict_guess = null;
            }
        }

        return dict_guess;
    }

    /**
     * Returns -1 on failure, else "result", which optInt turns into 0 when absent.
     */
    public int net_RegGuess(int guess_id, String name, String mobile) {
        List<NameValuePair> param;

        param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("guessid", String.valueOf(guess_id)));
        param.add(new BasicNameValuePair("realname", name));
        param.add(new BasicNameValuePair("phone", mobile));
        JSONObject dict = net_query("guess/reg_guess.json", param);

        return dict == null ? -1 : dict.optInt("result");
    }

    /**
     * Unwraps "match" for one match within a guess.
     */
    public JSONObject net_LoadMatch(int guess_id, int match_id) {
        JSONObject dict_guess = null;
        JSONObject dict = null;

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("guessid", String.valueOf(guess_id)));
        param.add(new BasicNameValuePair("matchid", String.valueOf(match_id)));

        dict = net_query("guess/show_match.json", param);

        if (dict == null) {
            dict_guess = null;
        } else {
            dict_guess = dict.optJSONObject("match");
            if (dict_guess == null) {
                net_error = -10;
                dict_guess = null;
            }
        }

        return dict_guess;
    }

    /**
     * A return of -1 means the query failed or the reply had no result. Any negative result also
     * sets -10; for example, a result of -2 is returned as -2 with net_error -10.
     */
    public int net_VoteMatch(int guess_id, int match_id, int user_sel, int user_money) {
        int ret = -1;
        List<NameValuePair> param;

        param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("guessid", String.valueOf(guess_id)));
        param.add(new BasicNameValuePair("matchid", String.valueOf(match_id)));
        param.add(new BasicNameValuePair("sel", String.valueOf(user_sel)));
        param.add(new BasicNameValuePair("money", String.valueOf(user_money)));
        JSONObject dict = net_query("guess/vote.json", param);

        if (dict != null) {
            ret = dict.optInt("result", -1);
            if (ret < 0) {
                net_error = -10;
            }
        }

        return ret;
    }

    /* user part */
    public JSONObject net_QueryUser(String user_id) {
        JSONObject dict_guess = null;
        JSONObject dict = null;

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("user_id", user_id));
        dict = net_query("user/query.json", param);

        if (dict == null) {
            dict_guess = null;
        } else {
            dict_guess = dict.optJSONObject("user");
            if (dict_guess == null) {
                net_error = -10;
                dict_guess = null;
            }
        }

        return dict_guess;
    }

    public JSONArray net_LoadUserAllFriends(String user_id) {
        JSONArray dict_guess = null;
        JSONObject dict = null;

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("user_id", user_id));
        dict = net_query("user/load_allfriends.json", param);

        if (dict == null) {
            dict_guess = null;
        } else {
            dict_guess = dict.optJSONArray("friends");
            if (dict_guess == null) {
                net_error = -10;
                dict_guess = null;
            }
        }

        return dict_guess;
    }

    /**
     * Returns "ts", or 0 on failure or when it is absent.
     */
    public long net_LoadUserFriendsTS(String user_id) {
        JSONObject dict = null;

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("user_id", user_id));
        dict = net_query("user/friends_ts.json", param);

        return dict == null ? 0 : dict.optLong("ts");
    }

    /**
     * Returns -1 on failure and 0 otherwise.
     */
    public int net_AddUserFriend(String user_id) {
        List<NameValuePair> param;

        param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("user_id", user_id));
        JSONObject dict = net_query("profile/add_friend.json", param);

        return dict == null ? -1 : 0;
    }

    /**
     * Returns -1 on failure and 0 otherwise.
     */
    public int net_DelUserFriend(String user_id) {
        List<NameValuePair> param;

        param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("user_id", user_id));
        JSONObject dict = net_query("profile/delete_friend.json", param);

        return dict == null ? -1 : 0;
    }

    /**
     * Calls net_query_with_file with no caller parameters, so the signed list holds only
     * access_token. The reply's "user" object is returned, or null with -10 when it is missing.
     */
    public JSONObject net_modifyFace(String upload_file) {
        JSONObject dict_guess = null;
        JSONObject dict = net_query_with_file("profile/modify_face.json", null, upload_file, "face");

        if (dict == null) {
            dict_guess = null;
        } else {
            dict_guess = dict.optJSONObject("user");
            if (dict_guess == null) {
                net_error = -10;
                dict_guess = null;
            }
        }

        return dict_guess;
    }
}
