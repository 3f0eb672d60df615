/*
 * Converts stored metric amounts to the unit system chosen through PrefsUtil and back, and formats
 * them for display. Weights are held in grams and converted with a grams-per-unit ratio, for small
 * units (g or oz) and big units (Kg or Lb). Water is scaled by a plain factor. Every call re-reads
 * the metric preference, so a change made with saveUseMetricSystem takes effect on the next call.
 */
package com.zaltavex.home.util;

import android.content.Context;

import java.text.DecimalFormat;

public class UnitUtil {

    private static String BIG_WEIGHT_IMPERIAL_UNIT = "Lb";
    private static String SMALL_WEIGHT_IMPERIAL_UNIT = "oz";
    private static String BIG_WEIGHT_METRIC_UNIT = "Kg";
    private static String SMALL_WEIGHT_METRIC_UNIT = "g";
    private static String WATER_IMPERIAL_UNIT = "fl oz";
    private static String WATER_METRIC_UNIT = "cL";

    /**
     * Grams per unit: multiply a displayed amount by the ratio to get grams, or divide grams by it
     * to get the displayed amount.
     */
    private static double BIG_WEIGHT_IMPERIAL_UK_RATIO = 453.59;
    private static double SMALL_WEIGHT_IMPERIAL_UK_RATIO = 28.35;
    private static double BIG_WEIGHT_METRIC_RATIO = 1000;
    private static double SMALL_WEIGHT_METRIC_RATIO = 1;
    /**
     * Water is multiplied by 0.1 when metric and by 0.034 otherwise, so 250 gives 25 or 8.5.
     */
    private static double WATER_IMPERIAL_RATIO = 0.034;
    private static double WATER_METRIC_RATIO = 1 / 10.;

    /**
     * One decimal place for metric and two for imperial; both drop trailing zeros, so 3.0 formats
     * as "3".
     */
    private static DecimalFormat dfMetric = new DecimalFormat("#.#");
    private static DecimalFormat dfImperial = new DecimalFormat("#.##");

    public static int IMPERIAL_UNIT_SELECTION = 1;
    public static int METRIC_UNIT_SELECTION = 0;

    public static DecimalFormat getDecimalFormat(Context context) {
        return isMetricSystem(context) ? dfMetric : dfImperial;
    }

    public static String getWaterString(Context context, double cl) {
        // Always uses the one-decimal metric format, whichever unit system is active, so 8.46
        // shows as "8.5".
        String value = dfMetric.format(getWaterValue(context, cl));

        if (value.endsWith(".0")) {
            value = value.replace(".0", "");
        }

        return value;
    }

    public static double getWaterValue(Context context, double cl) {
        return cl * (isMetricSystem(context) ? WATER_METRIC_RATIO : WATER_IMPERIAL_RATIO);
    }

    public static String getWaterSuffix(Context context) {
        return isMetricSystem(context) ? WATER_METRIC_UNIT : WATER_IMPERIAL_UNIT;
    }

    public static String getSmallWeightSuffix(Context context) {
        return isMetricSystem(context) ? SMALL_WEIGHT_METRIC_UNIT : SMALL_WEIGHT_IMPERIAL_UNIT;
    }

    public static String getBigWeightSuffix(Context context) {
        return isMetricSystem(context) ? BIG_WEIGHT_METRIC_UNIT : BIG_WEIGHT_IMPERIAL_UNIT;
    }

    public static String getSmallWeightToGramsString(Context context, double weight) {
        String value = getDecimalFormat(context).format(getSmallWeightToGrams(context, weight));

        if (value.endsWith(".0")) {
            value = value.replace(".0", "");
        }

        return value;
    }

    public static String getBigWeightToGramsString(Context context, double weight) {
        String value = getDecimalFormat(context).format(getBigWeightToGrams(context, weight));

        if (value.endsWith(".0")) {
            value = value.replace(".0", "");
        }

        return value;
    }

    public static String getSmallWeightValueString(Context context, double grams) {
        // Negative grams are clamped to 0, so no negative weight is shown.
        if (grams < 0) {
            grams = 0;
        }
        // Example: 100 g shows as "3.53" in imperial (100 / 28.35 = 3.527) and "100" in metric.
        String value = getDecimalFormat(context).format(getSmallWeightValue(context, grams));
        if (value.endsWith(".0")) {
            value = value.replace(".0", "");
        }
        return value;
    }

    public static String getBigWeightValueString(Context context, double grams) {
        if (grams < 0) {
            grams = 0;
        }
        String value = getDecimalFormat(context).format(getBigWeightValue(context, grams));
        if (value.endsWith(".0")) {
            value = value.replace(".0", "");
        }
        return value;
    }


    public static int getSmallWeightToGrams(Context context, double value) {
        // Truncated toward zero when cast to int: 2 oz gives 56.7, which becomes 56 g.
        return (int) (value * (isMetricSystem(context)
                ? SMALL_WEIGHT_METRIC_RATIO
                : SMALL_WEIGHT_IMPERIAL_UK_RATIO));
    }

    public static int getBigWeightToGrams(Context context, double value) {
        // 1.5 Lb gives 680.385, which becomes 680 g; 1.5 Kg gives 1500 g.
        return (int) (value *
                (isMetricSystem(context) ? BIG_WEIGHT_METRIC_RATIO : BIG_WEIGHT_IMPERIAL_UK_RATIO));
    }

    public static double getSmallWeightValue(Context context, double grams) {
        return grams
                / (isMetricSystem(context) ? SMALL_WEIGHT_METRIC_RATIO : SMALL_WEIGHT_IMPERIAL_UK_RATIO);
    }

    public static double getBigWeightValue(Context context, double grams) {
        // 2500 g gives 2.5 Kg, or 5.51 Lb after imperial formatting.
        return grams / (isMetricSystem(context) ?
                BIG_WEIGHT_METRIC_RATIO : BIG_WEIGHT_IMPERIAL_UK_RATIO);
    }

    public static boolean isMetricSystem(Context context) {
        // Delegates to PrefsUtil, which reads SharedPreferences on every call; nothing is cached
        // here.
        return PrefsUtil.getUseMetricSystem(context);
    }
}
