/*
 * Circular gauge that shows an amount as a percentage of a maximum on a ProgressBar, with the
 * amount written in the middle in water or small-weight units. XML attributes set the maximum and
 * a color variant, which picks the drawables, the icon and the unit formatting. setValue and
 * setMax both recompute the percentage in display. animate replays the fill from 0 up to the
 * percentage stored there, so it should come after setValue.
 */
package com.zaltavex.home.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.zaltavex.home.R;
import com.zaltavex.home.animation.ProgressBarAnimation;
import com.zaltavex.home.util.UnitUtil;

public class CircleProgressView extends RelativeLayout {

    private TextView text;
    private ImageView icon;

    /**
     * Raw amount passed to setValue, before it is scaled to a percentage.
     */
    private int value;
    private int maxCircle;
    /**
     * Percentage last computed by display, used as the end point of the animation.
     */
    private int progress;

    private Color color;
    private ProgressBar progressForeground;
    private ProgressBar progressBackground;

    public CircleProgressView(Context context) {
        super(context);
        init(null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    public enum Color {FOOD_STOCK, FOOD_BOWL, WATER_STOCK}

    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_circle_progress, this);

        progressForeground = findViewById(R.id.circle_progress_bar);
        progressBackground = findViewById(R.id.circle_progress_background);
        icon = findViewById(R.id.circle_icon);
        text = findViewById(R.id.circle_text);

        if (attrs != null) {
            // Read from the app namespace as a plain int with a default of 100. Without attrs the
            // field stays 0 until display replaces it with 50.
            maxCircle = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "circle_max", 100);
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CircleProgressView);
            // The ordinal comes from attribute index 0 of R.styleable.CircleProgressView, so the
            // Color constant order must match that attribute's values. Unset means FOOD_STOCK.
            this.color = Color.values()[a.getInt(R.styleable.CircleProgressView_a0, 0)];
            a.recycle();

            // FOOD_BOWL falls through to default and keeps the drawables and icon defined in the
            // layout.
            switch (color) {
                case FOOD_STOCK:
                    progressForeground.setProgressDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.circle_progress_foreground_food_stock, null));
                    progressBackground.setProgressDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.circle_progress_background_food_stock, null));
                    icon.setImageResource(R.drawable.food);
                    break;
                case WATER_STOCK:
                    progressForeground.setProgressDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.circle_progress_foreground_water_stock, null));
                    progressBackground.setProgressDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.circle_progress_background_water_stock, null));
                    icon.setImageResource(R.drawable.water);
                    break;
                default:
            }
        }
    }

    public void setValue(int value) {
        this.value = value;
        display();
    }

    private void display() {
        // A maximum of zero or less is replaced by 50 so the division below has a positive
        // divisor, and the field keeps 50 for later calls.
        if (maxCircle <= 0) {
            maxCircle = 50;
        }

        // Integer percentage with truncation: value 30 with max 60 gives 50, and value 10 with max
        // 30 gives 33. A value above the maximum gives more than 100.
        progress = value * 100 / maxCircle;
        progressForeground.setProgress(progress);

        // Only WATER_STOCK uses water formatting. Every other color, including null when built
        // without attrs, shows the grams in the user's small weight unit.
        String value = color == Color.WATER_STOCK ? UnitUtil.getWaterString(getContext(), this.value) : UnitUtil.getSmallWeightValueString(getContext(), this.value);
        String suffix = color == Color.WATER_STOCK ? UnitUtil.getWaterSuffix(getContext()) : UnitUtil.getSmallWeightSuffix(getContext());

        String result = value + suffix;
        text.setText(result);
    }

    public void setMax(int maxCircle) {
        this.maxCircle = maxCircle;
        display();
    }

    /**
     * The end point comes from the stored progress, not from this argument, so setValue must be
     * called first.
     */
    public void animate(int value) {
        ProgressBarAnimation anim = new ProgressBarAnimation(progressForeground, 0, progress);
        anim.setDuration(1000);
        progressForeground.startAnimation(anim);
    }
}
