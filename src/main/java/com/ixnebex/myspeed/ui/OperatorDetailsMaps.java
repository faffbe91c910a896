/*
 * Shows a grid of colored map cells for a chosen operator, network technology and KPI, fetched
 * from a server for the visible region, with an optional bar chart that compares operators. Camera
 * moves, spinner choices and the first location fix each update the shared selection, bounds and
 * zoom fields and then start a MapDataTask. That task reads those fields on a background thread,
 * builds polygon options and adds them to the map in pages through progress updates. The progress
 * dialog acts as a gate: a new fetch starts only while it is not showing, and each normal end of a
 * task dismisses it. ChartLoadTask sends the same bounds to a chart endpoint, and location comes
 * from a fused-location client connected in onStart and disconnected in onStop.
 */
package com.ixnebex.myspeed.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnPolygonClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.libraries.places.compat.Place;
import com.google.android.libraries.places.compat.ui.PlaceAutocomplete;
import com.google.android.libraries.places.compat.ui.PlaceAutocompleteFragment;
import com.google.android.libraries.places.compat.ui.PlaceSelectionListener;
import com.ixnebex.myspeed.R;
import com.ixnebex.myspeed.common.NPTApplication;
import com.ixnebex.myspeed.common.ServerUrls;
import com.ixnebex.myspeed.common.Utils;
import com.ixnebex.myspeed.controller.SpinnerTestAdapter;
import com.ixnebex.myspeed.model.M_Spinner_Test;
import com.ixnebex.myspeed.model.M_Square_KPI_Data;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ColumnChartView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself for map readiness, client connection events, location fixes and polygon clicks;
 * the polygon-click handler does nothing.
 */
public class OperatorDetailsMaps extends FragmentActivity implements OnMapReadyCallback, OnConnectionFailedListener, ConnectionCallbacks, LocationListener, OnPolygonClickListener {
    private GoogleMap map;

    private static final String TAG = OperatorDetailsMaps.class.getSimpleName();
    /**
     * South-west and north-east corners passed to the place picker as a search bias, not as a hard
     * limit.
     */
    public static final LatLngBounds INDIA_BOUNDS = new LatLngBounds(new LatLng(7.798, 68.14712), new LatLng(37.09, 97.34466));
    // number of polygons added to the map per progress update
    private static final int POLYGON_LIMITER = 100;
    private TextView searchText;
    private GoogleApiClient placesApiClient;
    private ProgressDialog progressDialog;

    /**
     * Cells parsed by the running MapDataTask. It is cleared in onPreExecute and filled in
     * doInBackground, so it holds only the latest response.
     */
    private ArrayList<M_Square_KPI_Data> squares;

    /**
     * Rebuilt by every connectLocationApi call, so the reference can change while the activity
     * runs.
     */
    protected GoogleApiClient locationApiClient;

    // Google Map API
    Location currentLocation;
    protected LocationRequest locationRequest;

    /**
     * Static, so the first fix outlives this activity instance for as long as the process lives.
     * The pair (0, 0) marks "no fix yet" for onLocationChanged.
     */
    private static double lastLatitude = 0, lastLongitude = 0;


    private ImageView mainScreenImage, resultsImage, aboutImage, hornImage;
    private Spinner operatorSpinner, techSpinner, kpiSpinner;

    /**
     * Sent as the op parameter and compared with each chart column's operator name; changed only
     * through the operator spinner.
     */
    private String selectedOperator = "Airtel";
    private String selectedTech = "All";
    /**
     * Value "0" drops the kpi parameter from both requests and hides the chart container. The
     * first two entries of arr_sp_testType select the speed color scale and the division by 1000.
     */
    private String selectedKpi = "15";
    /**
     * Visible-region corners written on the UI thread by updateMapView and the camera listener and
     * read by both background tasks when they build their queries.
     */
    private double minLat = 0, minLng = 0, maxLat = 0, maxLng = 0;
    /**
     * Sent as level and used by cellSizeForZoom; values outside 8 to 15 give a cell size of 0.
     */
    private int zoomLevel = 0;


