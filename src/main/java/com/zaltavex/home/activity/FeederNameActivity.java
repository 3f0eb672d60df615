/*
 * Edits one feeder's name, loading the feeder from local storage by the id passed in the intent
 * and showing its current name. Save checks that the field is not empty, disables the save item
 * and PATCHes {"name": ...} to the feeder's URL. A non-empty reply is parsed into a Feeder, stored
 * locally and reloaded, and then the screen closes. A parse failure or request error re-enables
 * the save item so the user can try again.
 */
package com.zaltavex.home.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import com.zaltavex.home.R;
import com.zaltavex.home.db.FeederDbHelper;
import com.zaltavex.home.listener.RequestListener;
import com.zaltavex.home.model.Feeder;
import com.zaltavex.home.network.Url;
import com.zaltavex.home.util.HttpRequestUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FeederNameActivity extends FeliwayActivity {

    /**
     * Intent extra key that carries the feeder id from startActivity to onCreate.
     */
    private static final String ARG_FEEDER_ID = "ARG_FEEDER_ID";
    private EditText nameEditText;

    private FeederDbHelper feederDbHelper;
    /**
     * Set in onCreate; display() and send() both read it, so it must be loaded before either runs.
     */
    private Feeder feeder;
    /**
     * Captured only when save is tapped, so the request callbacks can re-enable it; it stays null
     * until then.
     */
    private MenuItem saveMenuButton;

    public static void startActivity(Context context, int feederId) {
        Intent intent = new Intent(context, FeederNameActivity.class);
        intent.putExtra(ARG_FEEDER_ID, feederId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feeder_name);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();

        nameEditText = findViewById(R.id.name_edittext);
        feederDbHelper = new FeederDbHelper();
        // If the extra is missing, the lookup uses id 0.
        feeder = feederDbHelper.getFeeder(FeederNameActivity.this.getIntent().getIntExtra(ARG_FEEDER_ID, 0));
        display();
    }

    private void display() {
        setTitle(getString(R.string.feeder_name));
        nameEditText.setText(feeder.getName());
    }

    private boolean isFormValid() {
        boolean isValid = true;

        // Only an empty string fails; a name of only spaces passes, since the text is not trimmed.
        if (nameEditText.getText().toString().isEmpty()) {
            nameEditText.setError(getString(R.string.valid_name));
            isValid = false;
        } else {
            nameEditText.setError(null);
        }

        return isValid;
    }

    private void send() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", nameEditText.getText().toString());
            // The path is the feeders URL, then the id, then a slash; for id 7 it ends in "7/".
            HttpRequestUtil.patch(this, Url.FEEDERS_URL + feeder.getId() + "/", jsonObject, new RequestListener() {
                        @Override
                        public void onResponse(String response) {
                            // An empty reply does nothing here, so the screen stays open and the
                            // save item stays disabled.
                            if (!response.isEmpty()) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // The server's copy is stored first, so the reload by the same
                                    // extra id returns the updated row.
                                    feederDbHelper.createOrUpdateFeeder(new Feeder(jsonObject));
                                    feeder = feederDbHelper.getFeeder(FeederNameActivity.this.getIntent().getIntExtra(ARG_FEEDER_ID, 0));
                                    finish();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // Re-enabling lets the user retry after an unreadable reply.
                                    saveMenuButton.setEnabled(true);
                                }
                            }
                        }

                        @Override
                        public void onError(String errorMessage, int code) {
                            // Any request error re-enables the item for another attempt.
                            saveMenuButton.setEnabled(true);
                        }
                    }, true
            );
        } catch (JSONException e) {
            // If building the body fails, no request is sent and the save item stays disabled.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The Up arrow closes the screen without saving.
            case android.R.id.home:
                finish();
                return true;

            case R.id.save:
                // An invalid form leaves the item enabled and shows the error on the field.
                if (isFormValid()) {
                    saveMenuButton = menuItem;
                    menuItem.setEnabled(false);
                    send();
                }

                // After the break, the save case also falls through to the superclass handler.
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_feeder_name, menu);

        // Returning true makes the inflated menu visible.
        return true;
    }

}
