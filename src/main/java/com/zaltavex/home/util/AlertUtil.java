/*
 * Builds and shows standard alert dialogs on an Activity for errors, plain messages, OK/Cancel
 * confirmations and two- or three-button choices. Every dialog method first checks that the
 * activity is non-null and not finishing, and otherwise does nothing. Messages under 40 characters
 * become the dialog title on their own, while longer ones go into the body under a title. The
 * four-argument showError can also send the message to Sentry before the dialog is shown.
 * Confirmation and choice buttons run the caller's listener first and then cancel the dialog.
 */
package com.zaltavex.home.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zaltavex.home.R;
import com.zaltavex.home.model.User;

import io.sentry.Sentry;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;

public class AlertUtil {

    /**
     * Shorthand that passes report as false, so nothing is sent to Sentry.
     */
    public static void showError(Activity activity, String message, String details) {
        showError(activity, message, details, false);
    }

    /**
     * Display an error alert with message text.
     * @param activity
     * @param message
     * @param report If true a report is sent to sentry.io for debug
     */
    public static void showError(Activity activity, String message, String details, boolean report) {
        // A null or empty message shows nothing and reports nothing, because this check comes
        // before the Sentry capture.
        if (message == null || message.isEmpty()) {
            return;
        }
        if (report) {
            EventBuilder event = new EventBuilder();
            User user = UserUtil.getUser(activity);

            // The event is logged at INFO level with the message, the details text and the id of
            // the user from UserUtil. It is sent even when the activity is finishing and no dialog
            // follows.
            Sentry.capture(event
                    .withLevel(Event.Level.INFO)
                    .withMessage(message)
                    .withExtra("details", details)
                    .withExtra("user", user.getId())
                    .build());
        }

        // A null or finishing activity gets no dialog, since it has no usable window to attach one
        // to.
        if (activity != null && !activity.isFinishing()) {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            // The threshold is 40 characters. For example, "Saved" (5 characters) becomes the
            // title alone, while a 60-character text goes into the body under the app name.
            if (message.length() < 40) {
                alertDialogBuilder.setTitle(message);
            } else {
                alertDialogBuilder.setTitle(activity.getString(R.string.app_name));
                alertDialogBuilder.setMessage(message);
            }
            // The dialog is not cancelable, so back or an outside tap leaves it open and only OK
            // closes it.
            alertDialogBuilder.setCancelable(false)
                    .setPositiveButton(R.string.ok, (dialog, which) -> dialog.cancel());
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Shorthand with empty details and no Sentry report.
     */
    public static void showError(Activity activity, String message) {
        showError(activity, message, "");
    }

    /**
     * Same layout as showError, but with no empty check and no reporting. The message must be
     * non-null because its length is read.
     */
    public static void showMessage(Activity activity, String message) {
        if (activity != null && !activity.isFinishing()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            if (message.length() < 40) {
                alertDialogBuilder.setTitle(message);
            } else {
                alertDialogBuilder.setTitle(activity.getString(R.string.app_name));
                alertDialogBuilder.setMessage(message);
            }
            alertDialogBuilder.setCancelable(false)
                    .setPositiveButton(R.string.ok, (dialog, which) -> dialog.cancel());
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    public static void showConfirmation(Activity activity, String message, DialogInterface.OnClickListener okListener) {
        showConfirmation(activity, null, message, okListener);
    }

    /**
     * For a message under 40 characters the title argument is ignored. Otherwise the title heads
     * the body text, or the app name does when title is null.
     */
    public static void showConfirmation(Activity activity, String title, String message, DialogInterface.OnClickListener okListener) {
        if (activity != null && !activity.isFinishing()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            if (message.length() < 40) {
                alertDialogBuilder.setTitle(message);
            } else {
                alertDialogBuilder.setTitle(title == null ? activity.getString(R.string.app_name) : title);
                alertDialogBuilder.setMessage(message);
            }
            // okListener must be non-null, and it runs before the dialog is cancelled.
            alertDialogBuilder.setPositiveButton(R.string.ok,
                    (dialog, id) -> {
                        okListener.onClick(dialog, id);
                        dialog.cancel();
                    });
            // Cancel, back or an outside tap only closes the dialog and never calls okListener.
            alertDialogBuilder.setNegativeButton(R.string.cancel,
                    (dialog, id) -> dialog.cancel());
            alertDialogBuilder.setCancelable(true);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Title and message are used as given, with no 40-character split. Both listeners are called
     * without a null check, so both must be non-null.
     */
    public static void showChoice(Activity activity, String title, String message, String yes, String no,
                                  final DialogInterface.OnClickListener yesClickListener,
                                  final DialogInterface.OnClickListener noClickListener) {
        if (activity != null && !activity.isFinishing()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setPositiveButton(yes,
                    (dialog, id) -> {
                        yesClickListener.onClick(dialog, id);
                        dialog.cancel();
                    });
            alertDialogBuilder.setNegativeButton(no,
                    (dialog, id) -> {
                        noClickListener.onClick(dialog, id);
                        dialog.cancel();
                    });
            alertDialogBuilder.setCancelable(true);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    public static void showChoice(Activity activity, String title, String message, String yes, String no, String back,
                                  final DialogInterface.OnClickListener yesClickListener,
                                  final DialogInterface.OnClickListener noClickListener) {
        if (activity != null && !activity.isFinishing()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setPositiveButton(yes,
                    (dialog, id) -> {
                        yesClickListener.onClick(dialog, id);
                        dialog.cancel();
                    });
            alertDialogBuilder.setNegativeButton(no,
                    (dialog, id) -> {
                        noClickListener.onClick(dialog, id);
                        dialog.cancel();
                    });
            // The neutral button only closes the dialog and calls neither listener.
            alertDialogBuilder.setNeutralButton(back,
                    (dialog, id)-> dialog.cancel());
            alertDialogBuilder.setCancelable(true);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }
}
