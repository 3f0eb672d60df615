/*
 * Shows a static terms screen with an Up arrow in the action bar. It logs a terms screen view when
 * it is created and takes its title from a string resource. Pressing Up finishes the activity,
 * which returns to whatever started it.
 */
package com.zaltavex.home.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.zaltavex.home.FeliwayHome;
import com.zaltavex.home.R;
import com.zaltavex.home.analytics.Screen;

/**
 * Shows the terms of service. It returns nothing: the terms dialog of MainActivity comes back on
 * resume until the terms are accepted.
 */
public class CguActivity extends FeliwayActivity {

    public static void startActivity(final Context context) {
        Intent intent = new Intent(context, CguActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cgu);

        ((FeliwayHome) getApplication()).getAnalyticsHelper().logScreen(Screen.TERMS_OF_SERVICE);

        // The Up arrow reaches onOptionsItemSelected as android.R.id.home.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();

        setTitle(getString(R.string.cgu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        // Any other item goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

}
