// Stand-in for MPAndroidChart's BarData (com.github.mikephil.charting.data.BarData): the data sets of a bar chart
// and the width of their bars, in x units.
package com.github.mikephil.charting.data;

public class BarData {

    private final BarDataSet[] dataSets;
    private float barWidth = 0.85f;

    public BarData(BarDataSet... dataSets) {
        this.dataSets = dataSets;
    }

    public int getDataSetCount() {
        return dataSets.length;
    }

    public BarDataSet getDataSetByIndex(int index) {
        return dataSets[index];
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    public float getBarWidth() {
        return barWidth;
    }
}
