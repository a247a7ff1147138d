/*
 * Stand-in for the Umeng update SDK's com.umeng.update.UmengUpdateAgent, a vendor service that no
 * registry serves. It asks nothing remote: every check answers "no update" (status 1) with the
 * installed version, through the listener set last.
 */
package com.umeng.update;

import android.content.Context;
import android.content.pm.PackageManager;

public class UmengUpdateAgent {
    /** The status the listener gets when the installed version is the newest. */
    private static final int STATUS_NO_UPDATE = 1;

    private static UmengUpdateListener sListener;

    /** Back to the default settings: no listener. */
    public static void setDefault() {
        sListener = null;
    }

    /** No dialog is ever shown by the agent itself, so there is nothing to turn off. */
    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    /** Checks ask nothing remote, so the network kind does not matter. */
    public static void setUpdateOnlyWifi(boolean onlyWifi) {
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        sListener = listener;
    }

    public static void update(Context context) {
        answerNoUpdate(context);
    }

    public static void forceUpdate(Context context) {
        answerNoUpdate(context);
    }

    /** Never reached: no update is ever reported. */
    public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
    }

    private static void answerNoUpdate(Context context) {
        if (sListener == null) {
            return;
        }
        String version;
        try {
            version = context.getPackageManager()
                             .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
        sListener.onUpdateReturned(STATUS_NO_UPDATE, new UpdateResponse(version));
    }
}
