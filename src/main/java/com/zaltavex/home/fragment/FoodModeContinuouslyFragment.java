/*
 * Shows the continuous food mode screen by inflating its layout and filling the description with a
 * fixed 10.0 small weight, formatted by UnitUtil as a value string followed by its suffix.
 */
package com.zaltavex.home.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zaltavex.home.R;
import com.zaltavex.home.util.UnitUtil;

public class FoodModeContinuouslyFragment extends Fragment {

    private static final String TAG = "FELIWAY_HOME";

    /**
     * Takes no arguments, so there is no Bundle to set up or read back.
     */
    public static FoodModeContinuouslyFragment newInstance() {
        return new FoodModeContinuouslyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_food_mode_continuously, container, false);

        TextView continuouslyModeDescriptionText =
                view.findViewById(R.id.continuously_mode_description);
        // The 10.0 is constant, not read from any feeder; the value and suffix are joined with no
        // space between them and then inserted into the description's format string.
        continuouslyModeDescriptionText.setText(
                String.format(getString(R.string.food_mode_continuously_description),
                        UnitUtil.getSmallWeightValueString(getContext(), 10.0) + UnitUtil.getSmallWeightSuffix(getContext())));

        return view;
    }
}
