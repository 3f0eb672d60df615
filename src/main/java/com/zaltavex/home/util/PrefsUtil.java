/*
 * Stores small app settings and cached statistics in the app's default SharedPreferences, through
 * static save/get pairs that write with commit() and read with a fixed default. Flags, a quantity,
 * a push token and a serial are stored as plain values. A device description and aggregates are
 * stored as JSON text. Per-pet and per-feeder entries append the numeric id, and for lists also a
 * view type, to a base key. The list savers first read the stored list, merge in entries for
 * periods the caller did not supply, then rewrite the whole array, so a list getter and its saver
 * must be given the same id and view type.
 */
package com.zaltavex.home.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.zaltavex.home.model.Aggregate;
import com.zaltavex.home.model.DeviceInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no state of its own; every method opens the default preferences for the given context, so
 * a value written through one Activity or Context is read back through any other in the same app.
 */
public class PrefsUtil {

    /**
     * The string values, not the constant names, are the stored keys; changing a value leaves data
     * saved under the old key unreadable.
     */
    @NonNull
    private static final String KEY_SERIAL = "KEY_SERIAL";
    @NonNull
    private static final String KEY_DEVICE_INFO = "KEY_DEVICE_INFO";
    @NonNull
    private static final String KEY_PUSH_TOKEN = "KEY_PUSH_TOKEN";
    @NonNull
    private static final String KEY_TOKEN_SENT = "KEY_TOKEN_SENT";
    /**
     * This pet key's stored text is "KEY_AGGREGATE7", without "PET"; pet ids are appended to that
     * text.
     */
    @NonNull
    private static final String KEY_PET_AGGREGATE7 = "KEY_AGGREGATE7";
    @NonNull
    private static final String KEY_PET_AGGREGATE_TODAY = "KEY_AGGREGATE_TODAY";
    @NonNull
    private static final String KEY_FEEDER_AGGREGATE7 = "KEY_FEEDER_AGGREGATE7";
    @NonNull
    private static final String KEY_FEEDER_AGGREGATE_TODAY = "KEY_FEEDER_AGGREGATE_TODAY";
    @NonNull
    private static final String KEY_PET_AGGREGATE_LIST = "KEY_PET_AGGREGATE_LIST";
    @NonNull
    private static final String KEY_FEEDER_AGGREGATE_LIST = "KEY_FEEDER_AGGREGATE_LIST";
    @NonNull
    private static final String KEY_CGU_VERSION = "KEY_CGU_VERSION";
    @NonNull
    private static final String KEY_USAGE_STATS = "KEY_USAGE_STATS";
    @NonNull
    private static final String KEY_METRIC_SYSTEM = "KEY_METRIC_SYSTEM";
    @NonNull
    private static final String KEY_LAST_DROP_FOOD = "KEY_LAST_DROP_FOOD";
    @NonNull
    private static final String KEY_DISCOVER = "KEY_DISCOVER";

