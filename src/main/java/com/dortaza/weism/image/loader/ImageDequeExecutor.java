/*
 * Runs image fetches on a fixed-size thread pool. submit picks the getter registered for the
 * path's URI scheme. If one exists, submit calls it on a pool thread and passes its result to the
 * listener from that same thread.
 */
package com.dortaza.weism.image.loader;

import android.net.Uri;
import android.view.View;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ImageDequeExecutor extends ImageExecutor {
    private static final String TAG = ImageExecutor.class.getCanonicalName();

    Executor mExecutor;

    ImageDequeExecutor(ImageLoaderConfig.ExecuteMode mode, int threads, int maxQueue) {
        // The pool size comes from the threads argument, and the queue of a fixed pool from
        // Executors has no bound.
        mExecutor = Executors.newFixedThreadPool(threads);
    }

    @Override
    void start() {

    }

    @Override
    void stop() {

    }

    @Override
    void submit(final String path, final ExecutorListener listener) {
        Uri uri = Uri.parse(path);
        final ImageGetter getter = getGetter(uri.getScheme());
        // An unregistered or absent scheme is reported straight away on the caller's thread as
        // EXECUTE_UNSUPPORTED, without touching the pool.
        if (getter == null) {
            listener.onExecuteDone(ExecuteInfo.error(Status.EXECUTE_UNSUPPORTED));
            return;
        }

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ExecuteInfo result = getter.get(path);
                listener.onExecuteDone(result);
            }
        });
    }

    private static class Task {
        String url;
        View view;
        MyImageLoader.ImageLoaderListener listener;

        Task(String url, View view, MyImageLoader.ImageLoaderListener listener) {
            this.url = url;
            this.view = view;
            this.listener = listener;
        }
    }
}
