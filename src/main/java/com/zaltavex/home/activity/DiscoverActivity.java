/*
 * Runs a paged introduction in which a ViewPager filled by DiscoverTabAdapter is kept in step with
 * four TabLayout tabs, each following the other. Selecting a tab moves the pager and, on the last
 * page, hides the skip text and relabels the button. Tapping the skip text, or the button on the
 * last page, saves the intro as seen in preferences and closes the screen; the button on any other
 * page advances one page. The views must be looked up before display() wires them together.
 */
package com.zaltavex.home.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zaltavex.home.FeliwayHome;
import com.zaltavex.home.R;
import com.zaltavex.home.adapter.DiscoverTabAdapter;
import com.zaltavex.home.analytics.Screen;
import com.zaltavex.home.util.PrefsUtil;

public class DiscoverActivity extends FeliwayActivity implements View.OnClickListener {

    private ViewPager discoverViewPager;
    private TabLayout discoverTabLayout;
    private Button nextButton;
    private TextView passText;

    /**
     * Opens the screen with no extras.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, DiscoverActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover);
        ((FeliwayHome) getApplication()).getAnalyticsHelper().logScreen(Screen.DISCOVER);

        discoverViewPager = findViewById(R.id.discoverViewPager);
        discoverTabLayout = findViewById(R.id.discoverTabLayout);
        nextButton = findViewById(R.id.next_button);
        passText = findViewById(R.id.pass_text);

        // Both views share onClick, which tells them apart by view id.
        nextButton.setOnClickListener(this);
        passText.setOnClickListener(this);

        display();
    }

    private void display() {
        // Clearing first means a repeated call to display() never stacks extra tabs; the four
        // blank tabs act only as page markers.
        discoverTabLayout.removeAllTabs();
        discoverTabLayout.addTab(discoverTabLayout.newTab());
        discoverTabLayout.addTab(discoverTabLayout.newTab());
        discoverTabLayout.addTab(discoverTabLayout.newTab());
        discoverTabLayout.addTab(discoverTabLayout.newTab());
        discoverTabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);

        final DiscoverTabAdapter discoverAdapter
                = new DiscoverTabAdapter(this, getSupportFragmentManager());

        discoverViewPager.setAdapter(discoverAdapter);
        // A swipe selects the matching tab, which runs onTabSelected below, so the labels change
        // on swipes as well as on tab taps.
        discoverViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(discoverTabLayout));

        discoverTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                discoverViewPager.setCurrentItem(tab.getPosition());
                // The last page is judged by the adapter count: with four pages, index 3 hides the
                // skip text and shows the lets_go label.
                if (discoverViewPager.getCurrentItem() == discoverAdapter.getCount() - 1) {
                    passText.setVisibility(View.INVISIBLE);
                    nextButton.setText(R.string.lets_go);
                } else {
                    passText.setVisibility(View.VISIBLE);
                    nextButton.setText(R.string.next);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pass_text:
                // Skipping records the intro as seen, exactly as finishing it would.
                PrefsUtil.saveDiscoverAsSeen(DiscoverActivity.this);
                DiscoverActivity.this.finish();
                break;
            case R.id.next_button:
                // With four tabs, indexes run from 0 to 3; on index 3 the check (3 >= 3) closes
                // the screen, while on index 2 it moves to page 3.
                if (discoverViewPager.getCurrentItem() >= (discoverTabLayout.getTabCount() - 1)) {
                    PrefsUtil.saveDiscoverAsSeen(DiscoverActivity.this);
                    DiscoverActivity.this.finish();
                } else {
                    // The page change goes through the listener to the tab and then to
                    // onTabSelected, which updates the labels.
                    discoverViewPager.setCurrentItem(discoverViewPager.getCurrentItem() + 1);
                }
                break;
        }
    }
}
