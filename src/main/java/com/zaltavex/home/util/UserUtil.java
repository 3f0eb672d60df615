/*
 * Keeps the signed-in user as one JSON string in the default SharedPreferences and rebuilds a User
 * from it on demand. saveUser writes the JSON, optionally with a token merged in, plus a Base64
 * SHA-256 digest of the id for analytics. saveToken and removeUser read the stored user back
 * through getUser, change only the token and write it again. isUserSaved treats a non-empty token
 * as signed in, so removeUser signs the user out without deleting the entry. logout empties the
 * local database tables, removes the push registration and then blanks the token.
 */
package com.zaltavex.home.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.zaltavex.home.FeliwayHome;
import com.zaltavex.home.analytics.Event;
import com.zaltavex.home.db.CatDbHelper;
import com.zaltavex.home.db.DeviceDbHelper;
import com.zaltavex.home.db.FeederDbHelper;
import com.zaltavex.home.db.FoodPlanningOnDemandDbHelper;
import com.zaltavex.home.db.FoodPlanningScheduledDbHelper;
import com.zaltavex.home.db.GuestDbHelper;
import com.zaltavex.home.db.NotificationDbHelper;
import com.zaltavex.home.db.ShareDbHelper;
import com.zaltavex.home.db.WaterPlanningScheduledDbHelper;
import com.zaltavex.home.model.User;
import com.zaltavex.home.service.FeliwayFirebaseMessagingService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserUtil {

    private static final String KEY_USER = "KEY_USER";
    // Holds the SHA-256 hash of the user id, used as analytics user id
    private static final String KEY_ANALYTICS = "KEY_ANALYTICS";

    /**
     * The Application of the given Activity must be FeliwayHome. Otherwise the cast at the end
     * throws ClassCastException, and by then all local data has already been cleared.
     */
    public static void logout(Activity activity) {
        try (GuestDbHelper guestDbHelper = new GuestDbHelper()) {
            guestDbHelper.clearAllGuests();
        }
        try (ShareDbHelper shareDbHelper = new ShareDbHelper()) {
            shareDbHelper.clearAllShares();
        }
        new CatDbHelper().clearAllCats();
        try (DeviceDbHelper deviceDbHelper = new DeviceDbHelper()) {
            deviceDbHelper.clearAllDevices();
        }
        new FeederDbHelper().clearAllFeeders();
        try (NotificationDbHelper notificationDbHelper = new NotificationDbHelper()) {
            notificationDbHelper.clearAllNotifications();
        }
        try (FoodPlanningOnDemandDbHelper foodPlanningOnDemandDbHelper = new FoodPlanningOnDemandDbHelper()) {
            foodPlanningOnDemandDbHelper.clearAllFoodPlanningOnDemands();
        }
        try (FoodPlanningScheduledDbHelper foodPlanningScheduledDbHelper = new FoodPlanningScheduledDbHelper()) {
            foodPlanningScheduledDbHelper.clearAllFoodPlanningScheduleds();
        }
        new WaterPlanningScheduledDbHelper().clearAllWaterPlanningScheduleds();
        FeliwayFirebaseMessagingService.removeRegistrationToServer(activity);
        PrefsUtil.saveTokenSent(activity, false);
        // Only the token is blanked here, which is enough for isUserSaved to return false
        // afterwards.
        UserUtil.removeUser(activity);

        FeliwayHome feliwayHome = (FeliwayHome) activity.getApplication();
        feliwayHome.getAnalyticsHelper().logEvent(Event.LOGOUT);
    }

    public static void saveUser(Context context, String json) throws JSONException {
        saveUser(context, json, null);
    }

    /**
     * A non-null token replaces any "token" field in the server JSON, while null keeps whatever
     * the JSON holds. Malformed json throws JSONException before anything is written.
     */
    public static void saveUser(Context context, String json, String token) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        if (token != null) {
            jsonObject.put("token", token);
        }

        SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString(KEY_USER, jsonObject.toString());

        // optInt yields 0 when "id" is absent or not numeric, and then no digest is written, so a
        // previously stored analytics id stays in place. For id 42 the digest is taken over the
        // bytes of the text "42".
        int userId = jsonObject.optInt("id");
        if (userId != 0) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(String.valueOf(userId).getBytes());
                editor.putString(KEY_ANALYTICS, Base64.encodeToString(digest.digest(), Base64.DEFAULT));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        // commit writes synchronously, so a getUser call made right after this returns sees the
        // new data.
        editor.commit();
    }

    public static void saveToken(Context context, String token) {
        try {
            // If nothing valid is stored, getUser returns an empty User, and that empty user is
            // what gets written back with the token.
            User user = UserUtil.getUser(context);
            user.setToken(token);

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString(KEY_USER, user.toJson().toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String getAnalyticsUserId(Context context) {
        SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreference.getString(KEY_ANALYTICS, "");
    }

    /**
     * The parse fails as a whole and yields a blank User when any field read with getInt,
     * getString or getBoolean is missing, or when no user is stored, because the empty default is
     * not valid JSON. Fields read with opt methods fall back to "", false or 0 instead.
     */
    public static User getUser(Context context) {
        SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        String jsonUser = sharedPreference.getString(KEY_USER, "");
        try {
            JSONObject json = new JSONObject(jsonUser);
            User user = new User();
            user.setId(json.getInt("id"));
            user.setEmail(json.getString("email"));
            user.setDateOfBirth(json.getString("date_of_birth"));
            user.setLastName(json.getString("last_name"));
            user.setFirstName(json.getString("first_name"));
            user.setPhone(json.getString("phone"));
            user.setCountry(json.getString("country"));
            user.setLanguage(json.optString("language"));
            user.setGender(json.getString("gender"));
            user.setNewsletter(json.getBoolean("newsletter"));
            user.setToken(json.getString("token"));
            user.setStreamingAccount(json.optBoolean("streaming_account"));
            user.setNotificationsActivated(json.getBoolean("notifications_activated"));
            user.setPrestashopId(json.optInt("prestashop_id"));
            user.setTosVersion(json.optInt("tos_version"));
            return user;
        } catch (JSONException e) {
            return new User();
        }
    }

    /**
     * True only when the stored user parses and has a non-empty token.
     */
    public static boolean isUserSaved(Context context) {
        User user = getUser(context);
        return user.getToken() != null && !user.getToken().isEmpty();
    }

    public static void removeUser(Context context) {
        try {
            User user = UserUtil.getUser(context);
            user.setToken("");

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString(KEY_USER, user.toJson().toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