    /**
     * Builds the four corners of a square cell, north-west then clockwise, treating the given
     * point as its south-west corner. Each side is halfCellSize degrees. For example, ("12.0",
     * "77.0", 0.001) gives corners at latitudes 12.0 and 12.001 and longitudes 77.0 and 77.001.
     * Unparsable strings throw NumberFormatException, which MapDataTask catches per entry.
     */
    private List<LatLng> getArr(String southLat, String westLng, double halfCellSize) {
        double lat = Double.parseDouble(southLat);
        double lon = Double.parseDouble(westLng);
        double north = lat + halfCellSize;
        double east = lon + halfCellSize;
        double south = lat;
        double west = lon;
        return Arrays.asList(new LatLng(north, west), new LatLng(north, east), new LatLng(south, east), new LatLng(south, west));
    }

    /**
     * Picks a fill color from kpiValue on one of two scales. If testType equals one of the first
     * two arr_sp_testType values, higher is better: up to 1 red, up to 3 yellow, up to 5 first
     * green, up to 10 second green, above 10 third green. Otherwise the value is read as a
     * negative level, where above -70 is third green and below -100 is red. For example, 4.2 on
     * the first scale gives first green, and -85 on the second falls through to the -90 test and
     * also gives first green.
     */
    private int getKpiColor(String kpiValue, String testType) {
        float kpiValFloat = Float.parseFloat(kpiValue);
        // Default for values that match no branch, such as NaN, where every comparison is false.
        int kpiColor = getResources().getColor(R.color.kpi_first_green);
        int[] kpiTest = getResources().getIntArray(R.array.arr_sp_testType);

        if (testType.equals(String.valueOf(kpiTest[0])) || testType.equals(String.valueOf(kpiTest[1]))) {
            if (kpiValFloat <= 1) {
                kpiColor = getResources().getColor(R.color.kpi_red);
            } else if (kpiValFloat > 1 && kpiValFloat <= 3) {
                kpiColor = getResources().getColor(R.color.kpi_yellow);
            } else if (kpiValFloat > 3 && kpiValFloat <= 5) {
                kpiColor = getResources().getColor(R.color.kpi_first_green);
            } else if (kpiValFloat > 5 && kpiValFloat <= 10) {
                kpiColor = getResources().getColor(R.color.kpi_second_green);
            } else if (kpiValFloat > 10) {
                kpiColor = getResources().getColor(R.color.kpi_third_green);
            }
        } else {
            // The checks run from the top down, so each else-if only sees values already below the
            // previous threshold and needs only a lower bound.
            if (kpiValFloat > -70) {
                kpiColor = getResources().getColor(R.color.kpi_third_green);
            } else if (kpiValFloat >= -80) {
                kpiColor = getResources().getColor(R.color.kpi_second_green);
            } else if (kpiValFloat >= -90) {
                kpiColor = getResources().getColor(R.color.kpi_first_green);
            } else if (kpiValFloat >= -100) {
                kpiColor = getResources().getColor(R.color.kpi_yellow);
            } else if (kpiValFloat < -100) {
                kpiColor = getResources().getColor(R.color.kpi_red);
            }
        }

        return kpiColor;
    }

    /**
     * Starts the location client, then looks up views, then requests the map, then wires the
     * spinners. setupSpinners must run after the spinner fields are assigned.
     */
    private void initViews() {
        connectLocationApi();
        // Created here without setCancelable(false), so MapDataTask's null check only builds its
        // own non-cancelable dialog if this one is missing.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_details));
        squares = new ArrayList<>();
        searchText = findViewById(R.id.actv_searchmap);

        mainScreenImage = findViewById(R.id.img_main_screen);
        aboutImage = findViewById(R.id.img_about);
        hornImage = findViewById(R.id.img_horn);
        resultsImage = findViewById(R.id.img_results);
        operatorSpinner = findViewById(R.id.sp_operator);
        techSpinner = findViewById(R.id.sp_tech);
        kpiSpinner = findViewById(R.id.sp_kpi);
        initMapFragment();
        setupSpinners();
    }

    /**
     * Centers the map at zoom 13 on the current location if set, else on the stored first fix,
     * which is (0, 0) until one arrives. It then records the new visible bounds and starts a fetch
     * unless one is running.
     */
    private void updateMapView() {
        zoomLevel = 13;
        CameraPosition position = null;
        if (currentLocation == null) {
            position = new CameraPosition.Builder().target(new LatLng(lastLatitude, lastLongitude)).zoom(zoomLevel).build();
        } else {
            position = new CameraPosition.Builder().target(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude())).zoom(zoomLevel).build();
        }
        // Moved at once, so that the bounds below are those of the new position.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(position));

        // Read after moveCamera, so these are the bounds of the new position; an animated move
        // would still report the old ones here.
        final LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;

