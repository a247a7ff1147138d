/*
 * Stand-in for the Umeng feedback SDK's com.umeng.fb.FeedbackAgent, a vendor service that no
 * registry serves. It opens nothing remote: syncing and the feedback screen do nothing.
 */
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {
    public FeedbackAgent(Context context) {
    }

    public void sync() {
    }

    public void startFeedbackActivity() {
    }
}
