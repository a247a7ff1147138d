/*
 * Dialog fragment that implements Shower by forwarding each call to the host activity when that
 * activity implements Shower. The activity is looked up afresh on each call, so nothing is held
 * between calls. When the fragment is detached or the activity is not a Shower, the void calls do
 * nothing and both createDialog overloads return null, so callers must handle a null dialog.
 */
package com.dortaza.weism.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;

import com.dortaza.weism.activity.Shower;

public class BaseDialogFragment extends DialogFragment implements Shower {
    private Shower getShower() {
        Activity activity = getActivity();
        // getActivity gives null when detached, and instanceof is false for null, so this yields
        // null without a separate check.
        return (activity instanceof Shower) ? (Shower) activity: null;
    }

    @Override
    public void showError(String error) {
        Shower shower = getShower();
        if (shower != null)
            shower.showError(error);
    }

    @Override
    public void showError(int id) {
        Shower shower = getShower();
        if (shower != null)
            shower.showError(id);
    }

    @Override
    public void showError(int id, Object... formatArgs) {
        Shower shower = getShower();
        if (shower != null)
            shower.showError(id, formatArgs);
    }

    @Override
    public void showProgress(String error, boolean cancelable) {
        Shower shower = getShower();
        if (shower != null)
            shower.showProgress(error, cancelable);
    }

    @Override
    public void showProgress(int id, boolean cancelable) {
        Shower shower = getShower();
        if (shower != null)
            shower.showProgress(id, cancelable);
    }

    @Override
    public void showProgress(String msg, DialogInterface.OnCancelListener listener) {
        Shower shower = getShower();
        if (shower != null)
            shower.showProgress(msg, listener);
    }

    @Override
    public void dismissProgress() {
        Shower shower = getShower();
        if (shower != null)
            shower.dismissProgress();
    }

    @Override
    public void setActionBarTitle(String error) {
        Shower shower = getShower();
        if (shower != null)
            shower.setActionBarTitle(error);
    }

    @Override
    public void setActionBarTitle(int id) {
        Shower shower = getShower();
        if (shower != null)
            shower.setActionBarTitle(id);
    }

    @Override
    public AlertDialog createDialog(int title, DialogInterface.OnClickListener listener) {
        Shower shower = getShower();
        // Returns null rather than a dialog when there is no Shower host.
        return shower!=null ? shower.createDialog(title, listener): null;
    }

    @Override
    public AlertDialog createDialog(String title, DialogInterface.OnClickListener listener) {
        Shower shower = getShower();
        return shower!=null ? shower.createDialog(title, listener): null;
    }
}
