package com.dortaza.weism.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows progress, errors, confirm dialogs and the action-bar title for a screen. Activities
 * implement it directly; fragments forward it to their host activity.
 */
public interface Shower {
    void showError(String error);

    void showError(int id);

    void showError(int id, Object... formatArgs);

    void showProgress(String msg, boolean cancelable);

    void showProgress(int id, boolean cancelable);

    void showProgress(String msg, DialogInterface.OnCancelListener listener);

    void dismissProgress();

    void setActionBarTitle(String title);

    void setActionBarTitle(int id);

    /**
     * Builds a confirm dialog with the given title and returns it unshown.
     */
    AlertDialog createDialog(int title, DialogInterface.OnClickListener listener);

    AlertDialog createDialog(String title, DialogInterface.OnClickListener listener);
}
