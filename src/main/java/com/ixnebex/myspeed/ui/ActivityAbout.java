/*
 * Shows the about layout and fills its version line with the localized label, a colon and the
 * version that Utils.getAppVersion reports.
 */
package com.ixnebex.myspeed.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnebex.myspeed.R;
import com.ixnebex.myspeed.common.Utils;

/**
 * The about screen: the app's name and version.
 */
public class ActivityAbout extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, which searches this layout.
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.version)).setText(getString(R.string.version) + ": " + Utils.getAppVersion(this));
    }
}
