/*
 * Lists the on-demand feeding plans of one feeder, using the cats read from CatDbHelper and the
 * plan list passed in the arguments. Each time the adapter calls back, display() takes the edited
 * list from the old adapter, pushes it to the hosting FoodModeActivity, and installs a fresh
 * adapter built on it. The host must be a FoodModeActivity, since display() casts to it.
 */
package com.zaltavex.home.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zaltavex.home.R;
import com.zaltavex.home.activity.FoodModeActivity;
import com.zaltavex.home.adapter.FoodModeOnDemandListAdapter;
import com.zaltavex.home.db.CatDbHelper;
import com.zaltavex.home.model.Cat;
import com.zaltavex.home.model.FoodPlanningOnDemand;

import java.util.ArrayList;

public class FoodModeOnDemandFragment extends Fragment implements View.OnClickListener{

    private static final String TAG = "FELIWAY_HOME";

    private ListView catsScheduleList;

    private FoodModeOnDemandListAdapter foodModeOnDemandListAdapter;

    private CatDbHelper catDbHelper;

    private ArrayList<FoodPlanningOnDemand> foodOnDemandList;
    private ArrayList<Cat> catsList;

    private int feederId;

    /**
     * The feeder id and plan list travel in the arguments, so they are read back when the view is
     * created rather than held in fields.
     */
    public static FoodModeOnDemandFragment newInstance(int id,
                                                       ArrayList<FoodPlanningOnDemand> foodOnDemandList) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putParcelableArrayList("foodOnDemandList", foodOnDemandList);
        FoodModeOnDemandFragment fragment = new FoodModeOnDemandFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Read from the arguments on every view creation; the host activity learns of edits only
        // through display().
        this.foodOnDemandList = getArguments().getParcelableArrayList("foodOnDemandList");
        this.feederId = getArguments().getInt("id");

        View view = inflater.inflate(R.layout.fragment_food_mode_on_demand, container, false);

        catsScheduleList = view.findViewById(R.id.cats_schedule_list);

        // Cats come from local storage, not from the arguments.
        catDbHelper = new CatDbHelper();
        catsList = catDbHelper.getAllCatsWithTag();

        display();

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    private void display() {
        // Stops once the fragment is detached, because the adapter needs the activity as its
        // context and the cast below needs the host.
        if (getActivity() == null) {
            return;
        }

        // No adapter exists on the first call, so the argument list is used as it is and the
        // activity is not notified.
        if (foodModeOnDemandListAdapter != null) {
            foodOnDemandList = foodModeOnDemandListAdapter.getList();

            ((FoodModeActivity)getActivity()).updateFoodOnDemandList(foodOnDemandList);
        }

        // The callback re-enters display(), so each change the adapter reports rebuilds the list
        // view around a new adapter.
        foodModeOnDemandListAdapter =
                new FoodModeOnDemandListAdapter(getActivity(), feederId, catsList, foodOnDemandList,
                        () -> display());

        catsScheduleList.setAdapter(foodModeOnDemandListAdapter);
    }
}
