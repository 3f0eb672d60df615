package com.zaltavex.home.listener;

/**
 * Changes made in FoodModeScheduledListAdapter: onUpdate when a row's time or amount changed or a
 * row was deleted, onTotalUpdate when a row's status was switched.
 */
public interface UpdateScheduleListener {

    void onUpdate();

    void onTotalUpdate();
}
