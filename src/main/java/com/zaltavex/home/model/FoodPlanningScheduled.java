/*
 * Holds one scheduled feeding for a catspad value, with a time string, an amount, a name and an
 * on/off flag. It is built from JSON, written back to JSON, carried across Android components as a
 * Parcel, and sorted by its time string through compareTo.
 */
package com.zaltavex.home.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class FoodPlanningScheduled implements Comparable<FoodPlanningScheduled>, Parcelable {

    public static final int MINIMUM_DAILY_QUANTITY = 15;
    public static final int ALERT_DAILY_QUANTITY = 50;

    public static final Creator CREATOR = new Creator() {
        @Override
        public FoodPlanningScheduled createFromParcel(Parcel source) {
            return new FoodPlanningScheduled(source);
        }

        @Override
        public FoodPlanningScheduled[] newArray(int size) {
            return new FoodPlanningScheduled[size];
        }
    };

    private int id;
    private int catspad;
    private String time;
    private int amount;
    private String name;
    private boolean status;

    public FoodPlanningScheduled() {
    }

    /**
     * getInt, getString and getBoolean throw JSONException when their key is missing or cannot be
     * coerced, so all six keys, including "id", are required here.
     */
    public FoodPlanningScheduled(JSONObject jsonObject) throws JSONException {
        setId(jsonObject.getInt("id"));
        setCatspad(jsonObject.getInt("catspad"));
        setTime(jsonObject.getString("time"));
        setAmount(jsonObject.getInt("amount"));
        setName(jsonObject.getString("name"));
        setStatus(jsonObject.getBoolean("status"));
    }

    /**
     * The read order must mirror writeToParcel exactly. The strings go through writeString and
     * readString, so a null time or name comes back as null.
     */
    private FoodPlanningScheduled(Parcel source) {
        this.id = source.readInt();
        this.catspad = source.readInt();
        this.time = source.readString();
        this.amount = source.readInt();
        this.name = source.readString();
        this.status = source.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(catspad);
        dest.writeString(time);
        dest.writeInt(amount);
        dest.writeString(name);
        dest.writeInt(status ? 1 : 0);
    }

    /**
     * The key "id" is omitted, so parsing this output with the JSON constructor would throw.
     * Passing a null value to JSONObject.put removes the key, so a null time or name leaves that
     * key out.
     */
    public JSONObject toJsonObject() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("catspad", catspad);
        jsonObject.put("time", time);
        jsonObject.put("amount", amount);
        jsonObject.put("name", name);
        jsonObject.put("status", status);
        return jsonObject;
    }

    public int getCatspad() {
        return catspad;
    }

    public void setCatspad(int catspad) {
        this.catspad = catspad;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Orders entries by plain string comparison of time, which is chronological only when times
     * share a fixed, zero-padded format. For example, "08:30" sorts before "18:00", but "9:00"
     * sorts after "10:00" because '9' is greater than '1'. A null time on either side throws
     * NullPointerException.
     */
    @Override
    public int compareTo(FoodPlanningScheduled o) {
        return this.time.compareTo(o.time);
    }

    @Override
    public String toString() {
        return "FoodPlanningScheduled{" +
                "id=" + id +
                ", catspad=" + catspad +
                ", time='" + time + '\'' +
                ", amount=" + amount +
                ", name='" + name + '\'' +
                ", status=" + status +
                '}';
    }
}
