/*
 * Compound view of four tappable icons that picks one of four brightness levels (0, 26, 54 or 80)
 * and lights icons 2 to 4 as a bar up to the chosen level. Each tap goes through setBrightness,
 * which stores the level, reports it to the listener and redraws.
 */
package com.zaltavex.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zaltavex.home.R;
import com.zaltavex.home.listener.SelectListener;

public class BrightnessView extends LinearLayout {

    private ImageView brightness1;
    private ImageView brightness2;
    private ImageView brightness3;
    private ImageView brightness4;

    private int brightness;

    private SelectListener selectListener;

    public BrightnessView(Context context) {
        super(context);
        init(null);
    }

    public BrightnessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public BrightnessView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public BrightnessView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_brightness, this);

        brightness1 = findViewById(R.id.brightness_1);
        brightness2 = findViewById(R.id.brightness_2);
        brightness3 = findViewById(R.id.brightness_3);
        brightness4 = findViewById(R.id.brightness_4);

        // The first icon selects 0. display never changes its image, so it keeps the drawable from
        // the layout.
        brightness1.setOnClickListener(v -> setBrightness(0));
        brightness2.setOnClickListener(v -> setBrightness(26));
        brightness3.setOnClickListener(v -> setBrightness(54));
        brightness4.setOnClickListener(v -> setBrightness(80));

        display();
    }

    /**
     * Each icon turns on once the level reaches its threshold, so 54 lights icons 2 and 3 and
     * leaves 4 off. Values between the levels work too: 60 gives the same picture as 54.
     */
    private void display() {
        brightness2.setImageResource(brightness >= 26 ? R.drawable.brightness2_on : R.drawable.brightness2_off);
        brightness3.setImageResource(brightness >= 54 ? R.drawable.brightness3_on : R.drawable.brightness3_off);
        brightness4.setImageResource(brightness >= 80 ? R.drawable.brightness4_on : R.drawable.brightness4_off);
    }

    /**
     * The listener fires on calls from code as well as on taps.
     */
    public void setBrightness(int brightness) {
        this.brightness = brightness;
        if (selectListener != null) {
            selectListener.onSelect(brightness);
        }
        display();
    }

    public void setOnBrightnessChangeListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }
}
