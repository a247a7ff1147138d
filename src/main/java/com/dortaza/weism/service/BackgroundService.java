/*
 * Runs batches of Parcelable tasks in the background and shows a notification before and after
 * each task. post packs the tasks, a retry count and an interval into an Intent and starts the
 * service; onStartCommand queues that intent, and a thread started in onCreate takes intents from
 * the queue one at a time and hands each to a pool of eight threads. Within one intent, handle
 * runs the tasks in order and retries each failed execute up to the retry count. showNotification
 * replaces any notification with the same tag and id and can schedule its removal; onDestroy stops
 * the loop and the pool and clears all notifications.
 */
package com.dortaza.weism.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.data.user.UserManager;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

public class BackgroundService extends Service {

    public static final String EXTRA_TASKS = "extra_tasks";
    public static final String EXTRA_RETRIES = "extra_retries";
    public static final String EXTRA_INTERVAL = "extra_interval";
    private static final String CHARSET = "iso-8859-1";
    private static final int MAX_THREADS = 8;
    private static final String TAG = BackgroundService.class.getCanonicalName();
    /**
     * Default id for NotificationInfo; the resource id is used only as a number.
     */
    private static final int ID = R.string.notify_title;

    private NotificationManager mNM;
    /**
     * Filled by onStartCommand and drained by loop on mThread; the blocking take lets loop wait
     * while the queue is empty.
     */
    BlockingDeque<Intent> mQueue;
    private boolean mExited;
    private String mDir;
    /**
     * Auto-cancel timer per notification id; changed only while holding this map's lock.
     */
    private Map<Integer, Timer> mTimers;
    ExecutorService mExecutor;
    private Thread mThread;

    /**
     * handle calls these in order: prepareExecute, showBeforeExecute, execute once per attempt,
     * then showAfterExecute with whether any attempt succeeded. All run on a pool thread, and the
     * same builder is passed to each.
     */
    public interface Task extends Parcelable {

        void prepareSave();

        void prepareExecute(BackgroundService service, NotificationCompat.Builder builder);

        NotificationInfo showBeforeExecute(BackgroundService service, NotificationCompat.Builder builder);

        boolean execute();

        NotificationInfo showAfterExecute(BackgroundService service, NotificationCompat.Builder builder, boolean done);
    }

    /**
     * Returned by a task to describe one notification; a null notification shows nothing. timeout
     * is in milliseconds, and 0 or less leaves the notification in place.
     */
    public static class NotificationInfo {

        public Notification notification = null;
        public String tag = null;
        public int id = ID;
        public int timeout = 0;

    }

    @Override
    public void onCreate() {
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mQueue = new LinkedBlockingDeque<Intent>();
        mTimers = new ConcurrentHashMap<Integer, Timer>();
        mExited = false;
        mDir = null;
        mExecutor = Executors.newFixedThreadPool(MAX_THREADS);
        mThread = new Thread() {
            @Override
            public void run() {
                loop();
            }
        };
        mThread.start();
    }

