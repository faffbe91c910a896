/*
 * Drives speed-test runs through the test screen and the script and network services under
 * Robolectric, then checks what they write to the report folder and preferences. Rates are
 * compared with what the Backend served or received: the download and upload tests' start and end
 * times, read by reflection, bound a window over which the Backend's byte counters give an
 * expected Kbps. Other tests deliver per-device JSON scripts to storage, stop a run through the
 * back-press dialog, or talk to the services directly by Messenger, sending registration and
 * command messages and keeping the replies.
 */
package com.ixnebex.myspeed.ui;

import static com.ixnebex.myspeed.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.ixnebex.myspeed.AppHarness;
import com.ixnebex.myspeed.R;
import com.ixnebex.myspeed.common.NPTApplication;
import com.ixnebex.myspeed.common.Utils;
import com.ixnebex.myspeed.services.NetworkService;
import com.ixnebex.myspeed.services.ScriptRunnerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.capacity.CapacityDownloadTest;
import app.capacity.UploadSpeedTest;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {
    /**
     * Returned by AppHarness.start; its downloaded and uploaded counters and the total give the
     * bytes actually moved.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppHarness.start();
        AppHarness.onMobile("Airtel", TelephonyManager.NETWORK_TYPE_LTE);
    }

    @After
    public void tearDown() {
        AppHarness.close();
    }

    /**
     * Keeps rows whose column 18 is 3, which marks a finished measurement. The split limit of -1
     * keeps trailing empty columns, so an empty error column 19 still exists and the indexes stay
     * stable.
     */
    private static List<String[]> finishedRows(File report) throws Exception {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(report.toPath())) {
            String[] row = line.split(",", -1);
            // The length check guards the reads of columns up to 20 made by callers.
            if (row.length > 20 && row[18].equals("3")) {
                rows.add(row);
            }
        }
        return rows;
    }

    @Test
    public void aManualRunMeasuresWhatTheStandInServedAndReceived() throws Exception {
        TestActivity screen = AppHarness.openTestScreen();
        AppHarness.await("the test phase", () -> screen.findViewById(R.id.ll_test_layout).getVisibility() == View.VISIBLE, 20000);
        // A network change is signalled after the test layout appears so the screen refreshes its
        // operator and technology labels. Idling briefly then lets the posted update run before
        // the labels are read.
        AppHarness.signalChanged(NetworkService.instance);
        AppHarness.idleFor(Duration.ofMillis(10));
        assertEquals("Airtel", ((TextView) screen.findViewById(R.id.txtNetwork)).getText().toString());
        assertEquals("4G", ((TextView) screen.findViewById(R.id.txtTech)).getText().toString());

        Intent[] result = new Intent[1];
        // The one-element array lets the lambda store the started Intent, since it can only
        // capture effectively final locals. The run may take up to 120 s.
        AppHarness.await("the result screen", () -> (result[0] = shadowOf(screen).getNextStartedActivity()) != null, 120000);
        assertEquals(ActivityLastResult.class.getName(), result[0].getComponent().getClassName());
        assertTrue(result[0].getBooleanExtra("upload_data", false));

        String session = Utils.getStringPref(app(), "last_session_id", "");
        File folder = new File(NPTApplication.appDataDir, "TRAI/Reports/" + session);
        assertTrue(new File(folder, "sessionReport.csv").exists());
        List<String[]> rows = finishedRows(new File(folder, "testReport.csv"));
        // reduce((a, b) -> b) keeps the last matching row, which is the final value for each test
        // type.
        String[] download = rows.stream().filter(r -> r[17].equals("15")).reduce((a, b) -> b).get();
        String[] upload = rows.stream().filter(r -> r[17].equals("16")).reduce((a, b) -> b).get();

        // The window runs from the moment the download threads started to the test's end. Both
        // values are static fields of CapacityDownloadTest.
        long from = ReflectionHelpers.getStaticField(CapacityDownloadTest.class, "threadsStartTimeMillis");
        long to = ReflectionHelpers.getStaticField(CapacityDownloadTest.class, "endTimeMillis");
        // downloaded.at(t) gives the bytes served up to time t, so the difference is the bytes
        // moved in the window. Bytes times 8 per millisecond equals kilobits per second: 1,500,000
        // bytes over 1000 ms gives 12000.
        long served = backend.downloaded.at(to) - backend.downloaded.at(from);
        assertAgrees("download", served * 8 / (to - from), Double.parseDouble(download[20]));

        // The upload is the second test of the loaded script. Unlike the download, its times are
        // instance fields.
        Object uploadTest = ScriptRunnerService.testList.get(1);
        long upFrom = ReflectionHelpers.getField(uploadTest, "threadsStartTimeMillis");
        long upTo = ReflectionHelpers.getField(uploadTest, "endTimeMillis");
        long received = backend.uploaded.at(upTo) - backend.uploaded.at(upFrom);
        assertAgrees("upload", received * 8 / (upTo - upFrom), Double.parseDouble(upload[20]));
        // An empty column 19 means no error was recorded. Column 8 holds the operator and column 5
        // the connection kind.
        assertEquals("", upload[19]);
        assertTrue(download[8].equals("Airtel") && download[5].equals("Cellular"));
    }

    /**
     * Port 1 on the loopback address is expected to refuse the connection. The download row must
     * then carry an error in column 19 that starts with "Error: " and mentions the refusal.
     */
    @Test
    public void aDownloadServerThatRefusesLeavesTheCauseInTheReport() throws Exception {
        // Set before the run is requested: the download test reads it as it starts, on the run's thread.
        TestActivity screen = AppHarness.openTestScreen(
                () -> Utils.setStringPref(app(), "download_server", "http://127.0.0.1:1/speedtest/150MB.dat"));
        Intent[] result = new Intent[1];
        AppHarness.await("the result screen", () -> (result[0] = shadowOf(screen).getNextStartedActivity()) != null, 120000);

        File folder = new File(NPTApplication.appDataDir, "TRAI/Reports/" + Utils.getStringPref(app(), "last_session_id", ""));
        String[] download = finishedRows(new File(folder, "testReport.csv")).get(0);
        assertEquals("15", download[17]);
        // Column 19 is passed as the failure message, so a mismatch shows the recorded error.
        assertTrue(download[19], download[19].startsWith("Error: ") && download[19].contains("refused"));
    }

    /** A script delivered to the device's storage for this device, which the start copies into the app's folder. */
    private static void deliverScript(String commands) throws Exception {
        // The file name is SpeedTest# followed by the MD5 of this device's IMEI, and the body is a
        // JSON object with a commands array.
        File scripts = new File(Environment.getExternalStorageDirectory(), "TRAI/Scripts");
        scripts.mkdirs();
        Files.writeString(new File(scripts, "SpeedTest#" + Utils.md5(Utils.getImei(app())) + ".txt").toPath(),
                "{\"commands\":[" + commands + "]}");
    }

    /**
     * Type 7 is the ping command. With every ping failing, column 21 and the pings_fail_rate
     * preference both read 100.0.
     */
    @Test
    public void aPerDeviceScriptWithAPingCommandReportsFullLossForAnUnreachableHost() throws Exception {
        // google.com, the host PingTest pings, cannot be reached from this machine.
        deliverScript("{\"type\":7}");
        TestActivity screen = AppHarness.openTestScreen();
        Intent[] result = new Intent[1];
        AppHarness.await("the result screen", () -> (result[0] = shadowOf(screen).getNextStartedActivity()) != null, 60000);

        // Only the delivered script's single command is loaded, not the two tests of the
        // SpeedTest.txt script.
        assertEquals(1, ScriptRunnerService.testList.size());
        File folder = new File(NPTApplication.appDataDir, "TRAI/Reports/" + Utils.getStringPref(app(), "last_session_id", ""));
        String[] ping = finishedRows(new File(folder, "testReport.csv")).get(0);
        assertEquals("7", ping[17]);
        assertEquals("100.0", ping[21]);
        assertEquals("100.0", Utils.getStringPref(app(), "pings_fail_rate", ""));
    }

    @Test
    public void anUploadThatIsNotTimeBoundSendsItsFile() throws Exception {
        // Type 16 is an upload. With isTimeBound false the whole 1 MB file is sent, so the Backend
        // must have received at least 1024 * 1024 bytes, and no error is recorded.
        deliverScript("{\"type\":16,\"inputParams\":[{\"name\":\"Target path\",\"value\":\"http://203.0.113.10/upload.php\"},"
                + "{\"name\":\"File size\",\"value\":\"1\",\"unit\":\"MB\"},{\"name\":\"isTimeBound\",\"value\":\"false\"}]}");
        TestActivity screen = AppHarness.openTestScreen();
        AppHarness.await("the result screen", () -> shadowOf(screen).getNextStartedActivity() != null, 60000);

        assertTrue(backend.uploaded.total() >= 1024 * 1024);
        File folder = new File(NPTApplication.appDataDir, "TRAI/Reports/" + Utils.getStringPref(app(), "last_session_id", ""));
        String[] upload = finishedRows(new File(folder, "testReport.csv")).get(0);
        assertEquals("", upload[19]);
    }

    @Test
    public void aStoppedPingTestEndsWithNoFailRateSaved() throws Exception {
        deliverScript("{\"type\":7}");
        TestActivity screen = AppHarness.openTestScreen();
        // currTestIndex reaching 0 shows the first test has begun. The 20 s idle lets it run
        // partway before the stop.
        AppHarness.await("the run", () -> ScriptRunnerService.currTestIndex == 0, 20000);
        AppHarness.idleFor(Duration.ofSeconds(20));
        screen.onBackPressed();
        // The back press opens a confirmation dialog, and its positive button stops the run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.await("the home screen", () -> shadowOf(screen).getNextStartedActivity() != null, 20000);

        // Past the 11 s after which a running ping test posts its final result.
        Thread.sleep(12000);
        // An empty fail rate after the wait shows the stopped ping test saved no result.
        assertEquals("", Utils.getStringPref(app(), "pings_fail_rate", ""));
    }

    /** A client of the given service, registered with the given message, that keeps its replies. */
    private static Messenger register(android.os.IBinder binder, int what, List<Message> replies) throws Exception {
        // Replies arrive on the main looper. Each one is copied with Message.obtain because the
        // looper recycles the original after handleMessage returns.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(Message.obtain(msg));
            }
        });
        Messenger messenger = new Messenger(binder);
        // The service answers through the client Messenger carried in replyTo.
        Message register = Message.obtain(null, what);
        register.replyTo = client;
        messenger.send(register);
        return messenger;
    }

    @Test
    public void message105LoadsTheNamedScript() throws Exception {
        ScriptRunnerService service = Robolectric.buildService(ScriptRunnerService.class).create().get();
        File scripts = new File(NPTApplication.appDataDir, "TRAI/Scripts");
        // Copies the bundled SpeedTest.txt asset into the app's scripts folder, where message 105
        // looks up the name.
        Utils.copyAsset(app(), "SpeedTest.txt", new File(scripts, "SpeedTest.txt").getPath());
        List<Message> replies = new ArrayList<>();
        // Message 102 registers the client. Message 105 then loads the script named by the
        // bundle's scriptName, and its first reply must be 151 with arg1 -1.
        Messenger messenger = register(service.onBind(new Intent()), 102, replies);
        Message load = Message.obtain(null, 105);
        Bundle data = new Bundle();
        data.putString("scriptName", "SpeedTest.txt");
        load.setData(data);
        messenger.send(load);
        // The send is only delivered once the looper runs, so the list is read after a short idle.
        AppHarness.idleFor(Duration.ofMillis(10));

        assertEquals(2, ScriptRunnerService.testList.size());
        assertTrue(ScriptRunnerService.testList.get(0) instanceof CapacityDownloadTest);
        assertTrue(ScriptRunnerService.testList.get(1) instanceof UploadSpeedTest);
        assertEquals(151, replies.get(0).what);
        assertEquals(-1, replies.get(0).arg1);
    }

    @Test
    public void aStartNamingItsScriptWithASpaceRunsThatScript() throws Exception {
        // NetworkService is made bindable for the script service's start.
        AppHarness.bindable(NetworkService.class);
        ScriptRunnerService service = Robolectric.buildService(ScriptRunnerService.class).create().get();
        File scripts = new File(NPTApplication.appDataDir, "TRAI/Scripts");
        scripts.mkdirs();
        Files.writeString(new File(scripts, "SpeedTest.txt").toPath(), "{\"commands\":[{\"type\":7}]}");
        List<Message> replies = new ArrayList<>();
        Messenger messenger = register(service.onBind(new Intent()), 102, replies);
        // Message 103 starts a run. The name "Speed Test" resolves to SpeedTest.txt, so the space
        // is dropped, and the given sessionId becomes last_session_id.
        Message start = Message.obtain(null, 103);
        Bundle data = new Bundle();
        data.putString("scriptName", "Speed Test");
        data.putString("sessionId", "TRAI_u1_1");
        start.setData(data);
        messenger.send(start);

        // Reply 106 is awaited as the sign that the report is ready.
        AppHarness.await("the report", () -> replies.stream().anyMatch(m -> m.what == 106), 30000);
        assertEquals(1, ScriptRunnerService.testList.size());
        assertEquals("TRAI_u1_1", Utils.getStringPref(app(), "last_session_id", ""));
    }

    @Test
    public void theNetworkStatusStopsListeningWhenAClientLeavesAfterTwoRegistered() throws Exception {
        NetworkService service = Robolectric.buildService(NetworkService.class).create().get();
        android.os.IBinder binder = service.onBind(new Intent());
        // Two clients register with message 1, and then the second sends message 0 to leave.
        register(binder, 1, new ArrayList<>());
        Messenger messenger = register(binder, 1, new ArrayList<>());
        Message unregister = Message.obtain(null, 0);
        messenger.send(unregister);
        AppHarness.idleFor(Duration.ofMillis(10));

        TelephonyManager tm = (TelephonyManager) service.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        // After one of two clients leaves, no signal-strength listener whose class is nested in
        // NetworkService may remain registered with the TelephonyManager.
        for (Object listener : AppHarness.listenersFor(tm, android.telephony.PhoneStateListener.LISTEN_SIGNAL_STRENGTHS)) {
            assertFalse(listener.getClass().getEnclosingClass() == NetworkService.class);
        }
    }

    /**
     * Fails unless the expected rate is positive and the measured rate lies within 15% of it: an
     * expected 10000 accepts 8500 to 11500.
     */
    private static void assertAgrees(String what, double standInKbps, double measuredKbps) {
        assertTrue(what + " measured " + measuredKbps + " Kbps where the stand-in moved " + standInKbps,
                standInKbps > 0 && Math.abs(measuredKbps - standInKbps) <= 0.15 * standInKbps);
    }

    @Test
    public void aStoppedRunLeavesNoFolder() throws Exception {
        TestActivity screen = AppHarness.openTestScreen();
        AppHarness.await("the run", () -> ScriptRunnerService.currTestIndex == 0, 20000);
        // The session id is read while the run is going, so its folder can be checked after the
        // stop.
        String session = ScriptRunnerService.sessionId;
        AppHarness.idleFor(Duration.ofSeconds(20));

        screen.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent[] next = new Intent[1];
        AppHarness.await("the home screen", () -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null, 60000);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // A stopped run must leave no folder for its session.
        assertFalse(new File(NPTApplication.appDataDir, "TRAI/Reports/" + session).exists());
        // Closing the harness must leave no service connection bound.
        AppHarness.close();
        assertTrue(shadowOf(app()).getBoundServiceConnections().isEmpty());
    }
}
