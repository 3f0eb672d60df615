package com.zaltavex.home.listener;

/**
 * Called once an action is confirmed or has succeeded.
 */
public interface OkListener {

    void onOk();
}
