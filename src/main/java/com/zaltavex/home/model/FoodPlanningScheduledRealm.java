package com.zaltavex.home.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Database copy of FoodPlanningScheduled. Queries name the Java fields "id" and "catspad".
 */
public class FoodPlanningScheduledRealm extends RealmObject {

    /**
     * Primary key: at most one stored plan per id.
     */
    @PrimaryKey
    private int id;

    @RealmField("catspad")
    private int catspad;
    @RealmField("time")
    private String time;
    @RealmField("amount")
    private int amount;
    @RealmField("name")
    private String name;
    @RealmField("status")
    private boolean status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    /**
     * Copies every column, id included, into a new FoodPlanningScheduled. A column added here must
     * be copied too.
     */
    public FoodPlanningScheduled toFoodPlanningScheduled() {
        final FoodPlanningScheduled foodPlanningScheduled = new FoodPlanningScheduled();
        foodPlanningScheduled.setId(id);
        foodPlanningScheduled.setCatspad(catspad);
        foodPlanningScheduled.setTime(time);
        foodPlanningScheduled.setAmount(amount);
        foodPlanningScheduled.setName(name);
        foodPlanningScheduled.setStatus(status);
        return foodPlanningScheduled;
    }
}
