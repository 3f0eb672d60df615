/*
 * These are click names, sent as the click parameter by AnalyticsHelper.logClick.
 */
package com.zaltavex.home.analytics

enum class Click (val value: String) {
    CONNECT("connect"),
    DISCONNECT("disconnect"),
    FEEDER_DROP_FOOD("feeder_drop_food"),
    FEEDER_DROP_WATER("feeder_drop_water"),
}
