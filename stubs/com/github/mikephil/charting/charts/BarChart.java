// Stand-in for MPAndroidChart's BarChart (com.github.mikephil.charting.charts.BarChart): a plain View that keeps the
// data and settings it is given, draws one plain bar per entry with the x labels under them, and shows the marker
// over a tapped bar.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * Unlike the library's chart, this stub draws no y axis lines or labels and does not scroll or
 * drag; a touch changes only the highlight.
 */
public class BarChart extends View {

    private BarData data;
    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.BLACK;
    // Kept only: the stand-in neither zooms nor draws a description.
    private boolean pinchZoom = false;
    private boolean doubleTapToZoomEnabled = true;
    private String description;
    private boolean drawMarkers = true;
    private MarkerView marker;
    private Highlight highlight;
    // 0..1, the share of each bar's height drawn while animateY runs
    private float phaseY = 1f;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // x range shown and highest y, set by computeRange
    private float fromX;
    private float toX;
    private float maxY;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
    }

    public void setNoDataText(String noDataText) {
        this.noDataText = noDataText;
        invalidate();
    }

    public void setNoDataTextColor(int noDataTextColor) {
        this.noDataTextColor = noDataTextColor;
        invalidate();
    }

    public void setData(BarData data) {
        this.data = data;
        highlight = null;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    public BarData getBarData() {
        return data;
    }

    public void clear() {
        data = null;
        highlight = null;
        invalidate();
    }

    public void setPinchZoom(boolean pinchZoom) {
        this.pinchZoom = pinchZoom;
    }

    public void setDoubleTapToZoomEnabled(boolean doubleTapToZoomEnabled) {
        this.doubleTapToZoomEnabled = doubleTapToZoomEnabled;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDrawMarkers(boolean drawMarkers) {
        this.drawMarkers = drawMarkers;
        invalidate();
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
        invalidate();
    }

    /**
     * Grows the bars from zero to their height in durationMillis.
     */
    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(animation -> {
            phaseY = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * Places the bars of the data sets side by side: group i covers x from fromX + i * groupWidth,
     * where groupWidth = sets * (barWidth + barSpace) + groupSpace, and each bar sits in it after
     * half the group space and half a bar space. Moves the entries themselves.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        // With no data set this throws a NullPointerException, and with a single data set it
        // groups without complaint; the library's chart throws a RuntimeException in both cases.
        float barWidth = data.getBarWidth();
        int setCount = data.getDataSetCount();
        float groupWidth = setCount * (barWidth + barSpace) + groupSpace;
        int maxEntryCount = 0;
        for (int s = 0; s < setCount; s++) {
            maxEntryCount = Math.max(maxEntryCount, data.getDataSetByIndex(s).getEntryCount());
        }
        for (int i = 0; i < maxEntryCount; i++) {
            float x = fromX + i * groupWidth + groupSpace / 2f;
            for (int s = 0; s < setCount; s++) {
                BarDataSet set = data.getDataSetByIndex(s);
                x += barSpace / 2f;
                if (i < set.getEntryCount()) {
                    set.getEntryForIndex(i).setX(x + barWidth / 2f);
                }
                x += barWidth + barSpace / 2f;
            }
        }
        invalidate();
    }

    /**
     * Sets fromX/toX (the axis minimum and maximum when set, otherwise the outer bar edges) and
     * maxY. Returns false when there is nothing to draw.
     */
    private boolean computeRange() {
        if (data == null) {
            return false;
        }
        float minEntryX = Float.MAX_VALUE;
        float maxEntryX = -Float.MAX_VALUE;
        maxY = 0f;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            BarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                minEntryX = Math.min(minEntryX, e.getX());
                maxEntryX = Math.max(maxEntryX, e.getX());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (minEntryX > maxEntryX) {
            return false;
        }
        float halfBar = data.getBarWidth() / 2f;
        fromX = xAxis.isAxisMinCustom() ? xAxis.getAxisMinimum() : minEntryX - halfBar;
        toX = xAxis.isAxisMaxCustom() ? xAxis.getAxisMaximum() : maxEntryX + halfBar;
        if (maxY <= 0f) {
            maxY = 1f;
        }
        return toX > fromX;
    }

    private float pixelX(float x) {
        return (x - fromX) / (toX - fromX) * getWidth();
    }

    private float pixelY(float y) {
        // The y scale here always runs from zero at the bar bottom up to the highest entry, so
        // negative bars reach below the bars' baseline; the library's left axis takes its minimum
        // from the data.
        return getBarBottom() - y / maxY * getBarBottom();
    }

    // bars end above the label row
    private float getBarBottom() {
        return getHeight() - paint.getTextSize() * 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!computeRange()) {
            if (data == null) {
                paint.setColor(noDataTextColor);
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            }
            return;
        }

        float halfBar = data.getBarWidth() / 2f;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            BarDataSet set = data.getDataSetByIndex(s);
            paint.setColor(set.getColor());
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                canvas.drawRect(pixelX(e.getX() - halfBar), pixelY(e.getY() * phaseY),
                        pixelX(e.getX() + halfBar), pixelY(0f), paint);
            }
        }

        // one label per granularity step, under the step or centred between two steps
        paint.setColor(xAxis.getTextColor());
        ValueFormatter formatter = xAxis.getValueFormatter();
        float step = xAxis.getGranularity() > 0f ? xAxis.getGranularity() : 1f;
        float shift = xAxis.isCenterAxisLabelsEnabled() ? step / 2f : 0f;
        float labelY = getHeight() - paint.getTextSize() / 2f;
        for (float value = (float) Math.ceil(fromX / step) * step + shift; value <= toX; value += step) {
            String label = formatter != null ? formatter.getFormattedValue(value) : String.valueOf(value);
            canvas.drawText(label, pixelX(value), labelY, paint);
        }

        if (drawMarkers && marker != null && highlight != null
                && highlight.getDataSetIndex() < data.getDataSetCount()) {
            BarDataSet set = data.getDataSetByIndex(highlight.getDataSetIndex());
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                if (e.getX() == highlight.getX()) {
                    marker.refreshContent(e, highlight);
                    MPPointF offset = marker.getOffset();
                    canvas.save();
                    canvas.translate(pixelX(e.getX()) + offset.x, pixelY(e.getY()) + offset.y);
                    marker.draw(canvas);
                    canvas.restore();
                    break;
                }
            }
        }
    }

    /**
     * A tap on a bar highlights it (its marker is drawn); a tap on the highlighted bar or beside
     * the bars removes the highlight.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!computeRange()) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float halfBar = data.getBarWidth() / 2f;
            Highlight touched = null;
            for (int s = 0; s < data.getDataSetCount() && touched == null; s++) {
                BarDataSet set = data.getDataSetByIndex(s);
                for (int i = 0; i < set.getEntryCount(); i++) {
                    BarEntry e = set.getEntryForIndex(i);
                    // The hit test reads only the tap's x and needs it inside a bar's width; the
                    // library's chart picks the nearest value within a distance, so there a tap
                    // beside a bar can still select it.
                    if (event.getX() >= pixelX(e.getX() - halfBar) && event.getX() <= pixelX(e.getX() + halfBar)) {
                        touched = new Highlight(e.getX(), s);
                        break;
                    }
                }
            }
            if (touched != null && highlight != null && touched.getX() == highlight.getX()
                    && touched.getDataSetIndex() == highlight.getDataSetIndex()) {
                touched = null;
            }
            highlight = touched;
            invalidate();
        }
        return true;
    }
}
