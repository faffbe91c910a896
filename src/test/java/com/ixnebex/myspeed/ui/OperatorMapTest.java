/*
 * Checks OperatorDetailsMaps against a local Backend whose measurement data is replaced by a small
 * CSV. The screen draws onto a FakeMap that records polygons and camera moves. setUp opens the
 * screen, gives it the map and a fix near the data rows, and waits for the first load to end. It
 * then moves the camera to zoom 13 there and fires the camera listener, starting the load each
 * test waits on. noDialog() reports the end of a load through the loading dialog. Because the
 * screen drops a request made while a load runs, tests await the end of one load before asking for
 * another.
 */
package com.ixnebex.myspeed.ui;

import static com.ixnebex.myspeed.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.libraries.places.compat.ui.PlaceAutocompleteActivity;
import com.ixnebex.myspeed.AppHarness;
import com.ixnebex.myspeed.FakeMap;
import com.ixnebex.myspeed.R;
import com.ixnebex.myspeed.ShadowGeocoder;
import com.ixnebex.myspeed.common.ServerUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.view.ColumnChartView;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class OperatorMapTest {
    private Backend backend;
    private File shipped;
    private OperatorDetailsMaps screen;
    private FakeMap map;

    @Before
    public void setUp() throws Exception {
        backend = AppHarness.start();
        AppHarness.onMobile("Airtel", TelephonyManager.NETWORK_TYPE_LTE);
        AppHarness.grantPermissions();
        // The backend's own measurements file is saved so tearDown can put it back.
        shipped = backend.measurements;
        File measured = File.createTempFile("measurements", ".csv");
        // Five rows, all near 28.61, 77.21. Three come from the first operator with kpi 15 and
        // values 500, 2000 and 12000. One comes from a second operator with kpi 15 and value 7000.
        // The last is a first-operator row with kpi 0.
        Files.writeString(measured.toPath(), "lat,lng,operator,technology,kpi,value\n"
                + "28.6101,77.2101,Airtel,4G,15,500\n"
                + "28.6201,77.2201,Airtel,4G,15,2000\n"
                + "28.6301,77.2301,Airtel,3G,15,12000\n"
                + "28.6102,77.2102,Jio,4G,15,7000\n"
                + "28.6103,77.2103,Airtel,4G,0,-75\n");
        backend.measurements = measured;
        screen = AppHarness.open(OperatorDetailsMaps.class, new Intent(app(), OperatorDetailsMaps.class));
        map = new FakeMap();
        screen.onMapReady(map.map);
        screen.onLocationChanged(fix());
        // Waits for the load started by opening the screen and by the fix; a request made during
        // it would be dropped.
        AppHarness.await("the first load", OperatorMapTest::noDialog, 15000);
        map.camera = new CameraPosition(new LatLng(28.61, 77.21), 13, 0, 0);
        // fire calls the listener registered through setOnCameraChangeListener with the new
        // position, as a real camera move would.
        map.fire("setOnCameraChangeListener", map.camera);
    }

    @After
    public void tearDown() {
        backend.measurements = shipped;
        AppHarness.close();
    }

    private List<Integer> colours() {
        List<Integer> colours = new ArrayList<>();
        for (PolygonOptions polygon : map.polygons) {
            colours.add(polygon.getFillColor());
        }
        // Sorted so the comparison ignores the order in which polygons were added.
        colours.sort(null);
        return colours;
    }

    private List<Integer> expected(int... colours) {
        List<Integer> expected = new ArrayList<>();
        for (int colour : colours) {
            // Resolves resource ids to colour ints and sorts them the same way colours() does.
            expected.add(screen.getResources().getColor(colour));
        }
        expected.sort(null);
        return expected;
    }

    /** Waits for the cells and for the load to end: the screen drops a request made during a load. */
    private void awaitCells(int count) throws Exception {
        // Polls up to 15 seconds for both the polygon count and a closed dialog.
        AppHarness.await(count + " cells", () -> map.polygons.size() == count && noDialog(), 15000);
    }

    @Test
    public void theMapDrawsTheOperatorsCellsInTheirKpiColours() throws Exception {
        awaitCells(3);
        // The three kpi-15 rows of the first operator give one red, one yellow and one third-green
        // cell; because of the sorting, which value gets which colour is not asserted.
        assertEquals(expected(R.color.kpi_red, R.color.kpi_yellow, R.color.kpi_third_green), colours());
        List<LatLng> corners = map.polygons.get(0).getPoints();
        // Each cell is drawn as a four-corner polygon.
        assertEquals(4, corners.size());

        ((Spinner) screen.findViewById(R.id.sp_operator)).setSelection(1);
        // Selecting the second operator leaves only its one row, value 7000.
        awaitCells(1);
        assertEquals(expected(R.color.kpi_second_green), colours());

        ((Spinner) screen.findViewById(R.id.sp_operator)).setSelection(0);
        awaitCells(3);
        ((Spinner) screen.findViewById(R.id.sp_kpi)).setSelection(2);
        // A different kpi selection leaves one cell, and the chart stays hidden.
        awaitCells(1);
        assertEquals(expected(R.color.kpi_second_green), colours());
        assertEquals(View.GONE, screen.findViewById(R.id.chartContainer).getVisibility());

        map.camera = new CameraPosition(new LatLng(12.97, 77.59), 13, 0, 0);
        map.fire("setOnCameraChangeListener", map.camera);
        // Moving the camera far from every row loads no cells.
        awaitCells(0);
    }

    @Test
    public void zoomedInPastFifteenTheCellsAreDrawnAtFifteen() throws Exception {
        awaitCells(3);
        map.camera = new CameraPosition(new LatLng(28.61, 77.21), 16, 0, 0);
        map.fire("setOnCameraChangeListener", map.camera);
        // The server answers a load before the zoom animation ends.
        Thread.sleep(2000);
        awaitCells(3);
        // The camera ends at zoom 15 even though 16 was requested, and the cells are drawn at that
        // level.
        assertEquals(15f, map.camera.zoom, 0f);
        List<LatLng> corners = map.polygons.get(0).getPoints();
        // Opposite corners must differ in latitude, so the polygons are not flattened.
        assertTrue(corners.get(0).latitude != corners.get(2).latitude);
    }

    /** A new map screen that has had no fix yet. */
    private OperatorDetailsMaps screenBeforeTheFirstFix() {
        // lastLatitude and lastLongitude are static, so the fix from setUp would otherwise carry
        // into the new screen.
        ReflectionHelpers.setStaticField(OperatorDetailsMaps.class, "lastLatitude", 0d);
        ReflectionHelpers.setStaticField(OperatorDetailsMaps.class, "lastLongitude", 0d);
        // A new FakeMap, so polygons drawn for the setUp screen are not counted.
        map = new FakeMap();
        return AppHarness.open(OperatorDetailsMaps.class, new Intent(app(), OperatorDetailsMaps.class));
    }

    private static Location fix() {
        Location fix = new Location("fused");
        fix.setLatitude(28.61);
        fix.setLongitude(77.21);
        return fix;
    }

    @Test
    public void theFirstFixLoadsTheCellsAroundIt() throws Exception {
        OperatorDetailsMaps fresh = screenBeforeTheFirstFix();
        fresh.onMapReady(map.map);
        AppHarness.await("the load where the map starts", OperatorMapTest::noDialog, 15000);
        // Arriving after the map is ready, the first fix must trigger a load of the cells around
        // it.
        fresh.onLocationChanged(fix());
        awaitCells(3);
    }

    @Test
    public void aFixBeforeTheMapIsReadyCentersTheMapOnIt() throws Exception {
        OperatorDetailsMaps fresh = screenBeforeTheFirstFix();
        // The load that the spinners start on opening ends first: the screen drops a load asked
        // for while one runs.
        AppHarness.await("the load the spinners start", OperatorMapTest::noDialog, 15000);
        fresh.onLocationChanged(fix());
        fresh.onMapReady(map.map);
        // The camera is centred on the fix that arrived before the map.
        assertEquals(28.61, map.camera.target.latitude, 1e-9);
        awaitCells(3);
    }

    @Test
    public void theChartComparesTheOperatorsAverageSpeeds() throws Exception {
        awaitCells(3);
        // toggleChart is called with the button labelled Chart, found in the window.
        screen.toggleChart(findToggle(screen.getWindow().getDecorView()));
        ColumnChartView chart = screen.findViewById(R.id.chart);
        AppHarness.await("the chart", () -> chart.getVisibility() == View.VISIBLE
                && chart.getColumnChartData().getColumns().size() == 2, 15000);

        List<Column> columns = chart.getColumnChartData().getColumns();
        assertEquals("Airtel", new String(chart.getColumnChartData().getAxisXBottom().getValues().get(0).getLabelAsChars()));
        // The first operator's kpi-15 values average (500 + 2000 + 12000) / 3 = 4833.33, shown as
        // 4.83; the second operator's single value of 7000 becomes 7.
        assertEquals(4.83f, columns.get(0).getValues().get(0).getValue(), 0.01f);
        assertEquals(Color.parseColor("#ac00d8"), columns.get(0).getValues().get(0).getColor());
        assertEquals(7f, columns.get(1).getValues().get(0).getValue(), 0.01f);
        assertEquals(Color.parseColor("#6aa4e7"), columns.get(1).getValues().get(0).getColor());
    }

    private static android.widget.Button findToggle(View view) {
        // Depth-first search for the Button labelled Chart; returns null when none is found.
        if (view instanceof android.widget.Button && ((android.widget.Button) view).getText().toString().equals("Chart")) {
            return (android.widget.Button) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.Button found = findToggle(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aPlaceFoundBySearchMovesTheCamera() {
        Address gate = new Address(Locale.ENGLISH);
        gate.setFeatureName("India Gate");
        gate.setAddressLine(0, "Rajpath, New Delhi");
        gate.setLatitude(28.6129);
        gate.setLongitude(77.2295);
        // ShadowGeocoder.places holds what the picker's search finds; it is static, so it is
        // cleared in finally.
        ShadowGeocoder.places.add(gate);
        try {
            screen.showAutocomplete(screen.findViewById(R.id.actv_searchmap));
            Intent search = shadowOf(screen).getNextStartedActivityForResult().intent;
            PlaceAutocompleteActivity picker = AppHarness.open(PlaceAutocompleteActivity.class, search);
            // The query field is taken as the first child of the picker's content view.
            EditText query = (EditText) ((android.view.ViewGroup) picker.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
            query.setText("india gate");
            query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

            // Hands the picker's result back to the screen as if the started activity had
            // returned.
            shadowOf(screen).receiveResult(search, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
            AppHarness.idleFor(java.time.Duration.ofMillis(10));

            // The search box shows the feature name and the first address line joined by a comma,
            // and the camera moves to the place at zoom 15.
            assertEquals("India Gate, Rajpath, New Delhi", ((TextView) screen.findViewById(R.id.actv_searchmap)).getText().toString());
            assertEquals(28.6129, map.camera.target.latitude, 1e-9);
            assertEquals(77.2295, map.camera.target.longitude, 1e-9);
            assertEquals(15f, map.camera.zoom, 0f);
        } finally {
            ShadowGeocoder.places.clear();
        }
    }

    @Test
    public void aFailedLoadDoesNotBlockTheNextOne() throws Exception {
        awaitCells(3);
        String mapDataUrl = ServerUrls.mapDataUrl;
        try {
            // Port 1 is expected to fail; the field is static and is restored in finally.
            ServerUrls.mapDataUrl = "https://127.0.0.1:1/portal.example/api/map_data.php";
            ((Spinner) screen.findViewById(R.id.sp_operator)).setSelection(1);
            // The screen must survive the failure and close its loading dialog.
            AppHarness.await("the failed load", () -> !screen.isFinishing() && noDialog(), 15000);
        } finally {
            ServerUrls.mapDataUrl = mapDataUrl;
        }
        ((Spinner) screen.findViewById(R.id.sp_operator)).setSelection(0);
        // Back on the first operator a full load succeeds, showing the failed load left nothing
        // blocking.
        awaitCells(3);
    }

    private static boolean noDialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // True when no dialog has been shown or the latest one is hidden.
        return dialog == null || !dialog.isShowing();
    }
}
