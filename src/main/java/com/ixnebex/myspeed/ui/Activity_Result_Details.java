/*
 * Shows one stored speed-test result passed in through intent extras, and lets the user send it to
 * a server. onCreate fills the views from the extras and wires the navigation buttons. The send
 * button calls submitReport, which on a worker thread appends the report to a queue kept in
 * preferences through Utils. If a network is available, it then posts the queued entries newest
 * first through postReport until one fails. postReport returns null on success or a message on
 * failure, and showThanksDialog moves back to the UI thread to dismiss the shared progress dialog
 * and show the outcome.
 */
package com.ixnebex.myspeed.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnebex.myspeed.R;
import com.ixnebex.myspeed.common.NPTApplication;
import com.ixnebex.myspeed.common.ServerUrls;
import com.ixnebex.myspeed.common.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * $This activity will show a result details ,latency ,download speed ,upload
 * speed etc.
 */
public class Activity_Result_Details extends AppCompatActivity {

    private Button btnSendToTrai = null;
    private Button btnTestAgain = null;
    private ImageView imgMainScreen = null;
    private ImageView imgAbout = null;
    private ImageView imgResults = null;
    /**
     * A single dialog reused by showProgress and dismissed in showThanksDialog; it stays null
     * until the first submit.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Set from the "report_file_name" extra in onCreate and sent as the filename parameter of each
     * queued report.
     */
    private String reportFileName="";
    /**
     * Held so the worker thread in submitReport can reach preferences through Utils.
     */
    private Context context = this;
    private static final String LOG_TAG = Activity_Result_Details.class.getSimpleName();
    private TextView txtDownloadSpeed = null;
    private TextView txtUpload = null;
    private TextView txtLatency = null;
    private TextView txtOperator = null, txtTech = null, txtRssi = null, txtDate = null, txtTime = null, txtLon = null, txtLat = null;
    private TextView txtPacketLoss = null;

    /**
     * Appends one URL-encoded key=value pair to q, adding "&" only when q is non-null; for example
     * (null, "a", "b c") gives "a=b+c", and feeding that back with ("f", "x") gives "a=b+c&f=x".
     */
    private String buildQueryParam(String q, String key, String val) throws UnsupportedEncodingException {
        String query = "";
        if (q != null) {
            query = q;
            query += "&";
        }
        query += URLEncoder.encode(key, "UTF-8") + "="
                + URLEncoder.encode(val, "UTF-8");
        return query;
    }

    /**
     * Reuses the one progressDialog and updates its message; back can cancel it but a touch
     * outside cannot, and show is only called when it is not already showing.
     */
    private void showProgress(String msg) {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);
            progressDialog.setMessage(msg);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs the queue and network work on a new thread so the UI thread is not blocked; the outcome
     * reaches the UI only through showThanksDialog.
     */
    private void submitReport() {
        showProgress(getString(R.string.wait_while_submitting_report));
        new Thread(new Runnable() {

            @Override
            public void run() {
                String result = null;
                // The current report is queued first, so it is sent in the same pass as any
                // earlier entries left over from failed attempts.
                queueResultLocally();
                int size = Utils.getIntPref(context,"resultArraySize",0);
                if(Utils.isNetworkAvailable(Activity_Result_Details.this)){
                    // Walks from the newest slot down to 0; removing slot i and setting the size
                    // to i keeps the queue a contiguous run 0..i-1. With size 3 and slot 1
                    // failing, slot 2 is removed, the size becomes 2, and slots 0 and 1 remain for
                    // the next attempt.
                    for(int i=size-1;i>=0;i--){
                        String resultStored = Utils.getStringPref(context,"resultArray_"+i,null);
                        if(resultStored!=null){
                            result  = postReport(resultStored);
                            // A non-null result is an error message from postReport; stopping here
                            // leaves this entry and all older ones queued.
                            if(result!=null) {
                                break;
                            }
                        }
                        // Reached on success or when the slot is empty, so an empty slot is
                        // dropped as well.
                        Utils.removePref(context,"resultArray_"+i);
                        Utils.setIntPref(context,"resultArraySize",i);
                    }
                }else{
                    // Offline: nothing is sent and every queued entry is kept.
                    result = getString(R.string.result_will_be_auto_sent);
                }

                // Null means every post in the pass succeeded, so only the thanks text is shown;
                // otherwise the failure message or the offline text becomes the body under a
                // thanks header.
                if (result == null) {
                    showThanksDialog("", getString(R.string.thanks));
                } else {
                    showThanksDialog(getString(R.string.thanks), result);
                }
            }
        }).start();
    }

