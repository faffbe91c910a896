/*
 * Sets the action bar title and inflates the preference screen from its XML resource; reading and
 * storing the values is left to the preference framework.
 */
package com.ixnebex.myspeed.ui;

import android.os.Bundle;

import com.ixnebex.myspeed.R;

/**
 * The settings screen. Its preferences live in the default store that Utils reads.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.settings);
        addPreferencesFromResource(R.xml.preferences);
    }
}
