/*
 * Tests the onboarding pager that appears on the first start after sign-in: four pages advanced
 * with the next button, or leaving early with the skip text. firstStart follows each started
 * intent in turn, from the launcher to MainActivity to DiscoverActivity, and asserts that
 * MainActivity is what starts the discover screen. Both tests then build a fresh MainActivity and
 * check that it starts nothing, which shows that finishing or skipping is remembered.
 */
package com.zaltavex.home.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.zaltavex.home.AppLauncher;
import com.zaltavex.home.R;
import com.zaltavex.home.TestBackend;
import com.zaltavex.home.activity.DiscoverActivity;
import com.zaltavex.home.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    /** The first start after sign-in: MainActivity opens the discover pages. */
    private static Activity firstStart() throws Exception {
        TestBackend.signIn();
        Activity welcome = AppLauncher.launch();
        // The launcher screen's next started intent is the one for MainActivity, and it is built
        // with that exact intent.
        Intent main = shadowOf(welcome).getNextStartedActivity();
        Activity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Intent discover = shadowOf(mainActivity).getNextStartedActivity();
        assertEquals(DiscoverActivity.class.getName(), discover.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(DiscoverActivity.class, discover).setup().get();
        // Idling runs the posted work of setup before the pager and button are read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void fourPagesThenLetsGoFinishesAndIsNotShownAgain() throws Exception {
        Activity discover = firstStart();
        ViewPager pager = discover.findViewById(R.id.discoverViewPager);
        Button next = discover.findViewById(R.id.next_button);
        List<String> shown = new ArrayList<>();
        // Each pass checks page index, label and skip visibility, then clicks next. Pages 0 to 2
        // show "next" and a visible skip text. Page 3 shows "lets go" and an invisible skip text,
        // which keeps its space in the layout.
        for (int page = 0; page < 4; page++) {
            assertEquals(page, pager.getCurrentItem());
            // Texts accumulate across all pages in shown, so the title check below only needs each
            // title to have appeared on some page.
            AppLauncher.visibleTexts(pager, shown);
            assertEquals(discover.getString(page < 3 ? R.string.next : R.string.lets_go), next.getText().toString());
            assertEquals(page < 3 ? View.VISIBLE : View.INVISIBLE, discover.findViewById(R.id.pass_text).getVisibility());
            assertFalse(discover.isFinishing());
            next.performClick();
            // The page change is posted, so the looper is idled before the next pass compares
            // getCurrentItem.
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int title : new int[]{R.string.discover_title0, R.string.discover_title1, R.string.discover_title2,
                R.string.discover_title3}) {
            assertTrue(shown.toString(), shown.contains(discover.getString(title)));
        }
        // The fourth click, on "lets go", is the one that finishes the screen.
        assertTrue(discover.isFinishing());

        // A MainActivity built with no intent that starts no activity shows the discover screen is
        // not offered again.
        Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void skipOnTheFirstPageFinishesAndIsNotShownAgain() throws Exception {
        Activity discover = firstStart();
        // The skip text is visible on the first page, and one click on it finishes the screen
        // without paging.
        discover.findViewById(R.id.pass_text).performClick();
        assertTrue(discover.isFinishing());

        Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
