/*
 * Tracks resumed activities on a stack and notifies listeners when the stack becomes empty.
 * BaseSlidingActivity pushes itself in onResume and pops itself in onPause, so an empty stack
 * means no activity is in the foreground. init must run before any other call because it creates
 * both collections.
 */
package com.dortaza.weism.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ActivityManager {
    private static ActivityManager sInstance = new ActivityManager();
    private List<OnAllActivitiesPausedListener> mListeners;
    private Stack<Activity> mActivities;

    public static ActivityManager getInstance() {
        return sInstance;
    }

    public void init() {
        mListeners = new ArrayList<OnAllActivitiesPausedListener>();
        mActivities = new Stack<Activity>();
    }

    private ActivityManager() {
    }

    public interface OnAllActivitiesPausedListener {
        void onAllActivitiesPaused();
    }

    public void addPausedListener(OnAllActivitiesPausedListener l) {
        // Removing first keeps a listener from being registered twice.
        mListeners.remove(l);
        mListeners.add(l);
    }

    void push(Activity a) {
        mActivities.push(a);
    }

    void pop(Activity a) {
        // Checked only when assertions are enabled; otherwise the top entry is popped whichever
        // activity it is.
        assert(mActivities.peek() == a);
        mActivities.pop();
        if (mActivities.size() == 0) {
            for (OnAllActivitiesPausedListener l : mListeners) {
                l.onAllActivitiesPaused();
            }
        }
    }
}
