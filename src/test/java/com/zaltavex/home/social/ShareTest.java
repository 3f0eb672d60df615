/*
 * Tests the sharing screens end to end against the test backend: inviting a guest by email,
 * accepting, declining, an invitation withdrawn before the answer, stopping a joined share and
 * removing a guest. Each test signs in, sets up accounts and invitations through Social, then
 * calls sharingScreen. That helper launches the main screen, runs syncs until the local share and
 * guest counts match, and opens ShareActivity from the Settings tab. Rows and dialog buttons are
 * clicked through the helpers. Results are checked in the local tables, on screen, and in the
 * other account's guests and notification codes.
 */
package com.zaltavex.home.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltavex.home.AppLauncher;
import com.zaltavex.home.R;
import com.zaltavex.home.TestBackend;
import com.zaltavex.home.activity.ShareActivity;
import com.zaltavex.home.activity.ShareEmailActivity;
import com.zaltavex.home.db.GuestDbHelper;
import com.zaltavex.home.db.ShareDbHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Static so the static helpers can read them. me must be set at the start of each test before
     * sharingScreen polls with it, and main is overwritten by each sharingScreen call.
     */
    private static JSONObject me;
    private static Activity main;

    /** Starts the app, lets its sync store the shares and guests, and opens the sharing screen from the Settings tab. */
    private static ActivityController<ShareActivity> sharingScreen(int shares, int guests) throws Exception {
        main = AppLauncher.launchMain();
        // The syncs that the app asks for, also those asked later (a reply, a message), are run until the data is in.
        TestBackend.waitUntil(() -> {
            AppLauncher.runSyncs();
            // The counts must match exactly, and all notifications must be read so no later reply
            // redraws the screen mid-test.
            return Social.unread(me) == 0 && new ShareDbHelper().getAllShares().size() == shares
                    && new GuestDbHelper().getAllGuests().size() == guests;
        });
        main.findViewById(R.id.share_layout).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        // The controller is returned, not the activity, so tests can pause and resume it to make
        // the screen reload its lists.
        return Robolectric.buildActivity(ShareActivity.class, share).setup();
    }

    private static void click(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // A freshly built row view is passed with id 0, and idling lets the dialog the click opens
        // be shown.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickInDialog(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> texts(Activity activity, int listId) {
        // Rows are laid out only after a frame, so one is drawn before the visible texts are
        // collected.
        Social.frame();
        List<String> texts = new ArrayList<>();
        AppLauncher.visibleTexts(activity.findViewById(listId), texts);
        return texts;
    }

    /** The codes of the account's notifications on the backend, oldest first. */
    private static List<String> codes(JSONObject account) throws Exception {
        JSONArray list = Social.notifications(account);
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            codes.add(list.getJSONObject(i).getString("code"));
        }
        return codes;
    }

    private static String status(JSONArray records) {
        // Gives "none" for an empty array, otherwise the first record's status, or an empty string
        // if it has none.
        return records.length() == 0 ? "none" : records.optJSONObject(0).optString("status");
    }

    @Test
    public void inviteByEmailStoresTheGuestAndNotifiesTheInvitee() throws Exception {
        me = TestBackend.signIn();
        JSONObject invitee = TestBackend.signUp("password1");
        ActivityController<ShareActivity> sharing = sharingScreen(0, 0);
        sharing.get().findViewById(R.id.invite_button).performClick();
        Intent next = shadowOf(sharing.get()).getNextStartedActivity();
        assertEquals(ShareEmailActivity.class.getName(), next.getComponent().getClassName());
        Activity form = Robolectric.buildActivity(ShareEmailActivity.class, next).setup().get();
        EditText email = form.findViewById(R.id.email_edittext);

        email.setText("not-an-address");
        form.findViewById(R.id.ok_button).performClick();
        // An invalid address sets an error on the field, and no guest is created on the backend.
        assertEquals(form.getString(R.string.valid_email), String.valueOf(email.getError()));
        assertEquals(0, Social.guests(me).length());

        email.setText(invitee.getString("email"));
        form.findViewById(R.id.ok_button).performClick();
        // The form finishes only after the backend accepts the invitation.
        TestBackend.waitUntil(form::isFinishing);
        // Pausing and resuming makes the sharing screen reload its guests, including the new one.
        sharing.pause().resume();
        List<String> guests = texts(sharing.get(), R.id.guests_listview);
        assertTrue(guests.toString(), guests.contains(invitee.getString("email")));
        // The new guest record has status "I".
        assertEquals("I", status(Social.guests(me)));

        JSONObject invitation = Social.notifications(invitee).getJSONObject(0);
        assertEquals("SHARE_INVITATION", invitation.getString("code"));
        // The invitee's first notification is the invitation, with the inviter's email in its
        // data.
        assertEquals(me.getString("email"), invitation.getJSONObject("data").getString("email"));
    }

    @Test
    public void acceptOnTheSharingScreenShowsTheOrganiserToBothSides() throws Exception {
        me = TestBackend.signIn();
        JSONObject friend = TestBackend.signUp("password1");
        Social.invite(friend, me.getString("email"), true);
        // One share, the friend's invitation to this account, and no guests of its own.
        Activity sharing = sharingScreen(1, 0).get();
        assertTrue(texts(sharing, R.id.shares_listview).contains(sharing.getString(R.string.share_status_pending)));

        click(sharing, R.id.shares_listview, 0);
        TextView description = ShadowDialog.getLatestDialog().findViewById(R.id.share_description);
        // The row's dialog describes the share starting with the inviter's email.
        assertTrue(description.getText().toString().startsWith(friend.getString("email")));
        clickInDialog(R.id.accept_button);
        TestBackend.waitUntil(() -> "A".equals(new ShareDbHelper().getAllShares().get(0).getStatus()));
        // Accepting asks for exactly one sync, ALL, which brings in the accepted share's guests.
        assertEquals("[ALL]", AppLauncher.runSyncs().toString());

        // Mine: an accepted family share is the organiser row, which can't be removed here.
        List<String> guests = texts(sharing, R.id.guests_listview);
        assertTrue(guests.toString(), guests.contains(friend.getString("email")));
        assertTrue(guests.toString(), guests.contains(sharing.getString(R.string.organiser)));
        Dialog last = ShadowDialog.getLatestDialog();
        click(sharing, R.id.guests_listview, 0);
        // The same dialog is still the latest, so the click on the organiser row opened nothing.
        assertSame(last, ShadowDialog.getLatestDialog());
        // The organiser's side.
        assertEquals("A", status(Social.guests(friend)));
        // The organiser gets exactly one notification, the acceptance.
        assertEquals("[SHARE_GUEST_ACCEPTED]", codes(friend).toString());
    }

    @Test
    public void declineFromTheNotificationAndAWithdrawnInvitation() throws Exception {
        me = TestBackend.signIn();
        JSONObject friend = TestBackend.signUp("password1");
        Social.invite(friend, me.getString("email"), true);
        // The controller is kept for the pause and resume that reload the list later.
        ActivityController<ShareActivity> sharing = sharingScreen(1, 0);
        // The second invitation below reaches the app as a live update.
        TestBackend.connectSocket(me);

        // The SHARE_INVITATION row of the Home tab opens the same choice.
        TestBackend.waitUntil(() -> {
            Social.frame();
            ListView list = main.findViewById(R.id.notifications_list);
            return list.getAdapter() != null && list.getAdapter().getCount() == 1;
        });
        ListView notifications = main.findViewById(R.id.notifications_list);
        Social.tap(notifications, 0);
        clickInDialog(R.id.decline_button);
        // guestsOf turns an exception into an empty array, so a failed read shows as "none" and
        // the poll goes on.
        TestBackend.waitUntil(() -> "D".equals(status(guestsOf(friend))));
        assertTrue(codes(friend).contains("SHARE_GUEST_DECLINED"));

        // An invitation that the organiser withdrew before the answer: no longer valid.
        JSONObject second = Social.invite(friend, me.getString("email"), false);
        TestBackend.waitUntil(() -> {
            AppLauncher.runSyncs();
            // The second invitation is stored locally before it is withdrawn, so its row is still
            // shown afterwards.
            return new ShareDbHelper().getAllShares().size() == 2;
        });
        // The organiser deletes the guest record, and only the backend learns of it.
        Social.api(friend.getString("token"), "DELETE", "api/user/guests/" + second.getInt("id") + "/", null);
        sharing.pause().resume();
        // Row 1 is the second, now withdrawn, invitation.
        click(sharing.get(), R.id.shares_listview, 1);
        clickInDialog(R.id.accept_button);
        // The backend refuses the acceptance, and the app answers with an alert dialog, polled for
        // because it comes after the reply.
        TestBackend.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(main.getString(R.string.invitation_not_valid),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void stopAShareIJoinedAndRemoveAGuest() throws Exception {
        me = TestBackend.signIn();
        JSONObject friend = TestBackend.signUp("password1");
        JSONObject guest = TestBackend.signUp("password1");
        JSONObject joined = Social.invite(friend, me.getString("email"), false);
        // This account accepts the friend's invitation directly through the API, so the share is
        // already joined when the app starts.
        Social.api(me.getString("token"), "PATCH", "api/user/shares/" + joined.getInt("id") + "/", "{\"status\": \"A\"}");
        Social.invite(me, guest.getString("email"), true);
        // One joined share and one guest that this account invited.
        Activity sharing = sharingScreen(1, 1).get();

        click(sharing, R.id.shares_listview, 0);
        clickInDialog(R.id.ok_button);
        TestBackend.waitUntil(() -> new ShareDbHelper().getAllShares().isEmpty());
        assertEquals(0, ((ListView) sharing.findViewById(R.id.shares_listview)).getAdapter().getCount());
        assertEquals(0, Social.guests(friend).length());
        // The organiser is told by a SHARE_GUEST_CANCELLED notification.
        assertTrue(codes(friend).contains("SHARE_GUEST_CANCELLED"));

        click(sharing, R.id.guests_listview, 0);
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.remove_share_title);
        // The confirmation title is the remove_share_title text formatted with the guest's email.
        assertEquals(String.format(sharing.getString(R.string.remove_share_title), guest.getString("email")),
                title.getText().toString());
        clickInDialog(R.id.ok_button);
        TestBackend.waitUntil(() -> new GuestDbHelper().getAllGuests().isEmpty());
        assertEquals(0, ((ListView) sharing.findViewById(R.id.guests_listview)).getAdapter().getCount());
        assertEquals(0, Social.guests(me).length());
        // The guest's notifications in order: the invitation, then its cancellation by this
        // account.
        assertEquals("[SHARE_INVITATION, SHARE_SHARER_CANCELLED]", codes(guest).toString());
    }

    /**
     * Returns an empty array on any exception, so a poll can call it from a lambda and keep
     * waiting.
     */
    private static JSONArray guestsOf(JSONObject account) {
        try {
            return Social.guests(account);
        } catch (Exception e) {
            return new JSONArray();
        }
    }
}
