package com.zaltavex.home.listener;

/**
 * Tab selected in TabChartView or TabModeView.
 */
public interface TabModeListener {

    void onSelect(int tab);
}
