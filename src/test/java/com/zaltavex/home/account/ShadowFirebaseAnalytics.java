package com.zaltavex.home.account;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the names of the analytics events that the app logs (the library sends nothing here). */
@Implements(FirebaseAnalytics.class)
public class ShadowFirebaseAnalytics {

    static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    @Implementation
    protected void logEvent(String name, Bundle params) {
        EVENTS.add(name);
    }
}
