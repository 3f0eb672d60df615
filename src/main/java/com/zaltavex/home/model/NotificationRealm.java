/*
 * Stores a notification as a Realm row with one column per Notification field, each named after
 * the JSON key it came from, and toNotification turns a row back into a plain Notification. On a
 * managed object each setter is a database write, so it must run inside a write transaction.
 */
package com.zaltavex.home.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Database copy of Notification.
 */
public class NotificationRealm extends RealmObject {
    /**
     * Primary key: at most one stored notification per id.
     */
    @PrimaryKey
    private int id;
    @RealmField("code")
    private String code;
    @RealmField("timestamp")
    private int timestamp;
    @RealmField("title")
    private String title;
    @RealmField("description")
    private String description;
    @RealmField("titles")
    private String titles;
    @RealmField("descriptions")
    private String descriptions;
    /**
     * A single String column holds the JSON text unparsed, so the compact form that Notification
     * keeps survives storage.
     */
    @RealmField("data")
    private String data;
    /**
     * The read state lives only in this column. Changing it on a copy from toNotification does not
     * reach the row, so update the managed object instead.
     */
    @RealmField("is_read")
    private boolean isRead;

    public NotificationRealm() {
    }

    public int getId() {
        return id;
    }

    /**
     * id is the primary key, so set it before the object is added to Realm; Realm refuses a change
     * to it afterwards.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitles() {
        return titles;
    }

    public void setTitles(String titles) {
        this.titles = titles;
    }

    public String getDescriptions() {
        return descriptions;
    }

    public void setDescriptions(String descriptions) {
        this.descriptions = descriptions;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    /**
     * Copies every field, id included, into a new Notification. A field added here must be copied
     * too.
     */
    public Notification toNotification() {
        // The copy is unmanaged, so it can be kept after the Realm closes or handed to another
        // thread.
        Notification notification = new Notification();
        notification.setId(this.id);
        notification.setCode(this.code);
        notification.setTimestamp(this.timestamp);
        notification.setTitle(this.title);
        notification.setDescription(this.description);
        notification.setTitles(this.titles);
        notification.setDescriptions(this.descriptions);
        notification.setData(this.data);
        notification.setRead(this.isRead);
        return notification;
    }
}
