/*
 * Robolectric tests that drive the pet form (EditPetActivity) through its widgets and Save menu
 * item, then check the result on the backend's cats API and in the local CatDbHelper store. Each
 * test starts signed in with the metric preference saved, so weights typed in kilograms come back
 * as grams: "4,5" becomes 4500. The helpers combine in a fixed order: the form is opened from the
 * Pets tab, from the pet's screen or built directly; fill enters the name, date and weight; save
 * clicks Save and waits for the activity to finish. Dialogs are read through Robolectric's
 * latest-dialog shadows, so each check reads them right after the click that shows them.
 */
package com.zaltavex.home.pets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.zaltavex.home.AppLauncher;
import com.zaltavex.home.R;
import com.zaltavex.home.TestBackend;
import com.zaltavex.home.activity.EditPetActivity;
import com.zaltavex.home.activity.PetActivity;
import com.zaltavex.home.activity.PhotoActivity;
import com.zaltavex.home.db.CatDbHelper;
import com.zaltavex.home.db.FeederDbHelper;
import com.zaltavex.home.fragment.AddPetFragment;
import com.zaltavex.home.fragment.PetFragment;
import com.zaltavex.home.model.Feeder;
import com.zaltavex.home.util.PrefsUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class EditPetTest {

    /**
     * The signed-in account's JSON from TestBackend.signIn; the helpers read its token for every
     * API call, its id for the owner check and its email for the feeder.
     */
    private JSONObject account;

    /**
     * Runs before each test: it stores the account, then saves the metric preference so the weight
     * field is read in kilograms. The 4500 and 5200 gram assertions depend on this preference.
     */
    @Before
    public void signIn() throws Exception {
        account = TestBackend.signIn();
        PrefsUtil.saveUseMetricSystem(Pets.app(), true);
    }

    /**
     * The account's cats as the backend lists them, so the assertions check what the app actually
     * sent and not only its local state.
     */
    private JSONArray cats() throws Exception {
        return new JSONArray(Pets.api(account, "GET", "api/cats/", null, null, null));
    }

    /** Types a name, picks 7 March 2019 as the date of birth and types a weight. */
    static void fill(EditPetActivity edit, String name, String weight) {
        ((EditText) edit.findViewById(R.id.name_edittext)).setText(name);
        // Clicking the date field opens a DatePickerDialog; the cast assumes it is the latest
        // dialog shown.
        edit.findViewById(R.id.dob_edittext).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 2 is March and the saved dob becomes "2019-03-07".
        picker.updateDate(2019, 2, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the main-thread work queued by the OK click, so the date is
        // in place before the weight is typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) edit.findViewById(R.id.weight_edittext)).setText(weight);
    }

    /** The screen of the cat, opened from its page on the Pets tab. */
    private static PetActivity petScreen(int catId) throws Exception {
        // Runs the syncs so the cat added on the backend reaches the local database; the wait then
        // polls until CatDbHelper returns it.
        FragmentActivity main = AppLauncher.launchMain();
        AppLauncher.runSyncs();
        TestBackend.waitUntil(() -> new CatDbHelper().getCat(catId) != null);
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // The cat's page appears only after the tab switch, so the wait polls for a PetFragment
        // with this exact id.
        TestBackend.waitUntil(() -> Pets.fragment(main, PetFragment.class, catId) != null);
        Pets.fragment(main, PetFragment.class, catId).getView().performClick();
        // Clicking the page starts PetActivity; Pets.open checks the started intent and builds
        // that activity.
        return Pets.open(main, PetActivity.class);
    }

    /**
     * Save's success signal in these tests is the activity finishing. A failed or rejected save
     * leaves it open, so this wait would not end on its own in that case.
     */
    private static void save(Activity edit) throws Exception {
        shadowOf(edit).clickMenuItem(R.id.save);
        TestBackend.waitUntil(edit::isFinishing);
    }

    /**
     * Width of the shown bitmap, or -1 while the view holds no BitmapDrawable, so waits can poll
     * for a known image size such as 40.
     */
    private static int bitmapWidth(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : -1;
    }

    @Test
    public void addAPetFromTheLastPageOfThePetsTab() throws Exception {
        FragmentActivity main = AppLauncher.launchMain();
        AppLauncher.runSyncs();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Id 0 turns off the id filter in Pets.fragment, so any AddPetFragment with a view
        // matches.
        TestBackend.waitUntil(() -> Pets.fragment(main, AddPetFragment.class, 0) != null);
        Pets.fragment(main, AddPetFragment.class, 0).getView().findViewById(R.id.add_layout).performClick();
        EditPetActivity edit = Pets.open(main, EditPetActivity.class);

        // A comma decimal, "4,5", must still parse as 4.5 kg, which the weight assertion below
        // checks as 4500 g.
        fill(edit, "Misty", "4,5");
        ((Spinner) edit.findViewById(R.id.gender_spinner)).setSelection(2);
        ((Spinner) edit.findViewById(R.id.breed_spinner)).setSelection(1);
        ((Switch) edit.findViewById(R.id.sterilized_switch)).setChecked(true);
        save(edit);

        // The new cat is read as the first entry of the backend's list.
        JSONObject cat = cats().getJSONObject(0);
        assertEquals("Misty", cat.getString("name"));
        assertEquals(4500, cat.getInt("weight"));
        assertEquals("2019-03-07", cat.getString("dob"));
        // Gender spinner position 2 is sent as "M".
        assertEquals("M", cat.getString("gender"));
        // The breed goes into the "race" field as the text of the breed array at the chosen
        // position 1.
        assertEquals(edit.getResources().getStringArray(R.array.breed)[1], cat.getString("race"));
        assertTrue(cat.getBoolean("sterilized"));
        assertFalse(cat.getBoolean("is_new"));
        // The form sets the signed-in account as primary_owner.
        assertEquals(account.getInt("id"), cat.getInt("primary_owner"));
        // Saving also writes the cat to the local database, not only to the backend.
        assertEquals("Misty", new CatDbHelper().getCat(cat.getInt("id")).getName());
    }

    @Test
    public void anEmptyFormShowsItsThreeMistakesAndSendsNothing() throws Exception {
        // Built without an ARG_PET extra, so the form is blank for a new pet.
        EditPetActivity edit = Robolectric.buildActivity(EditPetActivity.class).setup().get();
        // Save is clicked without waiting for the activity to finish, because the invalid form
        // must keep it open.
        shadowOf(edit).clickMenuItem(R.id.save);
        assertEquals(edit.getString(R.string.name_not_empty), ((EditText) edit.findViewById(R.id.name_edittext)).getError());
        assertEquals(edit.getString(R.string.valid_dob), ((EditText) edit.findViewById(R.id.dob_edittext)).getError());
        assertEquals(edit.getString(R.string.valid_weight), ((EditText) edit.findViewById(R.id.weight_edittext)).getError());
        assertFalse(edit.isFinishing());
        // Validation stops the send, so the backend has no cat.
        assertEquals(0, cats().length());
    }

    @Test
    public void aPetSavedWithNoGenderChosenKeepsAnUnknownGender() throws Exception {
        EditPetActivity edit = Robolectric.buildActivity(EditPetActivity.class).setup().get();
        fill(edit, "Misty", "4");
        save(edit);
        // With the gender spinner left alone, the form sends "O".
        assertEquals("O", cats().getJSONObject(0).getString("gender"));
    }

    @Test
    public void savingWithoutNetworkShowsTheNetworkError() throws Exception {
        // Drops requests to /api/cats/ for this account, so the save fails as it would without a
        // network.
        TestBackend.drop("close", account, "/api/cats/");
        EditPetActivity edit = Robolectric.buildActivity(EditPetActivity.class).setup().get();
        fill(edit, "Misty", "4");
        // Remembers the latest alert dialog so the wait below can tell a new one from a stale one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(edit).clickMenuItem(R.id.save);

        TestBackend.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals(edit.getString(R.string.error_network), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // The form stays open after the failure, so the user can retry.
        assertFalse(edit.isFinishing());
    }

    @Test
    public void withAnOnlineFeederSavingWithoutATagAsksFirst() throws Exception {
        // Stores in the local database a feeder linked to the account on the backend; with it
        // present, saving a cat that has no tag first asks for confirmation.
        new FeederDbHelper().createOrUpdateFeeder(new Feeder(Pets.feeder(account)));
        EditPetActivity edit = Robolectric.buildActivity(EditPetActivity.class).setup().get();
        fill(edit, "Misty", "4");
        shadowOf(edit).clickMenuItem(R.id.save);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(edit.getString(R.string.save_without_tag_title), shadowOf(dialog).getTitle().toString());
        // Nothing is sent until the user confirms.
        assertEquals(0, cats().length());
        // Confirming lets the send go ahead, and the activity then finishes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.waitUntil(edit::isFinishing);
        assertEquals("Misty", cats().getJSONObject(0).getString("name"));
    }

    @Test
    public void editAPetFromItsScreenMenu() throws Exception {
        // Tom gets addCat's fixed fields: empty tag, no photo, 4500 g and dob 2020-03-01.
        JSONObject tom = Pets.addCat(account, "Tom", "", null);
        PetActivity pet = petScreen(tom.getInt("id"));
        shadowOf(pet).clickMenuItem(R.id.edit);
        EditPetActivity edit = Pets.open(pet, EditPetActivity.class);
        // Opened from the pet's menu, the form is prefilled with the cat's data.
        assertEquals("Tom", ((EditText) edit.findViewById(R.id.name_edittext)).getText().toString());

        ((EditText) edit.findViewById(R.id.name_edittext)).setText("Tommy");
        ((EditText) edit.findViewById(R.id.weight_edittext)).setText("5.2");
        // This weight uses a period, "5.2", and is expected back as 5200 g.
        save(edit);

        JSONObject cat = Pets.cat(account, tom.getInt("id"));
        assertEquals("Tommy", cat.getString("name"));
        assertEquals(5200, cat.getInt("weight"));
        // The date of birth was not touched, so the backend keeps addCat's value.
        assertEquals("2020-03-01", cat.getString("dob"));
        assertEquals(5200, new CatDbHelper().getCat(tom.getInt("id")).getWeight());
        assertEquals("Tommy", new CatDbHelper().getCat(tom.getInt("id")).getName());
    }

    @Test
    public void aPhotoOpensFullScreenAndATakenOneIsSavedWithThePet() throws Exception {
        JSONObject tom = Pets.addCat(account, "Tom", "", Pets.jpeg(40, 30));
        PetActivity pet = petScreen(tom.getInt("id"));
        // Waits for the 40x30 photo to load before clicking it.
        TestBackend.waitUntil(() -> bitmapWidth(pet.findViewById(R.id.profile_image)) == 40);
        pet.findViewById(R.id.profile_image).performClick();
        PhotoActivity photo = Pets.open(pet, PhotoActivity.class);
        // PhotoActivity's content view holds the full-screen ImageView as its first child.
        ImageView full = (ImageView) ((ViewGroup) photo.findViewById(android.R.id.content)).getChildAt(0);
        TestBackend.waitUntil(() -> bitmapWidth(full) == 40);

        shadowOf(pet).clickMenuItem(R.id.edit);
        EditPetActivity edit = Pets.open(pet, EditPetActivity.class);
        // Both permissions are granted before the photo is clicked, so the choice dialog can
        // appear.
        shadowOf(Pets.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        edit.findViewById(R.id.profile_image).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // The photo dialog offers three choices; item 1 takes a photo, and the last test uses item
        // 2 to delete it.
        assertEquals(3, shadowOf(choice).getItems().length);
        shadowOf(choice).clickOnItem(1);

        // The host's camera writes the photo where the app asked, then answers.
        Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The app passes the camera the Uri where it expects the photo.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] taken = Pets.jpeg(64, 48);
        // The ContentResolver shadow serves a 64x48 JPEG at that Uri, standing in for the file the
        // camera writes.
        shadowOf(edit.getContentResolver()).registerInputStreamSupplier(output, () -> new ByteArrayInputStream(taken));
        // The result carries no data intent, because the photo is already at the output Uri.
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
        save(edit);

        String image = Pets.cat(account, tom.getInt("id")).getString("image");
        // Saving uploads the taken photo, so the cat's image URL changes.
        assertNotEquals(tom.getString("image"), image);
        assertTrue(new URL(image).openStream().readAllBytes().length > 0);
        // The local record stores the same URL as the backend.
        assertEquals(image, new CatDbHelper().getCat(tom.getInt("id")).getImage());
    }

    @Test
    public void deletingThePhotoClearsItOnSave() throws Exception {
        JSONObject tom = Pets.addCat(account, "Tom", "", Pets.jpeg(40, 30));
        // Puts the cat into the local database directly instead of syncing it.
        new CatDbHelper().createOrUpdateCat(new com.zaltavex.home.model.Cat(tom));
        // The ARG_PET extra holds a Cat built from the backend JSON, so the form edits Tom.
        EditPetActivity edit = Robolectric.buildActivity(EditPetActivity.class,
                new Intent(Pets.app(), EditPetActivity.class).putExtra("ARG_PET", new com.zaltavex.home.model.Cat(tom)))
                .setup().get();
        // Only the storage permission is granted; the delete choice is reached without the camera
        // one.
        shadowOf(Pets.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        edit.findViewById(R.id.profile_image).performClick();
        // Item 2 of the photo dialog removes the photo.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        save(edit);
        // Polls the backend until the cat's image field is JSON null.
        TestBackend.waitUntil(() -> {
            try {
                return Pets.cat(account, tom.getInt("id")).isNull("image");
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so they are rethrown as a failed
                // assertion.
                throw new AssertionError(e);
            }
        });
    }
}
