// Stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting.components.YAxis): the stand-in chart draws no
// y axis (its bars always start at zero), it only keeps the settings.
package com.github.mikephil.charting.components;

public class YAxis {

    private boolean enabled = true;
    private float axisMinimum;
    private boolean drawLabels = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAxisMinimum(float axisMinimum) {
        this.axisMinimum = axisMinimum;
    }

    public void setDrawLabels(boolean drawLabels) {
        this.drawLabels = drawLabels;
    }
}
