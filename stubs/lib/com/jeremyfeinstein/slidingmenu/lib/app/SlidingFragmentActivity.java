/*
 * Stand-in for the SlidingMenu library's com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity,
 * which no registry serves. Only the members the app calls, written from its callers: an action bar
 * activity whose content view sits in a SlidingMenu, above the behind view that
 * setBehindContentView sets.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends ActionBarActivity {
    private SlidingMenu mSlidingMenu;
    private boolean mSlidingMenuAttached;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
    }

    @Override
    public void setContentView(View view) {
        mSlidingMenu.setContent(view);
        attachSlidingMenu();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        view.setLayoutParams(params);
        setContentView(view);
    }

    /** Inflates the behind view (the menu), replacing the previous one. */
    public void setBehindContentView(int layoutResID) {
        mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
        attachSlidingMenu();
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    /** Opens the menu if it is closed, closes it otherwise. */
    public void toggle() {
        mSlidingMenu.toggle();
    }

    /** The sliding menu becomes the activity's content view the first time a view is set. */
    private void attachSlidingMenu() {
        if (!mSlidingMenuAttached) {
            mSlidingMenuAttached = true;
            super.setContentView(mSlidingMenu);
        }
    }
}
