/*
 * Shows a full-screen splash in the saved language, asks for data-collection consent on first run,
 * and gets phone-state and fine-location permission before opening MainActivity. Control runs from
 * onCreate to startApp, which either waits three seconds or requests permissions, and then to
 * proceed. proceed prepares script and certificate files, writes first-run preferences and starts
 * MainActivity with an isFirstTime flag. An empty "uuid" preference marks a first run: onCreate
 * reads it to decide on the consent dialog, and proceed writes it. If either permission is denied,
 * the activity closes without starting MainActivity.
 */
package com.ixnebex.myspeed.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.ixnebex.myspeed.R;
import com.ixnebex.myspeed.common.NPTApplication;
import com.ixnebex.myspeed.common.Utils;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

public class SplashActivity extends AppCompatActivity {

    /**
     * Set by _initViews, which onCreate must call before it writes the version text.
     */
    private TextView tvVersion;

    private void startApp() {
        // Permissions are checked at runtime only from API 23; on older versions the splash simply
        // waits 3000 ms and then proceeds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Utils.hasPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION}, this)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        proceed();
                    }
                }, 3000);
            } else {
                // Request code 101 is matched in onRequestPermissionsResult, which calls proceed
                // at once, without the three-second delay.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION}, 101);
            }
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    proceed();
                }
            }, 3000);
        }

    }

    private void copyAssets() {
        try {
            File file = new File(NPTApplication.appDataDir + "/TRAI/Scripts/");
            String[] assetList = {"SpeedTest.txt"};
            // Files already in the app's script folder are deleted first, so afterwards the folder
            // holds the bundled SpeedTest.txt plus any files copied from external storage.
            file.mkdirs();
            if (file.listFiles() != null)
                for (File f : file.listFiles()) {
                    f.delete();
                }

            for (String fileName : assetList) {
                Utils.copyAsset(this, fileName, NPTApplication.appDataDir + "/TRAI/Scripts/" + fileName);
                Log.d("SplashActivity", "Copying script assets 1: " + fileName);
            }

            // Files placed in TRAI/Scripts on external storage are copied in after the bundled
            // asset, keeping their names.
            File dir = new File(Environment.getExternalStorageDirectory() + "/TRAI/Scripts/");
            // listFiles is null for a folder that cannot be read.
            if (dir.exists() && dir.listFiles() != null) {
                for (File newFile : dir.listFiles()) {
                    Log.d("SplashActivity", "Copying script assets 2: " + newFile.getName());
                    Utils.copyFile(newFile, NPTApplication.appDataDir + "/TRAI/Scripts/" + newFile.getName());
                }
            }

            // The two certificates are copied from assets only while no "certDate" preference is
            // stored.
            String lastCertDate = Utils.getStringPref(this, "certDate", "");
            if (lastCertDate.isEmpty()) {
                (new File(NPTApplication.appDataDir + "/crt/")).mkdirs();
                Utils.copyAsset(this, "review_rma.crt", NPTApplication.appDataDir + "/crt/review_rma.crt");
                Utils.copyAsset(this, "api_myspeed.crt", NPTApplication.appDataDir + "/crt/api_myspeed.crt");
                Log.d("SplashActivity", "crt file copied from assets.");
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("SplashActivity", e.getLocalizedMessage());
        }
    }

    private void _initViews() {
        TextView title = findViewById(R.id.title);
        tvVersion = findViewById(R.id.version);
    }

    private void proceed() {
        boolean isFirst = false;
        copyAssets();
        // On a first run a random UUID is stored, and MainActivity receives isFirstTime as true.
        if (Utils.getStringPref(this, "uuid", "").isEmpty()) {
            String uuid = UUID.randomUUID().toString();
            Utils.setStringPref(this, "uuid", uuid);
            Log.d("SplashActivity", "uuid=" + uuid);
            isFirst = true;
        }
        // These defaults are written once, guarded by the isSettingForced flag, so later launches
        // keep any changes made after that.
        if (!Utils.getBooleanPref(this, "isSettingForced", false)) {
            Utils.setStringPref(this, "list_freq", "0");
            Utils.setStringPref(this, "switch_upload", "2");
            Utils.setBooleanPref(this, "switch_deep_sleep", true);
            Utils.setBooleanPref(this, "switch_anonymous", false);
            Utils.setBooleanPref(this, "isSettingForced", true);
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("isFirstTime", isFirst);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so pressing back in MainActivity does
        // not return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        // The "language" preference, "en" by default, is applied before setContentView so the
        // inflated layout and getString use that locale.
        String language = Utils.getStringPref(this, "language", "en");
        config.locale = new Locale(language);
        resources.updateConfiguration(config, metrics);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_splash);
        _initViews();

        String version = Utils.getAppVersion(this);
        tvVersion.setText(getString(R.string.version) + ": " + version);

        // The consent dialog appears only on a first run. It cannot be cancelled, so the app
        // continues only when OK is pressed.
        if (Utils.getStringPref(this, "uuid", "").isEmpty()) {
            new AlertDialog.Builder(this).setTitle(R.string.app_name).setCancelable(false).
                    setMessage(R.string.data_collect_msg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startApp();
                }
            }).show();
        } else {
            startApp();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 101: {
                // an interrupted request delivers empty results and counts as denied
                if (grantResults.length >= 2
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    proceed();
                    Log.d("SplashActivity", "Granted");
                } else {
                    Log.d("SplashActivity", "Denined");
                    finish();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set in onResume so that the navigation bar is hidden again each time the activity
        // returns to the foreground.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
