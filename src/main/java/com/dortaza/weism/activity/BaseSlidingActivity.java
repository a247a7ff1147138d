/*
 * Base for all sliding screens. It implements Shower, which provides toasts, one reusable progress
 * dialog, confirm dialogs and action bar titles. Each instance pushes itself on ActivityManager's
 * stack in onResume and pops itself in onPause, which lets App save board info once nothing is in
 * the foreground; onStart and onStop report to EasyTracker analytics. Every resume brings the
 * sliding mode back in line with the preferences, and option items and key-ups go to
 * CommonMenuHelper before this class handles them.
 */
package com.dortaza.weism.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.controller.CommonMenuHelper;
import com.dortaza.weism.util.Intenter;
import com.dortaza.weism.util.Log;
import com.google.analytics.tracking.android.EasyTracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

public class BaseSlidingActivity extends SlidingFragmentActivity
                                 implements Shower {
    private static String TAG = BaseSlidingActivity.class.getCanonicalName();
    private ProgressDialog mProgressDialog;
    private Menu mOptionsMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Transparent window background
        getWindow().setBackgroundDrawable(getResources()
                                          .getDrawable(R.color.transparent));
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        SlidingMenu menu = getSlidingMenu();
        // If the layout has a view with id actions, it is added as an ignored view so that touches
        // on it do not drag the sliding menu.
        View v = findViewById(R.id.actions);
        if (menu != null && v != null) {
            menu.addIgnoredView(v);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the ignored views registered in onPostCreate or through addIgnoredView.
        getSlidingMenu().clearIgnoredViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with the pop in onPause; ActivityManager asserts that the activity being popped is
        // on top.
        ActivityManager.getInstance().push(this);

        // keep the sliding mode in sync with the preferences
        SlidingMenu sm = getSlidingMenu();
        // The mode is updated only when sliding is enabled, so screens with swipe disabled keep
        // their mode; this picks up a direction changed in settings while the screen was in the
        // background.
        if (sm.isSlidingEnabled() &&
            sm.getMode() != App.preferences().getSlidingDirection()) {
            sm.setMode(App.preferences().getSlidingDirection());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityManager.getInstance().pop(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
        // Dismissed rather than cleared, so the next showProgress reuses the same dialog object.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    protected boolean isTitleBackEnabled() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (CommonMenuHelper.onOptionsItemSelected(this, item)) {
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            // Home opens or closes the menu here; BaseActivity overrides this to go back instead.
            toggle();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showError(String error) {
        // Errors are also logged under this class's tag before the short toast.
        Log.e(TAG, error);
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showError(int id) {
        showError(getString(id));
    }

    @Override
    public void showError(int id, Object... args) {
        showError(getString(id, args));
    }

    @Override
    public void showProgress(int id, boolean cancelable) {
        showProgress(getString(id), cancelable);
    }

    @Override
    public void showProgress(String msg, boolean cancelable) {
        showProgress(msg, cancelable, null);
    }

    @Override
    public void showProgress(String msg, DialogInterface.OnCancelListener listener) {
        showProgress(msg, true, listener);
    }

    public void showProgress(String msg,
                             boolean cancelable,
                             DialogInterface.OnCancelListener listener) {
        // The dialog is created once and reused, and cancelable is set only here; for example,
        // showProgress("a", false) followed by showProgress("b", true) keeps the dialog
        // non-cancelable until dismissProgress clears it.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            // async, not care about progress
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(cancelable);
        }

        // The listener and message are replaced on every call; a null listener removes any earlier
        // one.
        mProgressDialog.setOnCancelListener(listener);
        mProgressDialog.setMessage(msg);
        mProgressDialog.show();
    }

    @Override
    public void dismissProgress() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                // cancel rather than dismiss, so the current OnCancelListener runs; the field is
                // then cleared so the next showProgress builds a fresh dialog.
                mProgressDialog.cancel();
            }
            mProgressDialog = null;
        }
    }

    @Override
    public void setActionBarTitle(int id) {
        getSupportActionBar().setTitle(id);
    }

    @Override
    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public AlertDialog createDialog(int title,
                                    DialogInterface.OnClickListener listener) {
        return createDialog(getString(title), listener);
    }

    @Override
    public AlertDialog createDialog(String title,
                                    DialogInterface.OnClickListener posListener) {
        return createDialog(title, posListener, null);
    }

    public AlertDialog createDialog(int title,
                                    DialogInterface.OnClickListener posListener,
                                    DialogInterface.OnClickListener negListener) {
        return createDialog(getString(title), posListener, negListener);
    }

    public AlertDialog createDialog(String title,
                                    DialogInterface.OnClickListener posListener,
                                    DialogInterface.OnClickListener negListener) {
        // The confirm and cancel buttons both close the dialog, even with a null listener; the
        // dialog is returned unshown, so the caller must call show.
        AlertDialog dlg = new AlertDialog.Builder(this)
                                         .setPositiveButton(R.string.btn_confirm, posListener)
                                         .setNegativeButton(R.string.btn_cancel, negListener)
                                         .setTitle(title)
                                         .create();

        return dlg;
    }

    public void showShare(View v) {
        Intenter.startShare(this,
                            getString(R.string.share_weism),
                            getString(R.string.share_weism_description),
                            null,
                            null,
                            true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept for onKeyUp, which hands it to CommonMenuHelper; it stays null until the options
        // menu has been created.
        mOptionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return (CommonMenuHelper.onKeyUp(keyCode, event, mOptionsMenu)
                || super.onKeyUp(keyCode, event));
    }

    protected Menu getOptionsMenu() {
        return mOptionsMenu;
    }

    /**
     * Lets fragments exclude their own views, such as horizontally scrolling ones, from the
     * sliding gesture.
     */
    public void addIgnoredView(View v) {
        getSlidingMenu().addIgnoredView(v);
    }

    public void removeIgnoredView(View v) {
        getSlidingMenu().removeIgnoredView(v);
    }
}
