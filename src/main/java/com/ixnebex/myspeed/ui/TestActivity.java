/*
 * Runs one manual network speed test and shows its progress live. The activity starts and binds
 * NetworkService and ScriptRunnerService, and two seconds after creation asks the script service
 * to start a test. Both services reply through incomingMessenger. Local "FRAGMENT_REQUEST"
 * broadcasts are turned into messages for the same ServiceHandler. The handler drives
 * refreshTestView, which updates the phase layouts, the speedometer and a scrolling line chart
 * from the current test's output parameter. Once both services report ready, ActivityLastResult
 * opens; after an abort, the session's report folder is deleted and MainActivity opens. Location
 * settings are checked through Google Play services, and the back button is blocked for the first
 * 20 seconds.
 */
package com.ixnebex.myspeed.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import app.capacity.BaseTest;
import com.ixnebex.myspeed.R;
import com.ixnebex.myspeed.common.NPTApplication;
import com.ixnebex.myspeed.common.TestState;
import com.ixnebex.myspeed.common.TestType;
import com.ixnebex.myspeed.common.Utils;
import com.ixnebex.myspeed.model.Param;
import com.ixnebex.myspeed.model.SpeedometerView;
import com.ixnebex.myspeed.services.NetworkService;
import com.ixnebex.myspeed.services.ScriptRunnerService;

import java.io.File;
import java.util.ArrayList;

/**
 * The flags below are shared between ServiceHandler, refreshTestView and the dialogs. The handler
 * is created while the activity is constructed, so it runs on that thread's looper, the main one
 * for an activity, and all of this state is touched from a single thread.
 */
