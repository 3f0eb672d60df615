package com.zaltavex.home.social;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.zaltavex.home.TestBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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
        return new JSONObject(TestBackend.call("POST", "control/catspads/" + owner.getString("email"), "{}"));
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
