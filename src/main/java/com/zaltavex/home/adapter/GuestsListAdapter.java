/*
 * Builds one row per Guest with a name label and a role label. The name uses toStringMe when the
 * guest's email equals the signed-in user's email from UserUtil, so the current user gets its own
 * wording; other guests use toString. The role line shows the organiser string for organisers and
 * the guest's own status text otherwise.
 */
package com.zaltavex.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltavex.home.R;
import com.zaltavex.home.model.Guest;
import com.zaltavex.home.model.User;
import com.zaltavex.home.util.UserUtil;

import java.util.List;

/**
 * Manage the display of the list of guests
 */

public class GuestsListAdapter extends BaseAdapter {

    Context context;
    LayoutInflater layoutInflater;

    /**
     * Held by reference and never changed here, so a caller that edits it needs to call
     * notifyDataSetChanged.
     */
    private final List<Guest> guestsList;

    /**
     * Constructor
     * @param context Context
     * @param guestsList List of Guest
     */
    public GuestsListAdapter(Context context, List<Guest> guestsList) {
        this.context = context;
        this.guestsList = guestsList;
        layoutInflater = (LayoutInflater.from(context));
    }

    @Override
    public int getCount() {
        return guestsList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // View from xml
        view = layoutInflater.inflate(R.layout.item_guest, null);

        // Current object
        final Guest guest = guestsList.get(position);
        // The user is read again for every row built.
        User user = UserUtil.getUser(context);

        TextView label = view.findViewById(R.id.guest_name_text);
        TextView role = view.findViewById(R.id.guest_role_text);

        if(user.getEmail().equals(guest.getEmail())) label.setText(guest.toStringMe(context));
        else label.setText(guest.toString());

        if(guest.isOrganiser()) role.setText(context.getText(R.string.organiser));
        else role.setText(guest.getStatusString(context));

        return view;
    }

}
