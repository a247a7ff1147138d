package com.dortaza.weism.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.dortaza.weism.App;
import com.dortaza.weism.data.basic.InfoBoxManager;

/**
 * Checks for new mail, refers and messages: while the service runs, InfoBoxManager.refresh is
 * called at once and then at the interval of the preferences (settings_check_msg_intervals).
 */
public class TimerService extends Service {
    private static Handler sHandler;

    private final Runnable mCheck = new Runnable() {
        @Override
        public void run() {
            InfoBoxManager.getInstance().refresh(false);
            sHandler.postDelayed(this, App.preferences().getSessionInfoUpdateIntervalInMilliSeconds());
        }
    };

    /**
     * Must run before the first schedule(); the checks run on the main thread.
     */
    public static void init() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * on starts the checks, or restarts them with the current interval; off stops them.
     */
    public static void schedule(Context context, boolean on) {
        Intent intent = new Intent(context, TimerService.class);
        if (on) {
            context.startService(intent);
        } else {
            context.stopService(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sHandler.removeCallbacks(mCheck);
        sHandler.post(mCheck);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        sHandler.removeCallbacks(mCheck);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
