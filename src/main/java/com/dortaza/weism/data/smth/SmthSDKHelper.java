/*
 * Sends signed requests to the SDK API using an OAuth2 access token obtained through a password
 * grant with credentials taken from LoginHelper. While hasToken holds, execute posts directly.
 * Otherwise it wraps the request in a TaskInfo and calls login; once the token arrives, the
 * request is replayed under the login request's sequence number, so the seq returned to the caller
 * matches what its listener receives. Each request gets a signature computed over its other
 * parameters, so the parameter map must be complete before prepareParams runs.
 */
package com.dortaza.weism.data.smth;

import android.text.TextUtils;

import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.net.HttpWorker;
import com.dortaza.weism.net.NetService;
import com.dortaza.weism.util.Time;

import java.util.HashMap;
import java.util.Map;

import net.vallanex.libSMTH.smth_netop;
import net.vallanex.signature.client_signature;

import org.json.JSONException;
import org.json.JSONObject;

public class SmthSDKHelper {

    private static SmthSDKHelper    sInstance = new SmthSDKHelper();
    private String                  mToken;
    /**
     * Absolute expiry in ms, set by updateToken: for example, expires_in 7200 gives now +
     * 7,200,000.
     */
    private long                    mTokenExpiration = 0;

    public static SmthSDKHelper getInstance() {
        return sInstance;
    }

    public static String getSDKFormatUrl(String format, Object... args) {
        return getSDKUrl(String.format(format, args));
    }

    public static String getSDKUrl(String url) {
        return "https://open.vallanex.net/" + url;
    }

    public boolean hasToken() {
        return (!TextUtils.isEmpty(mToken)) && (mTokenExpiration > Time.now() - 3600000L);
    }

    public void updateToken(String token, int expires_in) {
        mToken = token;
        mTokenExpiration = Time.now() + 1000L * expires_in;
    }

    /**
     * login passes selfToken true because it has no token yet; the signature is added last so it
     * also covers access_token, and the caller's map is modified in place.
     */
    private void prepareParams(Map<String, String> params, boolean selfToken) {
        if (!selfToken) {
            params.put("access_token", mToken);
        }
        String sign = smth_netop.apiGenerateSignature(params, client_signature.get_signature());
        params.put("signature", sign);
    }

    public long execute(String url, Map<String, String> params, NetService.OnTaskDoneListener listener) {
        if (hasToken()) {
            return post(0, url, params, listener);
        } else {
            return login(new TaskInfo(url, params, listener));
        }
    }

    private long post(final long taskSeq,
                      String url,
                      Map<String, String> params,
                      final NetService.OnTaskDoneListener listener) {

        url = getSDKUrl(url);
        prepareParams(params, false);
        // A taskSeq of 0 is a direct call, reported under NetService's own seq; a nonzero value is
        // a replay after login, reported under that original seq.
        if (taskSeq == 0) {
            return NetService.instance().post(url, params, listener);
        } else {
            // report results under the original task's sequence number
            return NetService.instance().post(url, params, new NetService.OnTaskDoneListener() {
                @Override
                public void onTaskDone(long seq, HttpWorker.Response response) {
                    listener.onTaskDone(taskSeq, response);
                }

                @Override
                public void onProgress(long seq, int progress) {
                    listener.onProgress(taskSeq, progress);
                }
            });
        }
    }


    /**
     * Returns the seq of the token request; with a null task it only refreshes the token.
     */
    public long login(final TaskInfo task) {

        Map<String, String> params = new HashMap<>();

        params.put("username", LoginHelper.getInstance().getUsername());
        params.put("client_secret", client_signature.get_secret());
        params.put("grant_type", "password");
        params.put("client_id", client_signature.get_userid());
        params.put("password", LoginHelper.getInstance().getPassword());
        params.put("libversion", String.valueOf(smth_netop.api_get_version()));
        params.put("libtype", "android");

        prepareParams(params, true);

        return NetService.instance().post(getSDKUrl("oauth2/password"), params, new NetService.OnTaskDoneListener() {
            @Override
            public void onTaskDone(long seq, HttpWorker.Response response) {
                Status status = Status.STATUS_UNKNOWN_ERR;
                // A non-zero status, a missing access_token or a malformed token field all fall
                // through to error -2, reported to the task's listener under the login seq.
                if (response.status == 0) {
                    JSONObject data = (JSONObject) response.entity;
                    if (data.has("access_token")) {
                        try {
                            updateToken(data.getString("access_token"), data.getInt("expires_in"));
                            if (task != null) {
                                NetService.OnTaskDoneListener listener = task.listener;
                                String url = task.path;
                                Map<String, String> params = task.params;
                                // The task's params are sent unsigned up to this point; post adds
                                // access_token and signature before sending.
                                post(seq, url, params, listener);
                            }
                            // Returning here skips the error report below.
                            return;
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                if (task != null) {
                    task.listener.onTaskDone(seq, HttpWorker.Response.error(-2));
                }
            }

            @Override
            public void onProgress(long seq, int progress) {

            }
        });
    }

    /**
     * A request held back until login has produced a token.
     */
    private class TaskInfo {
        String                              path;
        Map<String, String>                 params;
        NetService.OnTaskDoneListener       listener;

        TaskInfo(String p, Map<String, String> param, NetService.OnTaskDoneListener listener) {
            path = p;
            params = param;
            this.listener = listener;
        }
    }
}
