/*
 * A single instance, built when the class loads, picks the fake or real worker from App.debug();
 * the real one is seeded with cookies saved in the app preferences. Each request gets the next
 * number from mSeq and is stored with its handle and listener in mInfos under a lock. When the
 * worker reports completion, the entry is removed, except for cancellations, and the result is
 * reposted to mHandler's thread. Callers cancel with the number they were given.
 */
package com.dortaza.weism.net;

import android.os.Handler;

import com.dortaza.weism.App;
import com.dortaza.weism.util.StringUtils;
import com.loopj.android.http.RequestHandle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;

/**
 * Runs HTTP tasks through an HttpWorker, handles cancellation and delivers the callbacks through a Handler.
 */
public class NetService {

    private static final String TAG = NetService.class.getCanonicalName();
    private static NetService mInstance = new NetService();
    public static interface OnTaskDoneListener {
        void onTaskDone(long seq, HttpWorker.Response response);
        void onProgress(long seq, int fraction);
    }

    private class Info {
        public RequestHandle task;
        public OnTaskDoneListener listener;
        public Info(RequestHandle t, OnTaskDoneListener l) {
            task = t;
            listener = l;
        }
    }

    private Map<Long, Info> mInfos;
    private Handler mHandler;
    private HttpWorker mHttpWorker;
    /**
     * Starts at 0 and is pre-incremented, so issued numbers begin at 1 and never equal SYNC_SEQ or
     * INVALID_SEQ.
     */
    long mSeq = 0;

    public static final long SYNC_SEQ = 0;
    public static final long INVALID_SEQ = -1;

    public static NetService instance() {
        return mInstance;
    }

    public long get(String url, OnTaskDoneListener listener) {
        return get(url, null, listener);
    }

    public long get(String uri, HttpWorker.Args args, OnTaskDoneListener listener) {
        return doTask(uri, null, args, listener);
    }

    public long post(String url, Map<String, String> params, OnTaskDoneListener listener) {
        return post(url, params, null, listener);
    }

    public long post(String url, Map<String, String> params,
                     HttpWorker.Args args, OnTaskDoneListener listener) {
        return doTask(url, params, args, listener);
    }

    public void cancel(long seq) {
        cleanup(seq, true);
    }

    /**
     * An unknown number does nothing. With cancel set, the request is also cancelled with
     * interruption allowed before the entry is removed.
     */
    void cleanup(long seq, boolean cancel) {
        synchronized (mInfos) {
            Info info = mInfos.get(seq);
            if (null != info) {
                if (cancel && null != info.task) {
                    info.task.cancel(true);
                }
                mInfos.remove(seq);
            }
        }
    }

    private NetService() {
        List<Cookie> cookies = App.getCurrentApplication().getPreferences().getCookies();
        mHttpWorker = App.debug()?HttpWorkerFactory.createFakeWorker(): HttpWorkerFactory.createWorker(cookies);
        mInfos = new HashMap<Long, Info>();
        // new Handler() binds to the Looper of the thread that first loads this class, and
        // listener callbacks run on that thread.
        mHandler = new Handler();
    }

    private long doTask(final String url, final Map<String, String> params,
                        final HttpWorker.Args args, final OnTaskDoneListener listener) {
        synchronized (mInfos) {
            final Long seq = ++mSeq;
            HttpWorker.OnHttpDoneListener handler = new HttpWorker.OnHttpDoneListener() {
                @Override
                public void onHttpDone(final HttpWorker.Response response) {
                    // Cancelled responses skip cleanup because cancel() already removed the entry.
                    // The listener still gets the cancelled response.
                    if (response.status!=HttpWorker.Response.STATUS_CANCELLED) {
                        NetService.instance().cleanup(seq, false);
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTaskDone(seq, response);
                        }
                    });
                }

                @Override
                public void onProgress(final int fraction) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(seq, fraction);
                        }
                    });
                }
            };
            RequestHandle task;
            // Null params selects GET and any map, even an empty one, selects POST. No Context is
            // passed to the worker.
            if (null == params) {
                task = mHttpWorker.get(null, url, args, handler);
            } else {
                task = mHttpWorker.post(null, url ,params, args, handler);
            }
            // The entry is stored only after the worker returns its handle, still under the same
            // lock that assigned the number.
            Info info = new Info(task, listener);
            mInfos.put(seq, info);

            return seq;
        }
    }

    static Map<String, String> getParams(String[] params) {
        return StringUtils.toMap(params);
    }

    public List<Cookie> getCookies() {
        return mHttpWorker.getCookies();
    }

    public HttpWorker getWorker() {
        return mHttpWorker;
    }

    public void setTimeout(int timeout) {
        mHttpWorker.setTimeout(timeout);
    }
}
