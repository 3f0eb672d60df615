package com.zaltavex.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zaltavex.home.R;
import com.zaltavex.home.util.DateUtil;

/**
 * Duration slider in minutes, default 0-120, shown through DateUtil and kept to multiples of 5.
 */
public class SeekTimeView extends LinearLayout {

    private SeekBar foodSeekBar;
    private int minDistribution = 0;
    private int maxDistribution = 120;
    private int foodValue = 0;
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

        foodSeekBar = findViewById(R.id.food_seekbar);
        foodSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Default range, progress 33: 33 * 120 / 100 = 39, rounded up to 40.
                foodValue = ((foodSeekBar.getProgress() * (maxDistribution - minDistribution) / 100) + minDistribution);
                foodValue = roundUp(foodValue);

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
        // 41 gives 45; 45 stays 45.
        return ((value + 4) / 5) * 5;
    }

    /**
     * Clamps foodValue only. The bar position is unchanged until the next move.
     */
    public void setMinMax(int minDistribution, int maxDistribution) {
        this.minDistribution = minDistribution;
        this.maxDistribution = maxDistribution;
        if (foodValue < minDistribution) {
            foodValue = minDistribution;
        }
        if (foodValue > maxDistribution) {
            foodValue = maxDistribution;
        }
        display();
    }

    private void display() {
        valueTextView.setTextSize(20);
        valueTextView.setText(DateUtil.minutesToFormat(foodValue));
    }

    public void setUnlimitedEnable(boolean unlimitedEnable) {
        if (unlimitedEnable) {
            // The extra step maps past max: with 0-120, progress 101 gives 121, then 125.
            foodSeekBar.setMax(101);
        } else {
            foodSeekBar.setMax(100);
        }
    }

    public int getValue() {
        return foodValue;
    }

    /**
     * Truncates: 40 gives 33.33, so the bar goes to 33. Its listener then maps 33 back to 39,
     * rounded up to 40.
     */
    public void setValue(int progression) {
        int min = minDistribution;
        int max = maxDistribution;
        double value = (progression - min) * 100d / (max - min);
        foodSeekBar.setProgress((int) value);
    }
}
