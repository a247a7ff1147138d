package com.dortaza.weism.util;

import android.os.AsyncTask;

public class Utils {

    /**
     * Runs the task on the thread pool, so parse tasks don't queue behind one another on the
     * serial executor.
     */
    public static <T> void execute(AsyncTask<T, ?, ?> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
