/*
 * Only sets the no-results layout; it reads no extras and holds no state.
 */
package com.ixnebex.myspeed.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnebex.myspeed.R;

/**
 * Shown on top of a result screen when there is no result yet to show.
 */
public class ActivityNoResults extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_results);
    }
}
