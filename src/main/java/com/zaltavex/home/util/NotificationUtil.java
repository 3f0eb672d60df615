/*
 * Turns stored notifications into display text and tap actions, and wraps the share, guest,
 * battery and cat-association server calls those actions lead to. Title and description start from
 * the notification's own fields, are replaced by a string resource looked up from the notification
 * code, then adjusted from the JSON in getData. getNotificationAction returns a Runnable that
 * dispatches on that payload when run: feeder payloads open feeder screens or the battery sheet,
 * cat codes open pet screens or the new-cat sheet, and share codes open the invitation sheet or
 * the share list. Bottom-sheet steps are skipped when the context is not an Activity. The network
 * helpers change the local database only in their success callbacks and then call the caller's
 * OkListener when one is given.
 */
package com.zaltavex.home.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zaltavex.home.BuildConfig;
import com.zaltavex.home.R;
import com.zaltavex.home.activity.EditPetActivity;
import com.zaltavex.home.activity.FeederActivity;
import com.zaltavex.home.activity.FilterMaintenanceActivity;
import com.zaltavex.home.activity.PetActivity;
import com.zaltavex.home.activity.ShareActivity;
import com.zaltavex.home.db.CatDbHelper;
import com.zaltavex.home.db.FeederDbHelper;
import com.zaltavex.home.db.GuestDbHelper;
import com.zaltavex.home.db.NotificationDbHelper;
import com.zaltavex.home.db.ShareDbHelper;
import com.zaltavex.home.listener.OkListener;
import com.zaltavex.home.listener.RequestListener;
import com.zaltavex.home.listener.SelectCatListener;
import com.zaltavex.home.listener.ShareListener;
import com.zaltavex.home.model.Cat;
import com.zaltavex.home.model.Feeder;
import com.zaltavex.home.model.Guest;
import com.zaltavex.home.model.Notification;
import com.zaltavex.home.model.Share;
import com.zaltavex.home.network.Url;
import com.zaltavex.home.service.SynchroService;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationUtil {

    /**
     * Resolves the title in three layers, each overriding the last: the stored title, a resource
     * named code + "_title", then payload-specific text. For example, data {"catspad":12} with
     * feeder 12 named "Kitchen" gives "Kitchen"; an unknown feeder or an empty name gives the
     * generic smart-feeder label.
     */
    public static String getNotificationTitle(Context context, Notification notification) {
        String title = notification.getTitle();
        try {
            // getIdentifier returns 0 when no such resource exists, and getString(0) then throws,
            // which the catch below absorbs so the stored title is kept.
            title = context.getString(context.getResources().getIdentifier(
                notification.getCode() + "_title", "string", BuildConfig.APPLICATION_ID));
        } catch (Exception e) {
            // Ignore
        }

        FeederDbHelper feederDbHelper = new FeederDbHelper();
        CatDbHelper catDbHelper = new CatDbHelper();
        if (notification.getData() != null) {
            // This is a substring test on the raw JSON text, so any payload carrying a feeder key
            // takes this branch before the code checks below, even when the code is CAT_EVENT.
            if (notification.getData().contains("\"catspad\":")) {
                try {
                    JSONObject object = new JSONObject(notification.getData());
                    Feeder feeder = feederDbHelper.getFeeder(object.getInt("catspad"));
                    // If the JSON fails to parse, the title keeps the value from the resource step
                    // above.
                    title = feeder != null && !feeder.getName().isEmpty() ? feeder.getName() :
                        context.getString(R.string.smartfeeder);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (notification.getCode().equals("CAT_EVENT")) {
                try {
                    JSONObject object = new JSONObject(notification.getData());
                    Cat cat = catDbHelper.getCat(object.getInt("id"));
                    title = cat != null && !cat.getName().isEmpty() ? cat.getName() :
                        context.getString(R.string.tab_cat);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (notification.getCode().equals("NEW_CAT")) {
                // Set regardless of whether the code-based resource lookup above succeeded.
                title = context.getString(R.string.NEW_CAT_title);
            } else if (notification.getCode().equals("SHARE_GUEST_ACCEPTED") ||
                    notification.getCode().equals("SHARE_GUEST_CANCELLED") ||
                    notification.getCode().equals("SHARE_SHARER_CANCELLED") ||
                    notification.getCode().equals("SHARE_GUEST_DECLINED") ||
                    notification.getCode().equals("SHARE_INVITATION")) {
                // All five share codes get the same generic share label; every branch in this
                // chain is inside the null check, so a notification without data keeps the
                // resource or stored title.
                title = context.getString(R.string.share);
            }
        }

        return title;
    }

    /**
     * Starts from the stored description, replaces it with a resource named code + "_description"
     * from the context's package, and for share codes treats that text as a format string filled
     * with the guest built from the payload. A missing resource leaves the stored description in
     * place.
     */
    public static String getNotificationDescription(Context context, Notification notification) {
        String description = notification.getDescription();
        try {
            description = context.getString(context.getResources().getIdentifier(
                notification.getCode() + "_description", "string", context.getPackageName()));
        } catch (Exception e) {
            // Ignore
        }
        if (notification.getCode().equals("SHARE_GUEST_ACCEPTED") ||
                notification.getCode().equals("SHARE_GUEST_CANCELLED") ||
                notification.getCode().equals("SHARE_SHARER_CANCELLED") ||
                notification.getCode().equals("SHARE_GUEST_DECLINED") ||
                notification.getCode().equals("SHARE_INVITATION")) {
            try {
                JSONObject object = new JSONObject(notification.getData());
                // The guest's toString fills the format specifier, so a description like "%s
                // accepted" becomes that guest text followed by " accepted".
                description = String.format(description, new Guest(object).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return description;
    }

    /**
     * Returns the integer under "catspad", or -1 when data is null, the key text is absent or
     * parsing fails; confirmBatteryMaintenance compares this result against a feeder id.
     */
    public static int getNotificationFeederId(Notification notification) {
        if (notification.getData() != null) {
            if (notification.getData().contains("\"catspad\":")) {
                try {
                    JSONObject object = new JSONObject(notification.getData());
                    return object.getInt("catspad");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return -1;
                }
            }
        }

        return -1;
    }

    /**
     * Only the two cat codes are inspected; any other code returns -1 even when the payload holds
     * an "id".
     */
    public static int getNotificationCatId(Notification notification) {
        if (notification.getData() != null) {
            if (notification.getCode().equals("CAT_EVENT") ||
                    notification.getCode().equals("NEW_CAT")) {
                try {
                    JSONObject object = new JSONObject(notification.getData());
                    return object.getInt("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return -1;
                }
            }
        }

        return -1;
    }

    /**
     * The Activity cast is done once here, but the payload is read only when the returned Runnable
     * runs, so the notification's data at run time decides the action.
     */
    public static Runnable getNotificationAction(Context context, Notification notification) {
        final Activity activity = context instanceof Activity ? ((Activity) context) : null;

        return () -> {
            if (notification.getData().contains("\"catspad\":")) {
                try {
                    JSONObject object = new JSONObject(notification.getData());
                    final int feederId = object.getInt("catspad");
                    FeederDbHelper feederDbHelper = new FeederDbHelper();
                    Feeder feeder = feederDbHelper.getFeeder(feederId);
                    // A feeder id that is not in the local database makes the tap do nothing.
                    if (feeder != null) {
                        switch (notification.getCode()) {
                            case "MAINTENANCE_FILTER_REMINDER":
                                FilterMaintenanceActivity.startActivity(context, feederId);
                                break;
                            case "DISCHARGE_ALL_COUNTDOWN":
                                if (activity != null) {
                                    // The payload's "count" (1 when absent) picks the singular or
                                    // plural wording in the sheet; only its OK button sends the
                                    // battery confirmation.
                                    openBatteryDialog(activity, () -> confirmBatteryMaintenance(
                                            context, feederId), object.optInt("count", 1));
                                }
                                break;
                            default:
                                FeederActivity.startActivity(context, feederId);
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if ("NEW_CAT".equals(notification.getCode()) ||
                    "CAT_EVENT".equals(notification.getCode())) {
                try {
                    JSONObject object = new JSONObject(notification.getData());
                    int catId = object.getInt("id");
                    CatDbHelper catDbHelper = new CatDbHelper();
                    Cat cat = catDbHelper.getCat(catId);
                    // Falls back to looking the cat up by its tag; getString throws when "tag" is
                    // absent, which lands in the catch and leaves the tap with no effect.
                    if (cat == null) cat = catDbHelper.getCatByTag(object.getString("tag"));
                    if (cat != null) {
                        if ("NEW_CAT".equals(notification.getCode())) {
                            // A cat still flagged as new opens the association sheet, where
                            // picking an existing cat moves this cat's tag onto it; otherwise the
                            // cat's editor opens directly.
                            if (cat.getNew()) {
                                if (activity != null) {
                                    final Cat newCat = cat;
                                    openNewCatDialog(activity, selectedCat -> associateCat(context,
                                            selectedCat, newCat.getTag()));
                                }
                            } else {
                                EditPetActivity.startActivity(context, cat);
                            }
                        } else {
                            PetActivity.startActivity(context, cat.getId());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (notification.getCode().equals("SHARE_INVITATION")) {
                try {
                    JSONObject object = new JSONObject(notification.getData());
                    Share share = new Share(object);
                    if (activity != null) {
                        // Both answers pass a null listener to confirmShare, so nothing runs after
                        // the server replies beyond its own database update and sync.
                        openShareDialog(activity, share, new ShareListener() {
                            @Override
                            public void onAccept() {
                                confirmShare(context, share.getId(), true, null);
                            }

                            @Override
                            public void onDecline() {
                                confirmShare(context, share.getId(), false, null);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (notification.getCode().equals("SHARE_GUEST_ACCEPTED") ||
                    notification.getCode().equals("SHARE_GUEST_CANCELLED") ||
                    notification.getCode().equals("SHARE_GUEST_DECLINED") ||
                    notification.getCode().equals("SHARE_SHARER_CANCELLED")) {
                // SHARE_INVITATION is handled in the branch above, so only the four status codes
                // reach the share list.
                ShareActivity.startActivity(context);
            }
        };
    }

    /**
     * Fills a spinner with the cats returned by getAllCatsWithNames and, on OK, hands the selected
     * Cat to the listener before dismissing. Closing the sheet any other way never calls the
     * listener.
     */
    public static void openNewCatDialog(Activity activity, SelectCatListener listener) {
        CatDbHelper catDbHelper = new CatDbHelper();
        View view = activity.getLayoutInflater().inflate(R.layout.sheet_new_cat, null);
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.setContentView(view);

        Spinner spinner = view.findViewById(R.id.cats_spinner);
        List<Cat> cats = catDbHelper.getAllCatsWithNames(activity);
        ArrayAdapter<Cat> adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, cats);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        Button okButton = view.findViewById(R.id.ok_button);
        okButton.setOnClickListener(v -> {
            // The selected position indexes the same list given to the adapter, so the spinner row
            // and the list entry match.
            listener.onSelect(cats.get(spinner.getSelectedItemPosition()));
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Shows the invitation text formatted with share.toString; accept and decline each call their
     * listener method and then dismiss, while closing the sheet another way calls neither.
     */
    public static void openShareDialog(Activity activity, Share share, ShareListener listener) {
        View view = activity.getLayoutInflater().inflate(R.layout.sheet_share, null);
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.setContentView(view);

        TextView description = view.findViewById(R.id.share_description);
        description.setText(String.format(activity.getString(R.string.SHARE_INVITATION_description),
                share.toString()));

        Button acceptButton = view.findViewById(R.id.accept_button);
        Button declineButton = view.findViewById(R.id.decline_button);
        acceptButton.setOnClickListener(v -> {
            listener.onAccept();
            dialog.dismiss();
        });
        declineButton.setOnClickListener(v -> {
            listener.onDecline();
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Only the OK button is wired, so the listener runs only on OK and any other way of closing
     * the sheet cancels silently.
     */
    public static void openStopShareDialog(Activity activity, OkListener listener) {
        View view = activity.getLayoutInflater().inflate(R.layout.sheet_stop_share, null);
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.setContentView(view);

        Button okButton = view.findViewById(R.id.ok_button);
        okButton.setOnClickListener(v -> {
            listener.onOk();
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Both the title and the description resources are format strings filled with the same guest
     * text.
     */
    public static void openRemoveShareDialog(Activity activity, Guest guest, OkListener listener) {
        View view = activity.getLayoutInflater().inflate(R.layout.sheet_remove_share, null);
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.setContentView(view);

        TextView title = view.findViewById(R.id.remove_share_title);
        TextView description = view.findViewById(R.id.remove_share_description);
        title.setText(String.format(activity.getString(R.string.remove_share_title), guest.toString()));
        description.setText(String.format(activity.getString(R.string.remove_share_description),
                guest.toString()));

        Button okButton = view.findViewById(R.id.ok_button);
        okButton.setOnClickListener(v -> {
            listener.onOk();
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Confirmation sheet for battery maintenance; size is the count taken from the payload. OK
     * calls the listener, postpone just closes the sheet, and the "what" text toggles an
     * explanation.
     */
    private static void openBatteryDialog(Activity activity, OkListener okListener, int size) {
        View view = activity.getLayoutInflater().inflate(R.layout.sheet_confirm_battery, null);
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.setContentView(view);

        TextView descriptionText = view.findViewById(R.id.postpone_description_text);
        TextView whatText = view.findViewById(R.id.what_text);
        TextView whatDescriptionText = view.findViewById(R.id.what_description);
        Button okButton = view.findViewById(R.id.ok_button);
        Button postponeButton = view.findViewById(R.id.postpone_button);

        // A size of 0 or 1 uses the singular text; a size of 3 formats the plural text with 3.
        String description = size <= 1 ? activity.getString(R.string.battery_postpone_description_one) :
                String.format(activity.getString(R.string.battery_postpone_description_many), size);
        descriptionText.setText(description);

        // Any state other than VISIBLE, including INVISIBLE, is treated as hidden and switched to
        // VISIBLE; VISIBLE switches to GONE.
        whatText.setOnClickListener(v -> whatDescriptionText.setVisibility(whatDescriptionText.getVisibility() != View.VISIBLE
                ? View.VISIBLE : View.GONE));
        okButton.setOnClickListener(v -> {
            okListener.onOk();
            dialog.dismiss();
        });
        postponeButton.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Sends a PATCH to the share with status "A" when accept is true or "D" otherwise. On success
     * the returned share is stored locally and a full sync starts before the listener runs; on
     * error, an already-accepted marker still counts as success, a 404 shows the
     * invalid-invitation message and other errors are shown only when an Activity is available.
     */
    public static void confirmShare(final Context context, int shareId, boolean accept, OkListener listener) {
        final Activity activity = context instanceof Activity ? ((Activity) context) : null;

        JSONObject object = new JSONObject();
        try {
            // put declares a checked JSONException, so it must be caught even though the key and
            // value here are fixed.
            object.put("status", accept ? "A" : "D");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequestUtil.patch(context, Url.USER_URL + "shares/" + shareId + "/", object,
                new RequestListener() {
            @Override
            public void onResponse(String response) {
                ShareDbHelper shareDbHelper = new ShareDbHelper();
                try {
                    JSONObject object = new JSONObject(response);
                    shareDbHelper.createOrUpdateShare(new Share(object));

                    // Synchronize all data
                    Intent intent = new Intent(context, SynchroService.class);
                    intent.putExtra(SynchroService.WHAT, SynchroService.ALL);
                    // From Android O, apps in the background may not use startService, so
                    // startForegroundService is used and the started service must then call
                    // startForeground itself.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent);
                    } else {
                        context.startService(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Closed outside the try, so the helper is released even when the response is not
                // valid JSON, and the listener below still runs in that case.
                shareDbHelper.close();

                if (listener != null) listener.onOk();
            }

            @Override
            public void onError(String error, int status) {
                // Checked before the status code, so this marker counts as success even on a 404.
                if (error.contains("SHARE_ALREADY_ACCEPTED_ERROR")) {
                    if (listener != null) listener.onOk();
                } else if (status == 404) {
                    AlertUtil.showError(activity, context.getString(R.string.invitation_not_valid),
                            String.valueOf(status));
                } else if (activity != null) {
                    AlertUtil.showError(activity, StringUtil.getError(activity, error),
                            String.valueOf(status));
                }
            }
        }, true);
    }

    /**
     * Deletes the share on the server and, only after success, removes the local row and calls the
     * listener. Every error shows the same invalid-invitation message with the status code,
     * whatever the error text says.
     */
    public static void stopShare(final Context context, int shareId, OkListener listener) {
        final Activity activity = context instanceof Activity ? ((Activity) context) : null;

        HttpRequestUtil.delete(context, Url.USER_URL + "shares/" + shareId + "/", new RequestListener() {
            @Override
            public void onResponse(String response) {
                ShareDbHelper shareDbHelper = new ShareDbHelper();
                shareDbHelper.deleteShare(shareId);
                shareDbHelper.close();

                if (listener != null) listener.onOk();
            }

            @Override
            public void onError(String error, int status) {
                if (activity != null) {
                    AlertUtil.showError(activity, activity.getString(R.string.invitation_not_valid),
                            String.valueOf(status));
                }
            }
        });
    }

    /**
     * Same flow as stopShare but against the guests endpoint and the local guest table, keyed by
     * guest id.
     */
    public static void removeShare(final Context context, int guestId, OkListener listener) {
        final Activity activity = context instanceof Activity ? ((Activity) context) : null;

        HttpRequestUtil.delete(context, Url.USER_URL + "guests/" + guestId + "/", new RequestListener() {
            @Override
            public void onResponse(String response) {
                GuestDbHelper guestDbHelper = new GuestDbHelper();
                guestDbHelper.deleteGuest(guestId);
                guestDbHelper.close();

                if (listener != null) listener.onOk();
            }

            @Override
            public void onError(String error, int status) {
                if (activity != null) {
                    AlertUtil.showError(activity, activity.getString(R.string.invitation_not_valid),
                            String.valueOf(status));
                }
            }
        });
    }

    /**
     * Posts an empty body to confirm battery maintenance for the feeder. On success it scans every
     * stored notification and, for each DISCHARGE_ALL_COUNTDOWN one tied to this feeder, sends its
     * own DELETE; each delete that succeeds removes that row locally and broadcasts so listeners
     * can refresh. The deletes are independent, so one failure does not stop the others.
     */
    private static void confirmBatteryMaintenance(Context context, int feederId) {
        final Activity activity = context instanceof Activity ? ((Activity) context) : null;

        HashMap<String, String> variables = new HashMap<>();
        HttpRequestUtil.post(context, Url.FEEDERS_URL + feederId + "/confirm_battery_maintenance/",
                variables, new RequestListener() {
                    @Override
                    public void onResponse(String response) {
                        // Clear battery maintenance reminders
                        NotificationDbHelper notificationDbHelper = new NotificationDbHelper();
                        for (final Notification notification : notificationDbHelper.getAllNotifications()) {
                            // getNotificationFeederId gives -1 for notifications without a feeder
                            // key, so those never match this feeder.
                            if (feederId == getNotificationFeederId(notification)) {
                                if ("DISCHARGE_ALL_COUNTDOWN".equals(notification.getCode())) {
                                    HttpRequestUtil.delete(activity, Url.NOTIFICATIONS_URL +
                                            notification.getId() + "/", new RequestListener() {
                                        @Override
                                        public void onResponse(String response) {
                                            // All the delete callbacks share the single helper
                                            // created before the loop.
                                            notificationDbHelper.deleteNotification(notification);

                                            Intent intent = new Intent("com.feliway.home.notifications");
                                            context.sendBroadcast(intent);
                                        }

                                        @Override
                                        public void onError(String error, int status) {
                                            // Each failed delete raises its own alert, so several
                                            // failures show several alerts.
                                            AlertUtil.showError(activity, StringUtil.getError(activity, error),
                                                    String.valueOf(status));
                                        }
                                    });
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(String error, int status) {
                        if (activity != null) {
                            AlertUtil.showError(activity, StringUtil.getError(activity, error),
                                    String.valueOf(status));
                        }
                    }
                }, true);
    }

    /**
     * Sends a PATCH that moves oldCatTag onto the chosen cat on the server; only after success is
     * the local record updated and the cat's editor opened. A cat flagged as new also has its name
     * cleared before saving.
     */
    public static void associateCat(final Context context, Cat cat, final String oldCatTag) {
        final Activity activity = context instanceof Activity ? ((Activity) context) : null;

        try {
            JSONObject object = new JSONObject();
            object.put("tag", oldCatTag);
            HttpRequestUtil.patch(context, Url.CATS_URL + cat.getId() + "/", object,
                    new RequestListener() {
                        @Override
                        public void onResponse(String response) {
                            CatDbHelper catDbHelper = new CatDbHelper();
                            if (cat.getNew()) {
                                cat.setName("");
                            }
                            // The tag is written locally only after the server accepted it, so a
                            // failed request leaves the local cat unchanged.
                            cat.setTag(oldCatTag);
                            catDbHelper.createOrUpdateCat(cat);

                            EditPetActivity.startActivity(context, cat);
                        }

                        @Override
                        public void onError(String error, int status) {
                            if (activity != null) {
                                AlertUtil.showError(activity, StringUtil.getError(activity, error),
                                        String.valueOf(status));
                            }
                        }
                    }, true);
        } catch (JSONException e) {
            // Only building the request body can throw here; request failures arrive through
            // onError instead.
            e.printStackTrace();
        }
    }
}
