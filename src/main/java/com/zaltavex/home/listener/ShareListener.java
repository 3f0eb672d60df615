package com.zaltavex.home.listener;

/**
 * Answer to a share invitation.
 */
public interface ShareListener {

    void onAccept();

    void onDecline();
}
