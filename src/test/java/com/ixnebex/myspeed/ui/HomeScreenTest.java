/*
 * Checks MainActivity against a local Backend: the live network status labels, the screens its
 * buttons and menu open, the offline error, the server version check, the server lookup that fills
 * preferences, and push registration. setUp has the backend report version 1.0 and puts the device
 * on an LTE mobile network. Tests change the network through the harness and wait for the labels
 * to follow. started() and kept(uid) read, respectively, what the activity launched and what the
 * backend recorded.
 */
package com.ixnebex.myspeed.ui;

import static com.ixnebex.myspeed.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.ixnebex.myspeed.AppHarness;
import com.ixnebex.myspeed.R;
import com.ixnebex.myspeed.common.ServerUrls;
import com.ixnebex.myspeed.common.Utils;
import com.ixnebex.myspeed.services.FCMTokenManagerService;
import com.ixnebex.myspeed.services.MonitoringService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppHarness.start();
        // Default server version; the update test raises it to 1.1 and then lowers it to 0.9.
        backend.config.setProperty("app_version", "1.0");
        AppHarness.onMobile("Airtel", TelephonyManager.NETWORK_TYPE_LTE);
    }

    private static String text(MainActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static boolean started(MainActivity home, Class<?> screen) {
        // Consumes queued intents until one names the wanted screen, so each call only sees
        // launches not read by an earlier call; a false result also empties the queue.
        for (Intent intent; (intent = shadowOf(home).getNextStartedActivity()) != null; ) {
            if (intent.getComponent().getClassName().equals(screen.getName())) {
                return true;
            }
        }
        return false;
    }

    @After
    public void tearDown() {
        AppHarness.close();
    }

    @Test
    public void liveStatusShowsTheOperatorSignalAndGeneration() throws Exception {
        MainActivity home = AppHarness.startApp();
        // Labels are filled asynchronously, so the operator name is awaited before the rest is
        // read.
        AppHarness.await("operator name", () -> text(home, R.id.txt_operator).equals("Airtel"), 10000);
        assertEquals("4G", text(home, R.id.txt_tech));
        assertTrue(text(home, R.id.txt_rssi).endsWith(" dBm"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.txt_networkInfo).getVisibility());
        // The operator name is also kept in the spn_name preference.
        assertEquals("Airtel", Utils.getStringPref(app(), "spn_name", ""));

        AppHarness.onWifi();
        AppHarness.await("WiFi label", () -> text(home, R.id.txt_operator).equals("WiFi"), 10000);
        assertEquals(View.GONE, home.findViewById(R.id.txt_networkInfo).getVisibility());
        // Skips other started services until it finds one carrying checkForAutoTest=true, which
        // must be MonitoringService.
        Intent check = shadowOf(app()).getNextStartedService();
        while (check != null && !check.getBooleanExtra("checkForAutoTest", false)) {
            check = shadowOf(app()).getNextStartedService();
        }
        assertEquals(MonitoringService.class.getName(), check.getComponent().getClassName());

        // The global airplane-mode setting alone is expected to change the label.
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        AppHarness.await("airplane mode", () -> text(home, R.id.txt_operator).equals("Airplane Mode"), 10000);
    }

    @Test
    public void buttonsMenuAndBackOpenAndLeaveTheScreens() throws Exception {
        MainActivity home = AppHarness.startApp();
        home.findViewById(R.id.btn_start).performClick();
        Intent test = shadowOf(home).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), test.getComponent().getClassName());
        // The start button passes SpeedTest.txt as the script to run.
        assertEquals("SpeedTest.txt", test.getStringExtra("ScriptName"));

        // Each click is checked with started(), which drains the queue, so one launch cannot
        // satisfy a later check.
        home.findViewById(R.id.img_results).performClick();
        assertTrue(started(home, ActivityReportList.class));
        home.findViewById(R.id.img_horn).performClick();
        assertTrue(started(home, ActivityLastResult.class));
        home.findViewById(R.id.img_map).performClick();
        assertTrue(started(home, OperatorDetailsMaps.class));
        home.findViewById(R.id.img_about).performClick();
        assertTrue(started(home, ActivityAbout.class));
        shadowOf(home).clickMenuItem(R.id.action_settings);
        assertTrue(started(home, SettingsActivity.class));
        shadowOf(home).clickMenuItem(R.id.action_feedback);
        assertTrue(started(home, FeedbackActivity.class));

        home.onBackPressed();
        // The toast is posted, so the looper is idled before it is read.
        AppHarness.idleFor(Duration.ofMillis(10));
        assertEquals(home.getString(R.string.back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // A second back press after the toast finishes the activity.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void offlineTheStartButtonShowsTheErrorForFiveSeconds() {
        MainActivity home = AppHarness.startApp();
        AppHarness.offline();
        // Offline, the start button launches nothing and shows txt_error instead.
        home.findViewById(R.id.btn_start).performClick();

        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(View.VISIBLE, home.findViewById(R.id.txt_error).getVisibility());
        // Advancing the clock five seconds runs the delayed hide.
        AppHarness.idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, home.findViewById(R.id.txt_error).getVisibility());
    }

    @Test
    public void aNewerServerVersionAsksForTheUpdateAndAnOlderOneDoesNot() throws Exception {
        backend.config.setProperty("app_version", "1.1");
        MainActivity home = AppHarness.startApp();
        AppHarness.await("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        // The newer server version shows the mandatory-update message in a dialog that cannot be
        // cancelled, and sets isUpdateAvailable.
        assertEquals(home.getString(R.string.mandatory_update_msg), shadowOf(update).getMessage().toString());
        assertFalse(shadowOf(update).isCancelable());
        assertTrue(Utils.getBooleanPref(app(), "isUpdateAvailable", false));

        // Reset so the assertion below sees only dialogs from the second check.
        ShadowAlertDialog.reset();
        backend.config.setProperty("app_version", "0.9");
        // Called directly to rerun the check against the older version, which must show no dialog.
        home.checkServerVersion();
        AppHarness.idleFor(Duration.ofMillis(10));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theServerLookupStoresWhatTheServerAssigns() throws Exception {
        String infoUrl = ServerUrls.infoUrl;
        try {
            // Port 1 on the backend host is expected to fail, so the lookup must switch to
            // fallbackInfoUrl and still store the answer.
            ServerUrls.infoUrl = Backend.HOST + ":1/backend.example/v5/info.php";
            AppHarness.startApp();
            // The appearance of sessionInterval in preferences marks the end of the lookup.
            AppHarness.await("server lookup", () -> Utils.getStringPref(app(), "sessionInterval", null) != null, 10000);
            assertEquals(ServerUrls.fallbackInfoUrl, ServerUrls.infoUrl);
            assertEquals("http://127.0.0.1:" + backend.httpPort() + "/speedtest/150MB.dat", Utils.getStringPref(app(), "download_server", ""));
            assertTrue(Utils.getStringPref(app(), "upload_server", "").endsWith("/speedtest/upload.php"));
            assertEquals("127.0.0.1", Utils.getStringPref(app(), "ping_url", ""));
            assertTrue(Utils.getStringPref(app(), "log_server", "").startsWith("https://127.0.0.1:" + backend.httpsPort()));
            assertEquals(10, Utils.getIntPref(app(), "sessionInterval", 0));
            assertTrue(Math.abs(Utils.getIntPref(app(), "time_offset", 99999)) < 2000);
        } finally {
            // infoUrl is static and the app changes it too, so it is restored even when an
            // assertion fails.
            ServerUrls.infoUrl = infoUrl;
        }
    }

    @Test
    public void registrationForPushReachesTheServerFromTheHomeScreenAndOnTokenRefresh() throws Exception {
        AppHarness.startApp();
        // uuid is read after startApp, which the test relies on to have set it.
        String uid = Utils.getStringPref(app(), "uuid", "");
        AppHarness.await("registration", () -> kept(uid) == 1, 10000);

        // A token-refresh intent to FCMTokenManagerService must register the same uid a second
        // time.
        Robolectric.buildService(FCMTokenManagerService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        AppHarness.await("second registration", () -> kept(uid) == 2, 10000);
    }

    private int kept(String uid) {
        try {
            List<String> registrations = backend.kept("registrations.csv");
            // Counts records that start with the uid and a comma, so a uid that is a prefix of
            // another does not match.
            return (int) registrations.stream().filter(line -> line.startsWith(uid + ",")).count();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
