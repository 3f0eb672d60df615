/*
 * Robolectric tests of the Pets tab pages, the pet screen, deleting a pet and giving an unknown
 * tag to a named cat, each checked against the backend and CatDbHelper. Fixtures are created on
 * the backend through Pets: tom adds a tagged cat and two meals at a feeder, and petsTab launches
 * the main screen, syncs and waits for that cat's page. Views that load asynchronously are checked
 * by polling with TestBackend.waitUntil. Unit texts follow the device locale unless a test saves
 * the metric preference.
 */
package com.zaltavex.home.pets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.google.android.material.tabs.TabLayout;
import com.zaltavex.home.AppLauncher;
import com.zaltavex.home.R;
import com.zaltavex.home.TestBackend;
import com.zaltavex.home.activity.EditPetActivity;
import com.zaltavex.home.activity.PetActivity;
import com.zaltavex.home.db.CatDbHelper;
import com.zaltavex.home.fragment.AddPetFragment;
import com.zaltavex.home.fragment.PetFragment;
import com.zaltavex.home.model.Cat;
import com.zaltavex.home.util.PrefsUtil;
import com.zaltavex.home.view.TabChartView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PetsTest {

    /**
     * Epoch seconds at 12:00:00 local time, the given number of days before today; noon keeps the
     * time far from midnight, so the meal stays on that calendar day. The division drops the
     * milliseconds, which are never cleared.
     */
    private static long daysAgoAtNoon(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    /** Signed in with the cat "Tom" (photo 40x30, tag T1) who ate 5 g today and 70 g three days ago. */
    private static JSONObject tom(JSONObject account) throws Exception {
        // Tag T1 links the feeder's meals to Tom.
        JSONObject tom = Pets.addCat(account, "Tom", "T1", Pets.jpeg(40, 30));
        JSONObject feeder = Pets.feeder(account);
        // One second in the past, so the meal counts as today without lying in the future.
        Pets.eat(feeder, "T1", 5, 10, System.currentTimeMillis() / 1000 - 1);
        // 70 g of food and 140 of water, at noon three days ago.
        Pets.eat(feeder, "T1", 70, 140, daysAgoAtNoon(3));
        return tom;
    }

    /** MainActivity on the Pets tab after the sync, with the page of the cat shown. */
    private static FragmentActivity petsTab(int catId) throws Exception {
        // Runs the syncs so the backend's cat and meals reach the app; the cat's page is then
        // awaited but not clicked.
        FragmentActivity main = AppLauncher.launchMain();
        AppLauncher.runSyncs();
        TestBackend.waitUntil(() -> new CatDbHelper().getCat(catId) != null);
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        TestBackend.waitUntil(() -> Pets.fragment(main, PetFragment.class, catId) != null);
        return main;
    }

    /**
     * Each circle is its own layout with a circle_progress_bar inside, so the progress bar is
     * looked up within that circle.
     */
    private static int progress(View page, int circle) {
        return ((ProgressBar) page.findViewById(circle).findViewById(R.id.circle_progress_bar)).getProgress();
    }

    private static int bitmapWidth(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : -1;
    }

    @Test
    public void petsTabShowsEachCatWithPhotoAndTodayAgainstTheWeekThenAddsAPet() throws Exception {
        // No metric preference is saved here, so the device's imperial default applies.
        JSONObject account = TestBackend.signIn();
        JSONObject tom = tom(account);
        FragmentActivity main = petsTab(tom.getInt("id"));

        View page = Pets.fragment(main, PetFragment.class, tom.getInt("id")).getView();
        // Today 5 g and 10 cl against a 7-day average of 70 / 7 = 10 g and 140 / 7 = 20 cl: half circles.
        TestBackend.waitUntil(() -> progress(page, R.id.food_circle) == 50 && progress(page, R.id.water_circle) == 50);
        // The en_US device shows imperial units: 5 g is 0.18 oz.
        assertEquals("0.18oz", ((TextView) page.findViewById(R.id.food_circle).findViewById(R.id.circle_text)).getText().toString());
        assertEquals("Tom", ((TextView) page.findViewById(R.id.pet_name)).getText().toString());
        TestBackend.waitUntil(() -> bitmapWidth(page.findViewById(R.id.profile_image)) == 40);

        ViewPager pager = main.findViewById(R.id.petsViewPager);
        // One page for Tom plus the page for adding a pet.
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        // Idling lets the pager create the add page's view before it is searched for.
        ShadowLooper.idleMainLooper();
        Pets.fragment(main, AddPetFragment.class, 0).getView().findViewById(R.id.add_layout).performClick();
        // Pets.open fails unless EditPetActivity was started.
        Pets.open(main, EditPetActivity.class);
    }

    @Test
    public void aPetPageShowsItsCatFromItsFirstView() throws Exception {
        JSONObject tom = Pets.addCat(TestBackend.signIn(), "Tom", "", null);
        // Puts the cat into the local database directly; no sync runs before the Pets tab is
        // shown.
        new CatDbHelper().createOrUpdateCat(new Cat(tom));
        FragmentActivity main = AppLauncher.launchMain();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        int id = tom.getInt("id");
        TestBackend.waitUntil(() -> Pets.fragment(main, PetFragment.class, id) != null);
        View page = Pets.fragment(main, PetFragment.class, id).getView();
        // The name must show on the page's first view, without any later refresh.
        assertEquals("Tom", ((TextView) page.findViewById(R.id.pet_name)).getText().toString());
    }

    @Test
    public void petScreenOfACatNotYetInTheAppLoadsItFromTheBackend() throws Exception {
        JSONObject tom = Pets.addCat(TestBackend.signIn(), "Tom", "", null);
        // Opened with only the id extra for a cat that is not in the local database.
        PetActivity pet = Robolectric.buildActivity(PetActivity.class, new Intent(Pets.app(), PetActivity.class)
                .putExtra(PetActivity.ARG_PET, tom.getInt("id"))).setup().get();
        // Advances the main looper's clock by two seconds so delayed work runs before the title is
        // polled.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        TestBackend.waitUntil(() -> "Tom".equals(pet.getTitle().toString()));
    }

    @Test
    public void petScreenShowsTheCatItsDailySheetAndItsCharts() throws Exception {
        JSONObject account = TestBackend.signIn();
        JSONObject tom = tom(account);
        // Metric is saved before launch, so 4500 g shows as "4.5" "Kg".
        PrefsUtil.saveUseMetricSystem(Pets.app(), true);
        FragmentActivity main = petsTab(tom.getInt("id"));
        Pets.fragment(main, PetFragment.class, tom.getInt("id")).getView().performClick();
        PetActivity pet = Pets.open(main, PetActivity.class);

        assertEquals("Tom", pet.getTitle().toString());
        assertEquals("4.5", ((TextView) pet.findViewById(R.id.weight_text)).getText().toString());
        assertEquals("Kg", ((TextView) pet.findViewById(R.id.weight_unit_text)).getText().toString());
        assertEquals(View.VISIBLE, pet.findViewById(R.id.gender_imageview).getVisibility());
        assertEquals(View.VISIBLE, pet.findViewById(R.id.tag_imageview).getVisibility());
        // The breed line is hidden for this cat, whose race is BREED_UKN.
        assertEquals(View.INVISIBLE, pet.findViewById(R.id.breed_text).getVisibility());
        assertEquals(pet.getString(R.string.sterilized), ((TextView) pet.findViewById(R.id.sterilized_text)).getText().toString());
        // Polls the food circle through the decor view; 5 g against an average of 10 g gives 50.
        TestBackend.waitUntil(() -> progress(pet.getWindow().getDecorView(), R.id.food_circle) == 50);

        // The daily chart: one bar per day, today's 5 g last and 70 g three days before.
        BarChart chart = pet.findViewById(R.id.bar_chart);
        ((TabChartView) pet.findViewById(R.id.tab_mode)).select(0);
        // Waits for more than three bars, so the entry three days before today exists.
        TestBackend.waitUntil(() -> chart.getData() != null && chart.getData().getDataSetByIndex(0).getEntryCount() > 3);
        BarDataSet food = chart.getData().getDataSetByIndex(0);
        // The last bar is today; the bar three entries earlier is three days ago.
        int last = food.getEntryCount() - 1;
        assertEquals(5f, food.getEntryForIndex(last).getY(), 0);
        assertEquals(70f, food.getEntryForIndex(last - 3).getY(), 0);
        // Data set 1 holds water: the 140 from three days ago.
        assertEquals(140f, chart.getData().getDataSetByIndex(1).getEntryForIndex(last - 3).getY(), 0);

        // The daily sheet: today and three days ago, each a day line and its meal.
        pet.findViewById(R.id.circles).performClick();
        // Clicking the circles opens the daily sheet as a dialog.
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.report_layout);
        // Two days, each a day line plus its meal line, make 4 rows.
        assertEquals(4, ((LinearLayout) sheet).getChildCount());

        TestBackend.waitUntil(() -> bitmapWidth(pet.findViewById(R.id.profile_image)) == 40);
    }

    @Test
    public void deletingAPetAfterConfirmationRemovesItFromTheBackendAndTheApp() throws Exception {
        JSONObject account = TestBackend.signIn();
        JSONObject tom = Pets.addCat(account, "Tom", "", null);
        FragmentActivity main = petsTab(tom.getInt("id"));
        Pets.fragment(main, PetFragment.class, tom.getInt("id")).getView().performClick();
        PetActivity pet = Pets.open(main, PetActivity.class);

        shadowOf(pet).clickMenuItem(R.id.delete);
        // The delete confirmation is the androidx AlertDialog, so the cast to that class holds.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.waitUntil(pet::isFinishing);
        // Confirming removes the cat both from the local database and from the backend.
        assertNull(new CatDbHelper().getCat(tom.getInt("id")));
        assertEquals(0, new JSONArray(Pets.api(account, "GET", "api/cats/", null, null, null)).length());
    }

    @Test
    public void newCatPageOffersTheNamedCatsAndTheChosenOneGetsItsTag() throws Exception {
        JSONObject account = TestBackend.signIn();
        JSONObject tom = Pets.addCat(account, "Tom", "", null);
        // A meal with the unknown tag T9; the backend answers with the cat record made for that
        // tag, whose id is used below.
        JSONObject stranger = Pets.eat(Pets.feeder(account), "T9", 8, 0, System.currentTimeMillis() / 1000 - 1);
        FragmentActivity main = petsTab(stranger.getInt("id"));

        View page = Pets.fragment(main, PetFragment.class, stranger.getInt("id")).getView();
        // The unknown cat's page is titled as a new cat.
        assertEquals(main.getString(R.string.NEW_CAT_title), ((TextView) page.findViewById(R.id.pet_name)).getText().toString());
        page.performClick();
        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
        // The cats by name: the new one itself (to keep it as a new pet) and Tom.
        Spinner spinner = sheet.findViewById(R.id.cats_spinner);
        // Position 0 is the new cat itself and position 1 is Tom.
        assertEquals(2, spinner.getCount());
        assertEquals("Tom", ((Cat) spinner.getItemAtPosition(1)).getName());
        spinner.setSelection(1);
        sheet.findViewById(R.id.ok_button).performClick();

        // EditPetActivity is started only after asynchronous work, so the wait polls for it before
        // opening it.
        TestBackend.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        EditPetActivity edit = Pets.open(main, EditPetActivity.class);
        assertEquals("Tom", edit.getTitle().toString());
        // Tom takes over the tag T9 on the backend and locally.
        assertEquals("T9", Pets.cat(account, tom.getInt("id")).getString("tag"));
        assertEquals("T9", new CatDbHelper().getCat(tom.getInt("id")).getTag());
        // The new cat's record and its meal went to Tom.
        assertEquals(1, new JSONArray(Pets.api(account, "GET", "api/cats/", null, null, null)).length());
    }
}
