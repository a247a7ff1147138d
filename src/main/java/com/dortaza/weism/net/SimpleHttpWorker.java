/*
 * Wraps an AsyncHttpClient to send GET requests and form or file POST requests that all share one
 * cookie store, and turns each raw response into a Response for an OnHttpDoneListener. get and
 * post build the header list and request body from Args, then start the request with an
 * InternalHandler that carries the listener and the same Args. When a response arrives,
 * InternalHandler.sendResponseMessage runs parseResponse, which uses the Content-Type to choose a
 * charset and a body kind and yields text, a JSONObject, the raw entity, a redirect URL or an
 * error code. Failures and cancels reach the same listener as the negative codes -2 and -5.
 */
package com.dortaza.weism.net;

import android.content.Context;

import com.dortaza.weism.App;
import com.dortaza.weism.util.Log;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SimpleHttpWorker implements HttpWorker {

    private static final String TAG = SimpleHttpWorker.class.getCanonicalName();
    private static final String CONTENT_TYPE_OCTET = "application/octet-stream";
    /**
     * Sent as the User-Agent header of every request through setUserAgent in init.
     */
    private static final String sUserAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.1.4) Gecko/20091016 Firefox/3.5.4";

    private final int SO_TIMEOUT = 10000;
    private final int MAX_CONNECTIONS = 15;

    /**
     * Built once in init and used by every get and post, so all requests share its cookie store,
     * connection pool and timeout.
     */
    private AsyncHttpClient mHttpClient;
    private HttpContext mContext;

    /**
     * cookies may be null, which gives an empty cookie store; cookies that responses set later are
     * added to the same store.
     */
    public SimpleHttpWorker(List<Cookie> cookies) {
        init(cookies);
    }

    private void init(List<Cookie> cookies) {
        CookieStore cookieStore = new BasicCookieStore();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                cookieStore.addCookie(cookie);
            }
        }
        mHttpClient = new AsyncHttpClient() {
            // With getRedirectUrl the 302 is not followed, so parseResponse can see it and return
            // its Location. Each request gets its own context over the shared one (cookies), so it
            // never reads another request's connection from it.
            @Override
            protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
                    HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface handler, Context context) {
                // The cast assumes the request carries an InternalHandler, which get and post
                // always pass; any other handler type would throw ClassCastException here.
                Args args = ((InternalHandler) handler).mArgs;
                if (args != null && args.getRedirectUrl) {
                    // Only this request's own params change, so other requests still follow
                    // redirects as set by setEnableRedirects.
                    uriRequest.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, false);
                }
                return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
                        handler, context);
            }
        };
        mHttpClient.setCookieStore(cookieStore);
        // The starting timeout comes from the app preferences; setTimeout can change it later for
        // every request of this worker.
        mHttpClient.setTimeout(App.preferences().getNetworkTimeoutInMill());
        mHttpClient.setMaxConnections(MAX_CONNECTIONS);
        // Follows redirects, including relative ones and ones that revisit a URL, unless a request
        // turns this off as above.
        mHttpClient.setEnableRedirects(true, true, true);
        mHttpClient.setUserAgent(sUserAgent);
    }

    @Override
    public void setTimeout(int millis) {
        mHttpClient.setTimeout(millis);
    }

    @Override
    public List<Cookie> getCookies() {
        // setCookieStore puts the store into the client's shared HttpContext under COOKIE_STORE,
        // and it is read back from there; null when that attribute is absent.
        CookieStore store = (CookieStore) mHttpClient.getHttpContext().getAttribute(ClientContext.COOKIE_STORE);
        return store == null ? null : store.getCookies();
    }

    @Override
    public RequestHandle get(Context context, String url, Args args, OnHttpDoneListener listener) {
        Log.i(TAG, url);
        // Left empty, so any query string must already be part of url.
        RequestParams params = new RequestParams();
        List<Header> headers = new ArrayList<Header>();
        // Added to every GET, so the header array passed below always holds at least this header.
        headers.add(new BasicHeader("Accept-Encoding", "gzip"));
        if (args != null) {
            if (args.expectJSON) {
                // Marks the call as an XMLHttpRequest when JSON is expected; caller headers are
                // appended afterwards, so a header with the same name is added a second time
                // rather than replaced.
                headers.add(new BasicHeader("X-Requested-With", "XMLHttpRequest"));
            }
            if (args.headers != null) {
                for (Map.Entry<String, String> entry : args.headers.entrySet()) {
                    headers.add(new BasicHeader(entry.getKey(), entry.getValue()));
                }
            }
        }
        Header[] arr = null;
        if (headers.size() > 0) {
            arr = new Header[headers.size()];
            headers.toArray(arr);
        }
        // The handler keeps args so that newAsyncHttpRequest and parseResponse can both read
        // getRedirectUrl.
        return mHttpClient.get(context, url, arr, params, new InternalHandler(listener, args));
    }

    @Override
    public RequestHandle post(Context context, String url, Map<String, String> params, Args args,
            OnHttpDoneListener listener) {
        HttpEntity entity;
        String contentType = null;
        // A file upload sends the file as the whole body and never reads params; on the form path
        // params must be non-null or the loop throws.
        if (args != null && args.uploadFile != null) {
            entity = new FileEntity(new File(args.uploadFile), CONTENT_TYPE_OCTET);
        } else {
            List<NameValuePair> formparams = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                formparams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            try {
                // UTF-8 is used only when args is null; with args present, the form is encoded in
                // args.encoding.
                String encoding = args == null ? HTTP.UTF_8 : args.encoding;
                entity = new UrlEncodedFormEntity(formparams, encoding);
            } catch (UnsupportedEncodingException e) {
                // An unsupported encoding returns a null handle and the listener is never called,
                // so callers must check for null.
                return null;
            }
        }
        List<Header> headers = new ArrayList<Header>();
        if (args != null) {
            if (args.expectJSON) {
                headers.add(new BasicHeader("X-Requested-With", "XMLHttpRequest"));
                if (args.uploadFile != null) {
                    contentType = CONTENT_TYPE_OCTET;
                } else {
                    // A Content-Type is passed only when expectJSON is set; otherwise it stays
                    // null here. Example: encoding GBK gives "application/x-www-form-urlencoded;
                    // charset=GBK".
                    contentType = "application/x-www-form-urlencoded; charset=" + args.encoding;
                }
            }
            if (args.headers != null) {
                for (Map.Entry<String, String> entry : args.headers.entrySet()) {
                    headers.add(new BasicHeader(entry.getKey(), entry.getValue()));
                }
            }
        }
        Header[] arr = null;
        if (headers.size() > 0) {
            arr = new Header[headers.size()];
            headers.toArray(arr);
        }
        return mHttpClient.post(context, url, arr, entity, contentType, new InternalHandler(listener, args));
    }

    /**
     * Reads the whole body as a string in charset. The gzip path decodes line by line and appends
     * "\n" after every line, so CRLF endings become "\n" and a trailing newline is always added;
     * the other path decodes the bytes with EntityUtils. Read and decode errors propagate to the
     * caller.
     */
    private static String parseContent(HttpEntity entity, String charset, boolean isgzip) throws Exception {
        String content;
        if (isgzip) {
            InputStream is = entity.getContent();
            GZIPInputStream gzipInputStream = new GZIPInputStream(is);
            BufferedReader br = new BufferedReader(new InputStreamReader(gzipInputStream, charset));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            br.close();
            gzipInputStream.close();
            content = sb.toString();
        } else {
            content = EntityUtils.toString(entity, charset);
        }
        return content;
    }

    /**
     * Maps Content-Type to the body kind that parseResponse switches on: 1 for image/, 2 for
     * application/json, and 0 for text/html, any other type or a missing header. text/html is
     * tested first, so "text/html; charset=utf-8" gives 0 and "image/png" gives 1.
     */
    private static int parseType(Header contentType) {
        int i = 0;
        String type = contentType == null ? "" : contentType.getValue();
        if (!type.contains("text/html")) {
            if (type.contains("image/")) {
                i = 1;
            } else if (type.contains("application/json")) {
                i = 2;
            }
        }
        return i;
    }

    private static String parseCharset(Header contentType, Args args) {
        // Example: "text/html; charset=GBK" splits into "text/html" and " charset=GBK"; the second
        // becomes " charset=gbk", splits on "=" into two parts, and yields "gbk".
        String[] elements = contentType == null ? new String[0] : contentType.getValue().split(";");
        // Fallback used when no usable charset part is found: args.encoding, or UTF-8 when args is
        // null.
        String type = args != null ? args.encoding : HTTP.UTF_8;
        for (int i = 0; i < elements.length; ++i) {
            // Lowercased before matching, so the returned charset is lower case; a charset part
            // with no "=" or with more than one is skipped.
            String e = elements[i].toLowerCase();
            if (e.contains("charset")) {
                String[] values = e.split("=");
                if (values.length == 2) {
                    type = values[1].trim();
                    break;
                }
            }
        }
        return type;
    }

    private static Response parseRedirectUrl(HttpResponse response, Args args) {
        Response result;
        // HttpCore matches header names without regard to case, so "location" also finds a
        // "Location" header.
        Header locationHeader = response.getFirstHeader("location");
        if (locationHeader != null) {
            String url = locationHeader.getValue();
            // A Location of "/home" yields ok(0, "/home"); a 302 without Location yields error -4.
            result = Response.ok(0, url);
        } else {
            result = Response.error(-4);
        }
        return result;
    }

    private static Response parseResponse(HttpResponse response, Args args) {
        Response result;
        StatusLine statusLine = response.getStatusLine();
        int code = statusLine.getStatusCode();
        // Only 200 is parsed; every other status, including other 2xx codes, takes the else
        // branch.
        if (code == HttpStatus.SC_OK) {
            HttpEntity entity = response.getEntity();
            Header contentType = entity.getContentType();
            String charset = parseCharset(contentType, args);
            int entityType = parseType(contentType);
            Log.i(TAG, "type: " + contentType + ", " + charset);
            switch (entityType) {
                case 0:
                case 2:
                    entity.getContentEncoding();
                    // gzip decoding is disabled
                    boolean isgzip = false;
                    try {
                        String content = parseContent(entity, charset, isgzip);
                        if (entityType == 2) {
                            Log.i(TAG, "json: " + content);
                            // Non-object JSON is wrapped so it can still be parsed as a
                            // JSONObject, e.g. "[1,2]" becomes {"obj": [1,2]} and is read back
                            // under "obj".
                            if (!content.startsWith("{")) {
                                content = "{\"obj\": " + content + "}";
                            }
                            JSONObject object = new JSONObject(content);
                            result = Response.ok(2, object);
                        } else {
                            Log.i(TAG, content);
                            result = Response.ok(content);
                        }
                    } catch (Exception e) {
                        // Any read, decode or JSON parse failure becomes error -3.
                        result = Response.error(-3);
                    }
                    break;
                case 1:
                    // Images are returned as the unread entity, so the listener must read and
                    // release its content.
                    result = Response.ok(1, entity);
                    break;
                default:
                    result = Response.ok(-1, entity);
                    break;
            }
        } else {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                try {
                    // Drains the body of a non-200 response so its connection can go back to the
                    // pool before the result is built.
                    entity.consumeContent();
                } catch (IOException e) {
                    Log.i(TAG, "consume: " + e);
                }
            }
            // Only 302 counts as a redirect here; a 301 or 303, even with getRedirectUrl set,
            // falls through to error(code).
            if (args != null && args.getRedirectUrl && code == HttpStatus.SC_MOVED_TEMPORARILY) {
                result = parseRedirectUrl(response, args);
            } else {
                // The HTTP status becomes the error code, e.g. a 404 response gives error(404).
                result = Response.error(code);
            }
        }
        return result;
    }

    /**
     * Implements the library's handler interface directly: only response, progress, cancel and
     * failure do any work, and each calls the listener straight from the thread that invokes it,
     * without posting a message.
     */
    private static class InternalHandler implements ResponseHandlerInterface {

        OnHttpDoneListener mListener;
        Args mArgs;

        InternalHandler(OnHttpDoneListener listener, Args args) {
            mListener = listener;
            mArgs = args;
        }

        @Override
        public void sendResponseMessage(HttpResponse response) throws IOException {
            // The body is parsed on the thread that delivers the raw response, before the listener
            // runs.
            Response res = parseResponse(response, mArgs);
            mListener.onHttpDone(res);
        }

        @Override
        public void sendStartMessage() {
        }

        @Override
        public void sendFinishMessage() {
        }

        @Override
        public void sendProgressMessage(int bytesWritten, int bytesTotal) {
            // Multiplies as long so large uploads do not overflow, e.g. 30,000,000 of 60,000,000
            // bytes gives 50; an unknown or zero total reports 0.
            mListener.onProgress(bytesTotal > 0 ? (int) (bytesWritten * 100L / bytesTotal) : 0);
        }

        @Override
        public void sendCancelMessage() {
            // A cancelled request still ends in onHttpDone, with error -5.
            mListener.onHttpDone(Response.error(-5));
        }

        @Override
        public void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBody) {
        }

        @Override
        public void sendFailureMessage(int statusCode, Header[] headers,
                byte[] responseBody, Throwable error) {
            // Transport failures all map to error -2; the status, headers and cause are dropped.
            mListener.onHttpDone(Response.error(-2));
        }

        @Override
        public void sendRetryMessage(int retryNo) {
        }

        @Override
        public URI getRequestURI() {
            // No URI or headers are kept, so the client sees null and an empty array.
            return null;
        }

        @Override
        public Header[] getRequestHeaders() {
            return new Header[0];
        }

        @Override
        public void setRequestURI(URI requestURI) {
        }

        @Override
        public void setRequestHeaders(Header[] requestHeaders) {
        }

        @Override
        public void setUseSynchronousMode(boolean useSynchronousMode) {
        }

        @Override
        public boolean getUseSynchronousMode() {
            return false;
        }

        @Override
        public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
        }

        @Override
        public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
        }
    }
}
