package com.ixnebex.myspeed.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnebex.myspeed.R;

public class DialogPushMessageActivity extends AppCompatActivity {
    // Number of open dialogs; a second one closes itself right away
    public static int openCount = 0;
    private boolean holdsSlot = false;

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
        // Only the first dialog takes the slot, and keeps it when recreated after a rotation. A
        // later one finishes without counting, so the count stays at most 1.
        if (openCount == 0 || savedInstanceState != null) {
            openCount = 1;
            holdsSlot = true;
            return;
        }
        finish();
    }

    /**
     * A dialog closed other than by back, by the system for one, releases its slot too.
     */
    protected void onDestroy() {
        if (holdsSlot && isFinishing()) {
            openCount = 0;
        }
        super.onDestroy();
    }

    public void onBackPressed() {
        // Decrementing only from 1 keeps the count from going negative.
        if (openCount == 1) {
            openCount--;
            holdsSlot = false;
        }
        super.onBackPressed();
    }
}
