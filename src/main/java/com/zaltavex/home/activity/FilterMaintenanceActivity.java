/*
 * Shows and edits the filter-replacement reminder of one feeder. onCreate loads the feeder from
 * the local database by the id in the intent extra, wires the buttons to onClick, and display
 * shows the expiration as a relative time or a no-reminder text. Scheduling offers 15 or 30 days
 * ahead in a bottom sheet, and removing sends 0. send PATCHes the feeder on the server, stores the
 * returned feeder locally, reloads it and redisplays. The three link buttons open URLs held in
 * string resources.
 */
package com.zaltavex.home.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zaltavex.home.R;
import com.zaltavex.home.db.FeederDbHelper;
import com.zaltavex.home.listener.RequestListener;
import com.zaltavex.home.model.Feeder;
import com.zaltavex.home.network.Url;
import com.zaltavex.home.util.HttpRequestUtil;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterMaintenanceActivity extends FeliwayActivity implements View.OnClickListener {

    private static final String ARG_FEEDER_ID = "ARG_FEEDER_ID";
    private FeederDbHelper feederDbHelper;
    private Feeder feeder;
    private TextView deadlineTextView;

    /**
     * Static launcher; the feeder id travels as an int extra that onCreate and send read back with
     * a default of 0.
     */
    public static void startActivity(Context context, int feederId) {
        Intent intent = new Intent(context, FilterMaintenanceActivity.class);
        intent.putExtra(ARG_FEEDER_ID, feederId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_maintenance);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();

        feederDbHelper = new FeederDbHelper();
        // display dereferences feeder right away, so getFeeder must find a row for the given id,
        // including the default 0 when the extra is absent.
        feeder = feederDbHelper.getFeeder(getIntent().getIntExtra(ARG_FEEDER_ID, 0));

        deadlineTextView = findViewById(R.id.filter_deadline);
        findViewById(R.id.schedule_reminder_button).setOnClickListener(this);
        findViewById(R.id.remove_reminder_button).setOnClickListener(this);
        findViewById(R.id.store_link).setOnClickListener(this);
        findViewById(R.id.video_link).setOnClickListener(this);
        findViewById(R.id.user_manual_link).setOnClickListener(this);

        display();
    }

    private void display() {
        setTitle(getString(R.string.filter_maintenance));
        // The expiration is handled as epoch seconds, with 0 meaning no reminder is set.
        if (feeder.getFilterExpiration() == 0) {
            deadlineTextView.setText(getString(R.string.filter_no_reminder));
        } else {
            // Seconds times 1000L gives milliseconds as a long, and HOUR_IN_MILLIS keeps the text
            // no finer than hours, so a date 15 days ahead reads as a span of days rather than
            // minutes.
            deadlineTextView.setText(DateUtils.getRelativeTimeSpanString(feeder.getFilterExpiration() * 1000L, System.currentTimeMillis(), DateUtils.HOUR_IN_MILLIS));
        }
    }

    /**
     * expirationSeconds is an epoch time in seconds, or 0 to clear the reminder on the server.
     */
    private void send(long expirationSeconds) {
        try {
            JSONObject data = new JSONObject();
            if (expirationSeconds == 0) {
                data.put("filter_expiration", JSONObject.NULL); // null instead of 0 in remove case
            } else {
                data.put("filter_expiration", expirationSeconds);
            }
            // PATCHes only the filter_expiration field at FEEDERS_URL plus the id and a trailing
            // slash, e.g. id 12 gives FEEDERS_URL + "12/".
            HttpRequestUtil.patch(this, Url.FEEDERS_URL + feeder.getId() + "/", data, new RequestListener() {
                @Override
                public void onResponse(String result) {
                    // An empty body skips the local update, so the screen keeps the previous
                    // deadline.
                    if (!result.isEmpty()) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            Feeder feeder = new Feeder(jsonObject);
                            feederDbHelper.createOrUpdateFeeder(feeder);
                            // Reloads the feeder from the database by the intent id instead of
                            // using the parsed object, so display shows what was actually stored.
                            FilterMaintenanceActivity.this.feeder = feederDbHelper.getFeeder(getIntent().getIntExtra(ARG_FEEDER_ID, 0));
                            FilterMaintenanceActivity.this.display();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(String result, int statusCode) {
                }
            }, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each preset adds whole days to the current epoch seconds; with now at 1,700,000,000 s, the
     * 15-day button sends 1,700,000,000 + 1,296,000 = 1,701,296,000.
     */
    private void openScheduleReminderDialog() {
        View scheduleBottomSheetView = getLayoutInflater().inflate(R.layout.sheet_schedule_reminder, null);
        BottomSheetDialog scheduleBottomSheetDialog = new BottomSheetDialog(this);

        scheduleBottomSheetView.findViewById(R.id.short_reminder_button).setOnClickListener(view -> {
            send((System.currentTimeMillis() / 1000) + TimeUnit.DAYS.toSeconds(15));
            // Dismisses right after starting the request; the screen updates later, when the
            // response callback runs.
            scheduleBottomSheetDialog.dismiss();
        });
        scheduleBottomSheetView.findViewById(R.id.long_reminder_button).setOnClickListener(view -> {
            send((System.currentTimeMillis() / 1000) + TimeUnit.DAYS.toSeconds(30));
            scheduleBottomSheetDialog.dismiss();
        });

        scheduleBottomSheetDialog.setContentView(scheduleBottomSheetView);
        scheduleBottomSheetDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar up arrow just closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.schedule_reminder_button:
                openScheduleReminderDialog();
                break;
            case R.id.remove_reminder_button:
                // 0 takes send's branch that puts JSON null.
                send(0);
                break;
            case R.id.store_link:
                // Hands the URL to whichever app handles ACTION_VIEW for it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_store_filter))));
                break;
            case R.id.video_link:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_video_filter))));
                break;
            case R.id.user_manual_link:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_user_manual))));
                break;
        }
    }
}
