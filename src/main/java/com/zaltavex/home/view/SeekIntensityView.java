/*
 * Percentage slider that maps a 0 to 100 bar onto a configurable intensity range and shows the
 * mapped value as bold text followed by a percent sign. The label follows every move of the bar.
 * The listener is told only when the user releases the thumb, and it gets the value computed
 * during the drag.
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

public class SeekIntensityView extends LinearLayout {

    private SeekBar intensitySeekBar;
    private int minIntensity = 0;
    private int maxIntensity = 100;
    private int intensityValue = 0;
    private TextView valueTextView;
    private SelectListener selectListener;

    public SeekIntensityView(Context context) {
        super(context);
        init(null);
    }

    public SeekIntensityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SeekIntensityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public SeekIntensityView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_seek_food, this);

        valueTextView = findViewById(R.id.value_text);

        intensitySeekBar = findViewById(R.id.food_seekbar);
        intensitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Truncating map: range 20 to 80 at progress 50 gives 50*60/100+20 = 50.
                intensityValue = (progress * (maxIntensity - minIntensity) / 100) + minIntensity;
                valueTextView.setText(Html.fromHtml("<b>" + intensityValue + "</b>%"));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (selectListener != null) {
                    selectListener.onSelect(intensityValue);
                }
            }
        });

        valueTextView.setText(Html.fromHtml("<b>" + intensityValue + "</b>%"));
    }

    /**
     * Clamps the value and the label into the new range. The bar stays where it is until the next
     * move or setValue.
     */
    public void setMinMax(int minIntensity, int maxIntensity) {
        this.minIntensity = minIntensity;
        this.maxIntensity = maxIntensity;
        if (intensityValue < minIntensity) {
            intensityValue = minIntensity;
        }
        if (intensityValue > maxIntensity) {
            intensityValue = maxIntensity;
        }
        valueTextView.setText(Html.fromHtml("<b>" + intensityValue + "</b>%"));
    }

    public void setOnSeekBarChangeListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * Returns the value from the last bar move or setMinMax clamp; it is not recomputed from the
     * bar position.
     */
    public int getValue() {
        return intensityValue;
    }

    public void setValue(int progression) {
        // The inverse map also truncates, so a round trip can lose a unit: range 20 to 80 with 21
        // gives progress 1, which maps back to 20. The value and label update through
        // onProgressChanged only when the position changes, and the listener is not called.
        intensitySeekBar.setProgress((progression - minIntensity) * 100 / (maxIntensity - minIntensity));
    }
}
