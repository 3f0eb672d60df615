package com.zaltavex.home.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notification of the user, from the server list or from a push message. Push data maps carry
 * every value as text, so numbers and booleans are read with the coercing getters.
 */
public class Notification {

    private int id;
    private String code;
    private int timestamp;
    private String title;
    private String description;
    private String titles;
    private String descriptions;
    private String data;
    private boolean isRead;

    public Notification() {

    }

    /**
     * "id" and "code" are required. "timestamp" is in seconds. "data" is kept as JSON text: an
     * object is written in its compact form (no spaces), which the "\"catspad\":" search of
     * NotificationUtil relies on; a missing key gives "".
     */
    public Notification(JSONObject jsonObject) throws JSONException {
        setId(jsonObject.getInt("id"));
        setCode(jsonObject.getString("code"));
        setTimestamp(jsonObject.optInt("timestamp"));
        setTitle(jsonObject.optString("title"));
        setDescription(jsonObject.optString("description"));
        setTitles(jsonObject.optString("titles"));
        setDescriptions(jsonObject.optString("descriptions"));
        setData(jsonObject.optString("data"));
        setRead(jsonObject.optBoolean("is_read"));
    }

    public int getId() {
        return id;
    }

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
}
