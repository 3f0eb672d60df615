// Stand-in for MPAndroidChart's XAxis (com.github.mikephil.charting.components.XAxis): the x range and the labels
// the stand-in chart draws under its bars.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class XAxis {

    /**
     * The enum holds only BOTTOM, while the library's enum also has TOP, BOTH_SIDED, TOP_INSIDE
     * and BOTTOM_INSIDE, and the library's axis defaults to TOP.
     */
    public enum XAxisPosition {
        BOTTOM
    }

    // Labels are always drawn at the bottom, the only position used.
    private XAxisPosition position = XAxisPosition.BOTTOM;
    private float granularity = 1f;
    private int labelCount = 6;
    private int textColor = Color.BLACK;
    private boolean drawGridLines = true;
    private boolean centerAxisLabels = false;
    private boolean axisMinCustom = false;
    private float axisMinimum;
    private boolean axisMaxCustom = false;
    private float axisMaximum;
    private ValueFormatter valueFormatter;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public float getGranularity() {
        return granularity;
    }

    /**
     * The stub chart never reads labelCount and spaces its labels by granularity alone; the
     * library's axis uses the count when placing labels.
     */
    public void setLabelCount(int labelCount) {
        this.labelCount = labelCount;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextColor() {
        return textColor;
    }

    // The stand-in chart draws no grid; the setting is only kept.
    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public void setCenterAxisLabels(boolean centerAxisLabels) {
        this.centerAxisLabels = centerAxisLabels;
    }

    public boolean isCenterAxisLabelsEnabled() {
        return centerAxisLabels;
    }

    public void setAxisMinimum(float axisMinimum) {
        axisMinCustom = true;
        this.axisMinimum = axisMinimum;
    }

    public void resetAxisMinimum() {
        axisMinCustom = false;
    }

    public boolean isAxisMinCustom() {
        return axisMinCustom;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMaximum(float axisMaximum) {
        axisMaxCustom = true;
        this.axisMaximum = axisMaximum;
    }

    public boolean isAxisMaxCustom() {
        return axisMaxCustom;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