    public static void saveDiscoverAsSeen(@NonNull Activity activity) {
        @NonNull SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        @NonNull SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_DISCOVER, true);
        // commit() writes synchronously and blocks until the write finishes; its boolean result is
        // not checked.
        editor.commit();
    }

    public static boolean isDiscoverSeen(@NonNull Activity activity) {
        @NonNull SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // False until saveDiscoverAsSeen has run once; no method here sets it back.
        return sp.getBoolean(KEY_DISCOVER, false);
    }

    public static void saveLastDropFood(@NonNull Context context,
            int quantity) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(KEY_LAST_DROP_FOOD, quantity);
        editor.commit();
    }

    public static int getLastDropFood(@NonNull Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 10 when no quantity has been saved yet.
        return sp.getInt(KEY_LAST_DROP_FOOD, 10);
    }

    public static void saveUseMetricSystem(@NonNull Context context, boolean newUse) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_METRIC_SYSTEM, newUse);
        editor.commit();
    }

    public static boolean getUseMetricSystem(@NonNull Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String country = Locale.getDefault().getCountry();
        // While the user has never chosen, the default follows the device locale's country: false
        // for the three codes listed, true for any other country, including an empty code. Once
        // saveUseMetricSystem has run, the stored choice wins and the locale is no longer
        // consulted.
        return sp.getBoolean(KEY_METRIC_SYSTEM,
                             !("LR".equals(country) || "MM".equals(country) || "US".equals(country)));
    }

    public static void saveUsageStats(@NonNull Context context, boolean answer) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_USAGE_STATS, answer);
        editor.commit();
    }

    public static boolean getUsageStats(@NonNull Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when no answer has been saved.
        return sp.getBoolean(KEY_USAGE_STATS, true);
    }

    public static void savePushToken(@NonNull Context context,
            @NonNull String token) {
        @NonNull SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        @NonNull SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_PUSH_TOKEN, token);
        editor.commit();
    }

    public static String getPushToken(@NonNull Context context) {
        @NonNull SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string, not null, when no token is stored.
        return sp.getString(KEY_PUSH_TOKEN, "");
    }

    public static void saveTokenSent(@NonNull Context context,
            boolean sent) {
        @NonNull SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        @NonNull SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_TOKEN_SENT, sent);
        editor.commit();
    }

    public static boolean getTokenSent(@NonNull Context context) {
        @NonNull SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // False until saveTokenSent(context, true) has run.
        return sp.getBoolean(KEY_TOKEN_SENT, false);
    }

    public static void saveSerialToAssociate(@NonNull Activity activity,
            @Nullable String serial) {
        @NonNull SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        @NonNull SharedPreferences.Editor editor = sp.edit();
        // On Android, putString with a null serial removes the entry, so getSerialToAssociate then
        // returns "".
        editor.putString(KEY_SERIAL, serial);
        editor.commit();
    }

    public static String getSerialToAssociate(@NonNull Activity activity) {
        @NonNull SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        return sp.getString(KEY_SERIAL, "");
    }

    @Nullable
    public static DeviceInfo getDeviceInfoToAssociate(@NonNull Activity activity) {
        @NonNull SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        try {
            String sDeviceInfo = sp.getString(KEY_DEVICE_INFO, "");
            // An empty string covers both the never-saved case and a null saved by
            // saveDeviceInfoToAssociate.
            if (sDeviceInfo.isEmpty()) {
                return null;
            }
            return new DeviceInfo(new JSONObject(sDeviceInfo));
        } catch (JSONException e) {
            // Malformed stored JSON yields null, the same as no device info.
            return null;
        }
    }

    public static void saveDeviceInfoToAssociate(@NonNull Activity activity,
            @Nullable DeviceInfo deviceInfo) {
        @NonNull SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        @NonNull SharedPreferences.Editor editor = sp.edit();
        // A null device is stored as "" so that getDeviceInfoToAssociate's empty check returns
        // null for it.
        editor.putString(KEY_DEVICE_INFO, deviceInfo == null ? "" : deviceInfo.toJson().toString());
        editor.commit();
    }

    public static void saveFeederAggregate7(@NonNull Context context,
            int feederId,
            @NonNull Aggregate aggregate) {
        try {
            @NonNull SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            @NonNull SharedPreferences.Editor editor = sp.edit();
            // The key is the base text plus the id, e.g. feeder 12 gives
            // "KEY_FEEDER_AGGREGATE712". If toJson throws, the exception is only logged and
            // nothing is written.
            editor.putString(KEY_FEEDER_AGGREGATE7 + feederId, aggregate.toJson());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static Aggregate getAggregate7ForFeederId(@NonNull Context context,
            int feederId) {
        @NonNull SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // When nothing is stored, parsing "" throws JSONException, so the caller gets a new
            // default Aggregate instead of null.
            return new Aggregate(new JSONObject(sp.getString(KEY_FEEDER_AGGREGATE7 + feederId,
                                                             "")));
        } catch (JSONException e) {
            return new Aggregate();
        }
    }

    public static void saveFeederAggregateToday(@NonNull Context context,
            int feederId,
            @NonNull Aggregate aggregate) {
        try {
            @NonNull SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            @NonNull SharedPreferences.Editor editor = sp.edit();
            // Stamps the caller's aggregate with the current time in epoch seconds before
            // serialising, so the passed object is changed too; saveFeederAggregate7 does not
            // stamp.
            aggregate.setTime((int) (System.currentTimeMillis() / 1000));
            editor.putString(KEY_FEEDER_AGGREGATE_TODAY + feederId, aggregate.toJson());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static Aggregate getAggregateTodayForFeederId(@NonNull Context context,
            int feederId) {
        @NonNull SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            return new Aggregate(new JSONObject(sp.getString(KEY_FEEDER_AGGREGATE_TODAY + feederId,
                                                             "")));
        } catch (JSONException e) {
            return new Aggregate();
        }
    }

    public static void saveCatAggregate7(@NonNull Context context,
            int petId,
            @NonNull Aggregate aggregate) {
        try {
            @NonNull SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            @NonNull SharedPreferences.Editor editor = sp.edit();
            // Same pattern as the feeder version, keyed "KEY_AGGREGATE7" plus the pet id.
            editor.putString(KEY_PET_AGGREGATE7 + petId, aggregate.toJson());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static Aggregate getAggregate7ForCatId(@NonNull Context context,
            int petId) {
        @NonNull SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            return new Aggregate(new JSONObject(sp.getString(KEY_PET_AGGREGATE7 + petId, "")));
        } catch (JSONException e) {
            return new Aggregate();
        }
    }

    public static void saveCatAggregateToday(@NonNull Context context,
            int petId,
            @NonNull Aggregate aggregate) {
        try {
            @NonNull SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            @NonNull SharedPreferences.Editor editor = sp.edit();
            // Same time stamping as saveFeederAggregateToday; the caller's object is modified.
            aggregate.setTime((int) (System.currentTimeMillis() / 1000));
            editor.putString(KEY_PET_AGGREGATE_TODAY + petId, aggregate.toJson());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static Aggregate getAggregateTodayForCatId(@NonNull Context context,
            int petId) {
        @NonNull SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            return new Aggregate(new JSONObject(sp.getString(KEY_PET_AGGREGATE_TODAY + petId, "")));
        } catch (JSONException e) {
            return new Aggregate();
        }
    }

    /**
     * Merges the caller's list with the stored one and writes the result. A stored entry is kept
     * only when no entry already in aggregates falls in the same day (viewType 0), week of year
     * (1) or month (2). For any other viewType every stored entry is kept. Example with viewType
     * 0: stored [Mon, Tue] and incoming [Tue'] give [Tue', Mon]. Stored entries are appended to
     * the caller's list itself, and ones appended earlier count as present, so of two stored
     * entries in one period only the first survives.
     */
    public static void savePetAggregateList(@NonNull Context context,
            int petId,
            int viewType,
            @NonNull List<Aggregate> aggregates) {
        // Reading first can wipe an oversize stored list (see getAggregateListForCatIdForMode), in
        // which case nothing stored is merged.
        List<Aggregate> originalAggregates = getAggregateListForCatIdForMode(context, petId, viewType);
        for (Aggregate originalAggregate : originalAggregates) {
            boolean absent = true;
            for (Aggregate targetAggregate : aggregates) {
                switch (viewType) {
                    case 0:
                        if (DateUtil.isSame(targetAggregate.getTime(),
                                            originalAggregate.getTime(),
                                            Calendar.DAY_OF_MONTH)) {
                            absent = false;
                        }
                        break;
                    case 1:
                        if (DateUtil.isSame(targetAggregate.getTime(),
                                            originalAggregate.getTime(),
                                            Calendar.WEEK_OF_YEAR)) {
                            absent = false;
                        }
                        break;
                    case 2:
                        if (DateUtil.isSame(targetAggregate.getTime(),
                                            originalAggregate.getTime(),
                                            Calendar.MONTH)) {
                            absent = false;
                        }
                        break;
                }
            }
            if (absent) {
                aggregates.add(originalAggregate);
            }
        }
        try {
            @NonNull SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            @NonNull SharedPreferences.Editor editor = sp.edit();
            @NonNull JSONArray array = new JSONArray();
            for (Aggregate aggregate : aggregates) {
                array.put(new JSONObject(aggregate.toJson()));
            }
            // Key example: pet 5 with viewType 1 gives "KEY_PET_AGGREGATE_LIST5_1". A
            // JSONException while building the array skips the write, leaving the previously
            // stored list as it was.
            editor.putString(KEY_PET_AGGREGATE_LIST + petId + "_" + viewType, array.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same merge and write as savePetAggregateList, using the feeder key family.
     */
    public static void saveFeederAggregateList(@NonNull Context context,
            int feederId,
            int viewType,
            @NonNull List<Aggregate> aggregates) {
        List<Aggregate> originalAggregates = getAggregateListForFeederIdForMode(context,
                                                                                feederId,
                                                                                viewType);
        for (Aggregate originalAggregate : originalAggregates) {
            boolean absent = true;
            for (Aggregate targetAggregate : aggregates) {
                switch (viewType) {
                    case 0:
                        if (DateUtil.isSame(targetAggregate.getTime(),
                                            originalAggregate.getTime(),
                                            Calendar.DAY_OF_MONTH)) {
                            absent = false;
                        }
                        break;
                    case 1:
                        if (DateUtil.isSame(targetAggregate.getTime(),
                                            originalAggregate.getTime(),
                                            Calendar.WEEK_OF_YEAR)) {
                            absent = false;
                        }
                        break;
                    case 2:
                        if (DateUtil.isSame(targetAggregate.getTime(),
                                            originalAggregate.getTime(),
                                            Calendar.MONTH)) {
                            absent = false;
                        }
                        break;
                }
            }
            if (absent) {
                aggregates.add(originalAggregate);
            }
        }
        try {
            @NonNull SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            @NonNull SharedPreferences.Editor editor = sp.edit();
            @NonNull JSONArray array = new JSONArray();
            for (Aggregate aggregate : aggregates) {
                array.put(new JSONObject(aggregate.toJson()));
            }
            editor.putString(KEY_FEEDER_AGGREGATE_LIST + feederId + "_" + viewType, array.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty list, never null, when nothing is stored or the text is not a JSON array.
     * If one element fails to parse, the elements parsed before it are kept and the rest are
     * dropped.
     */
    public static List<Aggregate> getAggregateListForCatIdForMode(@NonNull Context context,
            int petId,
            int viewType) {
        @NonNull SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        @NonNull List<Aggregate> aggregates = new ArrayList<>();
        String sList = sp.getString(KEY_PET_AGGREGATE_LIST + petId + "_" + viewType, "");
        // Stored text of 1000 characters or more is not parsed: the entry is reset to "" and an
        // empty list is returned, so the next save keeps only the caller's entries.
        if (sList.length() < 1000) {
            try {
                @NonNull JSONArray array = new JSONArray(sList);
                for (int i = 0; i < array.length(); i++) {
                    aggregates.add(new Aggregate(array.getJSONObject(i)));
                }
            } catch (JSONException ignore) {
            }
        } else {
            @NonNull SharedPreferences.Editor editor = sp.edit();
            editor.putString(KEY_PET_AGGREGATE_LIST + petId + "_" + viewType, "");
            editor.commit();
        }
        return aggregates;
    }

    /**
     * Mirrors getAggregateListForCatIdForMode for feeder keys, including the 1000-character reset.
     */
    public static List<Aggregate> getAggregateListForFeederIdForMode(@NonNull Context context,
            int feederId,
            int viewType) {
        @NonNull SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        @NonNull List<Aggregate> aggregates = new ArrayList<>();
        String sList = sp.getString(KEY_FEEDER_AGGREGATE_LIST + feederId + "_" + viewType, "");
        if (sList.length() < 1000) {
            try {
                @NonNull JSONArray array = new JSONArray(sList);
                for (int i = 0; i < array.length(); i++) {
                    aggregates.add(new Aggregate(array.getJSONObject(i)));
                }
            } catch (JSONException ignore) {
            }
        } else {
            @NonNull SharedPreferences.Editor editor = sp.edit();
            editor.putString(KEY_FEEDER_AGGREGATE_LIST + feederId + "_" + viewType, "");
            editor.commit();
        }
        return aggregates;
    }
}
