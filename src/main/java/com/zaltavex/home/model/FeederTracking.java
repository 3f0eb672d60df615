package com.zaltavex.home.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One food drop of a feeder. Sorts by time, oldest first.
 */
public class FeederTracking implements Comparable<FeederTracking> {

    public static final int STATUS_OK = 0;
    public static final int STATUS_TIMEOUT = 1;
    public static final int STATUS_UNCLIPPED = 2;
    public static final int STATUS_BLOCKAGE = 3;

    /**
     * Epoch seconds.
     */
    private int time;
    /**
     * Grams.
     */
    private int food;
    private int status;
    private int foodMode;

    /**
     * "time" is required; the others default to 0, which is STATUS_OK for the status.
     */
    public FeederTracking(JSONObject jsonObject) throws JSONException {
        time = jsonObject.getInt("time");
        food = jsonObject.optInt("food");
        status = jsonObject.optInt("status");
        foodMode = jsonObject.optInt("food_mode");
    }

    public int getTime() {
        return time;
    }

    public int getFood() {
        return food;
    }

    public int getStatus() {
        return status;
    }

    public int getFoodMode() {
        return foodMode;
    }

    @Override
    public int compareTo(FeederTracking o) {
        return Integer.compare(time, o.time);
    }
}
