/*
 * Robolectric tests of the app's start path from the splash screen, each run on a harness started
 * before and closed after every test, with the phone reported on an LTE mobile network. The
 * first-run test accepts the notice dialog, lets three seconds pass, then checks that the main
 * screen was started as a first run, that the splash is finishing, and that the preferences and
 * copied files are in place. The other tests check that certificates are still copied when the
 * scripts folder cannot be listed, and that a denied permission finishes the splash without
 * starting anything.
 */
package com.ixnebex.myspeed.ui;

import static com.ixnebex.myspeed.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.ixnebex.myspeed.AppHarness;
import com.ixnebex.myspeed.R;
import com.ixnebex.myspeed.common.NPTApplication;
import com.ixnebex.myspeed.common.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    @Before
    public void setUp() throws Exception {
        AppHarness.start();
        AppHarness.onMobile("Airtel", TelephonyManager.NETWORK_TYPE_LTE);
    }

    @After
    public void tearDown() {
        AppHarness.close();
    }

    @Test
    public void firstRunGoesThroughTheNoticeAndPermissionsToTheHomeScreen() {
        AppHarness.grantPermissions();
        SplashActivity splash = AppHarness.launch();
        assertEquals("Version: 1.0", ((TextView) splash.findViewById(R.id.version)).getText().toString());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());

        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idleFor(Duration.ofSeconds(3));

        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("isFirstTime", false));
        assertTrue(splash.isFinishing());
        assertFalse(Utils.getStringPref(app(), "uuid", "").isEmpty());
        // The default passed here is 0, so reading 2 shows that the first run stored this
        // preference.
        assertEquals(2, Utils.getIntPref(app(), "switch_upload", 0));
        assertTrue(new File(NPTApplication.appDataDir, "TRAI/Scripts/SpeedTest.txt").exists());
        assertTrue(new File(NPTApplication.appDataDir, "crt/api_myspeed.crt").exists());
        assertTrue(new File(NPTApplication.appDataDir, "crt/review_rma.crt").exists());
    }

    @Test
    public void aScriptsFolderThatCannotBeListedLeavesTheCertificatesCopied() throws Exception {
        File scripts = new File(android.os.Environment.getExternalStorageDirectory(), "TRAI/Scripts");
        scripts.getParentFile().mkdirs();
        // createNewFile makes TRAI/Scripts an ordinary file rather than a folder, so
        // File.listFiles on it returns null; the test asks only that the certificate copy still
        // happens.
        scripts.createNewFile();
        AppHarness.startApp();
        assertTrue(new File(NPTApplication.appDataDir, "crt/api_myspeed.crt").exists());
    }

    @Test
    public void aRefusedPermissionClosesTheApp() {
        SplashActivity splash = AppHarness.launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // No permissions were granted before launch in this test; the result for request code 101
        // grants the first permission and denies the second, and one denial is expected to finish
        // the splash with no activity started.
        splash.onRequestPermissionsResult(101, new String[]{"phone", "location"},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertTrue(splash.isFinishing());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }
}
