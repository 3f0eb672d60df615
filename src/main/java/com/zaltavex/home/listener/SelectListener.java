package com.zaltavex.home.listener;

/**
 * Value chosen in a selector view (food amount, brightness, intensity).
 */
public interface SelectListener {

    void onSelect(int value);
}
