/*
 * Holds one schedule, keyed by a catspad number, with start and end time strings, a mode, a
 * frequency and a time-remaining string. It moves between three forms: a Parcel for passing
 * between Android components, a JSONObject, and a debug string from toString. The Parcel
 * constructor and writeToParcel must keep the same field order. The JSON form carries five fields
 * and leaves out timeRemaining, so a JSON round trip drops that value. The defaults for start, end
 * and frequency only survive the no-argument constructor, because both other constructors
 * overwrite them.
 */
package com.zaltavex.home.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class WaterPlanningScheduled implements Parcelable {
    /**
     * Also the primary key of WaterPlanningScheduledRealm.
     */
    private int catspad;
    /**
     * Time values are free strings; nothing here checks their format.
     */
    private String startTime = "08:00:00";
    private String timeRemaining;
    private String endTime = "23:00:00";
    private int mode;
    private int frequency = 20;

    public static final int MINIMUM_TIME_IN_HOURS = 5;
    /**
     * Derived from the hour constant: 60 * 5 = 300 minutes, so changing the hours moves both
     * values.
     */
    public static final int MINIMUM_TIME_IN_MINUTES = 60 * MINIMUM_TIME_IN_HOURS;

    public WaterPlanningScheduled() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: int, three strings, two ints.
     * Reordering one side alone would put values into the wrong fields.
     */
    private WaterPlanningScheduled(Parcel in) {
        catspad = in.readInt();
        startTime = in.readString();
        timeRemaining = in.readString();
        endTime = in.readString();
        mode = in.readInt();
        frequency = in.readInt();
    }

    /**
     * getString and getInt throw JSONException when a key is missing or cannot be converted, so a
     * partial object is never returned. timeRemaining is not read and stays null.
     */
    public WaterPlanningScheduled(JSONObject jsonObject) throws JSONException {
        setStartTime(jsonObject.getString("start_time"));
        setCatspad(jsonObject.getInt("catspad"));
        setEndTime(jsonObject.getString("end_time"));
        setMode(jsonObject.getInt("mode"));
        setFrequency(jsonObject.getInt("frequency"));
    }

    /**
     * Parcelable requires this static CREATOR to rebuild single objects and arrays from a Parcel.
     */
    public static final Creator<WaterPlanningScheduled> CREATOR = new Creator<WaterPlanningScheduled>() {
        @Override
        public WaterPlanningScheduled createFromParcel(Parcel in) {
            return new WaterPlanningScheduled(in);
        }

        @Override
        public WaterPlanningScheduled[] newArray(int size) {
            return new WaterPlanningScheduled[size];
        }
    };

    public int getCatspad() {
        return catspad;
    }

    public void setCatspad(int catspad) {
        this.catspad = catspad;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getTimeRemaining() {
        return timeRemaining;
    }

    public void setTimeRemaining(String timeRemaining) {
        this.timeRemaining = timeRemaining;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(catspad);
        dest.writeString(startTime);
        dest.writeString(timeRemaining);
        dest.writeString(endTime);
        dest.writeInt(mode);
        dest.writeInt(frequency);
    }

    /**
     * Uses the same five keys the JSON constructor reads, so those fields survive a round trip.
     * timeRemaining is not written.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("start_time", startTime);
        jsonObject.put("catspad", catspad);
        jsonObject.put("end_time", endTime);
        jsonObject.put("mode", mode);
        jsonObject.put("frequency", frequency);

        return jsonObject;
    }

    @Override
    public String toString() {
        return "WaterPlanningScheduled{" +
                "catspad=" + catspad +
                ", startTime='" + startTime + '\'' +
                ", timeRemaining='" + timeRemaining + '\'' +
                ", endTime='" + endTime + '\'' +
                ", mode=" + mode +
                ", frequency=" + frequency +
                '}';
    }
}
