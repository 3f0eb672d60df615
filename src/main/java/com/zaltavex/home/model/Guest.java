package com.zaltavex.home.model;

import android.content.Context;

import com.zaltavex.home.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person the user shares with. Same fields and JSON keys as Share; organiser is set on screen
 * only and never stored.
 */
public class Guest {

    private int id;
    private String status;
    private int invitationDate;
    private int invitationCount;
    private String lastName;
    private String firstName;
    private String email;
    private boolean isFamily;
    private boolean organiser;

    public Guest() {

    }

    /**
     * Only "id" is required. The keys are the column names of GuestRealm.
     */
    public Guest(JSONObject jsonObject) throws JSONException {
        setId(jsonObject.getInt("id"));
        setStatus(jsonObject.optString("status"));
        setInvitationDate(jsonObject.optInt("invitation_date"));
        setInvitationCount(jsonObject.optInt("invitation_count"));
        setLastName(jsonObject.optString("last_name"));
        setFirstName(jsonObject.optString("first_name"));
        setEmail(jsonObject.optString("email"));
        setFamily(jsonObject.optBoolean("is_family"));
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getInvitationDate() {
        return invitationDate;
    }

    public void setInvitationDate(int invitationDate) {
        this.invitationDate = invitationDate;
    }

    public int getInvitationCount() {
        return invitationCount;
    }

    public void setInvitationCount(int invitationCount) {
        this.invitationCount = invitationCount;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isFamily() {
        return isFamily;
    }

    public void setFamily(boolean family) {
        isFamily = family;
    }

    public boolean isOrganiser() {
        return organiser;
    }

    public void setOrganiser(boolean organiser) {
        this.organiser = organiser;
    }

    /**
     * The label of the user's own row.
     */
    public String toStringMe(Context context) {
        return context.getString(R.string.me);
    }

    /**
     * "I" is pending, "A" accepted, "D" declined; any other status gives "".
     */
    public String getStatusString(Context context) {
        if ("I".equals(status)) {
            return context.getString(R.string.share_status_pending);
        } else if ("A".equals(status)) {
            return context.getString(R.string.share_status_accepted);
        } else if ("D".equals(status)) {
            return context.getString(R.string.share_status_declined);
        }
        return "";
    }

    /**
     * First and last name, or the email when both are empty.
     */
    @Override
    public String toString() {
        String fullName = (firstName + " " + lastName).trim();
        return fullName.isEmpty() ? email : fullName;
    }
}