        minLat = bounds.southwest.latitude;
        minLng = bounds.southwest.longitude;
        maxLat = bounds.northeast.latitude;
        maxLng = bounds.northeast.longitude;
        if (!progressDialog.isShowing()) {
            new MapDataTask().execute();
        }
    }

    /**
     * Three spinner entries for download, upload and coverage. Their order must match
     * arr_sp_testType, because the KPI spinner maps its position straight into that array.
     */
    private ArrayList<M_Spinner_Test> getTestItems() {
        ArrayList<M_Spinner_Test> testItems = new ArrayList<>();
        int icons[] = {R.drawable.http_download_black,
                R.drawable.http_upload_black,
                R.drawable.coverage_black};
        for (int i = 0; i < 3; i++) {
            testItems.add(new M_Spinner_Test(icons[i]));
        }
        return testItems;
    }

    /**
     * Applies the map type, then installs the camera listener and the my-location layer only when
     * at least one location permission is granted. Without permission the map still loads once
     * from onMapReady but does not refetch when panned or zoomed.
     */
    private void setupMap() {
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                if (!NPTApplication.logsDisabled)
                    Log.i(TAG, "Camera changed");
                // Keeps the zoom within 8 to 15. Outside it the fetch is skipped, because the zoom
                // animation fires another camera change.
                if (cameraPosition.zoom > 15) {
                    map.animateCamera(CameraUpdateFactory.zoomTo(15));
                    return;
                } else if (cameraPosition.zoom < 8) {
                    map.animateCamera(CameraUpdateFactory.zoomTo(8));
                    return;
                }

                // The zoom is truncated. A zoom of 12.7 is sent as level 12 and drawn with the 12
                // cell size.
                zoomLevel = (int) cameraPosition.zoom;

                if (!NPTApplication.logsDisabled)
                    Log.i(TAG, "zoom:" + zoomLevel);
                // The bounds are taken from the map's current projection, not from cameraPosition,
                // so they match what is on screen after this change.
                VisibleRegion vRegion = map.getProjection().getVisibleRegion();

                minLat = vRegion.latLngBounds.southwest.latitude;
                minLng = vRegion.latLngBounds.southwest.longitude;
                maxLat = vRegion.latLngBounds.northeast.latitude;
                maxLng = vRegion.latLngBounds.northeast.longitude;

                // A camera change while a fetch is running is dropped, not queued. The map can
                // then show cells for an older region until the next move.
                if (!progressDialog.isShowing()) {
                    new MapDataTask().execute();
                }
            }
        });

        // For showing a move to my location button
        map.setMyLocationEnabled(true);
    }

    /**
     * Requests the map only while none is set; the map arrives later in onMapReady.
     */
    private void initMapFragment() {
        if (map == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        }
    }

    /**
     * Each spinner shows labels from one array resource but stores the value at the same position
     * in a parallel array. The display and value arrays must match in length and order. Every
     * selection that is not blocked by a running fetch reloads the map.
     */
    private void setupSpinners() {
        ArrayAdapter<CharSequence> firstSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.arr_sp_operator, android.R.layout.simple_spinner_item);
        firstSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        operatorSpinner.setAdapter(firstSpinnerAdapter);
        operatorSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                // arr_sp_operator1 holds the values sent to the server for the labels in
                // arr_sp_operator.
                String[] operators = getResources().getStringArray(R.array.arr_sp_operator1);
                selectedOperator = operators[position];
                if (!progressDialog.isShowing()) {
                    new MapDataTask().execute();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<CharSequence> secondSpinner = ArrayAdapter.createFromResource(this, R.array.arr_sp_tech, android.R.layout.simple_spinner_item);
        secondSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        techSpinner.setAdapter(secondSpinner);
        techSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                String[] techs = getResources().getStringArray(R.array.arr_sp_tech1);
                selectedTech = techs[position];

                if (!progressDialog.isShowing()) {
                    new MapDataTask().execute();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayList<M_Spinner_Test> items = getTestItems();
        SpinnerTestAdapter adapter = new SpinnerTestAdapter(OperatorDetailsMaps.this, items);
        kpiSpinner.setAdapter(adapter);
        kpiSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position in the three-item icon list indexes arr_sp_testType, so that array
                // needs at least three entries.
                int[] kpiTypesInt = getResources().getIntArray(R.array.arr_sp_testType);
                selectedKpi = String.valueOf(kpiTypesInt[position]);

                if (!progressDialog.isShowing()) {
                    new MapDataTask().execute();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * The fragment's own selection only logs the place. Moving the map on a chosen place goes
     * through showAutocomplete and onActivityResult.
     */
    private void setupPlaceAutocomplete() {
        PlaceAutocompleteFragment autocompleteFragment = (PlaceAutocompleteFragment) getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
        View autocompleteView = autocompleteFragment.getView();

        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onError(Status status) {
                showMessage("An error occurred: " + status);
            }

            @Override
            public void onPlaceSelected(Place place) {
                Log.i(TAG, "place=" + place);

            }
        });
    }

    /**
     * Fills the search field with name and address and jumps to the place at zoom 15. On a device
     * with location permission, the move triggers the camera listener, which fetches cells for the
     * new area. The type argument is not read.
     */
    private void showPlace(String type, Place place) {
        final String text = String.format("%s, %s", place.getName(), place.getAddress());
        Log.i(TAG, "response=" + text);
        searchText.setText(text);

        CameraUpdate myLocation = CameraUpdateFactory.newLatLngZoom(place.getLatLng(), 15);
        map.moveCamera(myLocation);

    }


    /**
     * Writes the message into the search field as well as the log, so errors show where the place
     * text would appear.
     */
    private void showMessage(String text) {
        Log.i(TAG, "response=" + text);
        searchText.setText(text);
    }

    /**
     * Builds the request used both for the settings check and for the updates in
     * startLocationUpdates, so it must exist before either call.
     */
    protected void createLocationRequest() {

        locationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        locationRequest.setInterval(1000);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        locationRequest.setFastestInterval(1000);

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * When the client is not yet connected, it builds and connects a new one instead of waiting.
     * onConnected then calls this method again to register for updates.
     */
    protected void startLocationUpdates() {
        if (!NPTApplication.logsDisabled)
            Log.d(TAG, "startLocationUpdates called...");
        if (locationApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(locationApiClient, locationRequest, this);
        } else {
            connectLocationApi();
        }
    }

    /**
     * Request code 2 matches the one used in showAutocomplete. Other codes and any result other
     * than OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Place place = null;
            switch (requestCode) {
                case 2:
                    place = PlaceAutocomplete.getPlace(this, data);
                    showPlace("", place);
                    break;
            }
        }
    }


    /**
     * Opens the report list and then lets the default back handling finish this activity.
     */
    @Override
    public void onBackPressed() {
        Intent backIntent = new Intent(this, ActivityReportList.class);
        startActivity(backIntent);
        super.onBackPressed();
    }

    /**
     * The last known location is only logged, not used to center the map. Centering waits for the
     * first update in onLocationChanged.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (!NPTApplication.logsDisabled)
            Log.i(TAG, "Google Places API connected.");
        if (!NPTApplication.logsDisabled)
            Log.d(TAG, "onConnected Current Location :");
        // The getLastLocation result can be null, for example when no fix has been made yet; both
        // cases are only logged.
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(locationApiClient);

        if (lastLocation != null) {
            if (!NPTApplication.logsDisabled)
                Log.d(TAG, "onConnected Current Location :" + lastLocation.getLatitude() + ", " + lastLocation.getLongitude());
        } else {
            if (!NPTApplication.logsDisabled)
                Log.d(TAG, "onConnected Current Location is null");
        }
        startLocationUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (!NPTApplication.logsDisabled)
            Log.e(TAG, "Google Places API connection failed with error code: " + connectionResult.getErrorCode());
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (!NPTApplication.logsDisabled)
            Log.e(TAG, "Google Places API connection suspended.");
    }

    /**
     * The layout must contain the map fragment, the autocomplete fragment, the loader, the chart
     * and the navigation images, since each lookup here is used without a null check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.operator_detail_activity);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        ProgressBar progressBar = findViewById(R.id.main_loader);
        initViews();
        mapFragment.getMapAsync(this);
        setupPlaceAutocomplete();


        mainScreenImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OperatorDetailsMaps.this, MainActivity.class);
                startActivity(intent);
            }
        });

        hornImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OperatorDetailsMaps.this, ActivityLastResult.class);
                startActivity(intent);
            }
        });

        resultsImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OperatorDetailsMaps.this, ActivityReportList.class);
                startActivity(intent);
            }
        });

        aboutImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OperatorDetailsMaps.this, ActivityAbout.class);
                startActivity(intent);
            }
        });

        // Assigned after initViews, so the chart views are only ready by the end of onCreate.
        // MapDataTask's onPreExecute reads chartView, and fetches start from map or location
        // callbacks that arrive later.
        loader = findViewById(R.id.loader);
        chartView = findViewById(R.id.chart);
    }

    /**
     * Only the first fix is stored and acted on. Later fixes leave the map where the user put it,
     * because the stored pair is no longer (0, 0).
     */
    @Override
    public void onLocationChanged(Location location) {
        if (lastLatitude == 0 && lastLongitude == 0) {
            lastLatitude = location.getLatitude();
            lastLongitude = location.getLongitude();
            // Before the map is ready, onMapReady centers on this fix.
            if (map != null)
                updateMapView();
        }


    }


    /**
     * Installs the camera listener through setupMap before updateMapView moves the camera, then
     * starts the first fetch for the initial position.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        setupMap();
        map.setOnPolygonClickListener(this);
        if (!NPTApplication.logsDisabled)
            Log.i(TAG, "Map ready");
        updateMapView();

    }

    /**
     * Connecting here pairs with the disconnect in onStop, so location updates stop while the
     * activity is not visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (placesApiClient != null) {
            placesApiClient.connect();
        }
        // Reconnecting requests the location updates again, from onConnected.
        if (locationApiClient != null) {
            locationApiClient.connect();
        }
    }

    /**
     * Updates are removed before disconnecting, because removeLocationUpdates needs a connected
     * client.
     */
    @Override
    protected void onStop() {
        if (placesApiClient != null && placesApiClient.isConnected()) {
            placesApiClient.disconnect();
        }
        if (locationApiClient != null && locationApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(locationApiClient, this);
            locationApiClient.disconnect();
        }
        super.onStop();
    }

    /**
     * Opens the full-screen place picker biased to INDIA_BOUNDS; the result comes back through
     * onActivityResult with code 2. Its View argument is not read.
     */
    public void showAutocomplete(View view) {
        try {
            Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN).setBoundsBias(INDIA_BOUNDS).build(this);
            startActivityForResult(intent, 2);
        } catch (GooglePlayServicesRepairableException e) {
            // The returned dialog is not shown by this call; the exception is otherwise dropped.
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), this, 0);
        } catch (GooglePlayServicesNotAvailableException e) {
            String message = getString(R.string.google_play_services_error);
            showMessage(message);
        }
    }

    /**
     * Returns half of a fixed per-zoom cell size in degrees, and 0 for zooms outside 8 to 15.
     * Example: zoom 13 returns 0.001799542 / 2 = 0.000899771, and getArr uses that as each cell's
     * side.
     */
    private double cellSizeForZoom(double zoom) {
        double cellSize = 0;
        int zoomInt = (int) zoom;
        if (zoomInt == 8) {
            cellSize = 0.0899771;
        } else if (zoomInt == 9) {
            cellSize = 0.04498855;
        } else if (zoomInt == 10) {
            cellSize = 0.01799542;
        } else if (zoomInt == 11) {
            cellSize = 0.00899771;
        } else if (zoomInt == 12) {
            cellSize = 0.003758855;
        } else if (zoomInt == 13) {
            cellSize = 0.001799542;
        } else if (zoomInt == 14) {
            cellSize = 0.000899771;
        } else if (zoomInt == 15) {
            cellSize = 0.0004498855;
        }

        return cellSize / 2;
    }

    @Override
    public void onPolygonClick(Polygon polygon) {

    }

    /**
     * Runs one map load: onPreExecute clears the old cells and shows the dialog, doInBackground
     * fetches and parses cells and builds polygon options, and onProgressUpdate adds them to the
     * map in pages. Because new tasks are gated on the dialog, only one normally runs at a time,
     * and it shares the squares list with the activity.
     */
    private class MapDataTask extends AsyncTask<Void, Integer, String> {
        /**
         * Filled on the background thread and read by onProgressUpdate on the UI thread. Each page
         * reads a slice of this list by index.
         */
        ArrayList<PolygonOptions> options = new ArrayList<>();

        @Override
        protected String doInBackground(Void... arg0) {
            HttpURLConnection urlConnection = null;
            String response = "";
            try {
                // The current time in tm makes each request URL different. The bounds, level,
                // operator and tech are the fields last set on the UI thread.
                StringBuilder query = new StringBuilder(ServerUrls.mapDataUrl + "?tm=" + System.currentTimeMillis() + "&minlat=" + minLat + "&level=" + zoomLevel + "&op=" + selectedOperator + "&minlng=" + minLng + "&maxlng=" + maxLng + "&maxlat=" + maxLat);
                if (!selectedKpi.equals("0")) {
                    query.append("&kpi=" + selectedKpi);
                }
                query.append("&tech=" + selectedTech);

                String queryStr = query.toString();
                // The key is computed from the full query string, so it must be appended last,
                // after kpi and tech.
                String key = Utils.generateKey(queryStr);
                queryStr = queryStr + "&key=" + key;

                //creating connection
                OutputStream os = null;
                BufferedWriter writer = null;
                InputStream ins = null;
                try {
                    // A URL with the HTTPS prefix goes through the HTTPS helper with this activity
                    // as context. Any exception from that helper falls back to a plain connection
                    // with the same URL.
                    if (queryStr.startsWith(ServerUrls.httpsPrefixAlt)) {
                        urlConnection = Utils.openHttpsConnection(OperatorDetailsMaps.this, queryStr, "GET");
                    } else {
                        urlConnection = Utils.openHttpConnection(queryStr, "GET");
                    }
                } catch (Exception e) {
                    urlConnection = Utils.openHttpConnection(queryStr, "GET");
                }
                // A null connection returns null, which onPostExecute reports as a server timeout
                // after dismissing the dialog.
                if (urlConnection != null) {
                    os = urlConnection.getOutputStream();
                    writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    if (!NPTApplication.logsDisabled)
                        Log.d(TAG, "QUERY: " + query);
                    // The body is the query without the key, written before the response is read.
                    writer.write(query.toString());
                    writer.flush();
                    writer.close();
                    os.close();
                    ins = urlConnection.getInputStream();
                    response = Utils.readStream(ins);
                } else {
                    return null;
                }

                JSONArray jArr;
                try {
                    double cellSize = cellSizeForZoom(zoomLevel);
                    // The response must be a JSON array of strings. A non-array response throws
                    // JSONException, which is logged, and the task then continues with an empty
                    // squares list.
                    jArr = new JSONArray(response);
                    int[] kpiTypeValue = getResources().getIntArray(R.array.arr_sp_testType);

                    // cell entries start at index 1
                    for (int i = 1; i < jArr.length(); i++) {
                        String coordinates = jArr.getString(i);
                        // Empty entries are skipped. Other entries are split on commas, with
                        // positions 0 and 1 as the cell corner, 3 as the value and 4 as its name;
                        // position 2 is not read.
                        if (coordinates.equals("")) {
                            continue;
                        }
                        // A malformed entry, such as one with fewer than five fields, throws here
                        // and is skipped on its own so the rest still load.
                        try {
                            String values[] = coordinates.split(",");
                            String topLeftLat = values[Integer.parseInt("0")];
                            String topLeftLong = values[Integer.parseInt("1")];
                            String kpiValue = values[Integer.parseInt("3")];
                            String kpiName = values[Integer.parseInt("4")];

                            List<LatLng> arr = getArr(topLeftLat, topLeftLong, cellSize);
                            M_Square_KPI_Data squareKPIData;
                            if (selectedKpi.equals(String.valueOf(kpiTypeValue[0])) || selectedKpi.equals(String.valueOf(kpiTypeValue[1]))) {
                                float kpiValueTemp = 0;
                                // Speed values are divided by 1000 before coloring. For example,
                                // "5400" becomes 5.4, which getKpiColor places in the
                                // above-5-to-10 band, second green.
                                kpiValueTemp = Float.parseFloat(kpiValue) / 1000;
                                squareKPIData = new M_Square_KPI_Data(arr, String.valueOf(kpiValueTemp), kpiName);

                            } else {
                                squareKPIData = new M_Square_KPI_Data(arr, kpiValue, kpiName);
                            }

                            squares.add(squareKPIData);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Options are rebuilt from scratch each run. A cell whose value does not parse as a
            // float is left out instead of failing the whole load.
            options.clear();
            for (int i = 0; i < squares.size(); i++) {
                try {
                    M_Square_KPI_Data cellData = squares.get(i);
                    String kpiValue = cellData.getKpiValue();
                    int kpiColor = getKpiColor(kpiValue, selectedKpi);
                    PolygonOptions rectOptions = new PolygonOptions().fillColor(kpiColor).strokeColor(Color.TRANSPARENT).addAll(cellData.getPoints());
                    options.add(rectOptions);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException ae) {
                    ae.printStackTrace();
                }
            }
            // Page count is floor(size / 100), and pages 0 through pages inclusive are published.
            // With 250 options, pages 0, 1 and 2 add 100, 100 and 50 polygons. The last page
            // always passes the end, because (pages + 1) * 100 exceeds the size, and that is what
            // dismisses the dialog.
            int pages = options.size() / POLYGON_LIMITER;
            if (options.size() > 0) {
                for (int i = 0; i <= pages; i++) {
                    publishProgress(i);
                }
            } else {
                // With no cells, no progress update runs to clear the map or dismiss the dialog,
                // so both are done here on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // map is only set once onMapReady has run; until then there is nothing to
                        // clear, but the dialog is still dismissed so that later loads run.
                        if (map != null) map.clear();
                        if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
                            progressDialog.dismiss();
                    }
                });
            }
            // A non-null response tells onPostExecute that the server answered, even if nothing
            // was drawn.
            return response;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Only a missing connection gives null. Errors caught in doInBackground still return a
            // string, so they show no toast.
            if (result == null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                Toast.makeText(OperatorDetailsMaps.this, "Server timeout, please try again.", Toast.LENGTH_LONG).show();

            }

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            boolean dismissProgressDialog = false;
            // Page 0 clears the previous polygons, so old and new cells never mix on screen.
            if (values[0] == 0) {
                map.clear();
            }
            // Computes the end index of this page, clipped to the list size. Clipping marks the
            // final page and triggers the dismissal. For page 2 of 250, the range 200..300 is
            // clipped to 200..250.
            int size = values[0] * POLYGON_LIMITER + POLYGON_LIMITER;
            if (size > options.size()) {
                size = options.size();
                dismissProgressDialog = true;
            }
            for (int i = values[0] * POLYGON_LIMITER; i < size; i++) {
                try {
                    Polygon polygon = map.addPolygon(options.get(i));
                } catch (ArrayIndexOutOfBoundsException ae) {
                    ae.printStackTrace();
                }
            }
            if (dismissProgressDialog && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared here on the UI thread before the background step appends, so a new load
            // never keeps cells from the previous one.
            squares.clear();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(OperatorDetailsMaps.this);
                progressDialog.setMessage(getString(R.string.getting_details));
                progressDialog.setCancelable(false);
            }
            // Skipped while finishing, because showing a dialog on a finishing activity can fail.
            if (!isFinishing())
                progressDialog.show();

            // The chart only refreshes together with the map when it is already open; a closed
            // chart loads later through toggleChart.
            if (selectedKpi.equalsIgnoreCase("0")) {
                findViewById(R.id.chartContainer).setVisibility(View.GONE);
            } else {
                findViewById(R.id.chartContainer).setVisibility(View.VISIBLE);
                if (chartView.getVisibility() == View.VISIBLE) {
                    new ChartLoadTask().execute();
                }
            }
        }
    }

    ColumnChartView chartView;
    ProgressBar loader;

    /**
     * Hides the chart when it is visible. Otherwise it starts a load, and ChartLoadTask's
     * onPostExecute makes the chart visible. The button background switches between the up and
     * down arrows to match.
     */
    public void toggleChart(View v) {
        Button btn = (Button) v;
        if (chartView.getVisibility() == View.VISIBLE) {
            chartView.setVisibility(View.GONE);
            btn.setBackgroundResource(R.drawable.arrow_up_btn);
        } else {
            new ChartLoadTask().execute();
            btn.setBackgroundResource(R.drawable.arrow_down_btn);
        }
    }

    /**
     * Fetches per-operator speeds for the current bounds and turns each into one labeled column.
     * The selected operator's column gets a different color. The background step builds the data,
     * and onPostExecute adds axes and shows the chart.
     */
    private class ChartLoadTask extends AsyncTask<Void, Void, ColumnChartData> {
        /**
         * Filled in doInBackground and read in onPostExecute for the x-axis labels, one per column
         * in the same order.
         */
        List<AxisValue> axisValues = new ArrayList<>();

        @Override
        protected ColumnChartData doInBackground(Void... voids) {
            HttpURLConnection urlConnection = null;
            StringBuilder query;
            try {
                // Unlike the map query, no op parameter is sent, so the response covers all
                // operators, and the fixed app=null is added.
                query = new StringBuilder(ServerUrls.chartDataUrl + "?tm=" + System.currentTimeMillis() + "&minlat=" + minLat + "&level=" + zoomLevel + "&minlng=" + minLng + "&maxlng=" + maxLng + "&maxlat=" + maxLat);
                if (!selectedKpi.equals("0")) {
                    query.append("&kpi=" + selectedKpi);
                }
                query.append("&tech=" + selectedTech);
                query.append("&app=null");
                String queryStr = query.toString();
                String key = Utils.generateKey(queryStr);
                queryStr = queryStr + "&key=" + key;
                if (!NPTApplication.logsDisabled) {
                    Log.d(TAG, "url: " + queryStr);
                }

                OutputStream os = null;
                BufferedWriter writer = null;
                InputStream ins = null;

                try {
                    if (queryStr.startsWith(ServerUrls.httpsPrefixAlt)) {
                        urlConnection = Utils.openHttpsConnection(OperatorDetailsMaps.this, queryStr, "GET");
                    } else {
                        urlConnection = Utils.openHttpConnection(queryStr, "GET");
                    }
                } catch (Exception e) {
                    urlConnection = Utils.openHttpConnection(queryStr, "GET");
                }
                if (urlConnection != null) {
                    os = urlConnection.getOutputStream();
                    writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query.toString());
                    writer.flush();
                    writer.close();
                    os.close();
                    ins = urlConnection.getInputStream();
                } else {
                    return null;
                }

                // Expects a JSON array of objects, each with operator and speed string fields. A
                // missing field throws JSONException, which makes the task return null.
                String response = Utils.readStream(ins);

                List<Column> columnsV2;
                columnsV2 = new ArrayList<>();
                int selectedColor = Color.parseColor("#ac00d8");
                int color = Color.parseColor("#6aa4e7");
                try {
                    if (!NPTApplication.logsDisabled)
                        Log.d(TAG, "response: " + response);
                    JSONArray jarr = new JSONArray(response);

                    axisValues.clear();
                    for (int i = 0; i < jarr.length(); i++) {
                        JSONObject jObject = jarr.getJSONObject(i);

                        String operator = jObject.getString("operator");
                        String speed = jObject.getString("speed");

                        AxisValue axisValue = new AxisValue(i);
                        axisValue.setLabel(operator);
                        axisValues.add(axisValue);

                        Float speedFloat = Utils.parseFloat(speed);
                        List<SubcolumnValue> values = new ArrayList<>();

                        int selectedColorTmp = color;
                        // The comparison ignores case, so a server name matching selectedOperator
                        // with different case still gets the highlight color.
                        if (operator.equalsIgnoreCase(selectedOperator)) {
                            selectedColorTmp = selectedColor;
                        }
                        // The bar height and its label both come from Utils.parseFloat of the
                        // speed string.
                        SubcolumnValue subcolumnValue = new SubcolumnValue(speedFloat, selectedColorTmp);
                        subcolumnValue.setLabel(String.valueOf(speedFloat));
                        values.add(subcolumnValue);
                        Column column = new Column(values);
                        column.setHasLabels(true);
                        column.setHasLabelsOnlyForSelected(false);
                        columnsV2.add(column);
                    }
                    return new ColumnChartData(columnsV2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * On a null result, the first call on columnChartData throws and the empty catch skips the
         * rest. The chart then keeps its earlier data, yet the loader is still hidden and the
         * chart still shown.
         */
        @Override
        protected void onPostExecute(ColumnChartData columnChartData) {
            try {
                Axis axisX = new Axis();
                Axis axisY = new Axis().setHasLines(true);
                axisX.setName(null);
                axisY.setName("Mbps");
                axisX.setValues(axisValues);
                axisX.setHasTiltedLabels(true);
                columnChartData.setAxisXBottom(axisX);
                columnChartData.setAxisYLeft(axisY);
                axisX.setTextColor(Color.parseColor("#99000000"));
                axisY.setTextColor(Color.parseColor("#99000000"));
                chartView.setColumnChartData(columnChartData);

            } catch (Exception ne) {
            }
            loader.setVisibility(View.GONE);
            chartView.setVisibility(View.VISIBLE);

            super.onPostExecute(columnChartData);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loader stays visible until onPostExecute hides it, whether or not data arrived.
            loader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a new fused-location client with this activity as callback, prepares the request,
     * checks the device location settings against it and then connects. onConnected then starts
     * the updates.
     */
    protected synchronized void connectLocationApi() {
        locationApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();

        createLocationRequest();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        // The settings result is read but nothing is done with it, so the updates are requested
        // whatever the device settings report.
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(locationApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                final int statusCode = status.getStatusCode();
            }
        });
        // Receive Location
        locationApiClient.connect();
    }
}
