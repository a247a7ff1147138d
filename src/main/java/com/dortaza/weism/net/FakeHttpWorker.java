/*
 * HttpWorker that does nothing: NetService picks it when App.debug() is true. Its request methods
 * return null and never call the listener, getCookies returns null, and setTimeout has no effect.
 */
package com.dortaza.weism.net;

import android.content.Context;

import com.loopj.android.http.RequestHandle;

import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;

public class FakeHttpWorker implements HttpWorker {

    /**
     * An interrupt ends the sleep early. The exception is only printed, and the thread's interrupt
     * flag stays cleared.
     */
    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public RequestHandle get(Context context, String uri, Args args,
                             OnHttpDoneListener listener) {
        return null;
    }

    @Override
    public RequestHandle post(Context context, final String url, final Map<String, String> params,
                              final Args args, final OnHttpDoneListener listener) {
        return null;
    }

    @Override
    public List<Cookie> getCookies() {
        return null;
    }

    @Override
    public void setTimeout(int timeout) {
    }
}
