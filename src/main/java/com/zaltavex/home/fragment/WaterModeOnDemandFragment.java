/*
 * Inflates the on-demand water-mode layout and keeps a reference to its schedule list. It takes no
 * arguments, so newInstance only creates the instance.
 */
package com.zaltavex.home.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zaltavex.home.R;

public class WaterModeOnDemandFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "FELIWAY_HOME";

    private ListView catsScheduleList;

    /**
     * No Bundle is attached, unlike WaterModeScheduledFragment, so getArguments() returns null for
     * this fragment.
     */
    public static WaterModeOnDemandFragment newInstance() {
        return new WaterModeOnDemandFragment();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_water_mode_on_demand, container, false);
        catsScheduleList = rootView.findViewById(R.id.cats_schedule_list);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

}
