package com.zaltavex.home.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One meal of a cat. Sorts by time, oldest first.
 */
public class PetTracking implements Comparable<PetTracking> {

    /**
     * Epoch seconds.
     */
    private int time;
    /**
     * Grams.
     */
    private int food;
    private int water;

    /**
     * "time" is required; food and water default to 0.
     */
    public PetTracking(JSONObject jsonObject) throws JSONException {
        time = jsonObject.getInt("time");
        food = jsonObject.optInt("food");
        water = jsonObject.optInt("water");
    }

    public int getTime() {
        return time;
    }

    public int getFood() {
        return food;
    }

    public int getWater() {
        return water;
    }

    @Override
    public int compareTo(PetTracking o) {
        return Integer.compare(time, o.time);
    }
}
