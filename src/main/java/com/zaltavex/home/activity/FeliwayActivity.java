/*
 * Registers each activity as the application's current activity before the standard onCreate runs.
 */
package com.zaltavex.home.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zaltavex.home.FeliwayHome;

public class FeliwayActivity extends AppCompatActivity {
    private final int DB_VERSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((FeliwayHome)getApplication()).setCurrentActivity(this);
        super.onCreate(savedInstanceState);
    }
}
