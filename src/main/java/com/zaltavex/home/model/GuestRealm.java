/*
 * Stores a guest as a Realm row whose column names are the JSON keys Guest reads, and toGuest
 * rebuilds a plain Guest from it. No column backs the organiser flag, so every Guest that toGuest
 * returns has organiser false until a screen sets it.
 */
package com.zaltavex.home.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Database copy of Guest, with the columns of ShareRealm. GuestDbHelper queries the Java field
 * name "isFamily".
 */
public class GuestRealm extends RealmObject {
    /**
     * Primary key, so ids must be unique across stored guests.
     */
    @PrimaryKey
    private int id;
    /**
     * Holds the status code exactly as received; getStatusString turns it into a label only when a
     * Guest is displayed.
     */
    @RealmField("status")
    private String status;
    /**
     * An int, as in Guest, where a missing JSON value becomes 0 and is stored as 0.
     */
    @RealmField("invitation_date")
    private int invitationDate;
    @RealmField("invitation_count")
    private int invitationCount;
    @RealmField("last_name")
    private String lastName;
    @RealmField("first_name")
    private String firstName;
    @RealmField("email")
    private String email;
    /**
     * The column is "is_family", but queries use the Java name isFamily, so renaming this field
     * breaks those queries even though the stored column stays the same.
     */
    @RealmField("is_family")
    private boolean isFamily;

    public GuestRealm() {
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

    /**
     * On a managed object this is a database write and must run inside a write transaction.
     */
    public void setFamily(boolean family) {
        isFamily = family;
    }

    /**
     * Builds a new Guest from every stored field. A field added to this class must be copied here
     * too.
     */
    public Guest toGuest() {
        // Returns an unmanaged Guest that does not follow later changes to the row and can still
        // be used after the Realm closes.
        Guest guest = new Guest();
        guest.setId(this.id);
        guest.setStatus(this.status);
        guest.setInvitationDate(this.invitationDate);
        guest.setInvitationCount(this.invitationCount);
        guest.setLastName(this.lastName);
        guest.setFirstName(this.firstName);
        guest.setEmail(this.email);
        guest.setFamily(this.isFamily);
        return guest;
    }
}
