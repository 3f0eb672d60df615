package com.zaltavex.home.listener;

import com.zaltavex.home.model.Aggregate;

import java.util.List;

/**
 * Result of AggregateUtil.getAggregateList, for the chart helpers.
 */
public interface AggregateListListener {

    void onGetList(List<Aggregate> list);

    void onError(String error);
}
