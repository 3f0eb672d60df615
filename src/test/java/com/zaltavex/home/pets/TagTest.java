/*
 * Tests the pet editor's tag button under Robolectric against a test backend: linking a tag while
 * a feeder reports a cat eating, the failure when no cat appears in time, and removing a tag. Each
 * test signs in, builds EditPetActivity, clicks the tag button to open a sheet dialog and then one
 * of its buttons. It checks the tag button's label and the cat records read back over the API. The
 * online helper stores a feeder locally and opens the socket before the screen is built, so the
 * screen starts with both in place.
 */
package com.zaltavex.home.pets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.zaltavex.home.R;
import com.zaltavex.home.TestBackend;
import com.zaltavex.home.activity.EditPetActivity;
import com.zaltavex.home.db.FeederDbHelper;
import com.zaltavex.home.model.Cat;
import com.zaltavex.home.model.Feeder;
import com.zaltavex.home.util.PrefsUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class TagTest {

    /** A new pet's screen of a signed-in user with an online feeder, its WebSocket open: the feeder. */
    private static JSONObject online(final JSONObject account) throws Exception {
        JSONObject feeder = Pets.feeder(account);
        // The feeder JSON is also written into the local feeder table, so the screen built
        // afterwards finds it without waiting for a sync.
        new FeederDbHelper().createOrUpdateFeeder(new Feeder(feeder));
        // The socket is opened for the signed-in account, so this must follow the sign-in that
        // produced it.
        TestBackend.connectSocket(account);
        return feeder;
    }

    @Test
    public void linkATagWhileTheCatEatsAtTheFeederThenSave() throws Exception {
        JSONObject account = TestBackend.signIn();
        PrefsUtil.saveUseMetricSystem(Pets.app(), true);
        JSONObject feeder = online(account);
        EditPetActivity edit = Robolectric.buildActivity(EditPetActivity.class).setup().get();

        // The tag button opens a sheet dialog, which is the latest dialog and holds the link,
        // remove and success views used below.
        edit.findViewById(R.id.tag_button).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.link_button).performClick();
        // The eating event carries the tag "0A1B2C" and is stamped one second before now in epoch
        // seconds. The returned record is the cat the backend made for the unknown tag, and its id
        // is the one the saved pet must keep.
        JSONObject stranger = Pets.eat(feeder, "0A1B2C", 6, 0, System.currentTimeMillis() / 1000 - 1);

        // The sheet shows its success layout only once the event has reached the screen, so the
        // test polls rather than checking at once.
        TestBackend.waitUntil(() -> sheet.findViewById(R.id.success_layout).getVisibility() == View.VISIBLE);
        // After a link, the tag button's label switches to the "associated" text.
        assertEquals(edit.getString(R.string.associated), ((Button) edit.findViewById(R.id.tag_button)).getText().toString());
        EditPetTest.fill(edit, "Misty", "4");
        // Saving goes to the backend and the activity finishes only when that completes, hence the
        // wait on isFinishing.
        shadowOf(edit).clickMenuItem(R.id.save);
        TestBackend.waitUntil(edit::isFinishing);

        // The cat that the feeder met is the one saved: named, tagged, no longer new.
        JSONArray cats = new JSONArray(Pets.api(account, "GET", "api/cats/", null, null, null));
        // Exactly one cat means saving updated the stranger's record rather than creating a second
        // cat.
        assertEquals(1, cats.length());
        assertEquals(stranger.getInt("id"), cats.getJSONObject(0).getInt("id"));
        assertEquals("Misty", cats.getJSONObject(0).getString("name"));
        assertEquals("0A1B2C", cats.getJSONObject(0).getString("tag"));
        assertFalse(cats.getJSONObject(0).getBoolean("is_new"));
    }

    @Test
    public void noCatWithinThirtySecondsShowsTheFailure() throws Exception {
        online(TestBackend.signIn());
        EditPetActivity edit = Robolectric.buildActivity(EditPetActivity.class).setup().get();
        edit.findViewById(R.id.tag_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.link_button).performClick();

        // The wait runs on a real timer of 30 s.
        long end = System.currentTimeMillis() + 35000;
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // If no alert appeared within the 35 s, this is null and the message check below fails.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(edit.getString(R.string.associate_tag_fail), shadowOf(error).getMessage().toString());
    }

    @Test
    public void removingATagClearsItOnTheNextSave() throws Exception {
        JSONObject account = TestBackend.signIn();
        JSONObject tom = Pets.addCat(account, "Tom", "0A1B2C", null);
        // Passing the existing cat as ARG_PET opens the editor on Tom instead of on a new pet.
        EditPetActivity edit = Robolectric.buildActivity(EditPetActivity.class,
                new Intent(Pets.app(), EditPetActivity.class).putExtra("ARG_PET", new Cat(tom))).setup().get();

        edit.findViewById(R.id.tag_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.remove_button).performClick();
        // Removing asks for confirmation in an alert, and its positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the confirmation run before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The label falls back to the plain "tag" text once the tag is removed.
        assertEquals(edit.getString(R.string.tag), ((Button) edit.findViewById(R.id.tag_button)).getText().toString());
        // The backend still holds the tag at this point, so removal only takes effect when the pet
        // is saved.
        assertEquals("0A1B2C", Pets.cat(account, tom.getInt("id")).getString("tag"));

        shadowOf(edit).clickMenuItem(R.id.save);
        TestBackend.waitUntil(edit::isFinishing);
        // After saving, the backend stores the tag as an empty string.
        assertEquals("", Pets.cat(account, tom.getInt("id")).getString("tag"));
    }
}
