/*
 * Shows two lists, guests and shares, both loaded from the local database and rebuilt on every
 * resume. updateData() splits the stored shares: accepted family shares become guests marked as
 * organisers, placed ahead of the stored guests, and the rest stay in the shares list. display()
 * binds fresh adapters and wires taps to dialogs in NotificationUtil. Each completed dialog action
 * runs updateData() and then display() again. The invite button opens ShareEmailActivity, and its
 * result appears through the onResume reload.
 */
package com.zaltavex.home.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.zaltavex.home.FeliwayHome;
import com.zaltavex.home.R;
import com.zaltavex.home.adapter.GuestsListAdapter;
import com.zaltavex.home.adapter.SharesListAdapter;
import com.zaltavex.home.analytics.Screen;
import com.zaltavex.home.db.GuestDbHelper;
import com.zaltavex.home.db.ShareDbHelper;
import com.zaltavex.home.listener.ShareListener;
import com.zaltavex.home.model.Guest;
import com.zaltavex.home.model.Share;
import com.zaltavex.home.util.NotificationUtil;
import com.zaltavex.home.util.UserUtil;

import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends FeliwayActivity implements View.OnClickListener {

    private Button inviteButton;

    /**
     * Both lists are owned by this activity and handed to the adapters. updateData() clears and
     * refills them in place, and display() then binds new adapters over them.
     */
    private List<Guest> guests = new ArrayList<>();
    private List<Share> shares = new ArrayList<>();

    private GuestDbHelper guestsDbHelper;
    private ShareDbHelper sharesDbHelper;

    private ListView guestsListView;
    private ListView sharesListView;

    public static void startActivity(final Context context) {
        Intent intent = new Intent(context, ShareActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        ((FeliwayHome) getApplication()).getAnalyticsHelper().logScreen(Screen.USER_SETTINGS_SHARE);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();

        guestsDbHelper = new GuestDbHelper();
        sharesDbHelper = new ShareDbHelper();

        guestsListView = findViewById(R.id.guests_listview);
        sharesListView = findViewById(R.id.shares_listview);

        inviteButton = findViewById(R.id.invite_button);
        inviteButton.setOnClickListener(this);
    }

    /**
     * Runs from onResume and after every dialog action. Each run recreates both adapters and both
     * click listeners rather than updating the existing ones.
     */
    final void display() {
        setTitle(getString(R.string.share));

        final GuestsListAdapter guestsListAdapter = new GuestsListAdapter(this, guests);
        guestsListView.setAdapter(guestsListAdapter);

        final SharesListAdapter sharesListAdapter = new SharesListAdapter(this, shares);
        sharesListView.setAdapter(sharesListAdapter);

        // Display share accept/decline dialog
        sharesListView.setOnItemClickListener((parent, view, position, id) -> {
            // position indexes the shares list as filled by the most recent updateData().
            final Share share = shares.get(position);

            // Status "I" offers accept or decline, and status "A" on a non-family share offers to
            // stop it. A tap on a share with any other status does nothing.
            if ("I".equals(share.getStatus())) {
                NotificationUtil.openShareDialog(ShareActivity.this, share, new ShareListener() {
                    @Override
                    public void onAccept() {
                        NotificationUtil.confirmShare(ShareActivity.this, share.getId(), true, () -> {
                            updateData();
                            display();
                        });
                    }

                    @Override
                    public void onDecline() {
                        NotificationUtil.confirmShare(ShareActivity.this, share.getId(), false, () -> {
                            updateData();
                            display();
                        });
                    }
                });
            }
            else if ("A".equals(share.getStatus()) && !share.isFamily()) {
                NotificationUtil.openStopShareDialog(ShareActivity.this, () -> {
                    NotificationUtil.stopShare(ShareActivity.this, share.getId(), () -> {
                        updateData();
                        display();
                    });
                });
            }
        });

        // Display remove or delete guest dialog
        guestsListView.setOnItemClickListener((parent, view, position, id) -> {
            final Guest guest = guests.get(position);

            // A tap on an organiser entry is ignored unless its email equals the current user's.
            // Other guests, and the user's own organiser entry, open the remove dialog.
            if (guest.isOrganiser() && !guest.getEmail().equals(UserUtil.getUser(this).getEmail()))
                return;

            NotificationUtil.openRemoveShareDialog(this, guest, () -> {
                NotificationUtil.removeShare(this, guest.getId(), () -> {
                    updateData();
                    display();
                });
            });


        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.invite_button: {
                // Nothing is reloaded here; an added guest appears when onResume runs after the
                // invite screen finishes.
                ShareEmailActivity.startActivity(this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume picks up changes made on other screens, such as guests stored
        // by the invite screen.
        updateData();
        display();
    }

    /**
     * Example: stored shares [family "A", family "I", non-family "A"] plus one stored guest give
     * guests = [organiser built from the first share, the stored guest] and shares = [the other
     * two].
     */
    final void updateData() {
        final ArrayList<Guest> allGuests = guestsDbHelper.getAllGuests();
        final ArrayList<Share> allShares = sharesDbHelper.getAllShares();

        shares.clear();
        guests.clear();

        for (final Share share : allShares) {
            // getStatus() must not be null here, because equals is called on it.
            if (share.isFamily() && share.getStatus().equals("A")) {
                final Guest guest = share.toGuest();
                guest.setOrganiser(true);
                guests.add(guest);
            }
            else {
                shares.add(share);
            }
        }

        guests.addAll(allGuests);
    }
}
