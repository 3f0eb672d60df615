package com.zaltavex.home.listener;

import com.zaltavex.home.model.Aggregate;

/**
 * Result of AggregateUtil.getAggregate7 / getAggregateToday. onGet receives null when the server
 * has no aggregate for the range, and onError may receive null (a 404).
 */
public interface AggregateListener {

    void onGet(Aggregate aggregate);

    void onError(String error);
}