    private void handle(Intent intent) {
        ArrayList<Task> tasks = intent.getParcelableArrayListExtra(EXTRA_TASKS);
        if (tasks == null || tasks.size() == 0) {
            return;
        }
        int retries = intent.getIntExtra(EXTRA_RETRIES, 0);
        int interval = intent.getIntExtra(EXTRA_INTERVAL, 0);
        boolean first = true;
        for (Task task : tasks) {
            handle(task, retries, interval);
            // The interval is slept once, after the first task only: tasks A, B and C with
            // interval 500 run A, wait 500 ms, then run B and C back to back. An interrupt during
            // that wait drops the remaining tasks.
            if (interval > 0 && first) {
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    return;
                }
            }
            first = false;
        }
    }

    private void handle(Task task, int retries, int interval) {
        if (task == null) {
            return;
        }
        boolean ok = false;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        task.prepareExecute(this, builder);
        NotificationInfo ni = task.showBeforeExecute(this, builder);
        showNotification(ni);
        // retries 2 allows at most 3 execute calls, with interval ms between attempts; an
        // interrupt during the wait stops retrying and the task is reported as failed.
        while (true) {
            if (task.execute()) {
                ok = true;
                break;
            }
            if (retries > 0) {
                retries--;
            } else {
                break;
            }
            if (interval > 0) {
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        // Shown whether or not the task succeeded, with the same builder that prepareExecute
        // received.
        ni = task.showAfterExecute(this, builder, ok);
        showNotification(ni);
    }

    private void loop() {
        boolean needWait = false;
        Intent taskIntent = null;
        while (!mExited) {
            try {
                if (!needWait) {
                    taskIntent = mQueue.take();
                }
                // Rechecked after take so that an intent taken during shutdown is not dispatched;
                // the interrupt from onDestroy ends a blocked take with InterruptedException.
                if (mExited) {
                    return;
                }
                final Intent tIntent = taskIntent;
                // Up to eight intents run at once on the pool, so tasks from different intents can
                // overlap while tasks within one intent stay in order.
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        handle(tIntent);
                    }
                });
                taskIntent = null;
                needWait = false;
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static String getUserDir(String dir) {
        return dir + "/" + UserManager.getInstance().getCurrentUser().id();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A null intent is skipped; START_STICKY lets the system restart the service with a
            // null intent, but the in-memory queue is not kept.
            mQueue.offer(intent);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mExited = true;
        mThread.interrupt();
        // shutdown lets running tasks finish but accepts no new ones.
        mExecutor.shutdown();
        mNM.cancelAll();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void cancel(String tag, int id) {
        NotificationManager manager = (NotificationManager)
                App.getCurrentApplication().getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(tag, id);
    }

    /**
     * Adds LED flashing, 300 ms on and 1000 ms off, to the given notification before posting it
     * through the application context.
     */
    public static void show(String tag, int id, Notification notification) {
        notification.ledARGB = 0x008e78ff;
        notification.ledOnMS = 300;
        notification.ledOffMS = 1000;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        NotificationManager manager = (NotificationManager)
                App.getCurrentApplication().getSystemService(NOTIFICATION_SERVICE);
        manager.notify(tag, id, notification);
    }

    private void showNotification(final NotificationInfo ni) {
        if (ni == null || ni.notification == null) {
            return;
        }
        Timer t;
        synchronized (mTimers) {
            t = mTimers.get(ni.id);
            // Cancelling the older timer for this id stops it from removing the new notification;
            // timers are keyed by id only, not by tag.
            if (t != null) {
                mTimers.remove(ni.id);
                t.cancel();
            }
            mNM.cancel(ni.tag, ni.id);
            mNM.notify(ni.tag, ni.id, ni.notification);
            if (ni.timeout > 0) {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (mTimers) {
                            // The identity check skips removal when this timer has already been
                            // replaced, e.g. by a newer notification with the same id that came
                            // before this timeout fired.
                            if (mTimers.get(ni.id) == timer) {
                                mNM.cancel(ni.tag, ni.id);
                                mTimers.remove(ni.id);
                            }
                        }
                        // Each Timer owns its own thread, so cancelling it after it fires ends
                        // that thread.
                        timer.cancel();
                    }
                }, ni.timeout);
                mTimers.put(ni.id, timer);
            }
        }
    }

    /**
     * Wraps one task in a list so it follows the same path as a batch.
     */
    public static void post(Context context, Task task, int retries, int interval) {
        ArrayList<Task> tasks = new ArrayList<Task>();
        tasks.add(task);
        post(context, tasks, retries, interval);
    }

    public static void post(Context context, ArrayList<Task> tasks, int retries, int interval) {
        Intent intent = new Intent(context, BackgroundService.class);
        intent.putExtra(EXTRA_RETRIES, retries);
        intent.putExtra(EXTRA_TASKS, tasks);
        intent.putExtra(EXTRA_INTERVAL, interval);
        context.startService(intent);
    }
}
