/*
 * Handles Firebase Cloud Messaging for the app: each incoming data message is parsed into a
 * Notification and shown as a system notification whose tap opens a screen chosen from its
 * content, and the device push token is kept in preferences and registered with or removed from
 * the server. onNewToken only stores a changed token and marks it unsent, deleting the previous
 * one on the server; sendRegistrationToServer later posts the stored token and records whether the
 * server accepted it. removeRegistrationToServer marks the token unsent before asking the server
 * to delete it. The token-sent flag in PrefsUtil is the state these methods share.
 */
package com.zaltavex.home.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zaltavex.home.R;
import com.zaltavex.home.activity.FeederActivity;
import com.zaltavex.home.activity.MainActivity;
import com.zaltavex.home.activity.PetActivity;
import com.zaltavex.home.activity.ShareActivity;
import com.zaltavex.home.listener.RequestListener;
import com.zaltavex.home.model.Notification;
import com.zaltavex.home.network.Url;
import com.zaltavex.home.util.HttpRequestUtil;
import com.zaltavex.home.util.NotificationUtil;
import com.zaltavex.home.util.PrefsUtil;
import com.zaltavex.home.util.UserUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FeliwayFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FELIWAY_HOME";

    /**
     * Builds a Notification from the message's data map and shows it, then only logs the sender
     * and payloads. A message whose data cannot be turned into a Notification shows nothing, but
     * the logging below still runs.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        //send notif to display : start Activity in notif intent
        Notification notif = null;
        try {
            // getData() is a map of strings, so every value reaches the Notification constructor
            // as a JSON string.
            notif = new Notification(new JSONObject(message.getData()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // notif is null only when the constructor threw, so a failed parse never reaches
        // sendNotification.
        if (notif != null) {
            sendNotification(notif);
        }

        Log.d(TAG, "From: " + message.getFrom());

        //Check if message contains a data payload.
        if (message.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + message.getData());
            scheduleJob();
        }

        //Check if message contains a notification payload.
        if (message.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + message.getNotification().getBody());
        }
    }

    /**
     * Posts the stored token as device_id together with use_fcm, which mirrors whether the user
     * has notifications activated. The sent flag becomes true only on a successful response, and
     * false on an error or when no token has been stored yet.
     */
    public static void sendRegistrationToServer(final Context context) {

        Log.d(TAG, "sendRegistrationToServer");
        String token = PrefsUtil.getPushToken(context);

        //update token
        if (!token.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("device_id", token);
                jsonObject.put("use_fcm", UserUtil.getUser(context).isNotificationsActivated());

                HttpRequestUtil.post(context, Url.DEVICE_URL, jsonObject, new RequestListener() {
                    @Override
                    public void onResponse(String result) {
                        PrefsUtil.saveTokenSent(context, true);
                    }

                    @Override
                    public void onError(String error, int code) {
                        PrefsUtil.saveTokenSent(context, false);
                    }
                }, true);
            } catch (JSONException e) {
                // If building the JSON fails, no request is sent and the sent flag keeps its
                // previous value.
                e.printStackTrace();
            }

        } else {
            PrefsUtil.saveTokenSent(context, false);
        }
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * The flag is cleared before the request, so the token counts as unsent whatever the server
     * answers; both callbacks ignore the outcome. The token is appended to DEVICE_URL as the path
     * of the device resource to delete, and it stays in preferences.
     */
    public static void removeRegistrationToServer(final Context c) {

        Log.d(TAG, "removeRegistrationToServer");
        PrefsUtil.saveTokenSent(c, false);
        HttpRequestUtil.delete(c, Url.DEVICE_URL + PrefsUtil.getPushToken(c), new RequestListener() {
            @Override
            public void onResponse(String result) {

            }

            @Override
            public void onError(String error, int code) {

            }
        });
    }

    /**
     * An unchanged token is ignored. A changed one replaces the stored token and is flagged
     * unsent, so it reaches the server only when sendRegistrationToServer runs later.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        String savedToken = PrefsUtil.getPushToken(this);

        //new token received
        if (!savedToken.equals(token)) {
            //if there was a previous value, unregister. If no previous value needn't unregister
            if (!savedToken.isEmpty()) {
                //unregister on server
                HttpRequestUtil.delete(this, Url.DEVICE_URL + savedToken, new RequestListener() {
                    // Both callbacks are empty, so the old token is replaced locally below whether
                    // or not the delete succeeds.
                    @Override
                    public void onResponse(String result) {

                    }

                    @Override
                    public void onError(String error, int code) {

                    }
                });
            }
            //store token locally, not yet sent to server
            PrefsUtil.savePushToken(this, token);
            PrefsUtil.saveTokenSent(this, false);
        }
    }

    /**
     * Picks the screen to open: a feeder id opens FeederActivity, otherwise a cat id opens
     * PetActivity, otherwise one of four share codes opens ShareActivity, and anything else keeps
     * MainActivity. For example a message with no feeder id and cat id 12 opens PetActivity with
     * 12 as ARG_PET.
     */
    private void sendNotification(Notification notif) {
        Intent intent = new Intent(this, MainActivity.class);
        int feederId = NotificationUtil.getNotificationFeederId(notif);
        // -1 is taken as no id, and the feeder id is checked first, so a message carrying both ids
        // opens the feeder screen.
        if (feederId != -1) {
            intent = new Intent(this, FeederActivity.class);
            intent.putExtra(FeederActivity.ARG_FEEDER_ID, feederId);
        } else {
            int petId = NotificationUtil.getNotificationCatId(notif);
            if (petId != -1) {
                intent = new Intent(this, PetActivity.class);
                intent.putExtra(PetActivity.ARG_PET, petId);
            } else {
                // Only these four codes open ShareActivity; any other code keeps the MainActivity
                // intent built first.
                if (notif.getCode().equals("SHARE_GUEST_ACCEPTED") ||
                        notif.getCode().equals("SHARE_GUEST_CANCELLED") ||
                        notif.getCode().equals("SHARE_GUEST_DECLINED") ||
                        notif.getCode().equals("SHARE_SHARER_CANCELLED")) {
                    intent = new Intent(this, ShareActivity.class);
                }
            }
        }

        Log.d("***feederId***", "" + feederId);
        Log.d("***getNotificationTitle***", NotificationUtil.getNotificationTitle(this, notif));
        Log.d("***getNotificationDescription***", NotificationUtil.getNotificationDescription(this, notif));

        // CLEAR_TOP closes the activities above an existing instance of the target in the task
        // instead of placing another copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and notification id 0 are fixed. Each new push replaces the previous
        // notification instead of stacking, and FLAG_UPDATE_CURRENT gives it the new extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // The project_id string serves as the channel id for both the builder and the channel
        // created below, so the two always agree.
        String channelId = getString(R.string.project_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.cat)
                        .setContentTitle(NotificationUtil.getNotificationTitle(this, notif))
                        .setContentText(NotificationUtil.getNotificationDescription(this, notif))
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so this can
            // run on every message.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    private void scheduleJob() {
    }
}