    /**
     * Must run after setContentView, since every lookup searches the activity layout; the action
     * bar is dereferenced directly, so the theme has to supply one.
     */
    private void initViews() {

        getSupportActionBar().setTitle(getString(R.string.result_history));

        txtOperator = findViewById(R.id.txt_operator);
        txtTech = findViewById(R.id.txt_tech);
        txtRssi = findViewById(R.id.txt_rssi);
        txtDate = findViewById(R.id.txt_result_details_date);
        txtTime = findViewById(R.id.txt_result_details_time);
        txtLon = findViewById(R.id.txt_result_details_lon);
        txtLat = findViewById(R.id.txt_result_details_lat);

        imgAbout = findViewById(R.id.img_about);
        imgMainScreen = findViewById(R.id.img_main_screen);
        imgResults = findViewById(R.id.img_results);
        txtDownloadSpeed = findViewById(R.id.txt_value_download_speed);
        txtUpload = findViewById(R.id.txt_value_upload);
        txtLatency = findViewById(R.id.txt_value_latency);
        txtPacketLoss = findViewById(R.id.txt_value_packet_loss);
        btnSendToTrai = findViewById(R.id.btn_send_to_trai);
        btnTestAgain = findViewById(R.id.btn_test_again);
    }

    /**
     * Called from the worker thread, so the dialog work is posted to the UI thread; it returns
     * early when the activity is finishing, so no dialog is shown for a closing screen.
     */
    private void showThanksDialog(final String header, final String msg) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (Activity_Result_Details.this == null
                        || Activity_Result_Details.this.isFinishing()) {
                    return;
                }
                if (null != progressDialog
                        && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                final Dialog dialog = new Dialog(Activity_Result_Details.this);
                // requestFeature has to come before setContentView on the dialog, or the window
                // throws.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setContentView(getLayoutInflater().inflate(R.layout.thanks_dialog, null));
                // The transparent window background means only the thanks_dialog layout's own
                // background is drawn.
                dialog.getWindow().setBackgroundDrawableResource(
                        android.R.color.transparent);
                final TextView txtMsg = dialog
                        .findViewById(R.id.txt_dialog_msg);
                TextView headerText = dialog
                        .findViewById(R.id.txt_dialog_header);
                headerText.setText(header);
                txtMsg.setText(msg);

                ((LinearLayout) txtMsg.getParent())
                        .setOnClickListener(new OnClickListener() {
                            // Tapping the message's parent layout, not just the text, closes the
                            // dialog.
                            @Override
                            public void onClick(View v) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        });

                dialog.show();

                // dismiss automatically in 10 seconds
                new Handler().postDelayed(new Runnable() {
                    // The Handler is created on the UI thread, so the 10000 ms auto-dismiss runs
                    // there; the isShowing check makes it harmless if the user closed the dialog
                    // first.
                    @Override
                    public void run() {
                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();
                    }
                }, 10000);

                // Cancelling, for example with back, also dismisses the dialog explicitly.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog1) {
                        if (dialog != null) {
                            dialog1.dismiss();
                        }
                    }
                });

            }
        });

    }
    /**
     * Appends the current report as "key=<placeholder>&filename=<name>" under resultArray_<size>,
     * then raises resultArraySize by one; with size 2 the entry lands in resultArray_2 and the
     * size becomes 3. The placeholder ServerUrls.pendingValue is swapped for a real key only in
     * postReport.
     */
    protected void queueResultLocally() {
        String data = null;
        try {
            data = buildQueryParam(null, "key", ServerUrls.pendingValue);
            data = buildQueryParam(data, "filename", reportFileName);

        } catch (UnsupportedEncodingException e1) {
            // UTF-8 support is required on every Java platform, so this catch is not expected to
            // run.
            e1.printStackTrace();
        }
        if(!NPTApplication.logsDisabled)
            Log.d(LOG_TAG,"data="+data);
        int size = Utils.getIntPref(context,"resultArraySize",0);
        Utils.setStringPref(context,"resultArray_"+size,data);
        Utils.setIntPref(context,"resultArraySize",size+1);
    }
    /**
     * Posts one queued entry as a form body and returns null on success, or a user-facing message
     * on any failure; submitReport uses that null or non-null result to decide whether to dequeue.
     */
    public String postReport(String params) {
        String result = null;
        BufferedReader bufferReader = null;
        try {
            // The tm timestamp makes each URL different, and the key is generated from that exact
            // URL with the alternate prefix, so each request gets a fresh key instead of one
            // stored with the entry.
            String url = ServerUrls.markSentUrl+ "?tm=" + System.currentTimeMillis();
            String nCode = Utils.generateKey(ServerUrls.httpsPrefixAlt + url);

            params = params.replace(ServerUrls.pendingValue, nCode);
            HttpURLConnection hConn = null;
            HttpURLConnection urlConnection = null;
            // HTTPS is used only when the two configured prefixes match ignoring case; otherwise a
            // plain HTTP connection is opened, and later calls use whichever of the two is
            // non-null.
            if (ServerUrls.httpsPrefix.equalsIgnoreCase(ServerUrls.httpsPrefixAlt)) {
                hConn = Utils.openHttpsConnection(this, url, "POST", false);
            }else{
                urlConnection = Utils.openHttpConnection( url, "POST", false);
            }
            if(hConn!=null){
                hConn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
            }else{
                urlConnection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
            }

            // The body must be fully written before getResponseCode, which sends the request.
            OutputStreamWriter out = new OutputStreamWriter((hConn==null?urlConnection:hConn).getOutputStream());
            out.write(params);
            out.flush();
            out.close();

            int responseCode = (hConn==null?urlConnection.getResponseCode():hConn.getResponseCode());

            if(!NPTApplication.logsDisabled)
                Log.d(LOG_TAG, "responseCode:===" + responseCode);


            // Only HTTP 200 counts as success; any other code, even another 2xx, becomes an error
            // message.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String server_response = "";
                StringBuilder sb = null;
                try {

                    bufferReader = new BufferedReader(new InputStreamReader((hConn==null?urlConnection.getInputStream():hConn.getInputStream())));
                    // Read Server Response

                    sb = new StringBuilder();
                    String line = "";

                    // Read Server Response
                    while ((line = bufferReader.readLine()) != null) {
                        // Each line gets "\n" back because readLine strips line endings.
                        sb.append(line + "\n");
                    }
                    server_response = sb.toString();

                    if(!NPTApplication.logsDisabled)
                        Log.d(LOG_TAG, "response:===" + server_response);

                    // Success needs a JSON body with a "result" field; its value is only logged,
                    // and a missing field or bad JSON yields an error message.
                    try {
                        JSONObject json = new JSONObject(server_response);
                        String jsonResult = json.getString("result");
                        if(!NPTApplication.logsDisabled)
                            Log.d(LOG_TAG, "result:===" + jsonResult);

                    } catch (Exception e) {
                        e.printStackTrace();
                        result = "Error Occured while reading server response.";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure while reading the body is reported with the same retry text as a
                    // connection failure.
                    result = "The feedback will be automatically sent once network is available.";

                } finally {
                    try {
                        bufferReader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // For example, code 503 gives "Network error, could not submit issue.
                // HTTP-503:Device might not be connected..."; 404 and 500 replace the detail text,
                // and 404 also shows a toast.
                String errStr = "HTTP-" + responseCode
                        + ":Device might not be connected to Internet or remote server is unreachable.";
                if (responseCode == 404) {
                    errStr = "HTTP-404:Requested resource not found";
                    Utils.showToast(getApplicationContext(), errStr);
                } else if (responseCode == 500) {
                    errStr = "HTTP-500:Something went wrong at server end";
                }
                result = "Network error, could not submit issue. " + errStr;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while opening, writing or reading, including an unreachable host, ends
            // here with the retry text.
            result = "The feedback will be automatically sent once network is available.";
        } finally {
            try {
                if(bufferReader!=null)
                bufferReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }
    /**
     * Opens the report list, then lets super finish this screen.
     */
    @Override
    public void onBackPressed() {
        Intent myIntent = new Intent(Activity_Result_Details.this, ActivityReportList.class);
        startActivity(myIntent);
        super.onBackPressed();
    }
    /**
     * Expects extras to be present, with "time" holding the date and the time separated by a
     * newline; str[0] is always shown as the date.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_details);
        initViews();
        Intent intent = getIntent();
        Bundle bundleArgs = intent.getExtras();
        String time = bundleArgs.getString("time");
        String[] str = time.split("\n");
        String operator = bundleArgs.getString("operator");
        String download = bundleArgs.getString("downlaod");
        String upload = bundleArgs.getString("upload");
        String avgLatency = bundleArgs.getString("avgLatency");
        String pLoss = bundleArgs.getString("pLoss");
        String lat = bundleArgs.getString("lat");
        String lon = bundleArgs.getString("lon");
        String rssi = bundleArgs.getString("rssi");
        String tech = bundleArgs.getString("tech");
        reportFileName = bundleArgs.getString("report_file_name");
        // set time values
        txtDate.setText(getString(R.string.datestr) + str[0]);
        // Without a time part, the measurements show dashes and lat, lon, rssi and tech are left
        // as laid out.
        if (str.length > 1) {
            txtTime.setText(getString(R.string.time) + str[1]);
            txtOperator.setText(operator);
            txtDownloadSpeed.setText(download);
            txtUpload.setText(upload);
            // A packet loss of "100" or "100.0" shows dashes for both loss and latency.
            if ((pLoss.equals("100") || pLoss.equals("100.0"))
                    && ((!download.equals("0") || !download.equals("0.0")) && (!upload.equals("0") || !upload.equals("0.0")))) {
                txtPacketLoss.setText("-");
                txtLatency.setText("-");
            } else {
                txtPacketLoss.setText(String.valueOf(pLoss));
                txtPacketLoss.setText(pLoss);

                // Latency is parsed as a float and truncated toward zero, so "23.7" displays as
                // 23.
                int l = (int) Float.valueOf(avgLatency).floatValue();
                txtLatency.setText("" + l);
            }
            txtLat.setText(getString(R.string.lat) + lat);
            txtLon.setText(getString(R.string.lon) + lon);
            // An empty rssi leaves the field blank instead of showing a bare " dBm".
            if (!rssi.isEmpty()) {
                txtRssi.setText(rssi + " dBm");
            } else {
                txtRssi.setText("");
            }
            txtTech.setText(tech);
        } else {
            txtOperator.setText("-");
            txtDownloadSpeed.setText("-");
            txtUpload.setText("-");
            txtPacketLoss.setText("-");
            txtLatency.setText("-");
        }
        btnTestAgain.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(Activity_Result_Details.this,
                        MainActivity.class);
                startActivity(myIntent);

            }
        });

        // The report is queued before anything is sent, so a tap while offline still keeps it for
        // a later attempt.
        btnSendToTrai.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                submitReport();

            }
        });

        imgResults.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent myIntent = new Intent(Activity_Result_Details.this,
                        ActivityReportList.class);
                startActivity(myIntent);
            }
        });

        imgMainScreen.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(Activity_Result_Details.this,
                        MainActivity.class);
                startActivity(myIntent);

            }
        });

        imgAbout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(Activity_Result_Details.this,
                        ActivityAbout.class);
                startActivity(myIntent);
            }
        });

        findViewById(R.id.img_map).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(Activity_Result_Details.this,
                        OperatorDetailsMaps.class);
                startActivity(myIntent);
            }
        });

    }

}
