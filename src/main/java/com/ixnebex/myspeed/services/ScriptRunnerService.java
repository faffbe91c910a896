/*
 * Bound Android service that receives Messenger commands to load a JSON script of network tests,
 * runs them repeatedly on a worker thread, and writes each result as a CSV row tagged with the
 * device location. IncomingHandler is the entry point: a load request rebuilds testList from the
 * script file, and a start request sets the session fields, loads the script and starts runScript
 * on a new thread. runScript gives every test one shared callback, which sends the current test's
 * status to recordResult and its progress to registered clients. recordResult buffers rows,
 * appends them to testReport.csv, and when the last row arrives it writes sessionReport.csv and
 * calls onScriptFinished, which resets the run state and may replay a queued start. Fused location
 * callbacks, connected from onCreate, keep the position fields current for every row.
 */
package com.ixnebex.myspeed.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.capacity.BaseTest;
import app.capacity.CapacityDownloadTest;
import app.capacity.PingTest;
import app.capacity.UploadSpeedTest;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.ixnebex.myspeed.common.AppConfig;
import com.ixnebex.myspeed.common.NPTApplication;
import com.ixnebex.myspeed.common.TestState;
import com.ixnebex.myspeed.common.TestType;
import com.ixnebex.myspeed.common.Utils;
import com.ixnebex.myspeed.model.Command;
import com.ixnebex.myspeed.model.Param;
import com.ixnebex.myspeed.model.Script;
import com.ixnebex.myspeed.ui.TestActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;

/**
 * Implements the Play services connection callbacks and LocationListener, so the service itself
 * receives the connection events and the location fixes whose values go into each report row.
 */
