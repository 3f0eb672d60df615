/*
 * Stand-in for the backend's sharing and notification API (api/user/guests/, api/user/shares/,
 * api/notifications/), part of the backend server stand-in of Backend.java. One invitation is
 * one record: the organiser reads it as a guest, the invitee (by e-mail) as a share, under the
 * same id. Each change notifies the other side (Backend.notify: list entry and NEW_NOTIFICATION on
 * its WebSocket). Paths under control/social/ play another user, the push service and a feeder.
 */
package backend;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.NotFoundResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class SocialApi {

    /** An invitation sent by an account to an e-mail address. */
    static class Invitation {
        final int id;
        final Backend.Account organiser;
        final String email;
        final boolean family;
        final long date = System.currentTimeMillis() / 1000;
        String status = "I";

        Invitation(int id, Backend.Account organiser, String email, boolean family) {
            this.id = id;
            this.organiser = organiser;
            this.email = email;
            this.family = family;
        }
    }

    private final Backend backend;
    private final Map<Integer, Invitation> invitations = new ConcurrentSkipListMap<>();

    public SocialApi(Backend backend) {
        this.backend = backend;
    }

    void routes(Javalin app) {
        app.get("/api/user/guests/", ctx -> guests(ctx, backend.account(ctx)));
        app.post("/api/user/guests/", ctx -> invite(ctx, backend.account(ctx)));
        app.delete("/api/user/guests/{id}/", this::removeGuest);
        app.get("/api/user/shares/", ctx -> shares(ctx, backend.account(ctx)));
        app.patch("/api/user/shares/{id}/", this::answer);
        app.delete("/api/user/shares/{id}/", this::stopShare);
        app.get("/api/notifications/", ctx -> Backend.json(ctx, new JSONArray(backend.account(ctx).notifications)));
        app.post("/api/notifications/", this::markRead);
        app.delete("/api/notifications/{id}/", this::deleteNotification);
        app.delete("/api/notifications/", ctx -> {
            Backend.Account account = backend.account(ctx);
            int count = account.notifications.size();
            account.notifications.clear();
            Backend.json(ctx, new JSONObject().put("deleted", count));
        });

        // Another user: an invitation sent from the account of the path, as api/user/guests/ does.
        app.post("/control/social/invite/{email}", ctx -> invite(ctx, other(ctx)));
        app.get("/control/social/guests/{email}", ctx -> guests(ctx, other(ctx)));
        // The push service's view of a new notification of the account: its entry as listed.
        app.post("/control/social/notify/{email}", ctx -> {
            JSONObject body = new JSONObject(ctx.body());
            Backend.json(ctx, backend.notify(other(ctx), body.getString("code"), body.getJSONObject("data")));
        });
        app.get("/control/social/notifications/{email}", ctx -> Backend.json(ctx, new JSONArray(other(ctx).notifications)));
        // A feeder reporting its levels (keys of a STATUS message's data): stored, and sent as
        // STATUS on the WebSocket of each owner.
        app.post("/control/social/status/{id}", this::status);
    }

    // Guests and shares

    void guests(Context ctx, Backend.Account account) throws JSONException {
        JSONArray list = new JSONArray();
        for (Invitation invitation : invitations.values()) {
            if (invitation.organiser == account) {
                list.put(guest(invitation));
            }
        }
        Backend.json(ctx, list);
    }

    void shares(Context ctx, Backend.Account account) throws JSONException {
        JSONArray list = new JSONArray();
        for (Invitation invitation : invitations.values()) {
            if (invitation.email.equals(account.user.optString("email"))) {
                list.put(share(invitation));
            }
        }
        Backend.json(ctx, list);
    }

    void invite(Context ctx, Backend.Account organiser) throws JSONException {
        JSONObject body = new JSONObject(ctx.body());
        Invitation invitation = new Invitation(backend.nextId(), organiser, body.getString("email"),
                body.optBoolean("family"));
        invitations.put(invitation.id, invitation);
        Backend.Account invitee = backend.accountsByEmail.get(invitation.email);
        if (invitee != null) {
            backend.notify(invitee, "SHARE_INVITATION", share(invitation));
        }
        ctx.status(201);
        Backend.json(ctx, guest(invitation));
    }

    void answer(Context ctx) throws JSONException {
        Invitation invitation = invitationOfInvitee(ctx);
        if ("A".equals(invitation.status)) {
            Backend.error(ctx, 400, "error", "SHARE_ALREADY_ACCEPTED_ERROR");
            return;
        }
        invitation.status = new JSONObject(ctx.body()).getString("status");
        backend.notify(invitation.organiser, "A".equals(invitation.status) ? "SHARE_GUEST_ACCEPTED"
                : "SHARE_GUEST_DECLINED", guest(invitation));
        Backend.json(ctx, share(invitation));
    }

    void stopShare(Context ctx) throws JSONException {
        Invitation invitation = invitationOfInvitee(ctx);
        invitations.remove(invitation.id);
        backend.notify(invitation.organiser, "SHARE_GUEST_CANCELLED", guest(invitation));
        Backend.json(ctx, share(invitation));
    }

    void removeGuest(Context ctx) throws JSONException {
        Invitation invitation = invitations.get(Integer.parseInt(ctx.pathParam("id")));
        if (invitation == null || invitation.organiser != backend.account(ctx)) {
            throw new NotFoundResponse("Not found.");
        }
        invitations.remove(invitation.id);
        Backend.Account invitee = backend.accountsByEmail.get(invitation.email);
        if (invitee != null) {
            backend.notify(invitee, "SHARE_SHARER_CANCELLED", share(invitation));
        }
        Backend.json(ctx, guest(invitation));
    }

    /** The invitation of the path parameter "id" if it was sent to the request's account, else 404. */
    Invitation invitationOfInvitee(Context ctx) {
        Invitation invitation = invitations.get(Integer.parseInt(ctx.pathParam("id")));
        if (invitation == null || !invitation.email.equals(backend.account(ctx).user.optString("email"))) {
            throw new NotFoundResponse("Not found.");
        }
        return invitation;
    }

    /** The invitation as its organiser reads it: the invitee's e-mail and names. */
    JSONObject guest(Invitation invitation) throws JSONException {
        Backend.Account invitee = backend.accountsByEmail.get(invitation.email);
        return record(invitation, invitation.email, invitee == null ? null : invitee.user);
    }

    /** The invitation as its invitee reads it: the organiser's e-mail and names. */
    JSONObject share(Invitation invitation) throws JSONException {
        return record(invitation, invitation.organiser.user.optString("email"), invitation.organiser.user);
    }

    static JSONObject record(Invitation invitation, String email, JSONObject user) throws JSONException {
        return new JSONObject()
                .put("id", invitation.id)
                .put("status", invitation.status)
                .put("invitation_date", invitation.date)
                .put("invitation_count", 1)
                .put("email", email)
                .put("first_name", user == null ? "" : user.optString("first_name"))
                .put("last_name", user == null ? "" : user.optString("last_name"))
                .put("is_family", invitation.family);
    }

    // Notifications

    void markRead(Context ctx) throws JSONException {
        Backend.Account account = backend.account(ctx);
        String ids = "," + new JSONObject(ctx.body()).getString("id_list") + ",";
        int count = 0;
        for (JSONObject notification : account.notifications) {
            if (ids.contains("," + notification.getInt("id") + ",")) {
                notification.put("is_read", true);
                count++;
            }
        }
        Backend.json(ctx, new JSONObject().put("marked", count));
    }

    void deleteNotification(Context ctx) throws JSONException {
        Backend.Account account = backend.account(ctx);
        int id = Integer.parseInt(ctx.pathParam("id"));
        for (JSONObject notification : account.notifications) {
            if (notification.getInt("id") == id) {
                account.notifications.remove(notification);
                Backend.json(ctx, notification);
                return;
            }
        }
        throw new NotFoundResponse("Not found.");
    }

    // Control helpers

    /** The account of the path parameter "email", or 404. */
    Backend.Account other(Context ctx) {
        Backend.Account account = backend.accountsByEmail.get(ctx.pathParam("email"));
        if (account == null) {
            throw new NotFoundResponse("No such account.");
        }
        return account;
    }

    void status(Context ctx) throws JSONException {
        JSONObject feeder = backend.feeders.get(Integer.parseInt(ctx.pathParam("id")));
        if (feeder == null) {
            throw new NotFoundResponse("Not found.");
        }
        JSONObject data = new JSONObject(ctx.body());
        JSONObject led = data.getJSONObject("LED");
        feeder.put("temperature", data.optInt("TEMP"))
                .put("food_level", data.optInt("FLVL"))
                .put("food_plate_level", data.optInt("FLPVL"))
                .put("water_level", data.optInt("WLVL"))
                .put("led_status", led.optInt("LED_INT"))
                .put("color", led.optString("LED_COLOR"))
                .put("plate", data.optBoolean("PLATE"));
        JSONObject message = FeederApi.status(feeder);
        JSONArray owners = feeder.getJSONArray("owners");
        for (int i = 0; i < owners.length(); i++) {
            for (Backend.Account account : backend.accountsByEmail.values()) {
                if (account.id() == owners.getInt(i)) {
                    Backend.send(account, message);
                }
            }
        }
        Backend.json(ctx, feeder);
    }
}
