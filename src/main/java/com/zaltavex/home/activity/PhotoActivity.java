/*
 * Shows one image in an ImageView built in code, with the image URL and an optional title passed
 * as intent extras by startActivity. The up arrow closes the screen.
 */
package com.zaltavex.home.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;

import com.zaltavex.home.FeliwayHome;
import com.zaltavex.home.analytics.Screen;
import com.zaltavex.home.util.ImageUtil;

public class PhotoActivity extends FeliwayActivity {

    public static final String ARG_TITLE = "ARG_TITLE";
    public static final String ARG_URL = "ARG_URL";

    private String url;
    private String title;

    /**
     * Either argument may be null; onCreate tolerates both.
     */
    public static void startActivity(final Context context, final String title, final String url) {
        Intent intent = new Intent(context, PhotoActivity.class);
        intent.putExtra(ARG_URL, url);
        intent.putExtra(ARG_TITLE, title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();

        ((FeliwayHome) getApplication()).getAnalyticsHelper().logScreen(Screen.PHOTO);

        url = getIntent().getStringExtra(ARG_URL);
        title = getIntent().getStringExtra(ARG_TITLE);

        // A null or empty title leaves the activity's default title in place.
        if (title != null && !title.isEmpty()) {
            setTitle(title);
        }

        // The view is created in code rather than inflated, so this screen uses no layout
        // resource.
        ImageView imageView = new ImageView(this);

        // Both a null URL and the literal text "null" leave the ImageView empty instead of
        // starting a load.
        if (url != null && !"null".equals(url)) {
            ImageUtil.displayImage(this, url, imageView);
        }

        setContentView(imageView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

}
