package com.ixnebex.myspeed.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnebex.myspeed.R;

public class DialogPushMessageActivity extends AppCompatActivity {
    // Number of open dialogs; a second one closes itself right away
    public static int openCount = 0;

    /**
     * Closing through onBackPressed releases the open slot.
     */
    public void onClick(View view) {
        onBackPressed();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_push_message);
        setFinishOnTouchOutside(false);
        setTitle(getIntent().getStringExtra("title"));
        String msg = getIntent().getStringExtra("msg");
        ((TextView) findViewById(R.id.tvMsg)).setText(msg);
        // Only the first dialog takes the slot. A later one finishes without counting, so the
        // count stays at most 1.
        int i = openCount;
        if (i == 0) {
            openCount = i + 1;
            return;
        }
        finish();
    }

    public void onBackPressed() {
        int i = openCount;
        // Decrementing only from 1 keeps the count from going negative.
        if (i == 1) {
            openCount = i - 1;
        }
        super.onBackPressed();
    }
}
