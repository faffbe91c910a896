/*
 * Exercises the result screens under Robolectric against a local Backend: the latest-result screen
 * after a real run, the history list and its map markers built from report folders on disk, the
 * details screen with its send button, and the per-network averages and empty-history screens.
 * Each test starts the harness on an LTE mobile connection in setUp and closes it in tearDown. The
 * report helper writes folders in the same CSV layout the run produces, so history tests control
 * operators, speeds, coordinates and modification times directly. Uploads and sends are checked
 * through the files the Backend keeps.
 */
package com.ixnebex.myspeed.ui;

import static com.ixnebex.myspeed.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnebex.myspeed.AppHarness;
import com.ixnebex.myspeed.FakeMap;
import com.ixnebex.myspeed.R;
import com.ixnebex.myspeed.common.NPTApplication;
import com.ixnebex.myspeed.common.Utils;
import com.ixnebex.myspeed.controller.ReportHistoryData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.text.NumberFormat;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {
    /**
     * Returned by AppHarness.start; tests read the files it keeps, uploads.csv and marked.csv, to
     * see what the app sent.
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
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A report folder as the speed test writes it: download and upload rows and the session line. */
    private static File report(String name, long time, String operator, String download, String upload,
                               String lat, String lon, long modified) throws Exception {
        // Each report is a folder under appDataDir/TRAI/Reports named after its session, and the
        // history shows that folder name as the report file name.
        File folder = new File(NPTApplication.appDataDir, "TRAI/Reports/" + name);
        folder.mkdirs();
        // Columns shared by both rows: 0 and 1 hold latitude and longitude, 4 the run time, 5 to 8
        // the connection kind, generation, technology and operator, and 14 the value -85 that the
        // history reports as RSSI.
        String head = lat + "," + lon + ",5.0,0.0," + time + ",Cellular,4G,LTE," + operator + ",404,10,,,,-85,,";
        String tail = ",0.0,LTE,," + operator + ",40410,," + operator + ",device";
        // Each row continues with column 17 as the test type (15 download, 16 upload), column 18
        // as 3, which marks a finished row, an empty error column 19 and the speed in column 20.
        // The screens show 12000 as 12 and 1500 as 1.5.
        Files.writeString(new File(folder, "testReport.csv").toPath(),
                head + ",15,3,," + download + ",12.5,40" + tail + "\n"
                        + head + ",16,3,," + upload + ",12.5,0" + tail + "\n");
        Files.writeString(new File(folder, "sessionReport.csv").toPath(), name + ",,,1,,maker,Android 15,MySpeed-1.0\n");
        // The test gives newer runs later modification times, so both orderings agree on newest
        // first.
        folder.setLastModified(modified);
        return folder;
    }

    @Test
    public void theLatestResultShowsTheRunUploadsItAndSendsIt() throws Exception {
        // runSpeedTest performs a full run and returns the Intent for the result screen. The
        // session id it saves names the report folder checked below.
        Intent resultIntent = AppHarness.runSpeedTest();
        String session = Utils.getStringPref(app(), "last_session_id", "");
        ActivityLastResult result = AppHarness.open(ActivityLastResult.class, resultIntent);

        // Keeps the last finished download row. The screen must show column 20 divided by 1000
        // within 0.01, parsed with the default locale's NumberFormat so a locale decimal separator
        // still parses.
        String[] download = Files.readAllLines(new File(NPTApplication.appDataDir, "TRAI/Reports/" + session + "/testReport.csv").toPath())
                .stream().map(l -> l.split(",", -1)).filter(r -> r[17].equals("15") && r[18].equals("3")).reduce((a, b) -> b).get();
        assertEquals(Float.parseFloat(download[20]) / 1000,
                NumberFormat.getInstance().parse(text(result, R.id.txt_value_download_speed)).doubleValue(), 0.01);
        assertEquals("Airtel", text(result, R.id.txt_operator));
        // The preference holds the same value passed through Utils.round(1, …) and turned into
        // text, so the two strings must match exactly.
        assertEquals(Utils.round(1, Float.parseFloat(download[20]) / 1000) + "", Utils.getStringPref(app(), "last_download_Speed", ""));

        File marker = new File(NPTApplication.appDataDir, "TRAI/Reports/" + session + "/upload.txt");
        // The test treats upload.txt in the session folder as the sign that the upload finished,
        // and polls for it for up to 30 s.
        AppHarness.await("the report upload", marker::exists, 30000);
        List<String> uploads = backend.kept("uploads.csv");
        // The session's zip must reach both upload endpoints the Backend records, each logged as a
        // line that begins with the endpoint prefix and the zip name.
        assertTrue(uploads.stream().anyMatch(l -> l.startsWith("_collector_upload_php_" + session + ".zip")));
        assertTrue(uploads.stream().anyMatch(l -> l.startsWith("_collector1_upload_php_" + session + ".zip")));

        result.findViewById(R.id.btn_send_to_trai).performClick();
        // The send counts as done once resultArraySize falls to 0. After that, the Backend's
        // marked.csv must name the session.
        AppHarness.await("mark-sent", () -> Utils.getIntPref(app(), "resultArraySize", -1) == 0, 30000);
        assertTrue(backend.kept("marked.csv").contains(session));
    }

    @Test
    public void theHistoryListsTheRunsNewestFirstWithTheirMarkers() throws Exception {
        report("TRAI_a_1", 1700000000000L, "Airtel", "1500", "800", "28.61", "77.2", 1000_000L);
        report("TRAI_b_2", 1700000600000L, "Jio", "12000", "6000", "28.62", "77.21", 2000_000L);
        // Although this folder is modified last, its name lacks the TRAI_ prefix and it is left
        // out of the list.
        report("OTHER_c_3", 1700000900000L, "BSNL", "3000", "900", "28.63", "77.22", 3000_000L).setLastModified(3000_000L);
        // Only one coordinate: listed, with no marker.
        report("TRAI_d_4", 1699999000000L, "Vi", "900", "300", "28.64", "", 500_000L);
        ActivityReportList history = AppHarness.open(ActivityReportList.class, new Intent(app(), ActivityReportList.class));
        FakeMap map = new FakeMap();

        // The list and markers are checked only after onMapReady, which receives a fake map that
        // records every marker added.
        history.onMapReady(map.map);

        ListView list = history.findViewById(R.id.listViewReport);
        // Three rows: the two TRAI folders with both coordinates and the one with a single
        // coordinate.
        assertEquals(3, list.getAdapter().getCount());
        ReportHistoryData newest = (ReportHistoryData) list.getAdapter().getItem(0);
        assertEquals("Jio", newest.getOperator());
        assertEquals("12", newest.getDownload());
        assertEquals("6", newest.getUpload());
        assertEquals("-85", newest.getRssi());
        assertEquals("LTE", newest.getTechnology());
        assertEquals("(M)", newest.getOperatorInfo());
        assertEquals("TRAI_b_2", newest.getReportFileName());
        assertEquals("Airtel", ((ReportHistoryData) list.getAdapter().getItem(1)).getOperator());
        // The report with an empty longitude gets no marker, which leaves two. Their icons differ,
        // green first and red second.
        assertEquals(2, map.markers.size());
        assertEquals(R.drawable.green_mango, FakeMap.iconResource(map.markers.get(0).getIcon()));
        assertEquals(R.drawable.red_mango, FakeMap.iconResource(map.markers.get(1).getIcon()));
    }

    @Test
    public void detailsOfAResultAreSentWithTheirFileName() throws Exception {
        report("TRAI_a_1", 1700000000000L, "Airtel", "1500", "800", "28.61", "77.2", 1000_000L);
        ActivityReportList history = AppHarness.open(ActivityReportList.class, new Intent(app(), ActivityReportList.class));
        history.onMapReady(new FakeMap().map);
        ListView list = history.findViewById(R.id.listViewReport);
        // getView builds the row with its click handler. The click starts the details screen,
        // which Robolectric records rather than launches.
        list.getAdapter().getView(0, null, list).performClick();
        Intent detailsIntent = shadowOf(history).getNextStartedActivity();
        assertEquals(Activity_Result_Details.class.getName(), detailsIntent.getComponent().getClassName());

        Activity_Result_Details details = AppHarness.open(Activity_Result_Details.class, detailsIntent);
        assertEquals("Airtel", text(details, R.id.txt_operator));
        // The download is shown as 1500 divided by 1000.
        assertEquals("1.5", text(details, R.id.txt_value_download_speed));
        details.findViewById(R.id.btn_send_to_trai).performClick();

        // The send runs asynchronously, so the poll rereads marked.csv until it names the report.
        // A read error is wrapped in AssertionError because the lambda cannot throw checked
        // exceptions.
        AppHarness.await("mark-sent", () -> {
            try {
                return backend.kept("marked.csv").contains("TRAI_a_1");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 30000);
    }

    @Test
    public void averagesPerNetworkAndNoResults() throws Exception {
        report("TRAI_a_1", 1700000000000L, "Airtel", "1500", "800", "28.61", "77.2", 1000_000L);
        report("TRAI_a_2", 1700000300000L, "Airtel", "2500", "1200", "28.61", "77.2", 2000_000L);
        report("TRAI_b_3", 1700000600000L, "Jio", "12000", "6000", "28.62", "77.21", 3000_000L);
        ActivityReportList history = AppHarness.open(ActivityReportList.class, new Intent(app(), ActivityReportList.class));
        history.onMapReady(new FakeMap().map);
        // The average menu item starts the averages screen, which the test opens from the Intent
        // the history started.
        shadowOf(history).clickMenuItem(R.id.action_avg);
        ActivityAvgResult averages = AppHarness.open(ActivityAvgResult.class, shadowOf(history).getNextStartedActivity());

        ListView list = averages.findViewById(R.id.listViewReport);
        // One row per operator: the two runs of the same operator fold into one row.
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            ReportHistoryData network = (ReportHistoryData) list.getAdapter().getItem(i);
            if (network.getOperator().equals("Airtel")) {
                // Averages of the two runs: download (1500+2500)/2 = 2000 shows as 2, and upload
                // (800+1200)/2 = 1000 shows as 1. getTime reads 2, matching the two runs.
                assertEquals("2", network.getDownload());
                assertEquals("1", network.getUpload());
                assertEquals("2", network.getTime());
            } else {
                assertEquals("12", network.getDownload());
            }
        }
        // The history behind keeps its own rows: a tap still opens the result's details.
        ListView historyList = history.findViewById(R.id.listViewReport);
        historyList.getAdapter().getView(0, null, historyList).performClick();
        assertEquals(Activity_Result_Details.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());

        // Deleting every report folder leaves the history empty, and opening it must then start
        // the no-results screen.
        for (File folder : new File(NPTApplication.appDataDir, "TRAI/Reports").listFiles()) {
            Utils.deleteFile(folder);
        }
        ActivityReportList empty = AppHarness.open(ActivityReportList.class, new Intent(app(), ActivityReportList.class));
        empty.onMapReady(new FakeMap().map);
        Intent none = shadowOf(empty).getNextStartedActivity();
        assertEquals(ActivityNoResults.class.getName(), none.getComponent().getClassName());
        // from_report tells the no-results screen that it was reached from the history.
        assertTrue(none.getBooleanExtra("from_report", false));
        ActivityNoResults noResults = AppHarness.open(ActivityNoResults.class, none);
        assertEquals(noResults.getString(R.string.no_results), text(noResults, R.id.txt_no_results));
    }
}
