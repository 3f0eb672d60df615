/*
 * Holds one on-demand feeding rule that links a catspad value and a cat value to a food limit, an
 * amount, a delay and an on/off flag. It can be built from a JSON object, turned back into JSON
 * for sending, passed between Android components as a Parcel, or made with default values by
 * getDefault. The Parcel constructor and writeToParcel must keep the same field order.
 */
package com.zaltavex.home.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class FoodPlanningOnDemand implements Parcelable {

    /**
     * Android calls this CREATOR to rebuild instances from a Parcel. It hands the Parcel to the
     * private constructor below.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public FoodPlanningOnDemand createFromParcel(Parcel source) {
            return new FoodPlanningOnDemand(source);
        }

        @Override
        public FoodPlanningOnDemand[] newArray(int size) {
            return new FoodPlanningOnDemand[size];
        }
    };

    private int id;
    private int cat;
    private int catspad;
    private int foodLimit;
    private int amount;
    private int delay;
    private boolean status;

    public FoodPlanningOnDemand() {

    }

    /**
     * getInt and getBoolean throw JSONException when their key is missing or cannot be coerced, so
     * every key except "delay" is required. optInt turns a missing delay into 0. For example,
     * {"id":3,"cat":1,"catspad":2,"food_limit":75,"amount":10,"status":true} gives delay 0.
     */
    public FoodPlanningOnDemand(JSONObject jsonObject) throws JSONException {
        setId(jsonObject.getInt("id"));
        setCat(jsonObject.getInt("cat"));
        setCatspad(jsonObject.getInt("catspad"));
        setFoodLimit(jsonObject.getInt("food_limit"));
        setAmount(jsonObject.getInt("amount"));
        setDelay(jsonObject.optInt("delay"));
        setStatus(jsonObject.getBoolean("status"));
    }

    /**
     * The fields are read in exactly the order writeToParcel wrote them. Reordering either side
     * would silently shift values between fields.
     */
    private FoodPlanningOnDemand(Parcel source) {
        this.id = source.readInt();
        this.cat = source.readInt();
        this.catspad = source.readInt();
        this.foodLimit = source.readInt();
        this.amount = source.readInt();
        this.delay = source.readInt();
        // The flag travels as an int. Only 1 reads back as true.
        this.status = source.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(cat);
        dest.writeInt(catspad);
        dest.writeInt(foodLimit);
        dest.writeInt(amount);
        dest.writeInt(delay);
        dest.writeInt(status ? 1 : 0);
    }

    /**
     * The key "id" is left out, so parsing this output with the JSON constructor would throw. The
     * limit is written under "food_limit", the same key the JSON constructor reads.
     */
    public JSONObject toJsonObject() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("cat", cat);
        jsonObject.put("catspad", catspad);
        jsonObject.put("food_limit", foodLimit);
        jsonObject.put("amount", amount);
        jsonObject.put("delay", delay);
        jsonObject.put("status", status);
        return jsonObject;
    }

    /**
     * Only catspad and cat come from the caller. For example, getDefault(4, 7) gives catspad 4,
     * cat 7, foodLimit 75, amount 10 and status true, with id and delay left at 0.
     */
    public static FoodPlanningOnDemand getDefault(int catspad, int cat) {
        final FoodPlanningOnDemand foodPlanningOnDemand = new FoodPlanningOnDemand();
        foodPlanningOnDemand.setCatspad(catspad);
        foodPlanningOnDemand.setCat(cat);
        foodPlanningOnDemand.setFoodLimit(75);
        foodPlanningOnDemand.setAmount(10);
        foodPlanningOnDemand.setStatus(true);
        return foodPlanningOnDemand;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCat() {
        return cat;
    }

    public void setCat(int cat) {
        this.cat = cat;
    }

    public int getCatspad() {
        return catspad;
    }

    public void setCatspad(int catspad) {
        this.catspad = catspad;
    }

    public int getFoodLimit() {
        return foodLimit;
    }

    public void setFoodLimit(int foodLimit) {
        this.foodLimit = foodLimit;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "FoodPlanningOnDemand{" +
                "id=" + id +
                ", cat=" + cat +
                ", catspad=" + catspad +
                ", foodLimit=" + foodLimit +
                ", amount=" + amount +
                ", delay=" + delay +
                ", status=" + status +
                '}';
    }
}
