/*
 * Lists past speed test reports and plots them on a map. onCreate requests the map asynchronously
 * and clears the per-operator totals. onMapReady then stores the map and calls loadReportFiles,
 * which walks the report folders newest first and runs parseReport on each. Each report adds a
 * list entry and updates its operator's totals, and a report with coordinates also adds a map
 * marker, so the map must be stored before loading. A marker tap finds the matching report by its
 * coordinate text and opens its details, and the averages menu item sends the totals to
 * ActivityAvgResult.
 */
package com.ixnebex.myspeed.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.opencsv.CSVReader;
import com.ixnebex.myspeed.R;
import com.ixnebex.myspeed.common.NPTApplication;
import com.ixnebex.myspeed.common.Utils;
import com.ixnebex.myspeed.controller.ReportHistoryData;
import com.ixnebex.myspeed.model.ReportHistoryListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ActivityReportList extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Static and rebuilt in setupViews on each onCreate; the adapter displays it and marker clicks
     * search it.
     */
    public static ArrayList<ReportHistoryData> reports;
    /**
     * Maps an operator name to a running total for that operator, whose time field counts tests;
     * reports with the same operator name share one entry.
     */
    public static HashMap<String, ReportHistoryData> reportsByNetwork = new HashMap<>();

    /**
     * Fields filled by parseReport for the report being read and then copied into a
     * ReportHistoryData.
     */
    String reportDate = "";
    String downloadSpeed = "";
    String uploadSpeed = "";
    String operatorName = "";
    String latency = "";
    String packetLoss = "";
    String signalStrength = "";
    String technology = "";
    String reportFileName = "";
    String testType = "";
    String latitude = "";
    String longitude = "";

    private GoogleMap map;
    /**
     * Set by the first Back press and never cleared, so every Back press after the first leaves
     * the screen.
     */
    private boolean backPressedOnce = false;
    private ImageView mainScreenImage;
    private ImageView aboutImage;
    private ImageView hornImage;
    private ReportHistoryListAdapter adapter = null;
    private ListView listView;
    /**
     * Coordinates of reports that have a location, in parse order, so index 0 is the newest
     * located report.
     */
    private ArrayList<LatLng> locations = new ArrayList<>();

    /**
     * Chooses a marker color from the download speed text: red below 2, yellow below 5, otherwise
     * green. Example: "3.5" gives yellow, while text Float.valueOf cannot read, such as "1,250",
     * leaves speed at 0 and gives red.
     */
    private int markerIconFor(String speedString) {
        int id;
        float speed = 0.0f;

        try {
            speed = Float.valueOf(speedString);
        } catch (Exception e) {}

        if (speed < 2.0f) {
            id = R.drawable.red_mango;
        }
        else if (speed < 5.0f) {
            id = R.drawable.yellow_mango;
        }
        else {
            id = R.drawable.green_mango;
        }

        return id;
    }

    private ArrayList<String[]> loadReportFiles() {
        String path = NPTApplication.appDataDir + "/TRAI/Reports/";
        File reportDir = new File(path);
        ArrayList<String[]> fileNames = new ArrayList<>();

        // Only an existing directory is read; otherwise no reports load and only the delayed
        // camera move is scheduled.
        if (reportDir.isDirectory() && reportDir.exists()) {
            File[] list = reportDir.listFiles();

            // Sorts newest first
            class FileByDate implements Comparable {
                public java.io.File file;
                public long lastModified;

                public FileByDate(File f) {
                    file = f;
                    lastModified = f.lastModified();
                }

                /**
                 * Returns 1 when this file is older, so Arrays.sort puts the most recently
                 * modified file first; files with equal times keep their order because Arrays.sort
                 * on objects is stable.
                 */
                @Override
                public int compareTo(Object o) {
                    long modified = ((FileByDate)o).lastModified;
                    if (lastModified < modified) {
                        return 1;
                    }
                    else if (lastModified == modified) {
                        return 0;
                    }
                    return -1;
                }
            };

            FileByDate[] byDate = new FileByDate[list.length];

            for (int i = 0; i < list.length; i++) {
                byDate[i] = new FileByDate(list[i]);
            }

            Arrays.sort(byDate);

            // The original array is overwritten in sorted order, so the loop below visits the
            // newest folder first.
            for (int i = 0; i < list.length; i++) {
                list[i] = byDate[i].file;
            }

            for (File f : list) {
                String testID = f.getName();

                // Only folders with the expected name prefix are read, and each needs
                // testReport.csv; a missing sessionReport.csv only leaves the test type unchanged.
                if (testID.startsWith("TRAI")) {
                    String testReport = path + "/" + testID + "/testReport.csv";
                    String sessionReport = path + "/" + testID + "/sessionReport.csv";
                    File testReportFile = new File(testReport);
                    File sessionReportFile = new File(sessionReport);

                    if (!testReportFile.exists()) {
                        continue;
                    }

                    parseReport(testReportFile.getAbsolutePath(), sessionReportFile.getAbsolutePath());
                }
            }
        }

        // Posted with a 500 ms delay on the current thread's looper, so the camera moves after
        // onMapReady returns, toward the newest report that has a location.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // move camera to latest report location
                if (locations.size() > 0) {
                    LatLng target = locations.get(0);
                    moveCamera(target.latitude, target.longitude);
                }
            }
        }, 500);

        return fileNames;
    }

    private void setupViews() {
        getSupportActionBar().setTitle(getString(R.string.your_results));
        listView = findViewById(R.id.listViewReport);
        reports = new ArrayList<>();
        mainScreenImage = findViewById(R.id.img_main_screen);
        aboutImage = findViewById(R.id.img_about);
        hornImage = findViewById(R.id.img_horn);
        initMapType();
    }

    /**
     * Animates to the point at zoom level 15; map is set in onMapReady before loadReportFiles
     * schedules this call.
     */
    private void moveCamera(double lat, double lon) {
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(lat, lon))
                .zoom(15)                   // Sets the zoom
                .build();                   // Creates a CameraPosition from the builder

        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    private void setMapTypeNormal() {
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    private void initMapType() {
        if (map == null && map != null) {
            setMapTypeNormal();
        }
    }

    /**
     * Reads one report folder. The session file sets the test type, and the test file supplies the
     * speeds, operator, location, time, latency and loss. The result is added to reports, merged
     * into reportsByNetwork and, if it has coordinates, drawn as a marker. Each file is read in
     * its own try, so a failure in one still lets the other file and the totals run.
     */
    void parseReport(String testReport, String sessionFileName) {
        // The folder name identifies the report and is later passed to the details screen.
        reportFileName = new File(testReport).getParentFile().getName();
        try {
            FileInputStream fileInputStream = new FileInputStream(sessionFileName);
            InputStreamReader fReader = new InputStreamReader(fileInputStream);
            CSVReader reader = new CSVReader(fReader);

            while (true) {
                String line[] = reader.readNext();

                if (line != null) {
                    // Stops at end of file or at the first row with fewer than 4 columns; rows
                    // with any other column-3 value are skipped, so the last row holding "1" or
                    // "2" decides the type.
                    if (line.length < 4) {
                        break;
                    }

                    if (line[3].equalsIgnoreCase("1")) {
                        testType = "(M)";
                    } else if (line[3].equalsIgnoreCase("2")) {
                        testType = "(A)";
                    } else
                        continue;
                } else
                    break;
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            FileInputStream fileInputStream = new FileInputStream(testReport);
            InputStreamReader fReader = new InputStreamReader(fileInputStream);
            CSVReader reader = new CSVReader(fReader);

            while (true) {
                String line[] = reader.readNext();

                // Reading ends at the first row with fewer than 20 columns. A row of exactly 20
                // columns passes this check but throws at column 20 when its columns 17 and 18
                // match, ending the loop through the catch.
                if (line == null || line.length < 20) {
                    break;
                }

                // A row with "15" in column 17 and "3" in column 18 gives the download speed, and
                // "16" with "3" gives the upload speed and all the other fields; a later matching
                // row overwrites an earlier one.
                if (line[17].equalsIgnoreCase("15")) {
                    if (line[18].equalsIgnoreCase("3")) {
                        downloadSpeed = line[20];
                        // Column 20 is divided by 1000 and formatted with at most two decimals and
                        // the default locale's separators, e.g. 8500 gives 8.5 and 25678 gives
                        // 25.68.
                        downloadSpeed = "" + (Float.valueOf(downloadSpeed)/1000f);
                        DecimalFormat toTwo = new DecimalFormat();
                        toTwo.setMaximumFractionDigits(2);
                        downloadSpeed = toTwo.format(Float.valueOf(downloadSpeed));
                    }
                }
                else if (line[17].equalsIgnoreCase("16")) {
                    if (line[18].equalsIgnoreCase("3")) {
                        uploadSpeed = line[20];
                        uploadSpeed = "" + (Float.valueOf(uploadSpeed)/1000f);
                        DecimalFormat toTwo = new DecimalFormat();
                        toTwo.setMaximumFractionDigits(2);
                        uploadSpeed = toTwo.format(Float.valueOf(uploadSpeed));

                        // On a WiFi row, technology comes from column 27 and there is no signal
                        // strength. Otherwise the operator is column 29, signal column 14 and
                        // technology column 7. The index 29 needs 30 columns, and a shorter row
                        // throws into the catch below, keeping the fields already set.
                        if (line[5].equalsIgnoreCase("WiFi")) {
                            operatorName = "WiFi";
                            technology = line[27];
                            signalStrength = "";
                        } else {
                            operatorName = line[29];
                            signalStrength = line[14];
                            technology = line[7];
                        }

                        if (operatorName.isEmpty()) {
                            operatorName = "N.A.";
                        }

                        latitude = line[0];
                        longitude = line[1];
                        // The formatted time must split on spaces into at least three parts; the
                        // first becomes the date line and the next two form the time line.
                        String tempTime = Utils.parseDateTime(line[4]);
                        tempTime = Utils.formatDateTime(tempTime);
                        String[] timeParts = tempTime.split(" ");
                        reportDate = timeParts[0];
                        reportDate = reportDate + "\n" + timeParts[1] + " " + timeParts[2];
                        latency = line[21];
                        packetLoss = line[22];
                    }
                } else
                    continue;
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Built after both tries, so a report is added even when a file failed to parse, using
        // whatever values the fields hold.
        ReportHistoryData data = new ReportHistoryData(reportFileName,  reportDate, downloadSpeed, uploadSpeed,
                operatorName, latitude, longitude, latency,
                packetLoss, technology, signalStrength, testType);
        reports.add(data);

        // Per-network totals; the time field holds the number of tests
        ReportHistoryData avgData = reportsByNetwork.get(operatorName);

        // A first report for an operator starts its group with time "1" and its own speeds, and
        // each later one raises the count and adds its speeds.
        if (avgData != null) {
            avgData.setTime(Utils.incrementCount(avgData.getTime()));
            avgData.setDownload(Utils.addValues(data.getDownload(), avgData.getDownload()));
            avgData.setUpload(Utils.addValues(data.getUpload(), avgData.getUpload()));
        }
        else {
            avgData = new ReportHistoryData(reportFileName, "1", downloadSpeed, uploadSpeed,
                operatorName, latitude, longitude, latency,
                packetLoss, technology, signalStrength, testType);
        }

        reportsByNetwork.put(operatorName, avgData);

        // A marker is added when both coordinates are nonempty. The locations list keeps parse
        // order, newest first.
        if (!latitude.equals("") && !longitude.equals("")) {

            // Coordinates must be numeric text; Double.valueOf is outside the try blocks, so other
            // text throws out of parseReport and loadReportFiles.
            LatLng latLng = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));

            locations.add(latLng);
            initMapType();
            int markerId = markerIconFor(downloadSpeed);
            map.addMarker(new MarkerOptions().position(latLng).icon(
                BitmapDescriptorFactory.fromResource(markerId)));
        }
    }

    @Override
    public void onBackPressed() {
        if (!backPressedOnce) {
            Utils.showToast(this, getString(R.string.back_again_to_exit));
            backPressedOnce = true;
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_list);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
            .findFragmentById(R.id.map);
        // The map arrives later through onMapReady, which is where the reports are loaded.
        mapFragment.getMapAsync(this);
        setupViews();

        hornImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityReportList.this,
                    ActivityLastResult.class);
                startActivity(intent);
            }
        });

        aboutImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityReportList.this,
                    ActivityAbout.class);
                startActivity(intent);
            }
        });

        View mapImageView = findViewById(R.id.img_map);

        mapImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityReportList.this, OperatorDetailsMaps.class);
                startActivity(intent);
            }
        });

        // Cleared here, before onMapReady refills it, so totals from an earlier visit to this
        // screen are not counted again.
        reportsByNetwork.clear();

        mainScreenImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ActivityReportList.this,
                        MainActivity.class);
                startActivity(i);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.result_menu, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        loadReportFiles();

        // With no reports the no-results screen is opened on top, but the empty list is still
        // attached.
        if (reports.size() == 0) {
            Intent i = new Intent(this, ActivityNoResults.class);
            i.putExtra("from_report", true);
            startActivity(i);
        }

        adapter = new ReportHistoryListAdapter(this, reports, true);
        listView.setAdapter(adapter);

        // Set a listener for marker click.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                LatLng get_position = marker.getPosition();
                String latitude = String.valueOf(get_position.latitude);
                String longitude = String.valueOf(get_position.longitude);

                // Finds the first report whose stored coordinate text equals String.valueOf of the
                // marker's doubles, so text written differently, such as "28.60" against "28.6",
                // finds no match and nothing opens.
                for (int i = 0; i < reports.size(); i++) {
                    String lat = reports.get(i).getLatitude();
                    String lng = reports.get(i).getLongitude();

                    if (lat.equals(latitude) && lng.equals(longitude)) {
                        String time = reports.get(i).getTime();
                        String operator = reports.get(i).getOperator();
                        String download = reports.get(i).getDownload();
                        String up = reports.get(i).getUpload();
                        String avgLatency = reports.get(i).getLatency();
                        String pLoss = reports.get(i).getPacketLoss();
                        String rssi = reports.get(i).getRssi();
                        String tech = reports.get(i).getTechnology();
                        Intent intent = new Intent(ActivityReportList.this,
                            Activity_Result_Details.class);
                        intent.putExtra("isFromMarker", "yes");
                        intent.putExtra("time", time);
                        intent.putExtra("operator", operator);
                        intent.putExtra("downlaod", download);
                        intent.putExtra("upload", up);
                        intent.putExtra("avgLatency", avgLatency);
                        intent.putExtra("pLoss", pLoss);
                        intent.putExtra("lat", lat);
                        intent.putExtra("lon", lng);
                        intent.putExtra("rssi", rssi);
                        intent.putExtra("tech", tech);
                        intent.putExtra("report_file_name", reports.get(i).getReportFileName());
                        startActivity(intent);
                        break;
                    }
                }

                // Returning false keeps the map's default marker click behavior.
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Copies the per-operator totals into an ArrayList, which is Serializable, for the
        // dataList extra; ActivityAvgResult turns the sums into averages.
        if (itemId == R.id.action_avg) {
            Intent intent = new Intent(this, ActivityAvgResult.class);
            ArrayList<ReportHistoryData> serObj = new ArrayList<>();

            for (ReportHistoryData data : reportsByNetwork.values()) {
                serObj.add(data);
            }

            intent.putExtra("dataList", serObj);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
