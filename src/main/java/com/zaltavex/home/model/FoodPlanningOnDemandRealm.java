/*
 * Stores a FoodPlanningOnDemand as a Realm row keyed by id, with one column per field.
 * toFoodPlanningOnDemand copies all seven fields back into a new plain object, including id and
 * delay.
 */
package com.zaltavex.home.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

public class FoodPlanningOnDemandRealm extends RealmObject {

    @PrimaryKey()
    private int id;

    @RealmField("cat")
    private int cat;
    @RealmField("catspad")
    private int catspad;
    /**
     * The column name is camelCase "foodLimit", unlike the JSON key "food_limit" that
     * FoodPlanningOnDemand uses. The two names are independent, and renaming this one changes the
     * schema.
     */
    @RealmField("foodLimit")
    private int foodLimit;
    @RealmField("amount")
    private int amount;
    @RealmField("delay")
    private int delay;
    @RealmField("status")
    private boolean status;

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

    /**
     * Builds a new unmanaged object from the row's values, so later edits to it do not touch the
     * stored row. A field added here must also be copied in this method.
     */
    public FoodPlanningOnDemand toFoodPlanningOnDemand() {
        final FoodPlanningOnDemand foodPlanningOnDemand = new FoodPlanningOnDemand();
        foodPlanningOnDemand.setId(id);
        foodPlanningOnDemand.setCat(cat);
        foodPlanningOnDemand.setCatspad(catspad);
        foodPlanningOnDemand.setFoodLimit(foodLimit);
        foodPlanningOnDemand.setAmount(amount);
        foodPlanningOnDemand.setDelay(delay);
        foodPlanningOnDemand.setStatus(status);
        return foodPlanningOnDemand;
    }
}
