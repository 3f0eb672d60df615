/*
 * Static helpers for the pet tests: HTTP calls to the test backend made as the signed-in account,
 * fixtures created on the backend (cats, a feeder and meals), a generated JPEG, and Robolectric
 * steps that open the activity just started or find a fragment nested one level down. Each backend
 * helper returns the response body, most of them parsed as a JSONObject. An HTTP error status
 * surfaces as an exception from HttpURLConnection rather than as a returned body.
 */
package com.zaltavex.home.pets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zaltavex.home.TestBackend;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

/** What the pet tests share: the account's calls, the feeder's side, the app's start and its services. */
final class Pets {

    /**
     * Holds only static helpers, so it has no instances.
     */
    private Pets() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A call to the backend's API with the account's token; a multipart form when parts are given. */
    static String api(JSONObject account, String method, String path, String json, Map<String, String> form,
                      byte[] image) throws Exception {
        // Paths are relative to TestBackend.url(), as in "api/cats/".
        HttpURLConnection connection = (HttpURLConnection) new URL(TestBackend.url() + path).openConnection();
        connection.setRequestMethod(method);
        // Every call authenticates with the account's token.
        connection.setRequestProperty("Authorization", "Token " + account.getString("token"));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A JSON body takes precedence over the form; with neither, the request has no body.
        if (json != null) {
            connection.setRequestProperty("Content-Type", "application/json");
            body.writeBytes(json.getBytes(StandardCharsets.UTF_8));
        } else if (form != null) {
            // The boundary is fixed as "xx", so no field value or image may contain "--xx".
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
            for (Map.Entry<String, String> field : form.entrySet()) {
                body.writeBytes(("--xx\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
                        + field.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // The image is sent only as part of a form; alongside a JSON body it is ignored.
            if (image != null) {
                body.writeBytes(("--xx\r\nContent-Disposition: form-data; name=\"image\"; filename=\"a.jpg\"\r\n"
                        + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                body.writeBytes(image);
                body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            body.writeBytes("--xx--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The output stream is opened only when there is a body; HttpURLConnection can turn a GET
        // with output into a POST.
        if (body.size() > 0) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                body.writeTo(out);
            }
        }
        // The response is decoded as UTF-8. An error status throws here instead of returning.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static JSONObject cat(JSONObject account, int id) throws Exception {
        return new JSONObject(api(account, "GET", "api/cats/" + id + "/", null, null, null));
    }

    /** A cat added on the backend as the app adds one (fields of EditPetActivity.send). */
    static JSONObject addCat(JSONObject account, String name, String tag, byte[] image) throws Exception {
        // The fields are fixed: 4500 g, dob 2020-03-01, gender M, sterilized, race BREED_UKN.
        // Tests rely on these values, for example the "4.5" weight. Map.of rejects null values, so
        // callers pass "" for no tag.
        return new JSONObject(api(account, "POST", "api/cats/", null, Map.of("name", name, "weight", "4500",
                "sterilized", "true", "tag", tag, "dob", "2020-03-01", "race", "BREED_UKN", "gender", "M",
                "is_new", "false"), image));
    }

    /** A feeder associated with the account (online). */
    static JSONObject feeder(JSONObject account) throws Exception {
        // Creates the feeder by posting an empty body to the control path named by the account's
        // email.
        return new JSONObject(TestBackend.call("POST", "control/catspads/" + account.getString("email"), ""));
    }

    /** The cat with the tag eats and drinks at the feeder, at the time (epoch s). */
    static JSONObject eat(JSONObject feeder, String tag, int food, int water, long time) throws Exception {
        // The response JSON carries an "id" that PetsTest uses as the id of the cat the meal was
        // recorded for.
        return new JSONObject(TestBackend.call("POST", "control/feeders/" + feeder.getInt("id") + "/cat",
                new JSONObject().put("tag", tag).put("food", food).put("water", water).put("time", time).toString()));
    }

    /** A JPEG of the size. */
    static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image; the tests only use its width and height.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** The started activity, created and shown. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        // Fails with the class name that was actually started when it differs from the expected
        // one; if nothing was started, next is null and a NullPointerException follows.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (!type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("started " + next.getComponent().getClassName());
        }
        // setup() creates, starts and resumes the activity; idling the main looper then runs its
        // posted work before the activity is returned.
        T activity = Robolectric.buildActivity(type, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The fragment of the type among the fragments of the activity and their children. */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type, int id) {
        // Looks only at the children of the top-level fragments, one level deep; the top-level
        // fragments themselves never match.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                // Only fragments with a view match. Id 0 accepts any fragment, and the id filter
                // applies only to PetFragment; other types match by type alone.
                if (type.isInstance(child) && child.getView() != null
                        && (id == 0 || !(child instanceof com.zaltavex.home.fragment.PetFragment)
                        || ((com.zaltavex.home.fragment.PetFragment) child).getPetId() == id)) {
                    return type.cast(child);
                }
            }
        }
        // Null when nothing matches yet, which is why callers poll through TestBackend.waitUntil.
        return null;
    }
}
