/*
 * Turns raw values into display text: breed codes and server error bodies become string resources
 * looked up by name, version strings are compared, dotted tags are reformatted, guest lists are
 * joined and drop statuses get messages. The name-based lookups use Resources.getIdentifier, and
 * when no resource matches they fall back to the input text instead of throwing.
 */
package com.zaltavex.home.util;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zaltavex.home.R;
import com.zaltavex.home.model.FeederTracking;
import com.zaltavex.home.model.Guest;

import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class StringUtil {

    public static String getBreed(Context context,
            String breedShort) {
        String res = breedShort;
        try {
            // getIdentifier returns 0 for an unknown name, and getString(0) throws; the throw is
            // caught, so an unknown breed code comes back as given.
            res = context.getString(
                    context.getResources().getIdentifier(breedShort, "string",
                            context.getPackageName()));
        } catch (Exception ignore) {
        }
        return res;
    }


    /**
     * Returns null for null or empty input. A body containing "time_remaining" becomes the
     * TIME_REMAINING text with the seconds truncated and plus one, so 4.3 and 4.0 both give 5; if
     * that parse fails the raw body is returned. Otherwise the "error" field is tried as a
     * resource name, then as "ERROR_<error>_description", and if neither matches the raw error
     * value is kept.
     */
    public static String getError(Context context, String str) {
        if (str == null || str.isEmpty()) {
            return null;
        } else if (str.contains("time_remaining")) {
            try {
                JSONObject json = new JSONObject(str);
                int secs = (int) json.getDouble("time_remaining") + 1;
                str = String.format(context.getString(R.string.TIME_REMAINING), secs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            String err = str;
            try {
                JSONObject json = new JSONObject(str);
                err = json.getString("error");
                err = context.getString(
                        context.getResources().getIdentifier(err, "string",
                                                             context.getPackageName()));
            } catch (Exception ignore) {
                try {
                    JSONObject json = new JSONObject(str);
                    err = json.getString("error");
                    err = context.getString(
                            context.getResources().getIdentifier("ERROR_" + err + "_description",
                                                                 "string",
                                                                 context.getPackageName()));
                } catch (Exception ignore2) {
                    ignore2.printStackTrace();
                }
            }

            // A "detail" field overrides the error result: it is tried as a resource name, then as
            // "<detail>_description", and if neither matches the raw detail value is returned.
            try {
                JSONObject json = new JSONObject(str);
                err = json.getString("detail");
                str = context.getString(
                        context.getResources().getIdentifier(err, "string",
                                                             context.getPackageName()));
            } catch (Exception ign) {
                try {
                    JSONObject json = new JSONObject(str);
                    str = json.getString("detail");
                    try {
                        str = context.getString(
                                context.getResources().getIdentifier(str + "_description", "string",
                                                                     context.getPackageName()));
                    } catch (Exception ign3) {
                        ign3.printStackTrace();
                    }
                } catch (Exception ign2) {
                    // Reached when the body is not JSON or has no "detail"; the error result from
                    // above is returned, which is the whole input when it is not JSON.
                    str = err;
                    ign2.printStackTrace();
                }
            }
        }

        return str;
    }

    @Nullable
    public static String guestsListToString(@NonNull Context context,
            @Nullable List<Guest> guests) {
        String guestsListStr;
        // Null or empty gives the share_none text instead of an empty string.
        if (guests == null || guests.isEmpty()) {
            guestsListStr = context.getString(R.string.share_none);
        } else {
            // Each guest is rendered through its toString.
            guestsListStr = TextUtils.join(", ", guests);
        }

        return guestsListStr;
    }

    public static boolean isWhiteSpaces(String str) {
        // "\\s+" must match the whole string and needs at least one character, so null and "" give
        // false and " \t" gives true.
        return str != null && str.matches("\\s+");
    }

    /**
     * Orders versions by padding each dot-separated part to width 4 and comparing the text. "1.9"
     * becomes "   1   9" and "1.10" becomes "   1  10", and since a space sorts before digits, 1.9
     * < 1.10. Parts longer than four characters are not cut. A version that is a shorter prefix of
     * the other, like "1.0" against "1.0.0", sorts first.
     */
    public static int compare(@NonNull String str1,
            @NonNull String str2) {
        String s1 = normalisedVersion(str1);
        String s2 = normalisedVersion(str2);
        return s1.compareTo(s2);
    }

    @NonNull
    private static String normalisedVersion(@NonNull String version) {
        return normalisedVersion(version, ".", 4);
    }

    @NonNull
    private static String normalisedVersion(@NonNull String version,
            @NonNull String sep,
            @SuppressWarnings("SameParameterValue") int maxWidth) {
        // Pattern.LITERAL makes "." match only a dot, not any character.
        String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
        StringBuilder sb = new StringBuilder();
        for (String s : split) {
            sb.append(String.format("%" + maxWidth + 's', s));
        }
        return sb.toString();
    }

    /**
     * Reformats a tag of at least six dot-separated decimal parts; tags ending in "246", and tags
     * that are too short or not numeric, come back unchanged. Parts 0 to 3 plus the low six bits
     * of part 4 form a little-endian base-256 number, padded to 12 digits and prefixed by part5*4
     * + part4/64. For "1.0.0.0.65.2" the prefix is 2*4 + 65/64 = 9 and the value is 1 + 256^4*1 =
     * 4294967297, giving "9004294967297".
     */
    public static String getDisplayedTag(String obscuredTag) {
        if (!obscuredTag.endsWith("246")) {
            try {
                String[] bytes = obscuredTag.split("\\.");
                int compKey =
                        Integer.parseInt(bytes[5]) * 4 + Integer.parseInt(bytes[4]) / 64;
                double tagValue =
                        Integer.parseInt(bytes[0]) + (256) * Integer.parseInt(bytes[1]) + Math.pow(256, 2) * Integer.parseInt(bytes[2]) + Math.pow(256, 3) * Integer.parseInt(bytes[3]) + Math.pow(256, 4) * (Integer.parseInt(bytes[4]) % 64);
                // "%.0f" prints the double without a fraction; the largest value here is below
                // 2^38, so it is exact in a double.
                StringBuilder tag = new StringBuilder(String.format("%.0f", tagValue));
                while (tag.length() < 12) {
                    tag.insert(0, "0");
                }
                obscuredTag = compKey + tag.toString();
            } catch (Exception ignore) {
            }
        }
        return obscuredTag;
    }

    public static String getStringWithDropStatus(Context context,
            int dropStatus) {
        // Any status other than the three handled ones returns "".
        String errorMessage = "";
        if (dropStatus == FeederTracking.STATUS_TIMEOUT) {
            errorMessage = context.getString(R.string.ERROR_DROP_FOOD_TIMEOUT_description);
        } else if (dropStatus == FeederTracking.STATUS_UNCLIPPED) {
            errorMessage = context.getString(R.string.ERROR_DROP_FOOD_BOWL_UNCLIPPED_description);
        } else if (dropStatus == FeederTracking.STATUS_BLOCKAGE) {
            errorMessage = context.getString(R.string.ERROR_DROP_FOOD_BLOCKAGE_description);
        }
        return errorMessage;
    }
}
