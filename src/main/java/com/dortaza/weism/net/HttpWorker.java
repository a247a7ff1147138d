/*
 * Contract for the HTTP backend that NetService drives. get and post start a request, return a
 * RequestHandle that can cancel it, and report through OnHttpDoneListener. Args holds per-request
 * options, and Response holds the outcome as a status code, an entity type and the entity.
 */
package com.dortaza.weism.net;

import android.content.Context;

import com.loopj.android.http.RequestHandle;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;

public interface HttpWorker {
    static final String sDefaultEncoding = "UTF-8";
    static final String FAKE_JSON_ROOT = "obj";

    /**
     * NetService treats an onHttpDone with STATUS_CANCELLED differently from other results.
     */
    public static interface OnHttpDoneListener {
        void onHttpDone(Response response);
        void onProgress(int fraction);
    }

    /**
     * A plain new Args means UTF-8 text, no JSON expected, no upload, no extra headers or
     * attachments, and no redirect lookup.
     */
    public static final class Args implements Serializable {
        public String encoding = sDefaultEncoding;
        public boolean expectJSON =  false;
        public String uploadFile;
        public Map<String, String> headers = null;
        public Map<String, Object> attaches = null;
        public boolean getRedirectUrl = false;
        private static final long serialVersionUID = 1L;
        public static Args fromStrings(String[] headers) {
            return null;
        }
        public static Args jsonArgs() {
            Args args = new Args();
            args.expectJSON = true;
            return args;
        }
        public static Args getRedirectArgs(){
            Args args = new Args();
            args.getRedirectUrl = true;
            return args;
        }
        /**
         * Built on jsonArgs, so an upload also expects a JSON reply.
         */
        public static Args uploadArgs(String file) {
            Args args = jsonArgs();
            args.uploadFile = file;
            return args;
        }
    }
    /**
     * Status 0 is success and every failure code is negative. type tells how to read entity, which
     * is null for error responses.
     */
    public final static class Response {
        public static final int STATUS_CANCELLED = -5;
        public static final int STATUS_TYPE_UNKNOWN = -4;
        public static final int STATUS_DECODE_ERROR = -3;
        public static final int STATUS_EXECUTE_FAIL = -2;
        public static final int STATUS_BAD_ARGS = -1;
        public static final int STATUS_OK = 0;
        public static final int TYPE_UNKNOWN = -1;
        public static final int TYPE_STRING = 0;
        public static final int TYPE_STREAM = 1;
        public static final int TYPE_JSON = 2;
        public int status;
        public int type;
        public Object entity;
        private Response(int _status, int _type, Object _entity) {
            status = _status;
            type = _type;
            entity = _entity;
        }
        /**
         * A string body is always paired with TYPE_STRING.
         */
        public static Response ok(String string) {
            return Response.ok(TYPE_STRING, string);
        }
        /**
         * Errors carry TYPE_UNKNOWN and no entity.
         */
        public static Response error(int status) {
            return new Response(status, TYPE_UNKNOWN, null);
        }
        public static Response ok(int type, Object entry) {
            return new Response(STATUS_OK, type, entry);
        }
    }

    List<Cookie> getCookies();
    RequestHandle get(Context context, String uri, Args args, OnHttpDoneListener listener);
    RequestHandle post(Context context, final String url, final Map<String, String> params,
                       final Args args, final OnHttpDoneListener listener);
    void setTimeout(int timeout);
}
