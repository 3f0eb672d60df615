/*
 * Slider for a food amount between a minimum and a maximum, shown in the user's small weight unit,
 * with an optional extra step at the top that means unlimited. Ranges wider than 100 switch to a
 * 200-step bar that rounds, and that snaps to the amount passed to setValue. Each bar move
 * recomputes foodValue, redraws the label and reports the amount to the listener. getValue returns
 * the amount, or 500 at the unlimited step.
 */
package com.zaltavex.home.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zaltavex.home.R;
import com.zaltavex.home.listener.SelectListener;
import com.zaltavex.home.util.UnitUtil;

public class SeekFoodView extends LinearLayout {

    private SeekBar foodSeekBar;
    /**
     * Default range is 5 to 15, used until setMinMax is called.
     */
    private int minDistribution = 5;
    private int maxDistribution = 15;
    private int foodValue = 5;
    /**
     * Amount last passed to setValue, used as the snap target in big mode.
     */
    private int initialValue;
    /**
     * True when the range is wider than 100, which gives the bar 200 steps instead of 100.
     */
    private boolean isBig = false;
    private boolean unlimitedEnable;
    private TextView valueTextView;
    private SelectListener progressListener;

    public SeekFoodView(Context context) {
        super(context);
        init(null);
    }

    public SeekFoodView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SeekFoodView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public SeekFoodView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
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
                // Linear map with integer truncation: range 5 to 15 at progress 50 gives
                // 50*10/100+5 = 10. In big mode the line below replaces this value.
                foodValue = (foodSeekBar.getProgress() * (maxDistribution - minDistribution) / 100) + minDistribution;

                if (isBig) {
                    // Half-step scale with rounding: range 0 to 300 at progress 101 gives
                    // round(151.5) = 152.
                    foodValue = (int) Math.round(foodSeekBar.getProgress() * (maxDistribution - minDistribution) / 200.0 + minDistribution);
                    // Snap back to the initial value when within one unit of it
                    boolean standby = foodValue - initialValue < 2 & foodValue - initialValue > -2;
                    if (standby) {
                        foodValue = initialValue;
                    }
                }

                display();

                if (progressListener != null) {
                    progressListener.onSelect(foodValue);
                }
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

    public void setProgressListener(SelectListener progressListener) {
        this.progressListener = progressListener;
        // Reports the current amount at once, so the caller has a value before any bar move.
        if (progressListener != null) {
            progressListener.onSelect(foodValue);
        }
    }

    public void setMinMax(int minDistribution, int maxDistribution) {
        // isBig is set before setUnlimitedEnable so the bar maximum matches the new mode: 201 or
        // 200 when big, otherwise 101 or 100.
        isBig = maxDistribution - minDistribution > 100;
        setUnlimitedEnable(this.unlimitedEnable);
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
        // The top step only exists when unlimited is enabled, because only then is the bar maximum
        // 101 or 201.
        if ((!isBig && foodSeekBar.getProgress() == 101) || (isBig && foodSeekBar.getProgress() == 201)) {
            valueTextView.setTextSize(16);
            valueTextView.setText(R.string.unlimited);
        } else {
            valueTextView.setTextSize(20);
            valueTextView.setText(Html.fromHtml("<b>" + UnitUtil.getSmallWeightValueString(getContext(), foodValue) + "</b>" + UnitUtil.getSmallWeightSuffix(getContext())));
        }
    }

    public void setValue(int progression) {
        this.initialValue = progression;
        int min = minDistribution;
        int max = maxDistribution;
        // Inverse of the bar mapping: range 5 to 15 with amount 10 gives progress 50, and big
        // range 0 to 300 with amount 150 gives 100.
        double value = isBig ? (progression - min) * 200d / (max - min) : (progression - min) * 100d / (max - min);
        // setProgress calls onProgressChanged when the position changes, which recomputes
        // foodValue and notifies the listener before the line below runs.
        foodSeekBar.setProgress((int) value);
        // The bar may not move, or its position may map back to a smaller amount: the amount set is
        // kept, within the range.
        foodValue = Math.max(min, Math.min(max, progression));
        display();
    }

    public void setUnlimitedEnable(boolean unlimitedEnable) {
        this.unlimitedEnable = unlimitedEnable;
        if (unlimitedEnable) {
            foodSeekBar.setMax(isBig ? 201 : 101);
        } else {
            foodSeekBar.setMax(isBig ? 200 : 100);
        }
    }

    public int getValue() {
        // The unlimited step (101 or 201) is reported as 500.
        return (!isBig && foodSeekBar.getProgress() == 101) || (isBig && foodSeekBar.getProgress() == 201) ? 500 : foodValue;
    }
}
