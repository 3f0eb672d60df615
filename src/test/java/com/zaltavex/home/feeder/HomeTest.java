/*
 * Robolectric tests of Home's ViewPager of feeders. After launch and sync there is one page per
 * feeder, plus a final pairing page. Each feeder page shows the feeder's levels as percentages and
 * its bowl progress, and these are disabled when the feeder is offline. Home also shows the
 * locally stored feeder before any sync runs, and FeedersTabAdapter resizes when it is given a new
 * list.
 */
package com.zaltavex.home.feeder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zaltavex.home.R;
import com.zaltavex.home.TestBackend;
import com.zaltavex.home.activity.MainActivity;
import com.zaltavex.home.adapter.FeedersTabAdapter;
import com.zaltavex.home.db.FeederDbHelper;
import com.zaltavex.home.fragment.AddFeederFragment;
import com.zaltavex.home.model.Feeder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeShowsOnePagePerFeederWithItsLevelsThenThePairingPage() throws Exception {
        Feeders feeders = Feeders.signInWithFeeder();
        feeders.device("{\"name\": \"Kitchen\", \"food_level\": 550, \"food_plate_level\": 6, \"water_level\": 1500}");

        MainActivity main = Feeders.launchMain();
        // The wait ends once a feeder page's name view exists in the activity.
        TestBackend.waitUntil(() -> main.findViewById(R.id.feeder_name) != null);

        ViewPager pager = main.findViewById(R.id.feedersViewPager);
        // One feeder plus the pairing page gives 2.
        assertEquals(2, pager.getAdapter().getCount());
        // The pairing page is the last item, after the feeder pages.
        assertTrue(((androidx.fragment.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(1) instanceof AddFeederFragment);
        assertEquals("Kitchen", ((TextView) main.findViewById(R.id.feeder_name)).getText().toString());
        // 550 of the 1100 the stock holds; 6 g in the bowl; 1500 of 6000 for water.
        assertEquals("50 %", ((TextView) main.findViewById(R.id.dry_food_text)).getText().toString());
        // 6 g of a 15 g bowl is 40 %.
        assertEquals(40, ((android.widget.ProgressBar) main.findViewById(R.id.dry_food_bowl_progress)).getProgress());
        assertEquals("25 %", ((TextView) main.findViewById(R.id.water_text)).getText().toString());
        // An online feeder's level views are enabled, unlike those in the offline test below.
        assertTrue(main.findViewById(R.id.dry_food_progress).isEnabled());
    }

    @Test
    public void anOfflineFeedersLevelsAreDisabled() throws Exception {
        Feeders feeders = Feeders.signInWithFeeder();
        // Setting status 0 with is_online false marks the feeder offline on the backend.
        feeders.device("{\"status\": 0, \"is_online\": false}");

        MainActivity main = Feeders.launchMain();
        TestBackend.waitUntil(() -> main.findViewById(R.id.feeder_name) != null);

        View progress = main.findViewById(R.id.dry_food_progress);
        // Both the food progress and the water text are disabled for an offline feeder.
        assertFalse(progress.isEnabled());
        assertFalse(main.findViewById(R.id.water_text).isEnabled());
    }

    @Test
    public void homeShownAgainShowsTheStoredFeederBeforeAnySync() throws Exception {
        Feeders feeders = Feeders.signInWithFeeder();
        feeders.device("{\"name\": \"Kitchen\"}");
        MainActivity main = Feeders.launchMain();
        TestBackend.waitUntil(() -> main.findViewById(R.id.feeder_name) != null
                && "Kitchen".equals(((TextView) main.findViewById(R.id.feeder_name)).getText().toString()));

        // A new Home over the stored feeder, its syncs not run: the page shows the feeder at once.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
        // Only the main looper is idled here, without runServices, so the page must be built from
        // what the local database already holds.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Kitchen", ((TextView) again.findViewById(R.id.feeder_name)).getText().toString());
    }

    @Test
    public void thePagesFollowTheUpdatedFeederList() throws Exception {
        Feeders.signInWithFeeder();
        MainActivity main = Feeders.launchMain();
        // Waits until the sync has written the feeder locally, because the list below is read from
        // there.
        TestBackend.waitUntil(() -> !new FeederDbHelper().getAllFeeders().isEmpty());

        // A second feeder in the list: two feeder pages and the add page.
        ArrayList<Feeder> list = new FeederDbHelper().getAllFeeders();
        // A fresh adapter over the one stored feeder.
        FeedersTabAdapter adapter = new FeedersTabAdapter(main.getSupportFragmentManager(), list);
        ArrayList<Feeder> two = new ArrayList<>(list);
        // An empty Feeder is enough to add a page.
        two.add(new Feeder());
        adapter.updateList(two);
        // Two feeders plus the pairing page give 3.
        assertEquals(3, adapter.getCount());
    }
}
