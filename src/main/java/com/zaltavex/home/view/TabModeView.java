/*
 * Shows a row of mode tabs (scheduled, on demand and an optional continuous mode) and tracks which
 * mode is selected. Setup inflates a layout, sizes each tab to a share of the screen width and
 * builds the row. Each selection stores the mode, notifies the listener if one is set and rebuilds
 * the row with the chosen tab highlighted. The third tab appears only after showContinousMode has
 * been called. Thin dividers separate the visible tabs.
 */
package com.zaltavex.home.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zaltavex.home.R;
import com.zaltavex.home.listener.TabModeListener;

public class TabModeView extends LinearLayout {

    /**
     * Mode identifiers used by select, by the listener and by display's switch.
     */
    public static final int MODE_SCHEDULED = 0;
    public static final int MODE_ON_DEMAND = 1;
    public static final int MODE_CONTINUOUSLY = 2;

    private int activeTab = MODE_SCHEDULED;

    private LinearLayout root;
    private Button scheduledButton;
    private Button onDemandButton;
    private Button continuouslyButton;

    /**
     * Controls whether the continuous tab and its divider are added. Only showContinousMode
     * changes it, and no method sets it back to false.
     */
    private boolean isContinuouslyVisible = false;

    private TabModeListener listener;
    private int tabWidth;

    public TabModeView(Context context) {
        super(context);
        init(null);
    }

    public TabModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public TabModeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public TabModeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        LayoutInflater.from(getContext())
                .inflate(R.layout.view_tab_mode, this);

        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Display width in pixels, read once at setup, split three ways minus 32 pixels. For
        // example, 1440 pixels gives 480 - 32 = 448 per tab, even while only two tabs are shown.
        tabWidth = (size.x / 3) - 32;

        root = findViewById(R.id.root);

        display();
    }

    /**
     * Clears and rebuilds the whole row on each call with newly created buttons. A mode value
     * outside the three constants matches no case, so the buttons from the previous pass are added
     * again unchanged.
     */
    private void display() {
        root.removeAllViews();
        root.setGravity(Gravity.CENTER);

        switch (activeTab) {
            case MODE_SCHEDULED:
                scheduledButton = getActiveButton(getContext().getString(R.string.scheduled));
                onDemandButton = getInactiveButton(getContext().getString(R.string.on_demand));
                continuouslyButton = getInactiveButton(getContext().getString(R.string.continuously));
                break;
            case MODE_ON_DEMAND:
                scheduledButton = getInactiveButton(getContext().getString(R.string.scheduled));
                onDemandButton = getActiveButton(getContext().getString(R.string.on_demand));
                continuouslyButton = getInactiveButton(getContext().getString(R.string.continuously));
                break;
            case MODE_CONTINUOUSLY:
                scheduledButton = getInactiveButton(getContext().getString(R.string.scheduled));
                onDemandButton = getInactiveButton(getContext().getString(R.string.on_demand));
                continuouslyButton = getActiveButton(getContext().getString(R.string.continuously));
                break;
        }

        // The continuous button is built and wired even when hidden, so select(MODE_CONTINUOUSLY)
        // still updates state and notifies the listener without a visible highlighted tab.
        scheduledButton.setOnClickListener(v -> select(MODE_SCHEDULED));
        onDemandButton.setOnClickListener(v -> select(MODE_ON_DEMAND));
        continuouslyButton.setOnClickListener(v -> select(MODE_CONTINUOUSLY));

        root.addView(scheduledButton);
        // A new divider is made for each gap, since a single View can be attached to only one
        // parent position.
        root.addView(getDivider());
        root.addView(onDemandButton);

        if (isContinuouslyVisible) {
            root.addView(getDivider());
            root.addView(continuouslyButton);
        }
    }

    /**
     * The listener is notified before the rebuild, and selecting the already-active mode still
     * triggers both.
     */
    public void select(int tab) {
        activeTab = tab;
        if(listener != null) {
            listener.onSelect(tab);
        }
        display();
    }

    /**
     * Rebuilds at once so the third tab and its divider appear without waiting for a selection.
     */
    public void showContinousMode() {
        isContinuouslyVisible = true;
        display();
    }

    /**
     * Only stores the listener. Unlike a reselecting setter, it sends no callback until the next
     * selection.
     */
    public void setOnSelectListener(TabModeListener listener) {
        this.listener = listener;
    }

    private View getDivider() {
        View view = new View(getContext());
        view.setBackgroundColor(getResources().getColor(R.color.text_inactive, null));
        // 1 pixel wide by 40 pixels tall, in the inactive text color.
        view.setLayoutParams(new LayoutParams(1, 40));
        return view;
    }

    /**
     * Highlighted style: white text on the violet drawable, with the same width and padding as the
     * inactive style so the row does not shift.
     */
    private Button getActiveButton(String label) {
        Button button = new Button(getContext());
        button.setWidth(tabWidth);
        button.setText(label);
        button.setTextColor(getResources().getColor(R.color.white, null));
        button.setBackgroundResource(R.drawable.button_violet);
        button.setPadding(0, 4, 0, 4);
        return button;
    }

    private Button getInactiveButton(String label) {
        Button button = new Button(getContext());
        button.setWidth(tabWidth);
        button.setText(label);
        button.setTextColor(getResources().getColor(R.color.text_inactive, null));
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(0, 4, 0, 4);
        return button;
    }
}
