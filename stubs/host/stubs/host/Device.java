package stubs.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the parts of the Android device that Robolectric leaves to the test: it starts the
 * activities and services the app asks for (startActivity, startService), keeps the activity stack
 * with its lifecycle (the one below pauses and stops, a finished one is destroyed and the one below
 * gets its result if it asked for one, and resumes), runs the download service (Downloads), and lets
 * time pass: the main looper runs while the app's network threads work.
 */
public class Device {
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    /** The activities started for a result (startActivityForResult), whose result goes to the one below. */
    private final Set<Activity> mForResult = new HashSet<>();
    private int mStartId;

    private static ShadowApplication app() {
        return shadowOf((Application) RuntimeEnvironment.getApplication());
    }

    /** Opens an activity on top of the stack, as the system does for startActivity. */
    public Activity launch(Intent intent) {
        Activity top = current();
        if (top != null) {
            mStack.peek().pause().stop();
        }
        try {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            mStack.push(controller);
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        idle();
        return current();
    }

    /** The activity on top, or null. */
    public Activity current() {
        return mStack.isEmpty() ? null : mStack.peek().get();
    }

    /** Waits until the app starts an activity, opens it and returns it. */
    public Activity follow() {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = app().getNextStartedActivity()) != null);
        if (next[0] == null) {
            throw new AssertionError("no activity was started");
        }
        ShadowActivity.IntentForResult asked = current() == null ? null
                : shadowOf(current()).getNextStartedActivityForResult();
        while (asked != null && !asked.intent.filterEquals(next[0])) {
            asked = shadowOf(current()).getNextStartedActivityForResult();
        }
        Activity started = launch(next[0]);
        if (asked != null && asked.requestCode >= 0) {
            mForResult.add(started);
        }
        return started;
    }

    /** Turns the phone: the top activity is rebuilt for the new configuration, as the system does. */
    public Activity rotate() {
        mStack.peek().recreate();
        idle();
        return current();
    }

    /** Presses back on the top activity. */
    public void back() {
        current().onBackPressed();
        idle();
    }

    /**
     * Runs what is due on the main looper, starts the services asked for, completes the downloads
     * asked of the download service, and closes finished activities.
     */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        if (Downloads.deliver(RuntimeEnvironment.getApplication())) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent intent;
        while ((intent = app().getNextStartedService()) != null) {
            startService(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
        while (!mStack.isEmpty() && mStack.peek().get().isFinishing()) {
            Activity done = mStack.pop().pause().stop().destroy().get();
            if (!mStack.isEmpty()) {
                if (mForResult.remove(done)) {
                    shadowOf(mStack.peek().get()).receiveResult(done.getIntent(),
                            shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                }
                mStack.peek().restart().resume().postResume();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = mServices.get(name);
        try {
            if (controller == null) {
                controller = Robolectric.buildService(
                        Class.forName(name).asSubclass(Service.class), intent).create();
                mServices.put(name, controller);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        controller.withIntent(intent).startCommand(0, ++mStartId);
    }

    /**
     * Lets the app run (main looper, services, its network threads) until the condition holds or 60 s
     * pass; the main looper's clock advances with the time waited.
     */
    public boolean waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        long last = System.currentTimeMillis();
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            // The main looper's clock (Handler delays) passes with real time, as on a device.
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }
}
