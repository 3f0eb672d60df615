package com.zaltavex.home.listener;

/**
 * Result of an HttpRequestUtil request. On a 404 of an array request the error body is null.
 */
public interface RequestListener {

    void onResponse(String response);

    void onError(String error, int code);
}
