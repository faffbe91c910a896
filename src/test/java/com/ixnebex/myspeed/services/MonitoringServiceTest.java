/*
 * Drives MonitoringService under Robolectric against a local Backend and checks the passive signal
 * log it writes, how an active test redirects that log, uploads on a connectivity change, the
 * auto-test run and the low-battery pause. setUp puts the app on an LTE mobile network with uuid
 * u1 and two registered cells. Every test then calls startMonitoring, which creates the service
 * and copies those cells to the TelephonyManager it uses. Log files are looked up by name in the
 * TRAI_PASSIVE directory, keyed by the window that window() computes from the service's own offset
 * and interval. tearDown destroys the service before closing the harness.
 */
package com.ixnebex.myspeed.services;

import static com.ixnebex.myspeed.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixnebex.myspeed.AppHarness;
import com.ixnebex.myspeed.common.NPTApplication;
import com.ixnebex.myspeed.common.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class MonitoringServiceTest {
    private Backend backend;
    /**
     * Set by startMonitoring; tearDown destroys the service only when a test created one.
     */
    private ServiceController<MonitoringService> controller;
    private MonitoringService service;
    /**
     * App-private TRAI_PASSIVE directory; getDir creates it if absent, so it exists before the
     * service starts.
     */
    private File passive;

    @Before
    public void setUp() throws Exception {
        // Keeps the Backend whose recorded requests the upload tests read.
        backend = AppHarness.start();
        AppHarness.grantPermissions();
        AppHarness.onMobile("Airtel", TelephonyManager.NETWORK_TYPE_LTE);
        // The uuid u1 becomes part of every log file name the tests build, as in
        // rfReport_u1_<window>.csv~.
        Utils.setStringPref(app(), "uuid", "u1");
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // One registered LTE cell and one registered WCDMA cell, both with MCC 404, so the rows
        // checked later can come from either cell type.
        List<CellInfo> cells = Arrays.asList(
                CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityLteBuilder.newBuilder()
                        .setMcc("404").setMnc("10").setCi(1234).setPci(7).setTac(55).build()).build(),
                CellInfoWcdmaBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityWcdmaBuilder.newBuilder()
                        .setMcc("404").setMnc("10").setCid(99).setLac(3).setPsc(12).build()).build());
        shadowOf(tm).setAllCellInfo(cells);
        passive = app().getDir("TRAI_PASSIVE", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        AppHarness.close();
    }

    private MonitoringService startMonitoring() {
        controller = Robolectric.buildService(MonitoringService.class).create();
        service = controller.get();
        TelephonyManager tm = (TelephonyManager) service.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The TelephonyManager reached through the service's base context may not be the one
        // configured in setUp, so the same cell list is copied onto it.
        shadowOf(tm).setAllCellInfo(((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).getAllCellInfo());
        return service;
    }

    private void signalChanges(int count) {
        for (int i = 0; i < count; i++) {
            // Each call raises one signal-change event through the harness on the service's
            // context, which is what makes the service log rows.
            AppHarness.signalChanged(service.getBaseContext());
        }
    }

    private static List<String> rows(File file) throws Exception {
        // A file not yet created counts as zero rows instead of failing the read.
        return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<>();
    }

    private long window() {
        long offset = ReflectionHelpers.getField(service, "serverTimeOffset");
        // Computes the window index the tests expect in log file names: server-adjusted time
        // divided by the session length in milliseconds. With a sessionInterval of 10 the divisor
        // is 600000, so a clock of 1,800,000 ms and a zero offset give window 3.
        return (System.currentTimeMillis() + offset) / (service.sessionInterval * 60 * 1000);
    }

    @Test
    public void rowsAreLoggedPerCellAndTheWindowTurns() throws Exception {
        startMonitoring();
        // The service must be in the foreground once created; either shadow accessor is accepted
        // as proof.
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached() || shadowOf(service).getLastForegroundNotification() != null);
        long first = window();
        // The trailing ~ marks the file still being written for the current window, as the rename
        // check further down expects.
        File current = new File(passive, "rfReport_u1_" + first + ".csv~");
        signalChanges(4);
        List<String> written = rows(current);
        assertFalse(written.isEmpty());
        for (String row : written) {
            // The -1 limit keeps trailing empty fields, so a row whose last columns are blank
            // still counts 31 columns.
            String[] columns = row.split(",", -1);
            assertEquals(row, 31, columns.length);
            // Column 6 must hold the MCC 404 given to both cells in setUp.
            assertEquals("404", columns[6]);
            assertEquals("true", columns[19]);
            assertEquals("Mobile", columns[8]);
        }

        // An offset of exactly one session length moves window() forward by one. The next changes
        // must then close the first window, whose file loses the ~ suffix, and open a new .csv~
        // for the following window.
        ReflectionHelpers.setField(service, "serverTimeOffset", service.sessionInterval * 60 * 1000L);
        signalChanges(4);
        assertTrue(new File(passive, "rfReport_u1_" + first + ".csv").exists());
        assertFalse(current.exists());
        assertTrue(new File(passive, "rfReport_u1_" + window() + ".csv~").exists());
    }

    @Test
    public void aRunningTestTakesTheLogIntoItsFolder() throws Exception {
        startMonitoring();
        // Folder named in the active test's start broadcast; while the test runs, the log must go
        // there instead of to the passive directory.
        File folder = new File(NPTApplication.appDataDir, "TRAI/Reports/TRAI_u1_1");
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("activeTest_start")
                .putExtra("FILE_NAME", "rfReport.csv").putExtra("FILE_PATH", folder.getPath()));
        // Lets the main looper deliver the local broadcast before any signal change is raised.
        AppHarness.idleFor(java.time.Duration.ofMillis(10));
        signalChanges(4);
        assertFalse(rows(new File(folder, "rfReport.csv~")).isEmpty());

        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("activeTest_stop"));
        AppHarness.idleFor(java.time.Duration.ofMillis(10));
        // Stopping the active test must not take the service out of the foreground.
        assertFalse(shadowOf(service).isForegroundStopped());
        // After the stop the folder file must stop growing, while the same changes land in the
        // current passive window file.
        int inTest = rows(new File(folder, "rfReport.csv~")).size();
        signalChanges(6);
        assertEquals(inTest, rows(new File(folder, "rfReport.csv~")).size());
        assertFalse(rows(new File(passive, "rfReport_u1_" + window() + ".csv~")).isEmpty());
    }

    @Test
    public void connectivityBackUploadsFinishedLogsOnAllowedNetworksOnly() throws Exception {
        // A finished passive log (no ~ suffix) from window 5, which only an upload should remove.
        Files.writeString(new File(passive, "rfReport_u1_5.csv").toPath(), "1,2,3\n");
        File debugLog = new File(NPTApplication.appDataDir, "logs/debug_log.txt");
        debugLog.getParentFile().mkdirs();
        Files.writeString(debugLog.toPath(), "trace\n");
        // With switch_upload set to 0, the test expects the LTE connection to upload nothing and
        // WiFi to upload.
        Utils.setStringPref(app(), "switch_upload", "0");
        startMonitoring();
        // Baseline count, so uploads the backend recorded earlier do not affect the comparison.
        int uploads = backend.kept("uploads.csv").size();

        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The real sleep gives any background upload time to run, since its absence is what is
        // checked.
        Thread.sleep(1000);
        AppHarness.idleFor(java.time.Duration.ofMillis(10));
        assertEquals(uploads, backend.kept("uploads.csv").size());
        assertTrue(new File(passive, "rfReport_u1_5.csv").exists());

        AppHarness.onWifi();
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Deletion of the local file signals that the upload finished; the record names an
        // rfReportZip_u1_ archive sent with req=passive_log.
        AppHarness.await("the passive upload", () -> !new File(passive, "rfReport_u1_5.csv").exists(), 20000);
        assertTrue(backend.kept("uploads.csv").stream().anyMatch(l -> l.contains("rfReportZip_u1_") && l.contains("req=passive_log")));
        // The debug log goes out in the same connectivity pass, is recorded in debug.csv and is
        // removed afterwards.
        AppHarness.await("the debug log upload", () -> !debugLog.exists(), 20000);
        assertTrue(backend.kept("debug.csv").stream().anyMatch(l -> l.contains("DebugLog.zip,os=android")));
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anAutoTestAnswerStartsARunWhoseReportIsUploaded() throws Exception {
        // The backend answers the service's check with an auto-test order.
        backend.config.setProperty("autotest_exec", "1");
        // Longer than the ten seconds that the first download and upload threads once stopped at.
        backend.config.setProperty("autotest_duration", "12");
        // Unlike the connectivity test, switch_upload is 2 here, and the report upload is expected
        // while the device stays on LTE.
        Utils.setStringPref(app(), "switch_upload", "2");
        // The auto run executes the SpeedTest.txt script, so the script is copied to the scripts
        // folder first.
        Utils.copyAsset(app(), "SpeedTest.txt", NPTApplication.appDataDir + "/TRAI/Scripts/SpeedTest.txt");
        // Lets the service bind NetworkService and ScriptRunnerService, which the run needs.
        AppHarness.bindable(NetworkService.class, ScriptRunnerService.class);
        try {
            startMonitoring();
            AppHarness.await("the auto run", () -> ScriptRunnerService.auto && ScriptRunnerService.state == com.ixnebex.myspeed.common.TestState.RUNNING, 20000);
            assertEquals(12, Utils.getIntPref(app(), "autotest_duration", 0));
            assertTrue(Utils.getStringPref(app(), "autotest_download_server", "").endsWith("/speedtest/150MB.dat"));
            // The session id names the report archive, session + .zip, that the backend must
            // receive.
            String session = ScriptRunnerService.sessionId;
            AppHarness.await("the report upload", () -> {
                try {
                    return backend.kept("uploads.csv").stream().anyMatch(l -> l.contains(session + ".zip"));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }, 90000);
            // After the report is sent, the service must have released both bindings.
            assertFalse(service.networkServiceBound || service.scriptRunnerBound);
            long downloadEnd = ReflectionHelpers.getStaticField(app.capacity.CapacityDownloadTest.class, "endTimeMillis");
            // Compares the bytes the backend had received at the download's end time with the
            // bytes received 1500 ms earlier. A larger value shows traffic still flowing in the
            // last 1.5 seconds of the window.
            assertTrue("download went on to the end of its window", backend.downloaded.at(downloadEnd) > backend.downloaded.at(downloadEnd - 1500));
            // Index 1 of testList is read as the upload test, whose endTimeMillis is an instance
            // field, not a static one.
            long uploadEnd = ReflectionHelpers.getField(ScriptRunnerService.testList.get(1), "endTimeMillis");
            assertTrue("upload went on to the end of its window", backend.uploaded.at(uploadEnd) > backend.uploaded.at(uploadEnd - 1500));
        } finally {
            // Reset in finally so the backend stops ordering auto tests even when an assertion
            // fails.
            backend.config.setProperty("autotest_exec", "0");
        }
    }

    @Test
    public void lowBatteryPausesLoggingUntilCharging() throws Exception {
        startMonitoring();
        // A sticky discharging broadcast at level 50 should pause logging; because it is sticky, a
        // receiver registered later still reads it.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        AppHarness.idleFor(java.time.Duration.ofMillis(10));
        // Rows may wait in pendingLogLines before reaching the file, so buffered and written rows
        // are counted together.
        List<?> pending = ReflectionHelpers.getField(service, "pendingLogLines");
        File current = new File(passive, "rfReport_u1_" + window() + ".csv~");
        int before = rows(current).size() + pending.size();
        // Ten changes while paused must add no row to either place.
        signalChanges(10);
        assertEquals(before, rows(current).size() + pending.size());

        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        AppHarness.idleFor(java.time.Duration.ofMillis(10));
        signalChanges(4);
        // Once charging, the same kind of changes must add rows again.
        assertTrue(rows(current).size() + pending.size() > before);
        TelephonyManager tm = (TelephonyManager) service.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        // On resume, the service's phoneStateListener must be registered for data activity again;
        // the loop compares identity against the field's current value.
        Iterable<?> dataActivity = AppHarness.listenersFor(tm, PhoneStateListener.LISTEN_DATA_ACTIVITY);
        boolean listening = false;
        for (Object listener : dataActivity) {
            listening |= listener == ReflectionHelpers.getField(service, "phoneStateListener");
        }
        assertTrue("data activity listened to again", listening);
        String last = rows(current).get(rows(current).size() - 1);
        // The newest row must end with the level 50 from the broadcast, followed by true.
        assertTrue(last, last.endsWith(",50,true"));
    }
}
