/*
 * createWorker returns a SimpleHttpWorker seeded with the given cookies. createFakeWorker returns
 * the no-op FakeHttpWorker.
 */
package com.dortaza.weism.net;

import java.util.List;

import org.apache.http.cookie.Cookie;

public class HttpWorkerFactory {
    public static HttpWorker createWorker(List<Cookie> cookies) {
        return new SimpleHttpWorker(cookies);
    }
    public static HttpWorker createFakeWorker() {
        return new FakeHttpWorker();
    }
}
