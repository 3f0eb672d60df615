package com.zaltavex.home.feeder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zaltavex.home.AppLauncher;
import com.zaltavex.home.FeliwayHome;
import com.zaltavex.home.TestBackend;
import com.zaltavex.home.activity.FeederActivity;
import com.zaltavex.home.activity.MainActivity;
import com.zaltavex.home.listener.WSListener;
import com.zaltavex.home.service.SynchroService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** A signed-in user with a feeder on the backend stand-in, and the ways the host runs the app. */
final class Feeders {

    JSONObject user;
    JSONObject feeder;

    /** Signs in the shorter way and associates a new feeder with the user (control call). */
    static Feeders signInWithFeeder() throws Exception {
        Feeders feeders = new Feeders();
        feeders.user = TestBackend.signIn();
        feeders.feeder = new JSONObject(TestBackend.call("POST", "control/catspads/" + feeders.user.getString("email"), "{}"));
        return feeders;
    }

    int id() throws Exception {
        return feeder.getInt("id");
    }

    /** What only the device can change (stock level, status...), set on the stand-in. */
    JSONObject device(String json) throws Exception {
        return new JSONObject(TestBackend.call("PATCH", "control/catspads/" + id() + "/", json));
    }

    /** The feeder as the backend holds it. */
    JSONObject stored() throws Exception {
        return new JSONObject(TestBackend.call("GET", "control/catspads/" + id() + "/", null));
    }

    /** From the launcher to MainActivity, whose resume has run the synchronisation. */
    static MainActivity launchMain() throws Exception {
        Activity welcome = AppLauncher.launch();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The first-run discover pages open on top; these tests go on from Home.
        shadowOf(main).clearNextStartedActivities();
        runServices();
        return main;
    }

    /** The feeder screen, as a tap on the feeder's Home page opens it, once the feeders are synced. */
    FeederActivity openFeeder() throws Exception {
        MainActivity main = launchMain();
        // The page of the feeder (the fragment's view) opens it, once the sync has given it its feeder.
        TestBackend.waitUntil(() -> main.findViewById(com.zaltavex.home.R.id.feeder_name) != null
                && ((android.view.View) main.findViewById(com.zaltavex.home.R.id.feeder_name).getParent()).hasOnClickListeners());
        ((android.view.View) main.findViewById(com.zaltavex.home.R.id.feeder_name).getParent()).performClick();
        return (FeederActivity) start(main);
    }

    /** The feeder's settings, from the feeder screen's menu. */
    Activity openSettings() throws Exception {
        FeederActivity feeder = openFeeder();
        shadowOf(feeder).clickMenuItem(com.zaltavex.home.R.id.settings);
        return start(feeder);
    }

    /** Builds the activity that the given one has started last. */
    static Activity start(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The text of the last alert shown (AlertUtil puts a short one in the title). */
    static String alert() {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) {
            return null;
        }
        CharSequence message = shadowOf(dialog).getMessage();
        return String.valueOf(message == null || message.length() == 0 ? shadowOf(dialog).getTitle() : message);
    }

    /** The root view of the bottom sheet shown last. */
    static android.view.View sheet() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(com.google.android.material.R.id.design_bottom_sheet);
    }

    /** Runs the SynchroService starts the app has asked for, as the host would. */
    static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Method handle = SynchroService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            handle.invoke(Robolectric.buildService(SynchroService.class, intent).create().get(), intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's tap on a row of a list (the Home tab's lists take touches, not item clicks). */
    static void tap(android.widget.ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        android.view.View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = (row.getTop() + row.getBottom()) / 2f;
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            long now = android.os.SystemClock.uptimeMillis();
            android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action, 10, y, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets FeliwayHome's 5 s loop open the user's socket. */
    void connectSocket() throws Exception {
        TestBackend.connectSocket(user);
    }

    /** What FeliwayHome's wait timer does when it runs out (its real 30 s or 120 s timer is cancelled). */
    static void timeOut() throws Exception {
        FeliwayHome app = (FeliwayHome) RuntimeEnvironment.getApplication();
        Field timer = FeliwayHome.class.getDeclaredField("timer");
        timer.setAccessible(true);
        ((java.util.Timer) timer.get(app)).cancel();
        Field listener = FeliwayHome.class.getDeclaredField("wsListener");
        listener.setAccessible(true);
        WSListener waiting = (WSListener) listener.get(app);
        app.removeWaitingCode();
        waiting.onTimeout();
    }
}
