package com.zaltavex.home.social;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.preference.PreferenceManager;

import com.zaltavex.home.AppLauncher;
import com.zaltavex.home.TestBackend;
import com.zaltavex.home.service.SynchroService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** What the social tests share: the other side's calls, the app's start and its services. */
final class Social {

    private Social() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A call to the backend's API with the account's token, as another user's app makes it. */
    static String api(String token, String method, String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(TestBackend.url() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Token " + token);
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toString(StandardCharsets.UTF_8);
        }
    }

    /** An invitation from the organiser's account to the e-mail. */
    static JSONObject invite(JSONObject organiser, String email, boolean family) throws Exception {
        return new JSONObject(TestBackend.call("POST", "control/social/invite/" + organiser.getString("email"),
                new JSONObject().put("email", email).put("family", family).toString()));
    }

    /** The account's notifications on the backend. */
    static JSONArray notifications(JSONObject account) throws Exception {
        return new JSONArray(TestBackend.call("GET", "control/social/notifications/" + account.getString("email"), null));
    }

    static JSONArray guests(JSONObject account) throws Exception {
        return new JSONArray(TestBackend.call("GET", "control/social/guests/" + account.getString("email"), null));
    }

    /** The account's unread notifications on the backend (-1 when the backend can't say). */
    static int unread(JSONObject account) {
        try {
            JSONArray list = notifications(account);
            int unread = 0;
            for (int i = 0; i < list.length(); i++) {
                unread += list.getJSONObject(i).getBoolean("is_read") ? 0 : 1;
            }
            return unread;
        } catch (Exception e) {
            return -1;
        }
    }

    /** A notification of the account, added on the backend (as a feeder or another user causes it). */
    static JSONObject notify(JSONObject account, String code, JSONObject data) throws Exception {
        return new JSONObject(TestBackend.call("POST", "control/social/notify/" + account.getString("email"),
                new JSONObject().put("code", code).put("data", data).toString()));
    }

    /** A feeder associated with the account on the backend. */
    static JSONObject feeder(JSONObject owner) throws Exception {
        return new JSONObject(TestBackend.call("POST", "control/social/feeder/" + owner.getString("email"),
                "SN" + System.nanoTime()));
    }

    /** Starts the app from the launcher as a signed-in user who has seen the discover pages: MainActivity. */
    static Activity launchMain() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("KEY_DISCOVER", true).commit();
        Activity welcome = AppLauncher.launch();
        Intent main = shadowOf(welcome).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName())
                .asSubclass(Activity.class), main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Runs the SynchroService starts that the app has asked for, as the system would (the sync
     * posts its requests to the main looper; callers wait for their results). Answers their WHATs.
     */
    static List<String> runSyncs() {
        return run(drain());
    }

    /** Waits until the app has asked for that many SynchroService starts (here from the WebSocket's thread), and runs them. */
    static List<String> awaitSyncs(int count) throws Exception {
        List<Intent> started = new ArrayList<>();
        TestBackend.waitUntil(() -> {
            started.addAll(drain());
            return started.size() >= count;
        });
        return run(started);
    }

    private static List<Intent> drain() {
        ShadowApplication shadow = shadowOf(app());
        List<Intent> started = new ArrayList<>();
        for (Intent intent = shadow.getNextStartedService(); intent != null; intent = shadow.getNextStartedService()) {
            if (SynchroService.class.getName().equals(intent.getComponent().getClassName())) {
                started.add(intent);
            }
        }
        return started;
    }

    private static List<String> run(List<Intent> intents) {
        List<String> whats = new ArrayList<>();
        for (Intent intent : intents) {
            whats.add(intent.getStringExtra(SynchroService.WHAT));
            Robolectric.buildService(SynchroService.class, intent).create().startCommand(0, whats.size());
        }
        return whats;
    }

    // Touches on a list, as a finger gives them (the lists of the Home tab take touches, not item clicks).

    /** Runs the main looper past the next frame: lists lay out their new rows. */
    static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    static void touch(ListView list, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static float middle(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return (row.getTop() + row.getBottom()) / 2f;
    }

    static void tap(ListView list, int position) {
        float y = middle(list, position);
        touch(list, MotionEvent.ACTION_DOWN, 10, y);
        touch(list, MotionEvent.ACTION_UP, 10, y);
    }
}
