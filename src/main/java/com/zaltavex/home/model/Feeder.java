/*
 * Holds one feeder's settings and readings as a mutable bean that is filled from one of two JSON
 * shapes and passed between Android components as a Parcelable. The string constructor reads a
 * compact payload nested under "data" with short uppercase keys and fills only a few reading
 * fields. The JSONObject constructor reads a full record with snake_case keys and fills every
 * field. writeToParcel and the private Parcel constructor must keep the same field order and
 * types. Equality and hashing look only at id, so two instances with different readings still
 * compare equal when their ids match.
 */
package com.zaltavex.home.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Feeder implements Parcelable {

    /**
     * Food mode values. Nothing in this class checks currentFoodMode against them, so any int the
     * JSON carries is stored as given.
     */
    public static final int FOOD_MODE_ONDEMAND = 0;
    public static final int FOOD_MODE_SCHEDULED = 1;
    public static final int FOOD_MODE_CONTINUOUSLY = 2;

    public static final int FEEDER_MODE_OFFLINE = 0;
    public static final int FEEDER_MODE_DEGRADED = 1;
    public static final int FEEDER_MODE_ONLINE = 2;
    public static final int FEEDER_MODE_FLASHING = 3;

    /**
     * Water modes start at 1, so a Feeder built with the no-argument constructor has
     * currentWaterMode 0, which matches neither constant.
     */
    public static final int WATER_MODE_ONDEMAND = 1;
    public static final int WATER_MODE_SCHEDULED = 2;

    /**
     * Used as the fallback capacity in two places: when the JSON has no max_food_level key, and in
     * getMaxFoodLevel when the stored value is zero or negative.
     */
    public static final int MAX_FOOD_LEVEL = 1100;

    public static final int MAX_WATER_LEVEL = 6000;

    public static final int MAX_FOOD_PLATE_LEVEL = 15;

    /**
     * Android calls this to rebuild instances from a Parcel through the private Parcel
     * constructor. newArray only allocates an array of nulls.
     */
    public static final Creator CREATOR = new Creator() {
        public Feeder createFromParcel(Parcel in) {
            return new Feeder(in);
        }

        public Feeder[] newArray(int size) {
            return new Feeder[size];
        }
    };
    private int id;
    private int primaryOwner;
    /**
     * Holds the owners JSON array as raw text rather than parsed ids. For example, [3,7] is stored
     * as the string "[3,7]". It is null when the key is missing or its value is not an array.
     */
    private String owners;
    private String name;
    private int temperature;
    private int foodLevel;
    private int foodPlateLevel;
    private int waterLevel;
    private int ledStatus;
    private int currentFoodMode;
    private int currentWaterMode;
    private int pumpRunningTime;
    private int totalFoodDistributed;
    private int totalWaterDistributed;
    private int averageFoodCost;
    private String color;
    private String foodBrand;
    private String foodType;
    private String timezone;
    private String ssid;
    private int kibblesPricePerKg;
    private int status;
    private boolean warrantyVoid;
    /**
     * Kept separately from the int status field. The full JSON constructor fills both from
     * different keys, and nothing here derives one from the other.
     */
    private boolean isOnline;
    private boolean plate;
    private String productId;
    /**
     * A stored value of 0 means unknown. Read it through getMaxFoodLevel rather than the field, so
     * the fallback applies.
     */
    private int maxFoodLevel;
    private long filterExpiration;

    /**
     * Leaves every field at its Java default: ints 0, strings null, booleans false, and
     * filterExpiration 0L.
     */
    public Feeder(){

    }

    /**
     * Parses a short status message and fills only id, temperature, levels, LED fields and plate.
     * Name, owners, modes and the other fields keep their defaults, so the result is a partial
     * record keyed by id.
     */
    public Feeder(String statusText) throws JSONException {

        // Throws JSONException if the text is not valid JSON or has no "data" object. The id key
        // and the "LED" object are also required, because getInt and getJSONObject throw when they
        // are absent. The opt calls fall back to 0, "" or false.
        JSONObject jsonData = new JSONObject(statusText).getJSONObject("data");
        setId(jsonData.getInt("catspad"));
        setTemperature(jsonData.optInt("TEMP"));
        setFoodLevel(jsonData.optInt("FLVL"));
        setFoodPlateLevel(jsonData.optInt("FLPVL"));
        setWaterLevel(jsonData.optInt("WLVL"));
        // The same LED object is looked up twice, once for intensity and once for colour. A
        // missing LED_COLOR gives an empty string, not null.
        setLedStatus(jsonData.getJSONObject("LED").optInt("LED_INT"));
        setColor(jsonData.getJSONObject("LED").optString("LED_COLOR"));
        setPlate(jsonData.optBoolean("PLATE"));
    }

    /**
     * Required keys are id, name, led_status, product_id, current_food_mode, current_water_mode,
     * color, status and is_online; getX throws JSONException if one is missing or has the wrong
     * type. Every other key is optional and defaults to 0, "" or false.
     */
    public Feeder(JSONObject jsonFeeder) throws JSONException {
        setId(jsonFeeder.getInt("id"));
        setPrimaryOwner(jsonFeeder.optInt("primary_owner"));
        JSONArray jsonArray = jsonFeeder.optJSONArray("owners");
        // JSONArray.toString gives compact JSON text, which is what getOwners later returns.
        setOwners(jsonArray != null ? jsonArray.toString() : null);
        setName(jsonFeeder.getString("name"));
        setTemperature(jsonFeeder.optInt("temperature"));
        setFoodLevel(jsonFeeder.optInt("food_level"));
        setFoodPlateLevel(jsonFeeder.optInt("food_plate_level"));
        setWaterLevel(jsonFeeder.optInt("water_level"));
        setLedStatus(jsonFeeder.getInt("led_status"));
        setProductId(jsonFeeder.getString("product_id"));
        setCurrentFoodMode(jsonFeeder.getInt("current_food_mode"));
        setCurrentWaterMode(jsonFeeder.getInt("current_water_mode"));
        setPumpRunningTime(jsonFeeder.optInt("pump_running_time"));
        setTotalFoodDistributed(jsonFeeder.optInt("total_food_distributed"));
        setTotalWaterDistributed(jsonFeeder.optInt("total_water_distributed"));
        setAverageFoodCost(jsonFeeder.optInt("average_food_cost"));
        setColor(jsonFeeder.getString("color"));
        setFoodBrand(jsonFeeder.optString("food_brand"));
        setFoodType(jsonFeeder.optString("food_type"));
        setSsid(jsonFeeder.optString("ssid"));
        setKibblesPricePerKg(jsonFeeder.optInt("kibbles_price_per_kg"));
        setStatus(jsonFeeder.getInt("status"));
        setOnline(jsonFeeder.getBoolean("is_online"));
        setWarrantyVoid(jsonFeeder.optBoolean("warranty_void"));
        setTimezone(jsonFeeder.optString("timezone"));
        setPlate(jsonFeeder.optBoolean("plate"));
        // A missing key yields 1100. A key present with value 0 stores 0, and the getter still
        // reports 1100.
        setMaxFoodLevel(jsonFeeder.optInt("max_food_level", MAX_FOOD_LEVEL));
        // Defaults to 0L when absent. The value is stored without any unit conversion.
        setFilterExpiration(jsonFeeder.optLong("filter_expiration"));
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Inserting, removing or
     * reordering a line on only one side shifts every later value and corrupts the object.
     * Booleans travel as ints.
     */
    private Feeder(Parcel in) {
        this.id = in.readInt();
        this.primaryOwner = in.readInt();
        this.owners = in.readString();
        this.name = in.readString();
        this.temperature = in.readInt();
        this.foodLevel = in.readInt();
        this.foodPlateLevel = in.readInt();
        this.waterLevel = in.readInt();
        this.ledStatus = in.readInt();
        this.productId = in.readString();
        this.currentFoodMode = in.readInt();
        this.currentWaterMode = in.readInt();
        this.pumpRunningTime = in.readInt();
        this.totalFoodDistributed = in.readInt();
        this.totalWaterDistributed = in.readInt();
        this.averageFoodCost = in.readInt();
        this.color = in.readString();
        this.foodBrand = in.readString();
        this.foodType = in.readString();
        this.ssid = in.readString();
        this.kibblesPricePerKg = in.readInt();
        this.status = in.readInt();
        // Only the int 1 becomes true. writeToParcel writes 1 or 0, so a round trip keeps the
        // value.
        this.isOnline = in.readInt() == 1;
        this.warrantyVoid = in.readInt() == 1;
        this.timezone = in.readString();
        this.plate = in.readInt() == 1;
        this.maxFoodLevel = in.readInt();
        this.filterExpiration = in.readLong();
    }

    public int getPrimaryOwner() {
        return primaryOwner;
    }

    public void setPrimaryOwner(int primaryOwner) {
        this.primaryOwner = primaryOwner;
    }

    public String getOwners() {
        return owners;
    }

    public void setOwners(String owners) {
        this.owners = owners;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public int getFoodPlateLevel() {
        return foodPlateLevel;
    }

    public void setFoodPlateLevel(int foodPlateLevel) {
        this.foodPlateLevel = foodPlateLevel;
    }

    public int getWaterLevel() {
        return waterLevel;
    }

    public void setWaterLevel(int waterLevel) {
        this.waterLevel = waterLevel;
    }

    public int getLedStatus() {
        return ledStatus;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setLedStatus(int ledStatus) {
        this.ledStatus = ledStatus;
    }

    public int getCurrentFoodMode() {
        return currentFoodMode;
    }

    public int getCurrentWaterMode() {
        return currentWaterMode;
    }

    public void setCurrentWaterMode(int currentWaterMode) {
        this.currentWaterMode = currentWaterMode;
    }

    public int getPumpRunningTime() {
        return pumpRunningTime;
    }

    public void setPumpRunningTime(int pumpRunningTime) {
        this.pumpRunningTime = pumpRunningTime;
    }

    public int getTotalFoodDistributed() {
        return totalFoodDistributed;
    }

    public void setTotalFoodDistributed(int totalFoodDistributed) {
        this.totalFoodDistributed = totalFoodDistributed;
    }

    public int getTotalWaterDistributed() {
        return totalWaterDistributed;
    }

    public void setTotalWaterDistributed(int totalWaterDistributed) {
        this.totalWaterDistributed = totalWaterDistributed;
    }

    public int getAverageFoodCost() {
        return averageFoodCost;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setAverageFoodCost(int averageFoodCost) {
        this.averageFoodCost = averageFoodCost;
    }

    public String getFoodBrand() {
        return foodBrand;
    }

    public void setFoodBrand(String foodBrand) {
        this.foodBrand = foodBrand;
    }

    public String getFoodType() {
        return foodType;
    }

    public void setFoodType(String foodType) {
        this.foodType = foodType;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public int getKibblesPricePerKg() {
        return kibblesPricePerKg;
    }

    public void setKibblesPricePerKg(int kibblesPricePerKg) {
        this.kibblesPricePerKg = kibblesPricePerKg;
    }

    public int getStatus() {
        return status;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        this.isOnline = online;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isWarrantyVoid() {
        return warrantyVoid;
    }

    public void setWarrantyVoid(boolean warrantyVoid) {
        this.warrantyVoid = warrantyVoid;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public boolean isPlate() {
        return plate;
    }

    public void setCurrentFoodMode(int currentFoodMode) {
        this.currentFoodMode = currentFoodMode;
    }

    public void setPlate(boolean plate) {
        this.plate = plate;
    }

    /**
     * Returns the stored capacity only when it is positive. For example, a stored 900 returns 900,
     * while a stored 0 or -5 returns MAX_FOOD_LEVEL, 1100.
     */
    public int getMaxFoodLevel() {
        return maxFoodLevel > 0 ? maxFoodLevel : MAX_FOOD_LEVEL;
    }

    public void setMaxFoodLevel(int maxFoodLevel) {
        this.maxFoodLevel = maxFoodLevel;
    }

    public long getFilterExpiration() {
        return filterExpiration;
    }

    public void setFilterExpiration(long filterExpiration) {
        this.filterExpiration = filterExpiration;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here defines the parcel layout that the private Parcel constructor reads
        // back. Booleans are written as 1 or 0 because plain ints are used instead of a boolean
        // writer.
        dest.writeInt(this.id);
        dest.writeInt(this.primaryOwner);
        dest.writeString(this.owners);
        dest.writeString(this.name);
        dest.writeInt(this.temperature);
        dest.writeInt(this.foodLevel);
        dest.writeInt(this.foodPlateLevel);
        dest.writeInt(this.waterLevel);
        dest.writeInt(this.ledStatus);
        dest.writeString(this.productId);
        dest.writeInt(this.currentFoodMode);
        dest.writeInt(this.currentWaterMode);
        dest.writeInt(this.pumpRunningTime);
        dest.writeInt(this.totalFoodDistributed);
        dest.writeInt(this.totalWaterDistributed);
        dest.writeInt(this.averageFoodCost);
        dest.writeString(this.color);
        dest.writeString(this.foodBrand);
        dest.writeString(this.foodType);
        dest.writeString(this.ssid);
        dest.writeInt(this.kibblesPricePerKg);
        dest.writeInt(this.status);
        dest.writeInt(this.isOnline ? 1 : 0);
        dest.writeInt(this.warrantyVoid ? 1 : 0);
        dest.writeString(this.timezone);
        dest.writeInt(this.plate ? 1 : 0);
        // Writes the raw field, not getMaxFoodLevel, so a stored 0 stays 0 after unparceling and
        // the getter's fallback still applies.
        dest.writeInt(this.maxFoodLevel);
        dest.writeLong(this.filterExpiration);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so an instance of a subclass never equals a plain
        // Feeder, even with the same id.
        if (o == null || getClass() != o.getClass()) return false;
        Feeder feeder = (Feeder) o;
        // Only id is compared. A status-built Feeder and a fully parsed Feeder with the same id
        // are equal, so sets and maps keep just one of them.
        return id == feeder.id;
    }

    @Override
    public int hashCode() {
        // Hashes id alone, matching equals, so equal feeders land in the same hash bucket whatever
        // their readings.
        return Objects.hash(id);
    }
}
