/*
 * Slider for a duration between a minimum and a maximum, 0 to 120 by default, shown through
 * DateUtil.minutesToFormat. Each bar move maps the 0 to 100 position onto the range and rounds the
 * result up to a multiple of 5. setValue only moves the bar and relies on that callback to update
 * the value and the label.
 */
package com.zaltavex.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zaltavex.home.R;
import com.zaltavex.home.util.DateUtil;

public class SeekTimeView extends LinearLayout {

    private SeekBar timeSeekBar;
    private int minTime = 0;
    private int maxTime = 120;
    private int timeValue = 0;
    private TextView valueTextView;

    public SeekTimeView(Context context) {
        super(context);
        init(null);
    }

    public SeekTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SeekTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public SeekTimeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_seek_food, this);

        valueTextView = findViewById(R.id.value_text);

        timeSeekBar = findViewById(R.id.food_seekbar);
        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example with range 0 to 120: progress 33 gives 39, which is rounded up to 40.
                timeValue = ((timeSeekBar.getProgress() * (maxTime - minTime) / 100) + minTime);
                timeValue = roundUp(timeValue);

                display();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        display();
    }

    // Rounds up to the next multiple of 5
    int roundUp(int value) {
        // With integer division, 41 becomes 45, 40 stays 40 and 0 stays 0.
        return ((value + 4) / 5) * 5;
    }

    /**
     * Clamps timeValue only. The bar position is unchanged until the next move.
     */
    public void setMinMax(int minTime, int maxTime) {
        this.minTime = minTime;
        this.maxTime = maxTime;
        if (timeValue < minTime) {
            timeValue = minTime;
        }
        if (timeValue > maxTime) {
            timeValue = maxTime;
        }
        display();
    }

    private void display() {
        valueTextView.setTextSize(20);
        valueTextView.setText(DateUtil.minutesToFormat(timeValue));
    }

    /**
     * Only the bar maximum changes, and this view has no unlimited label: position 101 on range 0
     * to 120 maps to 121 and is shown as 125.
     */
    public void setUnlimitedEnable(boolean unlimitedEnable) {
        if (unlimitedEnable) {
            timeSeekBar.setMax(101);
        } else {
            timeSeekBar.setMax(100);
        }
    }

    public int getValue() {
        return timeValue;
    }

    public void setValue(int progression) {
        int min = minTime;
        int max = maxTime;
        // Truncating inverse: 37 on range 0 to 120 gives progress 30, which the listener maps to
        // 36 and rounds up to 40. If the bar is already at that position, no callback runs and
        // timeValue keeps its old value.
        double value = (progression - min) * 100d / (max - min);
        timeSeekBar.setProgress((int) value);
    }
}
