/*
 * Shows a form for creating a new cat profile or editing an existing one, then sends it to the
 * server and stores the server's reply in the local database. A caller opens the screen through
 * startActivity, with or without a Cat. onCreate wires the views and spinners, and display fills
 * them when a cat was passed. Choosing save runs isFormValid, may ask for confirmation, and then
 * calls send, which posts a new cat or patches an existing one. The tag, the picture and the date
 * of birth live in fields shared by the dialogs, the result callbacks and send, and send reads
 * them only at save time.
 */
package com.zaltavex.home.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.util.ArrayUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zaltavex.home.FeliwayHome;
import com.zaltavex.home.R;
import com.zaltavex.home.analytics.Screen;
import com.zaltavex.home.db.CatDbHelper;
import com.zaltavex.home.db.FeederDbHelper;
import com.zaltavex.home.listener.RequestListener;
import com.zaltavex.home.listener.WSListener;
import com.zaltavex.home.model.Cat;
import com.zaltavex.home.model.Feeder;
import com.zaltavex.home.network.Url;
import com.zaltavex.home.util.AlertUtil;
import com.zaltavex.home.util.HttpRequestUtil;
import com.zaltavex.home.util.ImageUtil;
import com.zaltavex.home.util.StringUtil;
import com.zaltavex.home.util.UnitUtil;
import com.zaltavex.home.util.UserUtil;
import com.zaltavex.home.view.SuffixEditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditPetActivity extends FeliwayActivity implements View.OnClickListener {
    /**
     * Intent extra key for the Cat parcelable; onCreate reads it back with getParcelableExtra.
     */
    static final String ARG_PET = "ARG_PET";


    /**
     * Request codes for startActivityForResult; onActivityResult handles both the same way, so
     * either source can supply the picture.
     */
    private static final int GALLERY = 0, CAMERA = 1;

    private CatDbHelper catDbHelper;
    private FeederDbHelper feederDbHelper;

    /**
     * Null while creating a new cat. waitForTag can fill it with a bare Cat holding only the
     * server id and tag, after which send takes the PATCH branch instead of POST.
     */
    private Cat catToEdit;
    /**
     * Latest tag bottom sheet; displayTagSheet replaces it on each opening, so callbacks always
     * dismiss the newest one.
     */
    BottomSheetDialog tagDialog;
    /**
     * Visible 30-second countdown shown while waiting for a tag; both waitForTag callbacks cancel
     * it.
     */
    CountDownTimer countDownTimer;
    private ImageView catImageView;
    private EditText nameEditText, dobEditText;
    private Spinner genderSpinner, breedSpinner;
    private Button tagButton;
    private SuffixEditText weightEditText;
    private Switch sterilizedSwitch;
    private TextView sterilizedText;

    /**
     * Chosen date of birth; send always serialises this calendar. For a new cat it starts at the
     * current time, but validation still requires the user to pick a date so that the text field
     * is filled.
     */
    private Calendar myCalendar = Calendar.getInstance();
    private DatePickerDialog.OnDateSetListener dateSetListener;
    private List<String> breedsList;
    private MenuItem saveMenuButton;
    private Bitmap currentImage;
    /**
     * True once a new bitmap is in currentImage; only then does send attach a JPEG upload.
     */
    private boolean hasNewPicture = false;
    /**
     * Content URI of an empty MediaStore row created each time the picture dialog opens; the
     * camera writes its output there, and onActivityResult tries it first.
     */
    private Uri mPhotoUri;
    /**
     * Empty string means no tag; display turns a null or the literal "null" into "", so
     * tag.isEmpty() is used as the test elsewhere.
     */
    private String tag = "";
    /**
     * Set only when a picture that already exists on the server is removed; send then issues a
     * separate image delete request.
     */
    private boolean mustDeletePhoto = false;
    /**
     * Passing a null cat opens the screen in new-cat mode, the same as the one-argument overload.
     */
    public static void startActivity(Context context, Cat catToEdit) {
        Intent intent = new Intent(context, EditPetActivity.class);
        intent.putExtra(ARG_PET, catToEdit);
        context.startActivity(intent);
    }

    public static void startActivity(Context context) {
        startActivity(context, null);
    }


    /**
     * Inflates the layout, logs the screen, builds both spinner adapters with a blank first entry,
     * and either fills the form from the passed cat or only sets the new-cat title.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_pet);
        FeliwayHome application = (FeliwayHome) getApplication();
        application.getAnalyticsHelper().logScreen(Screen.CAT_EDIT);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();

        catDbHelper = new CatDbHelper();
        feederDbHelper = new FeederDbHelper();
        catImageView = findViewById(R.id.profile_image);
        nameEditText = findViewById(R.id.name_edittext);
        dobEditText = findViewById(R.id.dob_edittext);
        genderSpinner = findViewById(R.id.gender_spinner);
        weightEditText = findViewById(R.id.weight_edittext);
        breedSpinner = findViewById(R.id.breed_spinner);
        tagButton = findViewById(R.id.tag_button);
        sterilizedText = findViewById(R.id.sterilized_text);
        sterilizedSwitch = findViewById(R.id.sterilized_switch);
        dobEditText.setOnClickListener(this);
        catImageView.setOnClickListener(this);
        tagButton.setOnClickListener(this);

        catToEdit = getIntent().getParcelableExtra(ARG_PET);

        // Breed keys as stored and sent; index 0 is the blank placeholder, and the adapter shows
        // each key through StringUtil.getBreed.
        breedsList = Arrays.asList(getResources().getStringArray(R.array.breed));

        // DatePicker and Calendar both count months from 0, so monthOfYear is stored unchanged
        // before the label is refreshed.
        dateSetListener = (view, year, monthOfYear, dayOfMonth) -> {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDateLabel(new Date(myCalendar.getTimeInMillis()));
        };
        // Gender entries by index: 0 blank, 1 female, 2 male. The same indices are used by display
        // and by the switch in send.
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.gender)) {
            @Override
            public boolean isEnabled(int position) {
                // blank value can't be selected
                return position != 0;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                // The unselectable placeholder is greyed so it reads as a hint.
                if (position == 0) {
                    tv.setTextColor(Color.GRAY);
                } else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
        };
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderAdapter);

        ArrayAdapter<String> breedAdapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item,
                breedsList) {

            @Override
            public boolean isEnabled(int position) {
                // blank value can't be selected
                return position != 0;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                // The list holds breed keys, so the displayed text is replaced with the readable
                // label for both the dropdown rows and the selected view.
                tv.setText(StringUtil.getBreed(EditPetActivity.this, breedsList.get(position)));

                if (position == 0) {
                    // Set the hint color
                    tv.setTextColor(Color.GRAY);
                } else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;
                tv.setText(StringUtil.getBreed(EditPetActivity.this, breedsList.get(position)));
                return view;
            }
        };
        breedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        breedSpinner.setAdapter(breedAdapter);
        // Weight is typed in the user's large weight unit, and send converts it to grams.
        weightEditText.setSuffix(UnitUtil.getBigWeightSuffix(this));


        if (catToEdit != null) {
            display(catToEdit);
        } else {
            setTitle(getString(R.string.NEW_CAT_title));
        }
    }

    /**
     * True as soon as any feeder in the local database reports online status; an empty feeder list
     * gives false. This gates tag linking and the save-without-tag warning.
     */
    private boolean isFeederAvaiable() {

        List<Feeder> feeders = feederDbHelper.getAllFeeders();
        for (Feeder f : feeders) {
            if (f.getStatus() == Feeder.FEEDER_MODE_ONLINE) {
                return true;
            }
        }
        return false;
    }

    /**
     * The literal string "null" is treated like a missing image, so the default picture stays in
     * place.
     */
    private void display(Cat catToEdit) {
        if (catToEdit.getImage() != null && !"null".equals(catToEdit.getImage())) {
            ImageUtil.displayImage(this, catToEdit.getImage(), catImageView);
        }
        if (catToEdit.getName() != null && !catToEdit.getName().isEmpty()) {
            setTitle(catToEdit.getName());
        } else {
            setTitle(getString(R.string.NEW_CAT_title));
        }
        nameEditText.setText(catToEdit.getName());
        if (catToEdit.getDob() != null) {
            myCalendar.setTime(catToEdit.getDob());
        }
        // updateDateLabel ignores a null date, leaving the field empty so validation blocks saving
        // until a date is chosen.
        updateDateLabel(catToEdit.getDob());
        // Any gender code other than "F" or "M" selects the blank placeholder, which send later
        // maps to "O".
        if ("F".equals(catToEdit.getGender())) {
            genderSpinner.setSelection(1);
        } else if ("M".equals(catToEdit.getGender())) {
            genderSpinner.setSelection(2);
        } else {
            genderSpinner.setSelection(0);
        }
        weightEditText.setText(UnitUtil.getBigWeightValueString(this, catToEdit.getWeight()));
        // An unknown or missing race leaves the spinner on position 0, which send reports as
        // "BREED_UKN".
        if (catToEdit.getRace() != null && breedsList.contains(catToEdit.getRace())) {
            breedSpinner.setSelection(breedsList.indexOf(catToEdit.getRace()));
        }

        tag = catToEdit.getTag();
        if (tag == null || tag.equals("null")) {
            tag = "";
        }
        displayTagButton();

        sterilizedText.setText(getString(catToEdit.getSterilized() ? R.string.sterilized : R.string.not_sterilized));
        // The listener is registered before setChecked, so the label text keeps following later
        // toggles of the switch.
        sterilizedSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> sterilizedText.setText(getString(isChecked ? R.string.sterilized : R.string.not_sterilized)));
        sterilizedSwitch.setChecked(catToEdit.getSterilized());
    }

    /**
     * Does nothing until catToEdit exists, which for a new cat means until waitForTag has created
     * one. The button is enabled when a feeder is online or a tag is already set. Its text follows
     * catToEdit's tag, which waitForTag and the remove action keep equal to the tag field.
     */
    final void displayTagButton() {
        if (catToEdit == null) return;
        tagButton.setEnabled(isFeederAvaiable() || !tag.isEmpty());
        if (catToEdit.getTag() == null || catToEdit.getTag().isEmpty() || "null".equals(catToEdit.getTag())) {
            tagButton.setText(getString(R.string.tag));
        } else {
            tagButton.setText(getString(R.string.associated));
        }
    }

    /**
     * Checks all three fields without stopping early, so every empty field shows its error at
     * once. Only emptiness is checked here; the weight format is parsed later in send.
     */
    private boolean isFormValid() {
        boolean isValid = true;
        if (nameEditText.getText().toString().isEmpty()) {
            nameEditText.setError(getString(R.string.name_not_empty));
            isValid = false;
        } else {
            nameEditText.setError(null);
        }
        if (dobEditText.getText().toString().isEmpty()) {
            dobEditText.setError(getString(R.string.valid_dob));
            isValid = false;
        } else {
            dobEditText.setError(null);
        }

        if (weightEditText.getText().toString().isEmpty()) {
            weightEditText.setError(getString(R.string.valid_weight));
            isValid = false;
        } else {
            weightEditText.setError(null);
        }

        return isValid;
    }

    private void send() {
        String url = Url.CATS_URL;
        HashMap<String, String> fields = new HashMap<>();
        fields.put("name", nameEditText.getText().toString());
        if (!weightEditText.getText().toString().isEmpty()) {
            // A decimal comma is turned into a point before parsing, so "4,5" becomes 4.5. Values
            // above 100 are capped, so 120 is sent as 100 converted to grams.
            double weight = Double.parseDouble(weightEditText.getText().toString().replace(",", "."));
            weight = weight > 100 ? 100 : weight;
            fields.put("weight", UnitUtil.getBigWeightToGramsString(this, weight).replace(",", "."));
        }
        fields.put("sterilized", String.valueOf(sterilizedSwitch.isChecked()));
        fields.put("tag", tag);
        // java.sql.Date's toString gives the yyyy-mm-dd form of the calendar's day.
        fields.put("dob", String.valueOf(new Date(myCalendar.getTimeInMillis())));
        // Position 0 is the blank placeholder and is sent as "BREED_UKN"; other positions send the
        // breed key, not the displayed label.
        fields.put("race", String.valueOf(breedSpinner.getSelectedItemPosition() == 0 ? "BREED_UKN" : breedsList.get(breedSpinner.getSelectedItemPosition())));
        switch (genderSpinner.getSelectedItemPosition()) {
            case 1:
                fields.put("gender", "F");
                break;
            case 2:
                fields.put("gender", "M");
                break;
            default:
                fields.put("gender", "O");
                break;
        }
        fields.put("is_new", String.valueOf(false));
        String filename = "";
        byte[] fileBytes = null;
        // The upload name keeps only ASCII letters and digits from the cat's name, so "Tom & Co."
        // becomes "TomCo.jpg"; the bitmap is compressed to JPEG at quality 80.
        if (hasNewPicture) {
            filename = nameEditText.getText().toString().
                    replaceAll("[^a-zA-Z0-9]", "").
                    replaceAll(" ", "")
                    + ".jpg";
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            currentImage.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            fileBytes = baos.toByteArray();
        }
        // A new cat is posted with the signed-in user as primary owner. On success the returned
        // JSON is stored with addCat and the screen closes, even if parsing fails. On error an
        // alert is shown and save is re-enabled for a retry.
        if (catToEdit == null) {
            fields.put("primary_owner", String.valueOf(UserUtil.getUser(this).getId()));
            HttpRequestUtil.postImage(this, url, fields, filename, fileBytes, new RequestListener() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject data = new JSONObject(response);
                        Cat cat = new Cat(data);
                        catDbHelper.addCat(cat);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    finish();
                }

                @Override
                public void onError(String message, int errorCode) {
                    AlertUtil.showError(EditPetActivity.this, StringUtil.getError(EditPetActivity.this, message), String.valueOf(errorCode));
                    saveMenuButton.setEnabled(true);
                }
            });
        } else {
            // An existing cat keeps its primary owner and is patched at CATS_URL + id + "/". The
            // reply replaces the local row through createOrUpdateCat.
            fields.put("primary_owner", String.valueOf(catToEdit.getPrimaryOwner()));
            HttpRequestUtil.patchImage(this, url + catToEdit.getId() + "/", fields, filename, fileBytes, new RequestListener() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject data = new JSONObject(response);
                        Cat cat = new Cat(data);
                        catDbHelper.createOrUpdateCat(cat);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    finish();
                }

                @Override
                public void onError(String message, int errorCode) {
                    AlertUtil.showError(EditPetActivity.this, StringUtil.getError(EditPetActivity.this, message), String.valueOf(errorCode));
                    saveMenuButton.setEnabled(true);
                }
            });
        }
        // mustDeletePhoto is only set when catToEdit is non-null, so the id is available here. The
        // delete request is sent right after the save request, without waiting for its result, and
        // its callbacks do nothing.
        if(mustDeletePhoto) {
            HttpRequestUtil.deleteImage(this, url + catToEdit.getId() +"/", new RequestListener() {
                @Override
                public void onResponse(String response) {

                }

                @Override
                public void onError(String message, int errorCode) {

                }
            }, true);
        }
    }

    /**
     * Formats with the device's locale date format; a null date leaves the field unchanged.
     */
    private void updateDateLabel(java.util.Date date) {
        if (date == null) return;
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(this);
        dobEditText.setText(dateFormat.format(date));
    }

    /**
     * Waits up to 30000 ms for a "NEW_CAT" message from the application's socket, reads data.id
     * from it, and fetches that cat from the API to learn its tag. Socket errors, timeouts and an
     * unparsable message reach listener.onError with code 0. A parse failure of the API reply is
     * only printed, so the listener receives neither callback and the countdown runs to its end.
     */
    private void waitForTag(final RequestListener listener) {
        FeliwayHome app = (FeliwayHome) getApplication();

        //ask web socket
        app.waitFor("NEW_CAT", 30000, new WSListener() {
            @Override
            public void onMessage(String message) {
                try {
                    JSONObject data = new JSONObject(message);
                    final int id = data.getJSONObject("data").getInt("id");

                    //ask api for tag value
                    HttpRequestUtil.get(EditPetActivity.this, Url.CATS_URL + id + "/", new RequestListener() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject apiData = new JSONObject(response);
                                // For a cat not yet saved, a bare Cat with the received id is
                                // created, so the following save patches that server record
                                // instead of posting a new one.
                                if (catToEdit == null) {
                                    catToEdit = new Cat();
                                    catToEdit.setId(id);
                                }
                                // The tag is written both to the field sent by send and to
                                // catToEdit, which displayTagButton reads for its label.
                                tag = apiData.getString("tag");
                                catToEdit.setTag(tag);
                                displayTagButton();
                                listener.onResponse(tag);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(String message, int errorCode) {
                            listener.onError(message, errorCode);
                        }
                    }, true);

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(message, 0);
                }
            }

            @Override
            public void onError(String message) {
                listener.onError(message, 0);
            }

            @Override
            public void onTimeout() {
                listener.onError(getString(R.string.error_timeout), 0);
            }
        });

    }

    /**
     * Each opening inserts a fresh empty MediaStore row to serve as camera output. The items are
     * gallery (0), camera (1), and delete (2), which is appended only when a server or new picture
     * exists and no delete is pending. The switch below relies on that fixed order.
     */
    private void showPictureDialog() {
        ContentValues values = new ContentValues();
        mPhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        AlertDialog.Builder pictureDialog = new AlertDialog.Builder(this);
        pictureDialog.setTitle(getString(R.string.cat_picture_title));
        String[] pictureDialogItems = {
                getString(R.string.cat_picture_gallery),
                getString(R.string.cat_picture_camera)};
        if ((catToEdit != null && catToEdit.getImage() != null && !"null".equals(catToEdit.getImage())) || hasNewPicture) {
            if (!mustDeletePhoto) {
                pictureDialogItems = ArrayUtils.concat(pictureDialogItems, new String[]{getString(R.string.delete)});
            }

        }
        pictureDialog.setItems(pictureDialogItems,
                (dialog, which) -> {
                    switch (which) {
                        case 0:
                            choosePhotoFromGallery();
                            break;
                        case 1:
                            // The camera request here uses code 2, and onRequestPermissionsResult
                            // only reopens the camera for code 0, so after granting the user picks
                            // the camera option again.
                            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
                            } else {
                                takePhotoFromCamera();
                            }
                            break;
                        case 2:
                            deletePhoto();
                            break;
                    }
                });
        pictureDialog.show();
    }

    /**
     * Shows the placeholder picture. A server delete is scheduled only if the cat already has a
     * stored image; a new picture that was never uploaded is simply dropped by clearing
     * hasNewPicture.
     */
    private void deletePhoto() {
        catImageView.setImageResource(R.drawable.ic_cat);
        if(catToEdit != null && catToEdit.getImage() != null && !"null".equals(catToEdit.getImage())) {
            mustDeletePhoto = true;
        }
        hasNewPicture = false;
    }

    public void choosePhotoFromGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, GALLERY);
    }

    /**
     * Launches the camera if either permission is granted, writing to mPhotoUri. Otherwise it
     * requests both with code 0, and the grant result relaunches this method.
     */
    private void takePhotoFromCamera() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
            startActivityForResult(cameraIntent, CAMERA);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, the camera permission in the code-0 request, decides whether the
        // camera is reopened.
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhotoFromCamera();
        }
    }

    /**
     * A cancelled pick leaves all picture state untouched. Otherwise any pending delete is
     * cleared, because a new picture replaces the old one. The camera output URI is read first,
     * then a returned content URI (the gallery case) overrides it. Failing that, a thumbnail
     * bitmap in the "data" extra is used.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_CANCELED) {
            return;
        }

        if (requestCode == GALLERY || requestCode == CAMERA) {
            mustDeletePhoto = false;
            try {
                currentImage = ImageUtil.getCorrectlyOrientedImage(EditPetActivity.this, mPhotoUri);
                if(currentImage != null) {
                    catImageView.setImageBitmap(currentImage);
                    hasNewPicture = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (data != null && data.getData() != null) {
                Uri contentURI = data.getData();
                try {
                    currentImage = ImageUtil.getCorrectlyOrientedImage(EditPetActivity.this, contentURI);
                    catImageView.setImageBitmap(currentImage);
                    hasNewPicture = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if(data != null && data.getExtras() != null) {
                currentImage = (Bitmap) data.getExtras().get("data");
                if(currentImage != null) {
                    catImageView.setImageBitmap(currentImage);
                    hasNewPicture = true;
                }
            }

        }
    }

    /**
     * The up arrow closes without saving. Save first validates; if a feeder is online but no tag
     * is linked, the user must confirm before sending. The menu item is disabled before send to
     * prevent double submission, and the send error callbacks re-enable it. After handling, the
     * event still reaches the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.save:
                if (isFormValid()) {
                    if (isFeederAvaiable() && tag.isEmpty()) {
                        AlertUtil.showChoice(this,
                                getString(R.string.save_without_tag_title),
                                getString(R.string.save_without_tag_description),
                                getString(R.string.ok),
                                getString(R.string.cancel),
                                (dialog, which) -> {
                                    saveMenuButton = item;
                                    saveMenuButton.setEnabled(false);
                                    send();
                                },
                                (dialog, which) -> {

                                });
                    } else {
                        saveMenuButton = item;
                        saveMenuButton.setEnabled(false);
                        send();
                    }

                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the menu that holds the save item handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_pet, menu);
        return true;
    }

    /**
     * Dispatches clicks from the three views registered in onCreate: date of birth, tag button and
     * profile picture.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dob_edittext:
                // The picker opens on the date currently held in myCalendar.
                DatePickerDialog d = new DatePickerDialog(this, dateSetListener,
                        myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                // Capping at now prevents choosing a future birth date.
                d.getDatePicker().setMaxDate(System.currentTimeMillis());
                d.show();
                break;
            case R.id.tag_button:
                displayTagSheet();
                break;
            case R.id.profile_image:
                // The picture dialog opens only once storage write permission is held; after a
                // grant under code 2 the user taps the picture again.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                } else {
                    showPictureDialog();
                }
                break;
        }
    }


    /**
     * Builds a fresh bottom sheet showing the current tag, if any. Linking is enabled only when a
     * feeder is online, and the remove button appears only when a tag exists.
     */
    private void displayTagSheet() {
        View view = getLayoutInflater().inflate(R.layout.sheet_tag, null);
        Button linkButton = view.findViewById(R.id.link_button);
        Button removeButton = view.findViewById(R.id.remove_button);
        TextView tagText = view.findViewById(R.id.tag_text);
        TextView subText = view.findViewById(R.id.subtext);
        View contentLayout = view.findViewById(R.id.content_layout);
        View successLayout = view.findViewById(R.id.success_layout);
        if (tag != null && !"null".equals(tag) && !tag.isEmpty()) {
            tagText.setText(StringUtil.getDisplayedTag(tag));
            tagText.setVisibility(View.VISIBLE);
        } else {
            tagText.setVisibility(View.GONE);

        }
        linkButton.setEnabled(isFeederAvaiable());
        removeButton.setVisibility(tag.isEmpty() ? View.GONE : View.VISIBLE);
        subText.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        successLayout.setVisibility(View.GONE);


        linkButton.setOnClickListener(v -> {
            // The 30000 ms countdown matches the socket wait in waitForTag. Each tick shows whole
            // seconds left plus one, so 29400 ms displays 30. When it finishes, the tag button
            // state is refreshed.
            countDownTimer = new CountDownTimer(30000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    subText.setVisibility(View.VISIBLE);
                    subText.setText(String.format(getString(R.string.wait_tag_description), millisUntilFinished / 1000 + 1));
                }

                @Override
                public void onFinish() {
                    displayTagButton();
                }
            }.start();
            waitForTag(new RequestListener() {
                @Override
                public void onResponse(String response) {
                    countDownTimer.cancel();

                    // The UI changes are posted to the main thread. On success the sheet switches
                    // to its success layout and closes after 4000 ms if it is still open.
                    runOnUiThread(() -> {
                        contentLayout.setVisibility(View.GONE);
                        successLayout.setVisibility(View.VISIBLE);
                        new Handler().postDelayed(() -> {
                            if (tagDialog.isShowing()) {
                                tagDialog.dismiss();
                            }
                        }, 4000);
                    });

                }

                @Override
                public void onError(String message, int errorCode) {
                    countDownTimer.cancel();
                    runOnUiThread(() -> {
                        // Failure cancels the countdown, shows an alert with the error code and
                        // closes the sheet.
                        AlertUtil.showError(EditPetActivity.this, getString(R.string.associate_tag_fail), String.valueOf(errorCode));
                        tagDialog.dismiss();
                    });

                }
            });
        });

        // Removing clears the tag only locally; the server learns of it on the next save through
        // the "tag" field in send.
        removeButton.setOnClickListener(v -> AlertUtil.showConfirmation(this,
                getString(R.string.remove_tag_title),
                getString(R.string.remove_tag_description),
                (dialog, which) -> {
                    tag = "";
                    if (catToEdit != null) {
                        catToEdit.setTag(tag);
                    }
                    displayTagButton();
                    tagDialog.dismiss();
                }));

        // A new dialog is created for every opening and stored in tagDialog, so the link and
        // remove callbacks above dismiss this instance.
        tagDialog = new BottomSheetDialog(this);
        tagDialog.setContentView(view);
        tagDialog.show();
    }
}
