/*
 * Base for pushed screens that turns the sliding menu into a swipe-back gesture. It applies the
 * theme, plays enter and exit animations that match the configured sliding direction, and finishes
 * the activity once the transparent behind view is fully opened, so the previous screen shows
 * through while swiping. The home button goes back instead of toggling the menu as it does in the
 * superclass. Debuggable builds register their windows with ViewServer on create, resume and
 * destroy.
 */
package com.dortaza.weism.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.android.debug.hv.ViewServer;
import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.controller.CommonMenuHelper;
import com.dortaza.weism.theme.ThemeUtils;
import com.dortaza.weism.util.Intenter;
import com.dortaza.weism.util.ViewUtils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class BaseActivity extends BaseSlidingActivity
                          implements SlidingMenu.OnOpenedListener {
    private static String TAG = BaseActivity.class.getCanonicalName();
    private int mTheme;
    private SlidingMenu mMenu;
    private int mThemeTarget = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate, or it is not applied to the views created
        // there.
        mTheme = ThemeUtils.getTheme(mThemeTarget);
        setTheme(mTheme);
        super.onCreate(savedInstanceState);

        // With a left menu the new screen slides in from the right; otherwise it slides in from
        // the left, while the old screen stays in place.
        if (App.preferences().getSlidingDirection() == SlidingMenu.LEFT) {
            overridePendingTransition(R.anim.right_to_center, R.anim.stay);
        } else {
            overridePendingTransition(R.anim.left_to_center, R.anim.stay);
        }

        ActionBar actionbar = getSupportActionBar();
        // Assumes the theme provides a support action bar; getSupportActionBar returning null
        // would throw here.
        actionbar.setDisplayHomeAsUpEnabled(isTitleBackEnabled());

        // Sliding menu
        setupSlidingMenu();

        /* HierarchyViewer */
        if (App.getCurrentApplication().isDebugVersion()) {
            ViewServer.get(this).addWindow(this);
        }

        ViewUtils.setBrightness(this,
                                this.getWindow(),
                                App.preferences().getBrightness());
    }

    /**
     * Hook for subclasses: returning false turns off the swipe-back gesture.
     */
    protected boolean isSlidingBackEnabled() {
        return true;
    }

    /**
     * Hook for subclasses: chooses how much of the screen starts a swipe.
     */
    protected int getSlidingMode() {
        return SlidingMenu.TOUCHMODE_FULLSCREEN;
    }

    private void setupSlidingMenu() {
        // Sliding menu
        mMenu = getSlidingMenu();
        mMenu.setSlidingEnabled(isSlidingBackEnabled());
        mMenu.setTouchModeAbove(getSlidingMode());

        // Once the behind view is showing, only touches on the margin can drag it.
        mMenu.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
        mMenu.setMode(App.preferences().getSlidingDirection());
        mMenu.setOnOpenedListener(this);
        mMenu.setContentFadeEnabled(false);
        mMenu.setFadeDegree(0.5f);
        mMenu.setFadeEnabled(true);
        mMenu.setContentBackgroundColor(0);
        // The behind view is transparent, so together with the transparent window background from
        // the superclass, the previous activity is visible during the swipe.
        setBehindContentView(R.layout.transparent);
    }

    @Override
    protected boolean isTitleBackEnabled() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (App.getCurrentApplication().isDebugVersion()) {
            ViewServer.get(this).setFocusedWindow(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (CommonMenuHelper.onOptionsItemSelected(this, item)) {
            return true;
        }

        // Home goes back instead of toggling the menu as it does in the superclass, and so also
        // plays the exit animation below.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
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
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation slides the screen back out toward the side it came in from.
        if (App.preferences().getSlidingDirection() == SlidingMenu.LEFT) {
            overridePendingTransition(R.anim.stay, R.anim.center_to_right);
        } else {
            overridePendingTransition(R.anim.stay, R.anim.center_to_left);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return (CommonMenuHelper.onKeyUp(keyCode, event, getOptionsMenu())
                || super.onKeyUp(keyCode, event));
    }

    @Override
    public void onOpened() {
        // The menu is fully open only when a swipe-back has completed, so the screen is closed.
        finish();
    }

    @Override
    public void onStartOpening(int direction) { }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (App.getCurrentApplication().isDebugVersion()) {
            ViewServer.get(this).removeWindow(this);
        }
    }
}