public class ScriptRunnerService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Index of the test now executing, or -1 when none is. The callback records only status whose
     * test id equals it, and the stop message aborts the entry at this position after a bounds
     * check.
     */
    public static int currTestIndex = -1;

    /**
     * Set to RUNNING just before the repeat loop and back to IDLE by recordResult when the final
     * FINISHED status arrives. While it is RUNNING, start requests are dropped or queued, and
     * while it is IDLE recordResult ignores results.
     */
    public static TestState state = TestState.IDLE;

    /**
     * Names the session's folder under Reports, so both CSV files for a session land together; it
     * is taken from the start message bundle.
     */
    public static String sessionId = "";
    /**
     * Volatile because the handler thread writes it and the runner thread reads it. It is passed
     * to each test, written as 2 or 1 in the session report, and reset to false after a finish
     * unless a start is queued.
     */
    public static volatile boolean auto = false;
    /**
     * Rebuilt by loadScript, and the same static list is reused across loads; each entry carries
     * its command's position in the script as its index.
     */
    public static ArrayList<BaseTest> testList;
    Context context;


    /**
     * Reset to -1 when a run starts, and stored under LAST_SCORE when runScript exits.
     */
    public static int lastScore = 0;
    Activity activity;
    /**
     * Clients bind to this messenger, and the service also sends itself messages through it: a
     * stop when a manual start arrives mid-run, and the queued start after a finish.
     */
    final Messenger messenger = new Messenger(new IncomingHandler());
    /**
     * Checked before each repeat and before each test. The stop message sets it, and so does the
     * UI-thread runnable when all pings failed; recordResult then treats the current row as the
     * last one.
     */
    public volatile boolean abortRequested = false;
    /**
     * Starts at -10 so that the first nonzero progress always differs from it by more than 1.
     * Progress is forwarded only on jumps greater than 1: for 5, then 6, then 8, the 6 is skipped
     * and the 8 is sent.
     */
    int lastProgress = -10;

    /**
     * Milliseconds added to System.currentTimeMillis() for row timestamps and for LAST_TEST_TIME;
     * read from the time_offset preference in onCreate.
     */
    private int timeOffset = 0;

    private long startTime;
    /**
     * scriptName is a file name under Scripts. readScript(true) sets scriptVersion to the device
     * hash or to the text after '#', and runScript compares it with the current hash to decide
     * whether to reread a test's inputs.
     */
    private String scriptName, scriptVersion;
    /**
     * Counts passes from 1 inside the loop; recordResult compares it with totalRepeatCount to tell
     * whether the current pass is the last.
     */
    private int repeatCount;
    /**
     * Rows waiting to be written; null until the first result arrives and set to null again after
     * a finish.
     */
    private ArrayList<String> reportLines;
    private Handler uiHandler;
    private String deviceId;
    /**
     * Reply messengers of registered clients; sendToClients removes any that fail to receive.
     */
    private ArrayList<Messenger> clients = new ArrayList<Messenger>();

    private double latitude, longitude, altitude;
    private float speed, accuracy;
    /**
     * When true, recordResult writes -1 in place of the accuracy.
     */
    private boolean usingLastLocation = false; // whether using last location or current
    /**
     * Replaced at the start of each run by the scriptRepeatCount preference, which defaults to 1.
     */
    private int totalRepeatCount = 10;
    protected GoogleApiClient apiClient;
    protected LocationRequest locationRequest;
    /**
     * Gathers the value at position 6 of every result, each with a leading comma, for the session
     * report; cleared after a finish.
     */
    String extraValues = "";

    /**
     * Start bundle of a manual start that arrived while a run was active. onScriptFinished replays
     * it, and the next accepted start clears it.
     */
    Bundle pendingStartData = null;

    /**
     * Prefers a device-specific copy of the script: the name without ".txt" is cut at '#' and
     * rejoined with the md5 of the IMEI, and that file is used if it exists, otherwise the plain
     * scriptName file is read. Example: "speed#v2.txt" gives name "speed#v2", candidate
     * "speed#<hash>.txt" and version "v2". Only with isUpdate are scriptVersion and scriptName
     * changed.
     */
    private Script readScript(boolean isUpdate) {
        String filesDirectory = NPTApplication.appDataDir + "/TRAI/Scripts/";
        String fileName = scriptName;
        String name = fileName.split(".txt")[0];
        String currImeiHash = Utils.md5(Utils.getImei(context));

        String newName = name;
        String version = "";
        // The text after the first '#' becomes the version when no device-specific file exists; a
        // name without '#' gets an empty version.
        if (name.contains("#")) {
            newName = name.split("#")[0] + "#" + currImeiHash;
            version = name.split("#")[1];
        } else {
            newName += "#" + currImeiHash;
        }

        File scriptFile = new File(filesDirectory + newName + ".txt");
        if (scriptFile.exists()) {
            fileName = newName + ".txt";
            // A load (isUpdate true) switches scriptName to the device file and marks the version
            // with the current hash, so runScript later sees them match.
            if (isUpdate) {
                scriptVersion = currImeiHash;
                scriptName = fileName;
            }
            if (!NPTApplication.logsDisabled) {
                Log.d("ScriptRunnerService", "script name updated=" + scriptName);
            }
        } else {
            // With no device file, scriptVersion keeps the name's own version, which differs from
            // the hash; runScript then rereads the inputs before each test.
            if (isUpdate) {
                scriptVersion = version;
            }
        }

        // Parses whichever file was chosen as JSON into a Script, using the shared directory
        // prefix.
        return Utils.readJson(filesDirectory + fileName, Script.class);
    }

    /**
     * Appends one result line to the test report and flushes the collected lines to disk.
     *
     * @param result status params reported by a test
     */
    private synchronized void recordResult(ArrayList<Param> result) {
        // Results that arrive after onScriptFinished has set IDLE are dropped, so nothing is
        // appended to a session that has already ended.
        if (state == TestState.IDLE)
            return;
        Utils.getStringPref(this, "uuid", "");
        // Row prefix: latitude, longitude, accuracy (or -1 for a last-known fix), speed, the
        // offset timestamp, then the NetworkService summary.
        String record = latitude + "," + longitude + "," + (usingLastLocation ? String.valueOf(-1) : accuracy) + ","
                + speed + "," + (System.currentTimeMillis() + timeOffset) + ","
                + NetworkService.instance.summary;

        boolean finished = false;
        // i is the position in the result list. A non-null value at 0 is not written; 1 becomes
        // the TestType ordinal, 2 the TestState ordinal; 3, 4, 10, 11 and 12 are left out; 6 goes
        // to extraValues; any other position is appended as is; a null param at a written position
        // adds an empty field. Example: 8 non-null params write 4 fields (positions 1, 2, 5, 7).
        int i = 0;
        if (result != null) {
            for (Param param : result) {
                if (i == 6) {
                    if (param != null)
                        extraValues += "," + param.getValue();
                } else if (i != 3 && i != 4 && i != 10 && i != 11 && i != 12) {
                    if (param != null) {
                        if (i > 2) {
                            record += "," + param.getValue();
                        } else if (i == 1) {
                            record += "," + TestType.valueOf(param.getValue())
                                    .ordinal();
                        } else if (i == 2) {
                            record += "," + TestState.valueOf(param.getValue())
                                    .ordinal();
                        }
                        // the test id (index 0) is not written
                    } else {
                        record += ",";
                    }
                }
                i++;
            }

            // Pads the row to a fixed width by adding 16 - (size + 5) commas when the list has
            // fewer than 11 entries; with 8 params that is 3 commas.
            for (i = result.size() + 5; i < 16; i++) {
                record += ",";
            }

            if (reportLines == null) {
                reportLines = new ArrayList<>();
            }

            // Uses the live operator name on a mobile connection, otherwise the last name stored
            // in preferences.
            String operatorName = "";
            if (Utils.isMobileConnected(this)) {
                operatorName = Utils.getOperatorName(true);
            } else {
                operatorName = Utils.getStringPref(this, "network_operator_name", "");
            }
            // Tail fields in order: altitude, network type name, an empty field, operator, SIM
            // operator, another empty field, the spn preference, and the device id.
            record += "," + altitude;
            record += ","
                    + Utils.getNetworkTypeName(this);
            record += ",";

            // add operator, SIM operator and spn
            record += "," + operatorName;
            record += "," + Utils.getSimOperator(this);
            record += ",";
            record += "," + Utils.getStringPref(this, "spn_name", "");
            // adding deviceId
            record += "," + deviceId;

            reportLines.add(record);

            // A row ends the session only if it comes on the last pass or during an abort, belongs
            // to the last test in the list or to an abort, and carries FINISHED at position 2; any
            // other state keeps the session open.
            if (repeatCount == totalRepeatCount || abortRequested) {
                if (!NPTApplication.logsDisabled) {
                    Log.d("ScriptRunnerService", "mRepeatCount=" + repeatCount
                            + ",mTotalRepeatCount=" + totalRepeatCount);
                }
                int currTestId = Integer.parseInt(result.get(0).getValue());
                if (currTestId == (testList.size() - 1) || abortRequested) {
                    if (!NPTApplication.logsDisabled) {
                        Log.d("ScriptRunnerService", "mIsAbortRequested="
                                + abortRequested);
                    }
                    if (!NPTApplication.logsDisabled) {
                        Log.d("ScriptRunnerService", "currTestId=" + currTestId);
                    }
                    if (!NPTApplication.logsDisabled) {
                        Log.d("ScriptRunnerService", "mTestList.size()="
                                + testList.size());
                    }
                    if (result.get(2).getValue().equalsIgnoreCase(TestState.FINISHED.toString()))
                        finished = true;
                }
            }
        }
        // Rows are flushed once more than ten are buffered, and on a finish, so the file is
        // appended in batches rather than once per result.
        if (finished || reportLines.size() > 10) {
            StringBuilder sb = new StringBuilder();
            try {
                // If the list changes while it is being copied, the exception is caught and
                // whatever was copied so far is still written.
                for (String line : reportLines) {
                    sb.append(line);
                    sb.append("\n");
                }
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            }
            String rfPath = NPTApplication.appDataDir
                    + "/TRAI/Reports/" + sessionId;
            File rfDir = new File(rfPath);
            if (!rfDir.exists()) {
                rfDir.mkdirs();
            }
            // testReport.csv is opened in append mode, so each batch adds to the rows written
            // earlier in the session.
            File file = new File(rfPath + File.separator + "testReport.csv");
            try {
                if (!file.exists())
                    file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file, true);
                OutputStreamWriter outputWriter = new OutputStreamWriter(fos);
                outputWriter.write(sb.toString());
                fos.flush();
                outputWriter.flush();
                outputWriter.close();
                fos.close();
            } catch (Exception e) {
                if (!NPTApplication.logsDisabled) {
                    Log.e("ScriptRunnerService", "" + e.getMessage());
                }
            }
            // The buffer is cleared after every flush so that no row is written twice.
            reportLines.clear();
            // The order matters: the session report is written before extraValues is reset, and
            // state becomes IDLE before onScriptFinished runs.
            if (finished) {
                writeSessionReport("");
                extraValues = "";
                reportLines = null;
                state = TestState.IDLE;
                onScriptFinished();
            }
        }
    }

    /**
     * Runs on the thread started by the start message. It executes the whole test list in order
     * once per pass, totalRepeatCount times, and stops early when abortRequested is set.
     */
    private void runScript() {

        if (!NPTApplication.logsDisabled) {
            Log.d("ScriptRunnerService", "run getIPV6");
        }
        //run getIPV6 in parallel thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                Utils.fetchIpv6( ScriptRunnerService.this, true);
            }
        }).start();

        // Refuses to run twice at once. Note that the IPv6 thread above has already been started
        // before this check.
        if (state == TestState.RUNNING) {
            if (!NPTApplication.logsDisabled) {
                Log.e("ScriptRunnerService",
                        "runScript: returning...already in execution!!");
            }
            return;
        }

        // Sends message 107 to clients before any session state changes.
        sendToClients(107, 0, 0, null);

        if (!NPTApplication.logsDisabled) {
            Log.e("ScriptRunnerService", "runScript: auto: " + auto);
        }
        lastScore = -1;

        // Local broadcast announcing the run, carrying the session's report folder and the file
        // name rfReport.csv.
        Intent activeTestIntent = new Intent("activeTest_start");
        activeTestIntent.setAction("activeTest_start");
        activeTestIntent.putExtra("FILE_NAME", "rfReport.csv");
        activeTestIntent.putExtra("FILE_PATH", NPTApplication.appDataDir + "/TRAI/Reports/" + sessionId);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(activeTestIntent);

        abortRequested = false;

        totalRepeatCount = Utils.getIntPref(context,"scriptRepeatCount", 1);

        // Shared by all tests. Status positions read here: 0 is the test id, 1 the command, 2 the
        // state, and 3 the progress as an integer string.
        BaseTest.ResultListener callback = new BaseTest.ResultListener() {
            @Override
            public void onResult(ArrayList<Param> status) {
                int progress = Integer.parseInt(status.get(3).getValue());
                if (!NPTApplication.logsDisabled) {
                    Log.d("ScriptRunnerService", "1=onStatusChangeListener, cmd="
                            + status.get(1).getValue() + "; progress" + progress
                            + "; status" + status.get(2).getValue()
                            + "; sessionId" + sessionId);
                }

                // Only status from the current test is acted on. A PING_FINISH state is not
                // recorded; it sends message 153 instead.
                if (currTestIndex == Integer.parseInt(status.get(0).getValue())) {
                    if (!NPTApplication.logsDisabled) {
                        Log.d("ScriptRunnerService", "lvl1..." + status.get(2).getValue());
                    }
                    if (status.get(2).getValue().equalsIgnoreCase("PING_FINISH")) {
                        if (!NPTApplication.logsDisabled) {
                            Log.d("ScriptRunnerService", "lvl2...");
                        }
                        sendToClients(153, 0, 0, null);
                    } else {
                        recordResult(status);
                    }
                }

                // Zero progress is never forwarded. Otherwise message 151 is sent with the test id
                // in arg2 whenever the jump exceeds 1.
                if (progress != 0) {
                    if (Math.abs(progress - lastProgress) > 1) {
                        sendToClients(151, 0,
                                Integer.parseInt(status.get(0).getValue()), null);
                        if (!NPTApplication.logsDisabled) {
                            Log.d("ScriptRunnerService",
                                    "onStatusChangeListener, cmd="
                                            + status.get(1).getValue()
                                            + "progress" + progress);
                        }
                        lastProgress = progress;
                    }
                }
            }
        };
        // RUNNING is set before the loop, so any start message that arrives during the run is
        // treated as concurrent.
        state = TestState.RUNNING;
        // repeatCount is increased inside the body, so both the bundle and recordResult see passes
        // numbered from 1; an abort ends the loop through the else branch.
        for (repeatCount = 0; repeatCount < totalRepeatCount; ) {
            if (!abortRequested) {
                repeatCount++;
                Bundle bundle = new Bundle();
                bundle.putInt("mRepeatCount", repeatCount);
                bundle.putInt("mTotalRepeatCount", totalRepeatCount);
                sendToClients(151, 1, 0, bundle);
                if (!NPTApplication.logsDisabled) {
                    Log.d("ScriptRunnerService", "running repeat# " + repeatCount
                            + " of " + totalRepeatCount);
                }
                for (BaseTest test : testList) {
                    if (abortRequested)
                        break;
                    test.setAuto(auto);

                    // For speed tests, a stored ping fail rate of 100 shows a toast and sets
                    // abortRequested on the UI thread. Because this is posted, the current test
                    // may still execute; the flag then stops the next test or pass.
                    if (test.type.equals(TestType.DOWNLOAD_SPEED) || test.type.equals(TestType.UPLOAD_SPEED)) {
                        String pingsFailRate = Utils.getStringPref(context, "pings_fail_rate", "0");
                        if (pingsFailRate.equals("100") || pingsFailRate.equals("100.0")) {
                            if (!NPTApplication.logsDisabled) {
                                Log.i("ScriptRunnerService", "All pings failed");
                            }
                            // The toast has to be shown on the UI thread.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.showToast(context, "Please check internet connection");
                                    abortRequested = true;
                                }
                            });
                        }
                    }

                    if (!NPTApplication.logsDisabled) {
                        Log.d("ScriptRunnerService",
                                "runScript: i=" + test.index
                                        + "type=" + test.type);
                    }
                    if (!NPTApplication.logsDisabled) {
                        Log.d("ScriptRunnerService", "SRService runScript: i="
                                + test.index + "type=" + test.type);
                    }

                    test.setListener(callback);
                    // Set before execute so the callback matches this test's results.
                    currTestIndex = test.index;

                    if (!NPTApplication.logsDisabled) {
                        Log.d("ScriptRunnerService",
                                "SRService after runScript: i=" + test.index
                                        + "type=" + test.type);
                    }

                    // Reload the command input when the script version differs from the current hash
                    String scriptHash = Utils
                            .md5(Utils.getImei(context));
                    // The version differs from the hash when no device-specific file was found at
                    // load. In that case the script is reread on every test, and the inputs of the
                    // command at currTestIndex replace the test's inputs; readScript(false) leaves
                    // scriptName and scriptVersion unchanged.
                    if (!scriptVersion.equalsIgnoreCase(scriptHash)) {
                        Script s = readScript(false);
                        test.setInputParams(s.getCommands()
                                .get(currTestIndex).getInputParam());
                        if (!NPTApplication.logsDisabled) {
                            Log.d("ScriptRunnerService",
                                    "script command input updated");
                        }
                    }

                    // Each test's progress starts again from 0.
                    lastProgress = -10;
                    test.execute();
                }
                for (BaseTest test : testList) {

                }
                System.gc();
            } else {
                if (!NPTApplication.logsDisabled) {
                    Log.d("ScriptRunnerService", "aborting...");
                }
                break;
            }
        }

        if (!NPTApplication.logsDisabled) {
            Log.d("ScriptRunnerService", "Exit run script");
        }
        // Stores lastScore whether the run finished or was aborted.
        Utils.setIntPref(context, "LAST_SCORE", lastScore);

        // The stop broadcast is sent every time the loop exits, whatever the outcome.
        Intent activeStopIntent = new Intent("activeTest_stop");
        activeStopIntent.setAction("activeTest_stop");
        LocalBroadcastManager.getInstance(ScriptRunnerService.this).sendBroadcast(activeStopIntent);

    }

    /**
     * Walks the list backwards so that removing a failed client does not shift the clients not yet
     * visited.
     */
    private void sendToClients(int what, int arg1, int arg2, Bundle data) {
        for (int i = clients.size() - 1; i >= 0; i--) {
            try {
                Message msg = Message.obtain();
                msg.what = what;
                msg.arg1 = arg1;
                msg.arg2 = arg2;
                if (data != null)
                    msg.setData(data);
                clients.get(i).send(msg);
            } catch (Exception e) {
                // A client whose send throws anything is dropped from the list.
                clients.remove(i);
            }
        }
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {

        // Registers this service for the connection callbacks; onConnected then seeds the location
        // and starts updates. startLocationUpdates also calls this method when the client is not
        // connected, which replaces apiClient.
        apiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API)
                .build();
        createLocationRequest();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        LocationServices.SettingsApi
                .checkLocationSettings(apiClient, builder.build())
                .setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                result.getStatus().getStatusCode();
            }

        });

        // Connects asynchronously; onConnected or onConnectionFailed follows.
        apiClient.connect();
    }

    /**
     * Sets up the location request with a one second interval and high accuracy.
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
     * Builds one CSV line for the session and writes it to sessionReport.csv, replacing the file's
     * contents, unlike the appended testReport.csv.
     */
    public void writeSessionReport(String btnText) {
        StringBuilder sb = new StringBuilder();
        if (!NPTApplication.logsDisabled) {
            Log.d("ScriptRunnerService", "createSessionReportCSV++ : auto: " + auto);
        }
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        Utils.storeUuid(Utils.getStringPref(this, "uuid", ""));
        // The line starts with sessionId, two empty fields, 2 for auto or 1 for manual, an empty
        // field, the manufacturer and the Android release, followed by fixed runs of empty fields
        // between the later values.
        sb.append(sessionId).append(",");
        if (!NPTApplication.logsDisabled) {
            Log.d("ScriptRunnerService", "createSessionReportCSV++ : step1");
        }
        sb.append(",")
                .append(",")
                .append(auto ? 2 : 1)
                .append(",");
        if (!NPTApplication.logsDisabled) {
            Log.d("ScriptRunnerService", "createSessionReportCSV++ : step2");
        }
        sb.append(",")
                .append(android.os.Build.MANUFACTURER)
                .append(",");
        if (!NPTApplication.logsDisabled) {
            Log.d("ScriptRunnerService", "createSessionReportCSV++ : step3");
        }
        sb.append("Android " + android.os.Build.VERSION.RELEASE).append(",");

        String version = "";
        // The version is the package version name, with "R" appended when AppConfig.flavor is 1,
        // or "NA" if the package lookup fails.
        String variant = AppConfig.flavor == 1 ? "R" : "";
        try {
            version = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName + variant;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "NA";
        }
        if (!NPTApplication.logsDisabled) {
            Log.d("ScriptRunnerService", "createSessionReportCSV++ : step4");
        }
        sb.append("MySpeed-" + version)
                .append(",")
                .append(",")
                .append(",")
                .append(",")
                .append(",")
                .append(",")
                .append(",")
                //extra values
                .append(extraValues)
                .append(",")
                .append(Utils.getStringPref(context, "check", ""))
                .append(";").append(Utils.getStringPref(context, "VAL1", ""));
        if (!NPTApplication.logsDisabled) {
            Log.d("ScriptRunnerService", "createSessionReportCSV++ : step5");
        }
        // The check, VAL1 and IPv6 values are joined with semicolons into one field, followed by
        // nine more commas.
        sb.append(";")
                //IPV6
                .append(Utils.fetchIpv6(this, false))
                .append(",")
                .append(",")
                .append(",")
                .append(",")
                .append(",")
                .append(",")
                .append(",")
                .append(",")
                .append(",");
        if (!NPTApplication.logsDisabled) {
            Log.d("ScriptRunnerService", "createSessionReportCSV++ : step6");
        }
        String rfPath = NPTApplication.appDataDir + "/TRAI/Reports/" + sessionId;
        File rfDir = new File(rfPath);
        if (!rfDir.exists()) {
            rfDir.mkdirs();
        }
        File file = new File(rfPath + File.separator + "sessionReport.csv");
        try {
            if (!file.exists())
                file.createNewFile();
            if (!NPTApplication.logsDisabled) {
                Log.d("ScriptRunnerService", "createSessionReportCSV++ : step7");
            }
            // Append is false, so rerunning this method overwrites the session line.
            FileOutputStream fos = new FileOutputStream(file, false);
            OutputStreamWriter outputWriter = new OutputStreamWriter(fos);
            outputWriter.write(sb.toString());
            fos.flush();
            outputWriter.flush();
            outputWriter.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!NPTApplication.logsDisabled) {
            Log.d("ScriptRunnerService", "createSessionReportCSV--");
        }
    }

    /**
     * Called from recordResult on the runner thread after state is IDLE. It clears the current
     * test's stop flag, resets the index and progress, leaves the foreground, notifies through
     * broadcast 3 and messages 104 and 106, and stores LAST_TEST_TIME with the offset.
     */
    public void onScriptFinished() {
        if (!NPTApplication.logsDisabled) {
            Log.d("ScriptRunnerService", "SRService doAutoStop script execution finished.: " +
                    "mIsAbortRequested = " + abortRequested + "; ScriptRunnerService.mCurrTestIndex: " + ScriptRunnerService.currTestIndex);
        }
        if (!NPTApplication.logsDisabled) {
            Log.d("ScriptRunnerService", "script execution finished.");
        }
        if (!auto) {
            // Only manual sessions are remembered as last_session_id.
            Utils.setStringPref(context, "last_session_id", sessionId);
        }
        // Relies on currTestIndex still pointing at the last test, so it must run before the reset
        // on the next line.
        testList.get(ScriptRunnerService.currTestIndex).clearStopRequested();
        currTestIndex = -1;
        lastProgress = -10;
        stopForeground(true);
        broadcastStatus(3, null);
        sendToClients(104, 0, 0, null);
        sendToClients(106, 0, 0, null);

        Utils.setLongPref(context, "LAST_TEST_TIME", System.currentTimeMillis()
                + timeOffset);

        // A queued manual start is reposted to this service as message 103. Because state is
        // already IDLE, the handler accepts it and sets auto from its bundle.
        if (pendingStartData == null)//this means next test has not been requested
            auto = false;
        else {
            Message message = Message.obtain(null, 103);
            message.arg1 = 0;
            message.arg2 = 0;
            message.setData(pendingStartData);
            try {
                messenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * readScript(true) may switch scriptName and scriptVersion to the device copy. The static list
     * is then cleared and refilled with one test per command whose type is PING, MULTI_UPLOAD or
     * MULTI_DOWNLOAD. Any exception is caught, so the list can be left partly built.
     */
    public void loadScript() {
        try {
            if (!NPTApplication.logsDisabled) {
                Log.d("ScriptRunnerService", "loadScript: " + this.scriptName);
            }
            Script s = readScript(true);
            if (testList == null)
                testList = new ArrayList<>();
            else
                testList.clear();
            int index = 0;
            for (Command cmd : s.getCommands()) {
                // cmd.getType() is used as an ordinal of TestType, so its value must lie within
                // the enum's range.
                TestType type = TestType.values()[cmd.getType()];
                switch (type) {
                    case PING:
                        testList.add(new PingTest(context, cmd, index));
                        break;
                    case MULTI_UPLOAD:
                        testList.add(new UploadSpeedTest(context, cmd, index));
                        break;
                    case MULTI_DOWNLOAD:
                        testList.add(new CapacityDownloadTest(context, cmd, index));
                        break;
                }
                // Clears outputParams of the last entry in the list; for a command of another
                // type, that is the previously added test.
                testList.get(testList.size() - 1).outputParams.clear();
                index++;
            }
        } catch (Exception e) {
            if (!NPTApplication.logsDisabled) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY; // run until explicitly stopped.
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (!NPTApplication.logsDisabled) {
            Log.d("ScriptRunnerService", "Scriptrunner bind");
        }
        // Every command from a client arrives through this binder and is handled by
        // IncomingHandler.
        return messenger.getBinder();
    }

    /**
     * Created by a field initializer with the no-argument Handler constructor, so it uses the
     * looper of the thread that constructs the service.
     */
    @SuppressLint("HandlerLeak")
    class IncomingHandler extends Handler {

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 102:
                    if (!NPTApplication.logsDisabled) {
                        Log.v("ScriptRunnerService", "MSG_REGISTER_CLIENT");
                    }
                    // Registering stores the current TestActivity and the reply messenger that
                    // sendToClients will use.
                    activity = TestActivity.currentActivity;
                    clients.add(msg.replyTo);
                    break;
                case 101:
                    if (!NPTApplication.logsDisabled) {
                        Log.v("ScriptRunnerService", "MSG_UNREGISTER_CLIENT");
                    }
                    // Unregistering drops the client and stops the service.
                    clients.remove(msg.replyTo);
                    activity = null;

                    stopSelf();
                    break;
                case 103:
                    Bundle data = msg.getData();
                    boolean isAuto = data.getBoolean("isAuto");
                    if (!NPTApplication.logsDisabled) {
                        Log.v("ScriptRunnerService", "MSG_TEST_START, auto=" + isAuto);
                    }
                    // During a run, auto starts are discarded. A manual start is queued in
                    // pendingStartData, and a stop (104) is sent to this service, so the active
                    // run aborts and onScriptFinished replays the queued start.
                    if (state == TestState.RUNNING) {
                        if (!NPTApplication.logsDisabled) {
                            Log.e("ScriptRunnerService",
                                    "MSG_TEST_START: returning...already in execution!!");
                        }
                        if(!isAuto) {
                            pendingStartData = data;
                            Message message = Message.obtain(null, 104);
                            message.arg1 = 0;
                            message.arg2 = 0;
                            message.setData(null);
                            try {
                                messenger.send(message);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        return;
                    }
                    auto = isAuto;
                    if (!NPTApplication.logsDisabled) {
                        Log.d("ScriptRunnerService", "auto: " + auto);
                    }
                    // Script names that contain a space lose their spaces and gain ".txt" ("My
                    // Script" becomes "MyScript.txt"); names without a space are used as given.
                    sessionId = data.getString("sessionId");
                    startTime = data.getLong("startTime");
                    scriptName = data.getString("scriptName");
                    pendingStartData = null;
                    if (scriptName.contains(" ")) {
                        scriptName = scriptName.replace(" ", "");
                        scriptName += ".txt";
                    }
                    // The script is loaded on the handler thread before the runner thread starts;
                    // runScript gets its own thread so the handler stays free to receive a stop.
                    loadScript();
                    broadcastStatus(2, data);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runScript();
                        }
                    }).start();

                    break;
                case 104:
                    if (!NPTApplication.logsDisabled) {
                        Log.v("ScriptRunnerService", "MSG_TEST_STOP");
                    }
                    // A stop is ignored when no test index is active. Otherwise abortRequested is
                    // set before abort() is called, so any result the aborted test reports already
                    // sees the flag.
                    if(currTestIndex < 0 || currTestIndex >= testList.size()) {
                        if (!NPTApplication.logsDisabled) {
                            Log.e("ScriptRunnerService", "Skipping MSG_TEST_STOP as mCurrTestIndex=" + currTestIndex);
                        }
                    } else {
                        stopForeground(true);
                        abortRequested = true;
                        testList.get(currTestIndex).abort();
                        broadcastStatus(3, null);
                    }
                    break;
                case 105:
                    if (!NPTApplication.logsDisabled) {
                        Log.v("ScriptRunnerService", "MSG_LOAD_SCRIPT");
                    }
                    Bundle bundle = msg.getData();
                    scriptName = bundle.getString("scriptName");
                    // The name is normalized before loading, as on the start path.
                    if (scriptName.contains(" ")) {
                        scriptName = scriptName.replace(" ", "");
                        scriptName += ".txt";
                    }
                    loadScript();
                    // Sends message 151 with arg1 -1 after the load, whether or not it succeeded.
                    sendToClients(151, -1, 0, null);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // uiHandler is created here, on the thread running onCreate, so that runScript can post
        // toasts to it. The package lookups only feed log lines.
        context = this;
        timeOffset = Utils.getIntPref(this, "time_offset", 0);
        uiHandler = new Handler();

        PackageManager pm = getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), 0);
            int uid = ai.uid;
            if (!NPTApplication.logsDisabled) {
                Log.d("ScriptRunnerService", "UID=" + uid);
            }
            PackageInfo pinfo = pm.getPackageInfo(getPackageName(), 0);
            if (!NPTApplication.logsDisabled) {
                Log.d("ScriptRunnerService", "pinfo.sharedUserId="
                        + pinfo.sharedUserId + "pinfo.sharedUserLabel"
                        + pinfo.sharedUserLabel);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        // Starts the location client so position fields are filled before any run; the device id
        // is read once for every row.
        buildGoogleApiClient();
        deviceId = Utils.getDeviceId(context);
        if (!NPTApplication.logsDisabled) {
            Log.d("ScriptRunnerService", "onCreate++ offset=" + timeOffset);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Disconnects the location client; any exception is caught so super.onDestroy still
            // runs.
            if (apiClient != null)
                apiClient.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // A live fix clears usingLastLocation, so rows report its real accuracy. Altitude is
        // updated only here, not from the last known location.
        usingLastLocation = false;
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();
        speed = location.getSpeed();
        altitude = location.getAltitude();
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (!NPTApplication.logsDisabled) {
            Log.d("ScriptRunnerService", "onConnected Current Location :");
        }
        // Seeds the position fields from the last known fix, if there is one, and marks it as such
        // so rows report -1 accuracy until a live update arrives.
        Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        if (currentLocation != null) {
            if (!NPTApplication.logsDisabled) {
                Log.d("ScriptRunnerService", "onConnected Current Location :"
                        + currentLocation.getLatitude() + ", " + currentLocation.getLongitude());
            }
            latitude = currentLocation.getLatitude();
            longitude = currentLocation.getLongitude();
            accuracy = currentLocation.getAccuracy();
            usingLastLocation = true;
            speed = currentLocation.getSpeed();
        } else {
            if (!NPTApplication.logsDisabled) {
                Log.d("ScriptRunnerService", "onConnected Current Location is null");
            }
        }
        startLocationUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Refer to the reference doc for ConnectionResult to see what error codes might be returned in
        // onConnectionFailed.
        if (!NPTApplication.logsDisabled) {
            Log.i("ScriptRunnerService",
                    "Connection failed: ConnectionResult.getErrorCode() = "
                            + result.getErrorCode());
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was lost. We call connect() to
        // attempt to re-establish the connection.
        if (!NPTApplication.logsDisabled) {
            Log.i("ScriptRunnerService", "Connection suspended");
        }
        // Reconnecting leads back to onConnected, which requests updates again.
        apiClient.connect();
    }


    /**
     * Local broadcast MSG_FROM_SCRIPT_RUNNER carrying a WHAT code and an optional bundle; start
     * sends 2 with the start data, and stop and finish send 3.
     */
    public void broadcastStatus(int msg, Bundle data) {
        Intent intent = new Intent("MSG_FROM_SCRIPT_RUNNER");
        intent.putExtra("WHAT", msg);
        intent.putExtra("DATA", data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected void startLocationUpdates() {
        if (!NPTApplication.logsDisabled) {
            Log.d("ScriptRunnerService", "startLocationUpdates called...");
        }
        // Without a connection the client is rebuilt and reconnected, and its onConnected calls
        // this method again.
        if (apiClient.isConnected())
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    apiClient, locationRequest, this);
        else
            buildGoogleApiClient();
    }
}
