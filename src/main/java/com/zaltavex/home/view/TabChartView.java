/*
 * Shows a row of three tab buttons (daily, weekly, monthly) and tracks which one is selected.
 * Setup inflates a layout, sizes the tabs from the screen width and builds the row. Every
 * selection, from a click or from a call to select, stores the tab, notifies the listener and
 * rebuilds the row so the selected tab gets the highlighted style.
 */
package com.zaltavex.home.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zaltavex.home.R;
import com.zaltavex.home.listener.TabModeListener;

public class TabChartView extends LinearLayout {

    /**
     * Tab identifiers passed to select and to the listener. display uses them to decide which
     * button gets the active style.
     */
    public static final int DAILY = 0;
    public static final int WEEKLY = 1;
    public static final int MONTHLY = 2;

    private int activeTab = DAILY;

    private LinearLayout root;
    private Button dailyButton;
    private Button weeklyButton;
    private Button monthlyButton;

    private boolean isContinuouslyVisible = false;

    private TabModeListener listener;
    private int tabWidth;

    public TabChartView(Context context) {
        super(context);
        init(null);
    }

    public TabChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public TabChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public TabChartView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        LayoutInflater.from(getContext())
                .inflate(R.layout.view_tab_mode, this);

        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Width is read once, in pixels, at setup. Each tab is a third of it minus 32 pixels, so a
        // 1080-pixel screen gives 360 - 32 = 328.
        tabWidth = (size.x / 3) - 32;

        root = findViewById(R.id.root);

        display();
    }

    /**
     * Recreates all three buttons on every call instead of restyling them, so older button
     * references stop being the ones on screen. A tab value other than the three constants matches
     * no case and re-adds the buttons already in the fields.
     */
    private void display() {
        root.removeAllViews();
        root.setGravity(Gravity.CENTER);

        switch (activeTab) {
            case DAILY:
                dailyButton = getActiveButton(getContext().getString(R.string.daily));
                weeklyButton = getInactiveButton(getContext().getString(R.string.weekly));
                monthlyButton = getInactiveButton(getContext().getString(R.string.monthly));
                break;
            case WEEKLY:
                dailyButton = getInactiveButton(getContext().getString(R.string.daily));
                weeklyButton = getActiveButton(getContext().getString(R.string.weekly));
                monthlyButton = getInactiveButton(getContext().getString(R.string.monthly));
                break;
            case MONTHLY:
                dailyButton = getInactiveButton(getContext().getString(R.string.daily));
                weeklyButton = getInactiveButton(getContext().getString(R.string.weekly));
                monthlyButton = getActiveButton(getContext().getString(R.string.monthly));
                break;
        }

        // Handlers go on the fresh buttons each pass, because the previous ones were discarded.
        dailyButton.setOnClickListener(v -> select(DAILY));
        weeklyButton.setOnClickListener(v -> select(WEEKLY));
        monthlyButton.setOnClickListener(v -> select(MONTHLY));

        root.addView(dailyButton);
        root.addView(weeklyButton);
        root.addView(monthlyButton);
    }

    /**
     * The listener is called before the rebuild, so it runs while the old row is still shown,
     * though getSelectedTab already returns the new tab. Reselecting the current tab still
     * notifies and rebuilds.
     */
    public void select(int tab) {
        activeTab = tab;
        if(listener != null) {
            listener.onSelect(tab);
        }
        display();
    }

    public int getSelectedTab() {
        return activeTab;
    }

    /**
     * Reselects the current tab right away, so the new listener gets the present selection without
     * waiting for a click.
     */
    public void setOnSelectListener(TabModeListener listener) {
        this.listener = listener;
        select(activeTab);
    }

    /**
     * Highlighted style: white text on the violet drawable. Width and 4-pixel vertical padding
     * match the inactive style, so switching tabs keeps the row's layout.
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
