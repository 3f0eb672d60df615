/*
 * Builds one row per Notification with a title, a description, an unread marker and a relative age
 * measured against the current clock. Title and description come from NotificationUtil. remove
 * drops an entry from the list held by reference and redraws, so the caller's list shrinks as
 * well.
 */
package com.zaltavex.home.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltavex.home.R;
import com.zaltavex.home.model.Notification;
import com.zaltavex.home.util.NotificationUtil;

import java.util.List;

/**
 * Manage the display of the list of notifications
 */

public class NotificationsListAdapter extends BaseAdapter {

    Context context;
    LayoutInflater layoutInflater;

    private final List<Notification> notificationsList;

    /**
     * Constructor
     * @param context Context
     * @param notificationsList List of Notification
     */
    public NotificationsListAdapter(Context context, List<Notification> notificationsList) {
        this.context = context;
        this.notificationsList = notificationsList;
        layoutInflater = (LayoutInflater.from(context));
    }

    @Override
    public int getCount() {
        return notificationsList.size();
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
        view = layoutInflater.inflate(R.layout.item_notification, null);

        // Current object
        final Notification notificationObject = notificationsList.get(position);

        TextView label = view.findViewById(R.id.notification_title);
        TextView description = view.findViewById(R.id.notification_description);
        TextView time = view.findViewById(R.id.notification_time);
        ImageView unreadView = view.findViewById(R.id.unread_imageview);

        // INVISIBLE rather than GONE keeps the marker's space, so read and unread rows keep the
        // same layout.
        unreadView.setVisibility(notificationObject.isRead() ? View.INVISIBLE : View.VISIBLE);

        label.setText(NotificationUtil.getNotificationTitle(context, notificationObject));
        description.setText(NotificationUtil.getNotificationDescription(context, notificationObject));

        // Format relative date format
        long timestampMillis = notificationObject.getTimestamp() * 1000L;
        // The timestamp is in seconds and is scaled to milliseconds first, e.g. 90 becomes 90000;
        // 1000L keeps the multiplication in long arithmetic. With MINUTE_IN_MILLIS as the minimum
        // resolution the age is reported no finer than minutes.
        CharSequence relativeTime =
                DateUtils.getRelativeTimeSpanString(
                        timestampMillis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
        time.setText(relativeTime);

        return view;
    }

    /**
     * Remove object at position
     * @param position Int
     */
    public void remove(int position)
    {
        // Position must lie within 0..size-1, otherwise List.remove throws
        // IndexOutOfBoundsException.
        notificationsList.remove(position);
        notifyDataSetChanged();
    }
}
