/*
 * Stores one feeder device's state as a Realm database row and turns it into a plain Feeder
 * object. Each field maps to a fixed column name through @RealmField, and id is the primary key.
 * The getters and setters only read and write single fields. toFeeder is the way out of the
 * database layer: it copies every stored field into a new Feeder, so callers can work with the
 * values without holding this Realm-backed object.
 */
package com.zaltavex.home.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * On a managed instance, Realm's generated proxy reads and writes these accessors against the open
 * database, so a managed object has to be used on its Realm's thread while that Realm is open; a
 * write also needs an open transaction.
 */
public class FeederRealm extends RealmObject {

    /**
     * Realm keeps this key unique across stored feeders, so it identifies the row that lookups and
     * updates target.
     */
    @PrimaryKey
    private int id;

    /**
     * The owners are held as one string. This class never splits or checks it, so whatever text is
     * written here reaches Feeder through toFeeder unchanged.
     */
    @RealmField("owners")
    private String owners;
    /**
     * The stored column names are the snake_case strings in these annotations, not the Java field
     * names. A Java field can be renamed freely, but changing an annotation string changes the
     * Realm schema and needs a migration.
     */
    @RealmField("primary_owner")
    private int primaryOwner;

    @RealmField("name")
    private String name;
    @RealmField("temperature")
    private int temperature;
    @RealmField("food_level")
    private int foodLevel;
    @RealmField("food_plate_level")
    private int foodPlateLevel;
    @RealmField("water_level")
    private int waterLevel;
    @RealmField("led_status")
    private int ledStatus;
    @RealmField("product_id")
    private String productId;
    @RealmField("current_food_mode")
    private int currentFoodMode;
    @RealmField("current_water_mode")
    private int currentWaterMode;
    @RealmField("pump_running_time")
    private int pumpRunningTime;
    @RealmField("total_food_distributed")
    private int totalFoodDistributed;
    @RealmField("total_water_distributed")
    private int totalWaterDistributed;
    @RealmField("average_food_cost")
    private int averageFoodCost;

    @RealmField("color")
    private String color;
    @RealmField("food_brand")
    private String foodBrand;
    @RealmField("food_type")
    private String foodType;
    @RealmField("ssid")
    private String ssid;
    @RealmField("kibbles_price_per_kg")
    private int kibblesPricePerKg;
    @RealmField("status")
    private int status;

    /**
     * The column is "is_online", while the accessors are isOnline() and setOnline(), which follow
     * the JavaBean boolean naming pattern rather than the field name.
     */
    @RealmField("is_online")
    private boolean isOnline;
    @RealmField("warranty_void")
    private boolean warrantyVoid;
    @RealmField("timezone")
    private String timezone;

    @RealmField("plate")
    private boolean plate;
    @RealmField("max_food_level")
    private int maxFoodLevel;
    /**
     * This is the only 64-bit field on the entity. toFeeder passes it straight to
     * setFilterExpiration.
     */
    @RealmField("filter_expiration")
    private long filterExpiration;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public void setLedStatus(int ledStatus) {
        this.ledStatus = ledStatus;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getCurrentFoodMode() {
        return currentFoodMode;
    }

    public void setCurrentFoodMode(int currentFoodMode) {
        this.currentFoodMode = currentFoodMode;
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

    public void setAverageFoodCost(int averageFoodCost) {
        this.averageFoodCost = averageFoodCost;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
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

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * This returns the isOnline field. The getter shares the field's name, and setOnline writes
     * the same field.
     */
    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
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

    public void setPlate(boolean plate) {
        this.plate = plate;
    }

    public int getMaxFoodLevel() {
        return maxFoodLevel;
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

    /**
     * Builds a new Feeder and copies all 28 stored fields into it one by one. The result only
     * receives primitive and String values, so changing it never writes back to this row. A field
     * added to this class must also be copied here, or Feeder keeps its own default for it.
     */
    public Feeder toFeeder() {
        final Feeder feeder = new Feeder();
        feeder.setId(id);
        feeder.setPrimaryOwner(primaryOwner);
        feeder.setOwners(owners);
        feeder.setName(name);
        feeder.setTemperature(temperature);
        feeder.setFoodLevel(foodLevel);
        feeder.setFoodPlateLevel(foodPlateLevel);
        feeder.setWaterLevel(waterLevel);
        feeder.setLedStatus(ledStatus);
        feeder.setProductId(productId);
        feeder.setCurrentFoodMode(currentFoodMode);
        feeder.setCurrentWaterMode(currentWaterMode);
        feeder.setPumpRunningTime(pumpRunningTime);
        feeder.setTotalFoodDistributed(totalFoodDistributed);
        feeder.setTotalWaterDistributed(totalWaterDistributed);
        feeder.setAverageFoodCost(averageFoodCost);
        feeder.setColor(color);
        feeder.setFoodBrand(foodBrand);
        feeder.setFoodType(foodType);
        feeder.setSsid(ssid);
        feeder.setKibblesPricePerKg(kibblesPricePerKg);
        feeder.setStatus(status);
        // The isOnline field feeds Feeder's setOnline, matching this class's own accessor naming.
        feeder.setOnline(isOnline);
        feeder.setWarrantyVoid(warrantyVoid);
        feeder.setTimezone(timezone);
        feeder.setPlate(plate);
        feeder.setMaxFoodLevel(maxFoodLevel);
        feeder.setFilterExpiration(filterExpiration);
        return feeder;
    }
}
