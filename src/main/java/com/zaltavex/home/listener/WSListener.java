package com.zaltavex.home.listener;

/**
 * Waiter for one socket message code, registered with FeliwayHome.waitFor. onTimeout is called
 * from a timer thread.
 */
public interface WSListener {

    void onMessage(String message);

    void onError(String error);

    void onTimeout();
}
