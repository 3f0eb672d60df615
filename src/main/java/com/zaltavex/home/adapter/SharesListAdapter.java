/*
 * Builds one row per Share with a name label and a role label. The name uses toStringMe when the
 * share's email equals the signed-in user's email from UserUtil, and toString otherwise. The role
 * label reads organiser only for a family share whose status equals "A"; every other share shows
 * its own status text.
 */
package com.zaltavex.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltavex.home.R;
import com.zaltavex.home.model.Share;
import com.zaltavex.home.model.User;
import com.zaltavex.home.util.UserUtil;

import java.util.List;

/**
 * Manage the display of the list of shares
 */

public class SharesListAdapter extends BaseAdapter {

    Context context;
    LayoutInflater layoutInflater;

    private final List<Share> sharesList;

    /**
     * Constructor
     * @param context Context
     * @param sharesList List of Share
     */
    public SharesListAdapter(Context context, List<Share> sharesList) {
        this.context = context;
        this.sharesList = sharesList;
        layoutInflater = (LayoutInflater.from(context));
    }

    @Override
    public int getCount() {
        return sharesList.size();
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
        view = layoutInflater.inflate(R.layout.item_share, null);

        // Current object
        final Share share = sharesList.get(position);
        // The user is read again for every row built.
        User user = UserUtil.getUser(context);

        TextView label = view.findViewById(R.id.share_name_text);
        TextView role = view.findViewById(R.id.share_role_text);

        if(user.getEmail().equals(share.getEmail())) label.setText(share.toStringMe(context));
        else label.setText(share.toString());

        // A family share with any other status, or a non-family share with status "A", falls
        // through to getStatusString.
        if(share.isFamily() && share.getStatus().equals("A")) role.setText(context.getText(R.string.organiser));
        else role.setText(share.getStatusString(context));

        return view;
    }

}
