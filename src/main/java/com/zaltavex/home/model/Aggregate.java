package com.zaltavex.home.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Food and water totals and daily averages over one period, for a cat or a feeder. Sorts by time,
 * oldest first.
 */
public class Aggregate implements Comparable<Aggregate> {

    /**
     * Start of the period, in epoch seconds.
     */
    private int time;
    private int sumFood;
    private int sumWater;
    private int averageFood;
    private int averageWater;

    public Aggregate() {

    }

    /**
     * "time" is required; the sums and averages default to 0. Reads the server rows and the
     * output of toJson.
     */
    public Aggregate(JSONObject jsonObject) throws JSONException {
        time = jsonObject.getInt("time");
        sumFood = jsonObject.optInt("sum_food");
        sumWater = jsonObject.optInt("sum_water");
        averageFood = jsonObject.optInt("average_food");
        averageWater = jsonObject.optInt("average_water");
    }

    /**
     * Writes the keys the JSON constructor reads, as text for the preferences.
     */
    public String toJson() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("time", time);
        jsonObject.put("sum_food", sumFood);
        jsonObject.put("sum_water", sumWater);
        jsonObject.put("average_food", averageFood);
        jsonObject.put("average_water", averageWater);
        return jsonObject.toString();
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getSumFood() {
        return sumFood;
    }

    public int getSumWater() {
        return sumWater;
    }

    public int getAverageFood() {
        return averageFood;
    }

    public int getAverageWater() {
        return averageWater;
    }

    @Override
    public int compareTo(Aggregate o) {
        return Integer.compare(time, o.time);
    }
}
