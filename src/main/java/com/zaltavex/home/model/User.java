/*
 * Carries the signed-in user's profile, token and settings flags, and turns them into a JSONObject
 * through toJson. Nine fields (date of birth, both names, phone, country, gender, newsletter,
 * streamingAccount, prestashopId) have setters but no getters, so toJson is their only way out of
 * the object.
 */
package com.zaltavex.home.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user, as UserUtil stores it. The token stays null until one is set.
 */
public class User {

    private int id;
    private String email;
    private String dateOfBirth;
    private String lastName;
    private String firstName;
    private String phone;
    private String country;
    private String language;
    private String gender;
    private boolean newsletter;
    private String token;
    private boolean streamingAccount;
    private boolean notificationsActivated;
    private int prestashopId;
    private int tosVersion;

    /**
     * Leaves strings null, ints 0 and booleans false; nothing has to be set before toJson.
     */
    public User() {

    }

    /**
     * Writes every key that UserUtil.getUser reads, under the same names. A null string is
     * written as "" rather than left out (JSONObject.put drops a null value), because getUser
     * returns an empty User when a required key is missing.
     */
    public JSONObject toJson() throws JSONException {
        // A new object is built on each call, so editing the result changes neither this User nor
        // earlier results.
        final JSONObject jsonObject = new JSONObject();
        // Ints go in as JSON numbers, so an unset id, prestashop_id or tos_version appears as 0,
        // not as a missing key.
        jsonObject.put("id", id);
        jsonObject.put("email", email != null ? email : "");
        jsonObject.put("date_of_birth", dateOfBirth != null ? dateOfBirth : "");
        jsonObject.put("last_name", lastName != null ? lastName : "");
        jsonObject.put("first_name", firstName != null ? firstName : "");
        jsonObject.put("phone", phone != null ? phone : "");
        jsonObject.put("country", country != null ? country : "");
        jsonObject.put("language", language != null ? language : "");
        jsonObject.put("gender", gender != null ? gender : "");
        // Booleans are written as true or false; unset ones appear as false.
        jsonObject.put("newsletter", newsletter);
        // For a new User with only setId(5) called, the result holds "id":5, an empty string for
        // each of the nine text keys, false for the three flags, and 0 for prestashop_id and
        // tos_version.
        jsonObject.put("token", token != null ? token : "");
        jsonObject.put("streaming_account", streamingAccount);
        jsonObject.put("notifications_activated", notificationsActivated);
        jsonObject.put("prestashop_id", prestashopId);
        jsonObject.put("tos_version", tosVersion);
        return jsonObject;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Stored as given; no date format is checked here.
     */
    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setNewsletter(boolean newsletter) {
        this.newsletter = newsletter;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setStreamingAccount(boolean streamingAccount) {
        this.streamingAccount = streamingAccount;
    }

    /**
     * False until setNotificationsActivated(true) is called.
     */
    public boolean isNotificationsActivated() {
        return notificationsActivated;
    }

    public void setNotificationsActivated(boolean notificationsActivated) {
        this.notificationsActivated = notificationsActivated;
    }

    public void setPrestashopId(int prestashopId) {
        this.prestashopId = prestashopId;
    }

    /**
     * Returns 0 when setTosVersion was never called.
     */
    public int getTosVersion() {
        return tosVersion;
    }

    public void setTosVersion(int tosVersion) {
        this.tosVersion = tosVersion;
    }
}
