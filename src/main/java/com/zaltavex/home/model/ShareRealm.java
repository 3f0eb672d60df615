/*
 * Realm-stored record of one share invitation, keyed by an integer id: the invitee's first and
 * last name, email, status, invitation date and count, and a family flag. Each field maps to a
 * snake_case column through @RealmField, and toShare copies all eight fields into a new plain
 * Share object.
 */
package com.zaltavex.home.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

public class ShareRealm extends RealmObject {
    /**
     * Realm treats id as the primary key, so no two stored shares can have the same id.
     */
    @PrimaryKey
    private int id;
    @RealmField("status")
    private String status;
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
    @RealmField("is_family")
    private boolean isFamily;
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

    /**
     * Realm needs a public no-argument constructor to build instances when reading them back.
     */
    public ShareRealm() {
    }

    /**
     * Builds a new Share on each call, so later changes to the returned object do not reach this
     * Realm record.
     */
    public Share toShare() {
        Share share= new Share();
        share.setId(this.id);
        share.setStatus(this.status);
        share.setInvitationDate(this.invitationDate);
        share.setInvitationCount(this.invitationCount);
        share.setLastName(this.lastName);
        share.setFirstName(this.firstName);
        share.setEmail(this.email);
        share.setFamily(this.isFamily);
        return share;
    }
}
