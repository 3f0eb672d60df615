package com.zaltavex.home.feeder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.zaltavex.home.R;
import com.zaltavex.home.TestBackend;
import com.zaltavex.home.activity.FeederActivity;
import com.zaltavex.home.view.SeekFoodView;
import com.zaltavex.home.view.TabModeView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FoodOnDemandTest {

    /** The row of the on-demand list (the adapter is rebuilt after each change). */
    private static View row(Activity mode) {
        ListView rows = mode.findViewById(R.id.cats_schedule_list);
        return rows.getAdapter().getView(0, null, rows);
    }

    /** Moves the slider of the sheet shown and confirms it. */
    private static void slide(int progress) {
        ((SeekBar) Feeders.sheet().findViewById(R.id.food_seekbar)).setProgress(progress);
        Feeders.sheet().findViewById(R.id.ok_button).performClick();
    }

    private static void onDemandTab(Activity mode) {
        ((TabModeView) mode.findViewById(R.id.tab_mode)).select(TabModeView.MODE_ON_DEMAND);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onDemandHasOneRowPerTaggedCatEditedAndSavedWithTheMode() throws Exception {
        Feeders feeders = Feeders.signInWithFeeder();
        // A cat with a tag eats at the feeder: the backend knows a tagged cat, synced at the start.
        int cat = new JSONObject(TestBackend.call("POST", "control/feeders/" + feeders.id() + "/cat",
                "{\"tag\": \"250269600000001\", \"food\": 5, \"water\": 10}")).getInt("id");
        FeederActivity feeder = feeders.openFeeder();
        feeder.findViewById(R.id.food_mode_button).performClick();
        Activity mode = Feeders.start(feeder);

        // Every mode needs 15 g a day of scheduled plans: one plan, raised to 15 g.
        mode.findViewById(R.id.add_fab).performClick();
        ListView plans = mode.findViewById(R.id.food_schedule_list);
        plans.getAdapter().getView(0, null, plans).findViewById(R.id.weight_text).performClick();
        slide(100);

        onDemandTab(mode);
        assertEquals(1, ((ListView) mode.findViewById(R.id.cats_schedule_list)).getAdapter().getCount());
        // 12 g a meal; a limit past 150 g is unlimited; then off.
        row(mode).findViewById(R.id.amount_text).performClick();
        slide(70);
        row(mode).findViewById(R.id.food_limit_text).performClick();
        slide(201);
        assertEquals(mode.getString(R.string.unlimited), ((TextView) row(mode).findViewById(R.id.food_limit_text)).getText().toString());
        ((Switch) row(mode).findViewById(R.id.active_switch)).setChecked(false);

        // 15 g scheduled is under 50 g a day for the one tagged cat: confirmed first.
        shadowOf(mode).clickMenuItem(R.id.save);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // 50 g, in the ounces of the host's en-US locale.
        assertEquals(mode.getString(R.string.low_food_on_demand, "1.76oz"), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.waitUntil(mode::isFinishing);

        assertEquals(0, feeders.stored().getInt("current_food_mode"));
        JSONArray saved = new JSONArray(TestBackend.call("GET", "control/catspads/" + feeders.id() + "/fp_demand/", null));
        assertEquals(1, saved.length());
        JSONObject plan = saved.getJSONObject(0);
        assertEquals(cat, plan.getInt("cat"));
        assertEquals(12, plan.getInt("amount"));
        assertEquals(500, plan.getInt("food_limit"));
        assertEquals(false, plan.getBoolean("status"));

        // The saved plan is what the screen shows next time.
        Activity reload = Robolectric.buildActivity(mode.getClass(), mode.getIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0.42oz", ((TextView) row(reload).findViewById(R.id.amount_text)).getText().toString());
        assertTrue(!((Switch) row(reload).findViewById(R.id.active_switch)).isChecked());
    }

    @Test
    public void anAmountAbove150OnAWideRangeIsThatAmount() {
        SeekFoodView view = new SeekFoodView(RuntimeEnvironment.getApplication());
        view.setMinMax(0, 300);
        view.setValue(200);
        assertEquals(200, view.getValue());
    }

    @Test
    public void theAmountSetIsTheAmountShownAndGiven() {
        SeekFoodView view = new SeekFoodView(RuntimeEnvironment.getApplication());
        view.setMinMax(0, 30);
        for (int amount : new int[]{0, 2}) {
            view.setValue(amount);
            assertEquals(amount, view.getValue());
        }
    }
}
