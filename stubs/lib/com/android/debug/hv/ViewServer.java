/*
 * Stand-in for com.android.debug.hv.ViewServer (serves an app's windows to HierarchyViewer; no
 * registry serves it): a no-op.
 */
package com.android.debug.hv;

import android.app.Activity;
import android.content.Context;

public class ViewServer {
    private static final ViewServer sInstance = new ViewServer();

    public static ViewServer get(Context context) {
        return sInstance;
    }

    public void addWindow(Activity activity) {
    }

    public void setFocusedWindow(Activity activity) {
    }

    public void removeWindow(Activity activity) {
    }
}
