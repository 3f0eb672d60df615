/*
 * Realm-stored form of a schedule, keyed by catspad, so at most one schedule per catspad value is
 * kept. Columns use snake_case names through @RealmField. toWaterPlanningScheduled copies all six
 * fields into a new WaterPlanningScheduled, and unlike the JSON form it keeps timeRemaining.
 */
package com.zaltavex.home.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

public class WaterPlanningScheduledRealm extends RealmObject {

    /**
     * As the primary key, catspad identifies the single stored schedule for that value.
     */
    @PrimaryKey
    private int catspad;
    @RealmField("start_time")
    private String startTime;
    @RealmField("time_remaining")
    private String timeRemaining;
    @RealmField("end_time")
    private String endTime;
    @RealmField("mode")
    private int mode;
    @RealmField("frequency")
    private int frequency;

    /**
     * Realm needs this no-argument constructor. Unlike the plain class, the fields here have no
     * defaults.
     */
    public WaterPlanningScheduledRealm() {
    }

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

    /**
     * The copy overwrites the plain object's defaults. A record whose startTime was never set
     * yields a null startTime, not "08:00:00".
     */
    public WaterPlanningScheduled toWaterPlanningScheduled(){
        WaterPlanningScheduled waterPlanningScheduled = new WaterPlanningScheduled();
        waterPlanningScheduled.setCatspad(this.catspad);
        waterPlanningScheduled.setStartTime(this.startTime);
        waterPlanningScheduled.setTimeRemaining(this.timeRemaining);
        waterPlanningScheduled.setEndTime(this.endTime);
        waterPlanningScheduled.setMode(this.mode);
        waterPlanningScheduled.setFrequency(this.frequency);
        return waterPlanningScheduled;
    }
}
