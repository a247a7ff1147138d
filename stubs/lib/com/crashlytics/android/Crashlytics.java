/*
 * Stand-in for com.crashlytics.android.Crashlytics (crash reporting, a vendor service that no
 * registry serves): a no-op.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {
    public static void start(Context context) {
    }
}
