/*
 * Screen that shows the app's version, read from the package manager, in the about_version text
 * view of activity_about.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.valtalio.dynamic_defense.R;

/**
 * Shows the app's name and version, opened from the options menu.
 */
public class AboutActivity extends Activity {
    final String logTag = AboutActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Any failure here is logged and leaves the layout showing without version text. That
        // covers both an unknown package name and a missing about_version view.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView) findViewById(R.id.about_version)).setText("Version " + pInfo.versionName);
        } catch (Exception e) {
            Log.e(logTag, "Unable to get the version: " + e);
        }
    }
}