public class TestActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String tag = "TestActivity";
    public static Activity currentActivity = null; // static reference to the running instance of this activity
    protected GoogleApiClient googleApiClient;
    protected LocationRequest locationRequest;
    private ProgressDialog progressDialog;
    private TextView outputText;
    private TextView unitText;
    private ImageView timeHourImage;
    private LinearLayout initLayout, testLayout;
    /**
     * Static, so the value outlives this instance. refreshTestView clears the chart only when the
     * incoming position differs from the one recorded here, and a new activity starts with
     * whatever the previous run left.
     */
    private static int lastPosition;
    private TextView gaugeOperatorText, dialTechText, dialCoverageText, networkText, techText, signalText;
    LineChart chart;
    SpeedometerView speedometerView;
    private View downloadLine;
    private View uploadLine;
    private TextView topDownloadText, topUploadText;

    public TestActivity() {
    }

    /**
     * Handed to the services as replyTo on every outgoing message and also used to re-post
     * forwarded broadcasts, so every update reaches ServiceHandler in arrival order.
     */
    final Messenger incomingMessenger = new Messenger(new ServiceHandler());
    Messenger networkMessenger;
    Messenger scriptMessenger;
    /**
     * Set and cleared only by the two ServiceConnection callbacks.
     */
    boolean networkBound, scriptBound;

    /**
     * Each flag is raised by its own service's report-ready message. Whichever arrives second
     * opens the result screen, so the two services may finish in either order.
     */
    boolean scriptReady = false, networkReady = false;
    // set to false here and enabled 20 seconds after the activity is created.
    private boolean backPressEnabled = false;
    /**
     * Set by the stop dialog or by a detected network change. It sends the next script
     * report-ready to the abort path and makes the network report-ready be ignored.
     */
    private boolean aborted = false;
    /**
     * Chooses, in the abort path, between showing the "Data connection unavailable" dialog and
     * leaving silently.
     */
    private boolean networkChanged = false;
    /**
     * Raised by message 107 and cleared by 153. It is read only when refreshTestView handles
     * position 0, so a phase change shows up on the next refresh, not at once.
     */
    private boolean pingAnimating = false;
    private boolean speedTestPhase = false;

    // Receives FRAGMENT_REQUEST broadcasts and forwards them as messages to the internal handler.
    private BroadcastReceiver fragmentRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing WHAT yields -1 and the broadcast is dropped by the check below. A missing
            // ARG1 yields -1, which case 151 treats as the cue for session detail handling.
            int what = intent.getIntExtra("WHAT", -1);
            int arg1 = intent.getIntExtra("ARG1", -1);
            int arg2 = intent.getIntExtra("ARG2", 0);
            Bundle data = intent.getBundleExtra("DATA");

            if (!NPTApplication.logsDisabled)
                Log.d(tag, "Got message: FRAGMENT_REQUEST" + what);
            if (what >= 0) {
                // Message.obtain reuses a pooled message; it is handed over to the messenger and
                // not touched afterwards.
                Message msg = Message.obtain();
                msg.what = what;
                msg.arg1 = arg1;
                msg.arg2 = arg2;
                if (data != null)
                    msg.setData(data);
                try {
                    // Sending to our own Messenger only enqueues the message, so the handler runs
                    // after onReceive returns, not inside it.
                    incomingMessenger.send(msg);
                } catch (RemoteException e) {
                    if (!NPTApplication.logsDisabled)
                        e.printStackTrace();
                }
            }
        }
    };

    @SuppressLint("HandlerLeak")
    class ServiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Most cases return early when ScriptRunnerService.auto is set. In auto mode only 51,
            // 107, 153, 200 and 201 still act on the screen state.
            switch (msg.what) {

                // operator, technology and signal strength update
                case 51:
                    // Each of the three keys is optional; a null value leaves that label as it
                    // was. For example, keySignal "-85" shows "-85dBm" on the info row and "-85
                    // dBm" on the dial.
                    Bundle data = msg.getData();
                    String networkOperator = data.getString("keyOperator");
                    if (networkOperator != null) {
                        networkText.setText(networkOperator);
                        gaugeOperatorText.setText(networkOperator);
                    }

                    String networkTech = data.getString("keyTech");
                    if (networkTech != null) {
                        techText.setText(networkTech);
                        dialTechText.setText(networkTech);
                    }

                    String signalStrength = data.getString("keySignal");
                    if (signalStrength != null) {
                        signalText.setText(signalStrength + "dBm");
                        dialCoverageText.setText(signalStrength + " dBm");
                    }

                    break;

                // ScriptRunnerService.MSG_TEST_STATUS_UPDATE
                case 151:
                    // ignore this message if we are in auto mode
                    if (ScriptRunnerService.auto)
                        return;

                    if (!NPTApplication.logsDisabled)
                        Log.d(tag, "received ScriptRunnerService.MSG_TEST_STATUS_UPDATE");

                    // An arg1 of -1 together with a "sessionDetail" intent extra starts
                    // handleSessionDetail on a new thread with the first array element. arg2
                    // always carries the test position passed to refreshTestView.
                    if (msg.arg1 == -1 && getIntent().hasExtra("sessionDetail")) {
                        final String[] details = getIntent().getStringArrayExtra("sessionDetail");
                        Thread updateSessionDetailThread = new Thread(
                                new Runnable() {
                                    public void run() {
                                        handleSessionDetail(details[0]);
                                    }
                                });
                        updateSessionDetailThread.start();
                    }
                    if(!NPTApplication.logsDisabled)
                        Log.d(tag, "calling refreshTestView");
                    refreshTestView(msg.arg2);
                    break;

                // ScriptRunnerService.MSG_CHANGE_LOCATION_SETTING
                case 152: {
                    if (ScriptRunnerService.auto)
                        return;

                    if (!NPTApplication.logsDisabled)
                        Log.d(tag, "received ScriptRunnerService.MSG_CHANGE_LOCATION_SETTING");
                    // we are required to make user change location settings

                    data = msg.getData();
                    // The Status arrives as a parcelable. Resolving it shows the system location
                    // settings prompt, whose outcome comes back to onActivityResult under request
                    // code 1034. Any failure is only logged, so the test keeps running.
                    Status status = data.getParcelable("status");

                    try {
                        status.startResolutionForResult(TestActivity.this, 1034);
                    } catch (IntentSender.SendIntentException e) {
                        if (!NPTApplication.logsDisabled)
                            e.printStackTrace();
                    } catch (Exception e) {
                        if (!NPTApplication.logsDisabled)
                            e.printStackTrace();
                    }
                    break;
                }

                // ScriptRunnerService.MSG_REPORT_READY
                case 106: {
                    if (ScriptRunnerService.auto)
                        return;

                    if (!NPTApplication.logsDisabled)
                        Log.d(tag, "received ScriptRunnerService.MSG_REPORT_READY");

                    // Test complete here. Proceed to next activity if we have received message from network.
                    if (aborted) {
                        // The dialog cannot be cancelled, so OK is the only way out; cleanup and
                        // navigation wait for that tap. The flag is reset just after the dialog is
                        // shown.
                        if (networkChanged) {
                            new AlertDialog.Builder(TestActivity.this)
                                    .setTitle("Data connection unavailable")
                                    .setCancelable(false)
                                    .setMessage("Check internet connection")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            //delete done reports and move to mainscreen
                                            File reportDir = new File(NPTApplication.appDataDir + "/" + "TRAI" + "/" + "Reports/" + ScriptRunnerService.sessionId);
                                            if (reportDir.exists()) {
                                                deleteRecursively(reportDir);
                                            }
                                            Intent main = new Intent(TestActivity.this, MainActivity.class);
                                            startActivity(main);
                                            finish();
                                        }
                                    })
                                    .show();
                            networkChanged = false;
                        } else {
                            //delete done reports and move to mainscreen
                            File reportDir = new File(NPTApplication.appDataDir + "/" + "TRAI" + "/" + "Reports/" + ScriptRunnerService.sessionId);
                            if (reportDir.exists()) {
                                deleteRecursively(reportDir);
                            }
                            Intent main = new Intent(TestActivity.this, MainActivity.class);
                            startActivity(main);
                            finish();
                        }
                    } else {
                        // The normal path: record that the script side is done and move on only if
                        // the network side already reported.
                        scriptReady = true;
                        if (networkReady) {
                            Intent result = new Intent(TestActivity.this, ActivityLastResult.class);
                            result.putExtra("upload_data", true); // we will now upload all data including for this test
                            startActivity(result);
                            finish();
                        }
                    }
                    break;
                }
                // NetworkService.MSG_REPORT_READY
                case 4: {
                    if (ScriptRunnerService.auto)
                        return;

                    if (!NPTApplication.logsDisabled)
                        Log.d(tag, "received NetworkService.MSG_REPORT_READY");

                    // Test complete here. Proceed to next activity if we have received message from script.
                    if (!aborted) {
                        networkReady = true;
                        if (scriptReady) {
                            Intent result = new Intent(TestActivity.this, ActivityLastResult.class);
                            result.putExtra("upload_data", true); // we will now upload all data including for this test
                            startActivity(result);
                            finish();
                        }
                    }
                    break;
                }
                case 202: {
                    if (ScriptRunnerService.auto)
                        return;

                    // Unlike the report-ready paths, this opens the result screen without the
                    // "upload_data" extra.
                    Intent result = new Intent(TestActivity.this, ActivityLastResult.class);
                    startActivity(result);
                    finish();
                    break;
                }

                // Accepted and deliberately ignored, so they do not reach Handler.handleMessage.
                case 200:
                case 201:
                    break;

                case 104: {
                    if (ScriptRunnerService.auto)
                        return;

                    // Closes the progress dialog when one is showing, then redraws using the
                    // script service's current test index rather than a message argument.
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    refreshTestView(ScriptRunnerService.currTestIndex);
                    break;
                }

                case 203:
                    if (ScriptRunnerService.auto)
                        return;

                    // Redraws as if the first test were active.
                    refreshTestView(0);
                    break;

                case 107: {
                    pingAnimating = true;
                    break;
                }

                case 153: {
                    pingAnimating = false;
                    speedTestPhase = true;
                    break;
                }

                default:
                    super.handleMessage(msg);
            }
        }
    }

    private void handleSessionDetail(String otp) {
    }

    /**
     * Builds a message with both arguments, the optional bundle and incomingMessenger as replyTo.
     * If the service has not connected yet, networkMessenger is null, the resulting exception is
     * caught, and the message is only logged as failed.
     */
    private void sendToNetwork(int msgWhat, int arg1, int arg2, Bundle data) {
        Message msg = Message.obtain(null, msgWhat);
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        if (data != null)
            msg.setData(data);
        msg.replyTo = incomingMessenger; // so that network service can send us updates
        try {
            networkMessenger.send(msg);
        } catch (Exception e) {
            if (!NPTApplication.logsDisabled)
                Log.e(tag, "Error while sending mesage to service. Msg Type " + msgWhat);
            if (!NPTApplication.logsDisabled)
                e.printStackTrace();
        }
    }

    /**
     * Same pattern as sendToNetwork, aimed at the script service; a send before binding completes
     * is likewise only logged.
     */
    private void sendToScript(int msgWhat, int arg1, int arg2, Bundle data) {
        Message msg = Message.obtain(null, msgWhat);
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        if (data != null)
            msg.setData(data);
        msg.replyTo = incomingMessenger; // so that script service can send us updates
        try {
            scriptMessenger.send(msg);
        } catch (Exception e) {
            if (!NPTApplication.logsDisabled) {
                if (!NPTApplication.logsDisabled)
                    Log.e(tag, "Error while sending mesage to service. Msg Type " + msgWhat);
                if (!NPTApplication.logsDisabled)
                    e.printStackTrace();
            }
        }
    }

    /**
     * Gathers the start parameters: the script name, defaulting to "SpeedTest.txt"; a start time
     * corrected by the stored offset; and a session id derived from the stored uuid and that start
     * time. For example, a time_offset of 1500 with a clock of 1,000,000 ms gives a startTime of
     * 1,001,500.
     */
    private void requestTestStart() {

        String scriptName = Utils.getStringPref(TestActivity.this, "scriptName", "SpeedTest.txt");

        Bundle data = new Bundle();
        data.putString("scriptName", scriptName);

        int timeOffset = Utils.getIntPref(TestActivity.this, "time_offset", 0); // in miliseconds
        long startTime = System.currentTimeMillis() + timeOffset;
        data.putLong("startTime", startTime);
        data.putBoolean("isAuto", false);
        // With no stored uuid the empty default is passed to makeSessionId, so the id then rests
        // on the start time alone as far as this code goes.
        String uuid = Utils.getStringPref(TestActivity.this, "uuid", "");
        String sessionId = Utils.makeSessionId(String.valueOf(uuid), startTime);
        data.putString("sessionId", sessionId);

        // Reached only through the 2-second delay set up in onCreate, which gives the script
        // binding time to connect. If it has not connected, sendToScript swallows the error.
        sendToScript(103, 0, 0, data);
    }

    /**
     * On connect, the binder is wrapped in a Messenger and message 1 is sent right away; its
     * replyTo tells the network service where to send updates. On disconnect both fields are
     * cleared so later sends fail inside sendToNetwork.
     */
    private ServiceConnection networkConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            networkMessenger = new Messenger(service);
            networkBound = true;
            sendToNetwork(1, 0, 0, null);
            if (!NPTApplication.logsDisabled)
                Log.d(tag, "nwservice connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            networkBound = false;
            networkMessenger = null;
        }
    };

    /**
     * Mirrors networkConnection for the script service; message 102 carries incomingMessenger as
     * replyTo as soon as the binding exists.
     */
    private ServiceConnection scriptConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            scriptMessenger = new Messenger(service);
            scriptBound = true;
            sendToScript(102, 0, 0, null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            scriptBound = false;
            scriptMessenger = null;
        }
    };

    /**
     * Keeps the hour image spinning until refreshTestView swaps it for the frame animation in the
     * ping phase.
     */
    private void startLoadingAnimation() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate_indefinitely);
        timeHourImage.startAnimation(anim);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The same request code 1034 is used by both resolution calls, from setupLocationServices
        // and from case 152; the result is only logged.
        if (requestCode == 1034) {
            if (!NPTApplication.logsDisabled)
                Log.d(tag, "resultCode=" + resultCode);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // For the first 20 seconds only a toast appears. After that, a running test, judged by
        // ScriptRunnerService.state, asks for confirmation; otherwise the activity closes.
        if (!backPressEnabled)
            Toast.makeText(this, getString(R.string.back_press_msg), Toast.LENGTH_LONG).show();
        else {
            if (isTestRunning())
                showStopConfirmDialog();
            else {
                finish();
                super.onBackPressed();
            }
        }
    }

    /**
     * Order matters here. The views are looked up before anything can refresh them; the test start
     * is delayed 2 s so the bindings started below can connect; the back button unlocks after 20
     * s.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        getSupportActionBar().setTitle(getString(R.string.test_your_speed));

        backPressEnabled = false;
        outputText = findViewById(R.id.txt_output);
        chart = findViewById(R.id.chart);
        timeHourImage = findViewById(R.id.img_time_hour);
        initLayout = findViewById(R.id.ll_init_layout);
        LinearLayout networkLayout = findViewById(R.id.ll_NetworkInfo);
        testLayout = findViewById(R.id.ll_test_layout);
        networkText = findViewById(R.id.txtNetwork);
        techText = findViewById(R.id.txtTech);
        signalText = findViewById(R.id.txtSignal);
        speedometerView = findViewById(R.id.speedometer_view);
        uploadLine = findViewById(R.id.white_line_below_upload_speed);
        downloadLine = findViewById(R.id.white_line_below_download_speed);
        topDownloadText = findViewById(R.id.txt_top_download_speed);
        topUploadText = findViewById(R.id.txt_top_upload_speed);
        gaugeOperatorText = findViewById(R.id.txt_gauge_operator);
        dialTechText = findViewById(R.id.txt_dial_tech);
        dialCoverageText = findViewById(R.id.txt_dial_coverage);

        startLoadingAnimation();

        chart.setDrawGridBackground(false);
        chart.setClickable(false);
        chart.setPinchZoom(false);
        // An empty description hides the chart's description label.
        chart.setDescription("");
        // disable the x axis and both y axes
        XAxis xAxis = chart.getXAxis();
        xAxis.setEnabled(false);
        xAxis.setDrawGridLines(false);
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setEnabled(false);
        leftAxis.setDrawGridLines(false);
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
        rightAxis.setDrawGridLines(false);

        // add empty data to chart
        LineData data = new LineData();
        // Starting with an empty LineData means refreshTestView always finds data and only needs
        // to create the data set on the first point.
        chart.setData(data);

        // Created on the main thread during onCreate, so both delayed tasks below run on the UI
        // thread and may touch views and flags directly.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                delayedStartTest();
            }
        }, 2000);

        this.initLayout.setVisibility(View.VISIBLE);

        currentActivity = this;

        // This write happens before the delayed requestTestStart reads "scriptName", so an
        // explicit ScriptName extra wins over the stored value.
        if (getIntent().hasExtra("ScriptName"))
            Utils.setStringPref(this, "scriptName", getIntent().getStringExtra("ScriptName"));

        startBackgroundServices();
        unitText = findViewById(R.id.txt_unit);

        // Registered after the services are started; onDestroy removes it before anything else.
        LocalBroadcastManager.getInstance(this).registerReceiver(fragmentRequestReceiver, new IntentFilter("FRAGMENT_REQUEST"));
        // The screen stays on while this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // let the screen be on till the test ends.

        if (!NPTApplication.logsDisabled)
            Log.d(tag, "onCreate++");

        setupLocationServices();

        // back press is allowed only after 20 seconds
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressEnabled = true;
            }
        }, 20000);
    }

    @Override
    protected void onDestroy() {
        try {
            // Unregistering comes first so that no broadcast is forwarded while the services are
            // being told to stop; an exception here skips the sends and unbinds below.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(fragmentRequestReceiver);
            // Both services were also started with startService, so unbinding alone does not end
            // them. These two messages are sent while the messengers are still bound, just before
            // unbinding.
            sendToNetwork(0, 0, 0, null);
            sendToScript(101, 0, 0, null);
            // Unbinding goes through the application context because the binding was made through
            // it; the context must match for unbindService to find the connection.
            getApplicationContext().unbindService(networkConnection);
            getApplicationContext().unbindService(scriptConnection);
            googleApiClient.disconnect();

        } catch (Exception e) {
            if (!NPTApplication.logsDisabled)
                e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Asks for high-accuracy updates every second. In this file the request is used only to build
     * the location settings check in setupLocationServices.
     */
    protected void createLocationRequest() {
        locationRequest = new LocationRequest();
        /** Sets the desired interval for active location updates.*/
        locationRequest.setInterval(1000L);
        /** Sets the fastest rate for active location updates.*/
        locationRequest.setFastestInterval(1000L);
        /** Sets the priority of the request.*/
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onLocationChanged(Location arg0) {
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    /**
     * Builds the Play services client, then asks whether the current settings satisfy
     * locationRequest. The callback handles only RESOLUTION_REQUIRED, by showing the system prompt
     * under code 1034; every other status code falls through and is ignored. The callback is
     * attached before connect() is called.
     */
    private void setupLocationServices() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API)
                .build();

        createLocationRequest();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        final PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();

                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(TestActivity.this, 1034);
                        } catch (IntentSender.SendIntentException e) {
                            if (!NPTApplication.logsDisabled)
                                e.printStackTrace();
                        }
                        break;
                }
            }
        });

        googleApiClient.connect();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Each service is started and then bound through the application context with
     * BIND_AUTO_CREATE. The connection callbacks that set the messengers arrive later and
     * asynchronously.
     */
    void startBackgroundServices() {
        if (!NPTApplication.logsDisabled)
            Log.d(tag, "nwservice scriptservice init");
        startService(new Intent(TestActivity.this, NetworkService.class));
        TestActivity.this.getApplicationContext().bindService(new Intent(this, NetworkService.class), networkConnection, BIND_AUTO_CREATE);
        startService(new Intent(TestActivity.this, ScriptRunnerService.class));
        TestActivity.this.getApplicationContext().bindService(new Intent(this, ScriptRunnerService.class), scriptConnection, BIND_AUTO_CREATE);
    }

    /**
     * Reads the script service's static state, so it reflects that service rather than any flag of
     * this activity.
     */
    private boolean isTestRunning() {
        return (ScriptRunnerService.state == TestState.RUNNING);
    }

    protected void delayedStartTest() {
        requestTestStart();
    }

    /**
     * Called with a test position (0 for the first test, 1 for the next). A negative position does
     * nothing. It checks for a network change, adjusts the phase layout for positions 0 and 1, and
     * then pushes the test's current reading to the text, the speedometer and the chart.
     */
    void refreshTestView(int position) {
        if (!NPTApplication.logsDisabled)
            Log.d(tag, "refreshTestView++, position=" + position);
        if (position < 0)
            return;

        // In case mobile network has gone and we cannot reach server now, abort this test.
        boolean connectionChanged = Utils.getBooleanPref(this, "network_change", false);
        if (connectionChanged) {
            aborted = true;
            networkChanged = true;
            if (!NPTApplication.logsDisabled)
                Log.i(tag, "Connection changed, aborting test");
            sendToScript(104, 0, 0, null);
        }

        if(position == 0) {
            // Replaces the rotating animation with the ping frame animation; the ping_anim
            // drawable must be an AnimationDrawable or the cast below fails.
            if(pingAnimating) {
                timeHourImage.clearAnimation();
                timeHourImage.setImageResource(R.drawable.ping_anim);
                AnimationDrawable progressAnimation = (AnimationDrawable) timeHourImage.getDrawable();
                progressAnimation.start();
            }

            // Speed phase on the first test: the init layout is hidden, the test layout is shown,
            // and download is highlighted with a white underline and label.
            if(speedTestPhase) {
                if(initLayout.getVisibility() == View.VISIBLE)
                    initLayout.setVisibility(View.GONE);
                testLayout.setVisibility(View.VISIBLE);
                downloadLine.setVisibility(View.VISIBLE);
                uploadLine.setVisibility(View.INVISIBLE);
                uploadLine.setBackgroundColor(getResources().getColor(R.color.blue_light));
                topUploadText.setTextColor(getResources().getColor(R.color.blue_light));
                topDownloadText.setTextColor(getResources().getColor(R.color.white));
                downloadLine.setBackgroundColor(getResources().getColor(R.color.white));
            } else {
                this.initLayout.setVisibility(View.VISIBLE);
                testLayout.setVisibility(View.GONE);
                downloadLine.setVisibility(View.INVISIBLE);
                uploadLine.setVisibility(View.INVISIBLE);
                topDownloadText.setTextColor(getResources().getColor(R.color.blue_light));
                topUploadText.setTextColor(getResources().getColor(R.color.blue_light));
            }
        } else if(position == 1) {
            downloadLine.setVisibility(View.INVISIBLE);
            topDownloadText.setTextColor(getResources().getColor(R.color.blue_light));
            uploadLine.setVisibility(View.VISIBLE);
            uploadLine.setBackgroundColor(getResources().getColor(R.color.white));
            topUploadText.setTextColor(getResources().getColor(R.color.white));
        }

        // The position must be a valid index into ScriptRunnerService.testList. When it changes,
        // the chart restarts empty so each test draws its own line from the left.
        BaseTest test = ScriptRunnerService.testList.get(position);
        if (TestActivity.lastPosition != position) {
            TestActivity.lastPosition = position;
            chart.clear();
            chart.setData(new LineData());
            chart.moveViewTo(0, 50, YAxis.AxisDependency.LEFT);
        }

        Param outputParam = null;
        ArrayList<Param> outputParams = test.outputParams;
        // Only the eighth output parameter (index 7) is shown. With fewer than eight parameters,
        // both value and unit display as "-".
        if (7 < outputParams.size())
            outputParam = outputParams.get(7);

        String output = "-";
        String units = "-";
        if (outputParam != null) {
            // The fraction is cut off, not rounded: "12.7" becomes "12", ".5" becomes "0" and
            // "1.2E7" becomes "12000000".
            output = String.valueOf((long) Double.parseDouble(outputParam.getValue()));
            units = outputParam.getUnit();

            // Kbps becomes Mbps and ms becomes sec, by dividing the truncated integer by 1000
            // before Utils.round. For example, "12345.6" Kbps becomes 12345, then 12.345 goes into
            // Utils.round, and the unit shows "Mbps"; 250 ms gives 0.25 and "sec".
            if (units != null && units.equalsIgnoreCase("Kbps")) {
                int value = Integer.parseInt(output);
                output = String.valueOf(Utils.round(2, Float.valueOf(value / 1000f)));
                units = "Mbps";
            } else if (units != null && units.equalsIgnoreCase("ms")) {
                int value = Integer.parseInt(output);
                output = String.valueOf(Utils.round(2, Float.valueOf(value / 1000f)));
                units = "sec";
            }

        }

        // For coverage, keep the last shown reading when there is no new value.
        if (test.type == TestType.COVERAGE && TextUtils.isEmpty(output)) {
            output = (String) outputText.getText();
            units = "dBm";
        }

        outputText.setText(output);
        unitText.setText(units);
        // The chart data is reused across calls; only a test change replaces it, in the block
        // above.
        LineData data = (LineData) chart.getData();
        ILineDataSet set = null;

        if (data != null) {
            // The chart is reset whenever the test changes, so the current test's line is the
            // only one, at index 0.
            set = (ILineDataSet) data.getDataSetByIndex(0);

            // The first point of a test creates the line, labelled with the test type's name with
            // underscores replaced by spaces, so a type named A_B gets the label "A B".
            if (set == null) {
                set = createLineDataSet(test.type.toString().replace("_", " "));
                data.addDataSet(set);
            }

            // The x label is the entry count before this point is added, so the labels run "0",
            // "1", "2" and so on for each test.
            data.addXValue("" + set.getEntryCount());
            float x = 0f;
            // A non-numeric output such as "-" leaves x at 0, so the gauge and chart show zero
            // rather than failing.
            try {
                x = Float.valueOf(output).floatValue();
            } catch (Exception e) {
            }
            // Cap the value at 100.
            if (x > 100)
                x = 100;
            try {
                // The speedometer receives the capped value; a failure inside the view is logged
                // and does not stop the chart update.
                speedometerView.setSpeed(x, 900, 100);
            } catch (Exception e) {
                if (!NPTApplication.logsDisabled)
                    e.printStackTrace();
            }
            ((LineDataSet) set).setColor(Color.parseColor("#FFFFFF"));
            // Each point's x-index equals the entry count before the add, so points sit one after
            // another in data set 0.
            Entry entry = new Entry(x, set.getEntryCount());
            data.addEntry(entry, 0);

            // let the chart know it's data has changed
            chart.notifyDataSetChanged();
            // limit the number of visible entries
            chart.setVisibleXRangeMaximum(15);
            chart.setVisibleYRangeMaximum(50, YAxis.AxisDependency.LEFT);

            // make the chart look better
            chart.setPinchZoom(false);
            chart.setClickable(false);
            chart.setDescription("");
            Legend legend = chart.getLegend();
            legend.setEnabled(false);
            // move to the latest entry
            chart.moveViewTo(data.getXValCount() - 7, 50, YAxis.AxisDependency.LEFT);
        }
    }

    /**
     * Builds an empty, smooth cubic line without circles, value text or highlight indicators. The
     * holo blue line color set here is replaced with white by refreshTestView on every new point.
     */
    private ILineDataSet createLineDataSet(String label) {
        LineDataSet set = new LineDataSet(null, null);
        set.setLineWidth(3f);
        set.setValueTextColor(getResources().getColor(R.color.white));
        set.setFillColor(getResources().getColor(R.color.white));
        set.setColor(ColorTemplate.getHoloBlue());
        set.setCircleColor(ColorTemplate.getHoloBlue());
        set.setHighLightColor(getResources().getColor(R.color.colorAccent));
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setValueTextSize(10f);
        set.disableDashedLine();
        set.setDrawHighlightIndicators(false);
        set.setDrawHorizontalHighlightIndicator(false);
        set.setDrawVerticalHighlightIndicator(false);

        set.setDrawStepped(false);
        set.disableDashedHighlightLine();
        set.setDrawCubic(true);
        set.setDrawValues(false); // not showing extra text on top of graph dots
        set.setDrawCircles(false);
        return set;
    }

    /**
     * Deletes depth first. A plain file is deleted directly, and a directory is deleted only once
     * everything under it is gone. For example, Reports/<id> holding a.txt and sub/b.txt loses
     * a.txt, b.txt and sub before <id> itself.
     */
    private void deleteRecursively(File dirPath) {
        if (dirPath.isDirectory()) {
            if (dirPath.list().length == 0) {
                //here we delete current folder because it's empty
                dirPath.delete();
            } else {
                // Each child is handled by a recursive call, so nested folders are emptied before
                // the loop moves on.
                for (String temp : dirPath.list()) {
                    //go recursively deeper and delete everything
                    File fileDelete = new File(dirPath, temp);
                    deleteRecursively(fileDelete);
                }
            }

            //check the directory again, if empty then delete it
            if (dirPath.list().length == 0) {

                if (!NPTApplication.logsDisabled)
                    Log.i(tag, "Folder and files deleted");
                dirPath.delete();
            }
        } else {
            dirPath.delete();
        }
    }

    /**
     * Stop marks the test aborted and sends 104 to the script service. The script service's next
     * report-ready then takes the abort path with networkChanged false: the report folder is
     * deleted and MainActivity opens. Cancel leaves the test running.
     */
    private void showStopConfirmDialog() {
        if (!NPTApplication.logsDisabled)
            Log.d(tag, "displayDialogToConfirmExit++");
        new AlertDialog.Builder(this)
                .setTitle("Confirm")
                .setMessage("Do you want to stop the test now?")
                .setPositiveButton("Stop", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        aborted = true;
                        if (!NPTApplication.logsDisabled)
                            Log.i(tag, "displayDialogToConfirmExit, aborting test");
                        sendToScript(104, 0, 0, null);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }
}
