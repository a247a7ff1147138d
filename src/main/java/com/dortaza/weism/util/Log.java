package com.dortaza.weism.util;

/**
 * The app's log: android.util.Log plus helpers that tell where a call came from.
 */
public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    /**
     * Line number of the calling statement.
     */
    public static int __LINE__() {
        return new Throwable().getStackTrace()[1].getLineNumber();
    }

    /**
     * Logs the stack of the caller, to show where an unexpected result was met.
     */
    public static void printBacktrace(String tag) {
        android.util.Log.e(tag, android.util.Log.getStackTraceString(new Throwable()));
    }
}
