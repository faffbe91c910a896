/*
 * Shows the result of the most recent speed test and sends results to remote servers. onCreate
 * binds the views, optionally starts UploadReportTask, then calls loadLastReport, which hands the
 * session's CSV to readReportCsv; the string fields it fills are then formatted into the views.
 * UploadReportTask zips each report folder that lacks an upload.txt marker and posts it as
 * multipart form data, writing the marker once the last configured server returns 200. The send
 * button queues a URL-encoded record in preferences through saveResultArray, and a worker thread
 * drains the queue newest-first through postResult. The worker reports back only through
 * showThanksDialog, which posts its work to the UI thread.
 */
package com.ixnebex.myspeed.ui;

import static com.ixnebex.myspeed.common.NPTApplication.appDataDir;
import static com.ixnebex.myspeed.common.NPTApplication.logsDisabled;
import static com.ixnebex.myspeed.common.NPTApplication.useExternalStorage;
import static com.ixnebex.myspeed.common.ServerUrls.httpPrefix;
import static com.ixnebex.myspeed.common.ServerUrls.httpsPrefix;
import static com.ixnebex.myspeed.common.ServerUrls.httpsPrefixAlt;
import static com.ixnebex.myspeed.common.ServerUrls.logUploadUrl;
import static com.ixnebex.myspeed.common.ServerUrls.markSentUrl;
import static com.ixnebex.myspeed.common.ServerUrls.pendingValue;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.opencsv.CSVReader;
import com.ixnebex.myspeed.R;
import com.ixnebex.myspeed.common.Utils;
import com.ixnebex.myspeed.common.ZipUtils;
import com.ixnebex.myspeed.services.ScriptRunnerService;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Shows result of last speed test.
 */
public class ActivityLastResult extends AppCompatActivity {

    /**
     * The speed, latency and loss fields start at "0" because onCreate treats all four still being
     * "0" as "no result"; readReportCsv replaces them with CSV text, and the speeds are converted
     * to Mbps.
     */
    private String latency = "0";
    private String packetLoss = "0";
    private String downloadSpeed = "0";
    private String uploadSpeed = "0";
    /**
     * Operator, technology and RSSI start empty; an empty rssi leaves the RSSI view blank instead
     * of showing " dBm".
     */
    private String operatorName = "";
    private String techName = "";
    private String rssi = "";
    /**
     * dateTime holds the date and the time separated by "\n", which onCreate splits apart again;
     * all three fields stay empty when no upload row is read.
     */
    String latitude = "";
    String longitude = "";
    String dateTime = "";
    private TextView operatorText;
    private TextView techText;
    private TextView rssiText;
    private TextView downloadSpeedText;
    private TextView uploadSpeedText;
    private TextView latencyText;
    private TextView packetLossText;
    private Button testAgainButton;
    private Button sendToTraiButton;
    /**
     * Set by the first back press so that only a second press reaches super.onBackPressed().
     */
    private boolean exitPending = false;
    /**
     * Used for every preference call, including the calls made from the worker thread in
     * sendReportToTrai.
     */
    private Context ctx = this;
    /**
     * Name of the session folder taken from the report path in loadLastReport; saveResultArray
     * sends it as the "filename" parameter.
     */
    private String reportFolder = "";
    /**
     * Taken from the "upload_data" intent extra; when true, onCreate starts the report upload and
     * loadLastReport broadcasts a widget refresh.
     */
    private boolean isAutoUpload = false;

    /**
     * Utility method to append key-value pair as URL parameter to given URL
     * 
     * @param val
     *        URL string
     * @param key
     *        name of parameter
     * @param value
     *        value of parameter
     * @throws UnsupportedEncodingException
     */
    private String appendParam(String val, String key, String value) throws UnsupportedEncodingException {
        // With a null val the result is just "key=value"; otherwise the new pair is joined with
        // "&". Both parts are URL-encoded as UTF-8, so appendParam("a=1", "b", "x y") returns
        // "a=1&b=x+y".
        String tmpStr = "";
        if (val != null) {
            tmpStr += val + "&";
        }
        tmpStr += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
        return tmpStr;
    }

    /**
     * Alert dialog to show device not connected to Internet
     */
    private void showNoInternetDialog(String diagMsg) {
        // Logging in this class runs only when logsDisabled is false.
        if (!logsDisabled) {
            Log.d("ActivityLastResult", "displayErrorInternetNotPresentDialog++");
        }
        // The dialog is not cancelable, so only the OK button closes it.
        new AlertDialog.Builder(this).setTitle("Data connection unavailable").setCancelable(false).setMessage(diagMsg)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * Spinner shared by showProgress and showThanksDialog; UploadReportTask declares its own
     * dialog of the same name, which hides this one inside the task.
     */
    private ProgressDialog progressDialog;

    /**
     * Creates the dialog once and reuses it, so a second call only changes the message and does
     * not stack a second spinner; any exception from showing it is swallowed.
     */
    private void showProgress(String message) {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(message);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (final Exception e) {
            if (!logsDisabled) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the current test result to TRAI Server
     */
    private void sendReportToTrai() {
        // The spinner is shown on the UI thread before the worker starts; the worker never
        // dismisses it directly, which happens inside showThanksDialog.
        showProgress(getString(R.string.wait_while_submitting_report));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Save the result to be uploaded
                saveResultArray();
                // Get number of results to be uploaded
                int resultSize = Utils.getIntPref(ctx, "resultArraySize", 0);
                // If network is available, send all results
                String ret = null;
                // Drains the queue from the highest index down. A posted or empty entry is removed
                // and the size shrinks to i; a failed post breaks out first, so that entry and all
                // lower ones stay queued. Example: size 3 and index 1 fails, so index 2 is
                // removed, the size becomes 2, and entries 0 and 1 wait for the next attempt.
                if (Utils.isNetworkAvailable(ActivityLastResult.this)) {
                    for (int i = resultSize - 1; i >= 0; i--) {
                        String result = Utils.getStringPref(ctx, "resultArray_" + i, null);
                        if (result != null) {
                            ret = postResult(result);
                            if (ret != null) {
                                break;
                            }
                        }
                        // Reached only when the post succeeded or the slot was empty, because a
                        // failure leaves the loop through break before this removal.
                        Utils.removePref(ctx, "resultArray_" + i);
                        Utils.setIntPref(ctx, "resultArraySize", i);
                    }
                } else {
                    // Without a network nothing is posted, and the record that saveResultArray
                    // just queued stays in preferences.
                    ret = getString(R.string.result_will_be_auto_sent);
                }
                // If result successfully sent
                if (ret == null) {
                    // A null ret means every queued entry was accepted, so only the thank-you text
                    // is shown with an empty title.
                    showThanksDialog("", getString(R.string.thanks));
                } else {
                    // Whatever message postResult returned is replaced by the generic auto-send
                    // text, so the specific error is not shown to the user.
                    ret = getString(R.string.result_will_be_auto_sent);
                    showThanksDialog(getString(R.string.thanks), ret);
                }
            }
        }).start();
    }

    /**
     * Loads last speed test data
     */
    private void loadLastReport() {
        // The session id comes from the "last_session_id" preference, and the report is expected
        // in that session's folder under TRAI/Reports.
        final String sessionId = Utils.getStringPref(ctx, "last_session_id", "");
        String dir = appDataDir + "/" + "TRAI/Reports/" + sessionId;

        try {
            // Read the CSV file stored and populate the data for UI
            final File reportCSV = new File(dir + "/testReport.csv");
            // The folder name is the text between "Reports/" and the last "/", so
            // ".../TRAI/Reports/abc123/testReport.csv" gives "abc123"; a failure here is caught
            // below, and the CSV is then not read.
            reportFolder = reportCSV.getAbsolutePath();
            reportFolder = reportFolder.substring(reportFolder.indexOf("Reports/") + 8,
                            reportFolder.lastIndexOf("/"));
            // A missing CSV leaves every field at its default, which later sends onCreate to the
            // no-results screen.
            if (reportCSV.exists()) {
                readReportCsv(reportCSV.getAbsolutePath());
            }
        } catch (final Exception e) {
            if (!logsDisabled) {
                e.printStackTrace();
            }

        }
        // Sends ACTION_APPWIDGET_UPDATE with the ids of every SimpleWidgetProvider widget, after
        // readReportCsv has stored the latest speeds in preferences.
        if (isAutoUpload) {
            Intent intent = new Intent(this, SimpleWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int ids[] = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, SimpleWidgetProvider.class));
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            sendBroadcast(intent);
        }
    }

    /**
     * The network operator string is split after its first three digits, so "40445" gives {404,
     * 45}. An empty string or any exception leaves the entries that were not yet parsed at 0.
     */
    private int[] getMccMnc() {
        TelephonyManager tel = null;
        int mcc_mnc[] = {0, 0};

        try {
            tel = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = tel.getNetworkOperator();
            if (!networkOperator.isEmpty()) {
                mcc_mnc[0] = Integer.parseInt(networkOperator.substring(0, 3));
                mcc_mnc[1] = Integer.parseInt(networkOperator.substring(3));
            }
        } catch (Exception ex) {
            if (!logsDisabled) {
                Log.e("ActivityLastResult", "mcc_mnc error");
            }
        }
        return mcc_mnc;
    }

    /**
     * Initializes UI components and binds to variables
     */
    private void bindViews() {
        // Must run after setContentView in onCreate, because every findViewById below needs the
        // inflated layout.
        getSupportActionBar().setTitle(getString(R.string.your_result));

        operatorText = findViewById(R.id.txt_operator);
        techText = findViewById(R.id.txt_tech);
        rssiText = findViewById(R.id.txt_rssi);
        // These three image fields are declared further down, next to onBackPressed.
        aboutImage = findViewById(R.id.img_about);
        mainScreenImage = findViewById(R.id.img_main_screen);
        resultsImage = findViewById(R.id.img_results);
        downloadSpeedText = findViewById(R.id.txt_value_download_speed);
        uploadSpeedText = findViewById(R.id.txt_value_upload);
        latencyText = findViewById(R.id.txt_value_latency);
        packetLossText = findViewById(R.id.txt_value_packet_loss);
        testAgainButton = findViewById(R.id.btn_test_again);
        sendToTraiButton = findViewById(R.id.btn_send_to_trai);
    }

    /**
     * Loads the latest data from the stored test report CSV
     */
    private void readReportCsv(String reportFilePath) {
        // Each matching row overwrites the fields from earlier rows, so the last download row and
        // the last upload row in the file win.
        try {
            @SuppressWarnings("deprecation")
            final CSVReader reader = new CSVReader(new InputStreamReader(new FileInputStream(reportFilePath)));
            String[] values = null;
            // Reading stops at end of file or at the first row with fewer than 20 columns; any
            // rows after a short row are never read.
            while ((values = reader.readNext()) != null && values.length >= 20) {
                // Each row is either a download row, an upload row or neither
                boolean uploadSpeedFound = false;
                boolean downloadSpeedFound = false;

                // The row type comes from columns 17 and 18: "15" with "3" marks a download row
                // and "16" with "3" marks an upload row, and either way the speed is in column 20.
                if (values[17].equalsIgnoreCase("15")) {
                    if (values[18].equalsIgnoreCase("3")) {
                        downloadSpeed = values[20];
                        downloadSpeedFound = true;
                    }
                } else if (values[17].equalsIgnoreCase("16")) {
                    if (values[18].equalsIgnoreCase("3")) {
                        uploadSpeed = values[20];
                        uploadSpeedFound = true;
                    }
                }

                // Upload rows also carry latency, packet loss, network details, location and time,
                // so these fields are filled only from upload rows.
                if (uploadSpeedFound) {
                    /**
                     * Converting upload speed to Mbps as got from CSV in kbps
                     */
                    String updSpeed = "";
                    try {
                        // Divides by 1000, so "12345" becomes "12.345". If parsing fails the speed
                        // falls back to "0", and latency and loss keep the values from earlier
                        // rows because they are assigned only after the division.
                        float tempMbps = Float.valueOf(uploadSpeed);
                        tempMbps = tempMbps / 1000;
                        updSpeed += tempMbps;
                        uploadSpeed = updSpeed;
                        latency = values[21];
                        packetLoss = values[22];
                    } catch (Exception ex) {
                        if (!logsDisabled) {
                            ex.printStackTrace();
                        }
                        uploadSpeed = "0";
                    }
                    // The value passed through Utils.round(1, ...) is stored as
                    // "last_upload_Speed"; this runs after the try, so it always sees a parseable
                    // string.
                    float roundedUpload = Utils.round(1, Float.valueOf(uploadSpeed));
                    Utils.setStringPref(ctx, "last_upload_Speed", String.valueOf(roundedUpload));
                    /**
                     * get the RSSI value
                     */

                    if (values[5].equalsIgnoreCase("WiFi")) {
                        operatorName = "WiFi";
                        techName = values[24];
                        rssi = values[27];

                    } else {
                        final String tempOperatorName = values[29];
                        if (tempOperatorName.isEmpty()) {
                            operatorName = "Operator";
                        } else {
                            operatorName = tempOperatorName;
                        }
                        techName = values[7];
                        rssi = values[14];
                    }
                    // Columns 0 and 1 are latitude and longitude. The timestamp in column 4 is
                    // reformatted and split on spaces, with token 0 as the date and tokens 1 and 2
                    // as the time, so the formatted text needs at least three space-separated
                    // parts.
                    latitude = values[0];
                    longitude = values[1];
                    String[] dateTimeArray = Utils.formatDateTime(Utils.parseDateTime(values[4])).split(" ");
                    this.dateTime = dateTimeArray[0];
                    this.dateTime = this.dateTime + "\n" + dateTimeArray[1] + " " + dateTimeArray[2];
                }
                // A download row is converted the same way and stored as "last_download_Speed".
                if (downloadSpeedFound) {
                    String dwSpeed = "";
                    try {
                        float tempMbps = Float.valueOf(downloadSpeed);
                        tempMbps = tempMbps / 1000;
                        dwSpeed += tempMbps;
                        downloadSpeed = dwSpeed;
                    } catch (Exception ex) {
                        if (!logsDisabled) {
                            ex.printStackTrace();
                        }
                        downloadSpeed = "0";
                    }
                    float roundedDownload = Utils.round(1, Float.valueOf(downloadSpeed));
                    Utils.setStringPref(ctx, "last_download_Speed", String.valueOf(roundedDownload));

                    // Resets the stored upload speed whenever a download row is read. An upload
                    // row that comes later in the file stores its own value again, while one that
                    // came earlier is cleared.
                    Utils.setStringPref(ctx, "last_upload_Speed", "0");
                }

            }
            // Reached only when the loop ends normally; an IOException skips the close and goes to
            // the handler below.
            reader.close();
        } catch (final IOException e) {
            if (!logsDisabled) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Dialog shown after data is submitted to TRAI server
     */
    private void showThanksDialog(String title, String body) {

        final String titleStr = title;
        final String bodyStr = body;

        // Called from the worker thread in sendReportToTrai, so all dialog work is posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @SuppressLint("InflateParams")
            @Override
            public void run() {
                // When the activity is finishing nothing is done, including dismissing the
                // progress spinner.
                if (ActivityLastResult.this != null && !ActivityLastResult.this.isFinishing()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    final Dialog dialog = new Dialog(ActivityLastResult.this);
                    // The no-title feature has to be requested before setContentView adds content
                    // to the dialog's window.
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setContentView(ActivityLastResult.this.getLayoutInflater().inflate(R.layout.thanks_dialog, null));

                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    final TextView dialogText = dialog.findViewById(R.id.txt_dialog_msg);
                    final TextView dialogHeader = dialog.findViewById(R.id.txt_dialog_header);

                    dialogHeader.setText(titleStr);
                    dialogText.setText(bodyStr);
                    ((LinearLayout) dialogText.getParent()).setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    });
                    // The dialog closes on a tap on the message's parent layout, on cancel, or on
                    // its own after 15000 ms through a Handler created on the UI thread.
                    dialog.show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            } catch (final Exception e) {

                            }
                        }
                    }, 15000);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface di) {
                            if (di != null) {
                                di.dismiss();
                            }
                        }
                    });

                }
            }
        });

    }

    /**
     * Upload previous reports created
     */
    private void uploadPendingReports() {
        // The list is seeded with the current ScriptRunnerService session, which doInBackground
        // treats as entry 0. That session is uploaded without the upload.txt check, and
        // collectReportFolders appends the other folders.
        ArrayList<String> lastReportName = new ArrayList<>();
        lastReportName.add(ScriptRunnerService.sessionId);
        new UploadReportTask(lastReportName).execute();
    }

    /*
    UPLOAD RESULT TASK START
     */
    private class UploadReportTask extends AsyncTask<Void, Void, String> {

        /**
         * Names of the report folders to upload; index 0 is the current session, and
         * collectReportFolders appends to this same list.
         */
        ArrayList<String> reportNames = null;
        /**
         * The task's own dialog, created in onPreExecute and dismissed in onProgressUpdate; it is
         * separate from the activity's spinner.
         */
        ProgressDialog progressDialog = null;
        /**
         * Set in onPreExecute when no network is available, which makes doInBackground do nothing.
         */
        boolean skipUpload = false;

        public UploadReportTask(ArrayList<String> reportNames) {
            this.reportNames = reportNames;
        }

        /**
         * Adds every entry under TRAI/Reports except the current session (compared ignoring case)
         * for which isReportUploaded returns false.
         */
        private void collectReportFolders(String sessionId) {
            final String baseDir = appDataDir + "/TRAI/Reports/";
            File reportDir = new File(baseDir);
            for (File f : reportDir.listFiles()) {
                if (!f.getName().equalsIgnoreCase(sessionId) && !isReportUploaded(f)) {
                    reportNames.add(f.getName());
                }
            }
        }

        /**
         * An upload.txt file containing "1" marks the folder as uploaded, which isReportUploaded
         * checks on later runs.
         */
        private void writeUploadMarker(String reportFolder) {
            String reportFilePath = reportFolder + "/upload.txt";
            File reportFile = new File(reportFilePath);
            FileWriter fWriter = null;
            try {
                fWriter = new FileWriter(reportFile);
                fWriter.write("1");
                fWriter.flush();
            } catch (Exception e) {
                if (!logsDisabled) {
                    e.printStackTrace();
                }
            } finally {
                if (fWriter != null) {
                    try {
                        fWriter.close();
                    } catch (IOException e) {
                        if (!logsDisabled) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * list() returns null for anything that is not a readable directory. Such an entry,
         * including the .zip files that uploadAllReports leaves beside the folders, is deleted and
         * reported as uploaded so that it is skipped.
         */
        private boolean isReportUploaded(File reportDir) {
            if (reportDir.list() == null) {
                reportDir.delete();
                return true;
            }
            String[] fNames = reportDir.list();
            for (String n : fNames) {
                if (n.equalsIgnoreCase("upload.txt")) {
                    return true;
                }
            }
            return false;
        }

        /**
         * For each name, zips the folder into a sibling .zip and uploads it to the primary server,
         * then to the second server when one is set. Only the upload flagged as last can write the
         * marker. A zip failure is only logged, and uploadFile then finds no file; the method
         * always returns true.
         */
        private boolean uploadAllReports() {
            for (String sessionName : reportNames) {
                String destPath = appDataDir + "/TRAI/Reports/";

                final String sourcePath = destPath + "/" + sessionName;
                final String zipPath = destPath + "/" + sessionName + ".zip";
                try {
                    ZipUtils.zipFolder(sourcePath, zipPath);
                    if (!logsDisabled) {
                        Log.d("ActivityLastResult", "zipping done");
                    }
                } catch (final Exception e) {
                    if (!logsDisabled) {
                        e.printStackTrace();
                    }

                }
                // The "log_server" preference overrides logUploadUrl when it is not empty.
                String upLoadServerUri = Utils.getStringPref(ActivityLastResult.this, "log_server", "");
                if (upLoadServerUri.isEmpty()) {
                    upLoadServerUri = logUploadUrl;
                }

                final String secondServerUri = Utils.getStringPref(ActivityLastResult.this, "log_server1", "");
                boolean lastUploaded = false;
                // When no distinct second server is configured, the primary upload is the last one
                // and writes the marker; otherwise only the second upload does.
                if (secondServerUri.isEmpty()
                                || (secondServerUri != null && secondServerUri.equalsIgnoreCase(upLoadServerUri))) {
                    lastUploaded = true;
                }
                if (!logsDisabled) {
                    Log.d("ActivityLastResult", "lastUploaded=" + lastUploaded);
                }

                if (!logsDisabled) {
                    Log.d("ActivityLastResult", "uploadFilePHP URL upLoadServerUri=" + upLoadServerUri);
                }

                uploadFile(zipPath, upLoadServerUri, lastUploaded);

                if (!lastUploaded) {
                    if (!logsDisabled) {
                        Log.d("ActivityLastResult", "uploadFilePHP URL upLoadServerUri1=" + secondServerUri);
                    }

                    uploadFile(zipPath, secondServerUri, true);
                }

            }
            return true;
        }

        /**
         * Returns true only when the server answers 200 and its body can be read; a missing file,
         * a non-200 code or any exception returns false.
         */
        private boolean uploadFile(String sourceFileUri, String serverUri, boolean isLast) {
            if (!logsDisabled) {
                Log.d("ActivityLastResult", "uploadFilePHP++ to server" + serverUri);
            }
            final File sourceFile = new File(sourceFileUri);
            File reportFile = new File(sourceFileUri);
            if (useExternalStorage) {
                Utils.prepareFileForUpload(reportFile);
            }
            // Any httpPrefix in the server address is replaced by httpsPrefixAlt, and the check on
            // httpsPrefixAlt below then chooses between an HTTPS and a plain HTTP connection.
            String upLoadServerUri = serverUri.replace(httpPrefix, httpsPrefixAlt);

            HttpsURLConnection httpsUrlConnection = null;
            HttpURLConnection httpUrlConnection = null;

            String token = "";
            // Maximum number of bytes read from the file per pass -- 1MB
            int maxFileSize = 1 * 1024 * 1024;

            final String lineEnd = "\r\n";
            final String twoHyphens = "--";
            final String boundary = "*****";

            FileInputStream fileInputStream = null;
            DataOutputStream outputStream = null;
            int bytesRead;
            int bytesAvailable;
            int bufferSize;
            byte[] buffer;
            boolean uploaded = false;

            if (reportFile.exists()) {

                if (!logsDisabled) {
                    Log.d("ActivityLastResult", "uploadFilePHP upLoadfile exist" + sourceFileUri);
                }
                // The query carries the file name, the current time in milliseconds and a debug
                // flag; the key is generated only after the query is appended, so it covers the
                // full URL.
                upLoadServerUri += "?fn=" + reportFile.getName() + "&tm=" + System.currentTimeMillis() + "&debug=true";
                token = Utils.generateKey(upLoadServerUri);

                try {

                    fileInputStream = new FileInputStream(sourceFile);
                    // Validates the upload URL
                    new URL(upLoadServerUri);

                    // Both branches set the same multipart headers; only the connection type
                    // differs.
                    if (!upLoadServerUri.startsWith(httpsPrefixAlt)) {
                        // Open a HTTP connection to the URL
                        httpUrlConnection = Utils.openHttpConnection(upLoadServerUri, "POST", false);
                        httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
                        httpUrlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
                        httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                        httpUrlConnection.setRequestProperty("logFile", sourceFileUri);

                        outputStream = new DataOutputStream(httpUrlConnection.getOutputStream());
                        if (!logsDisabled) {
                            Log.d("ActivityLastResult", "HTTP IN upload " + httpUrlConnection.toString());
                        }
                    } else {
                        httpsUrlConnection = Utils.openHttpsConnection(ActivityLastResult.this, upLoadServerUri, "POST", false);
                        httpsUrlConnection.setRequestProperty("Connection", "Keep-Alive");
                        httpsUrlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
                        httpsUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                        httpsUrlConnection.setRequestProperty("logFile", sourceFileUri);

                        outputStream = new DataOutputStream(httpsUrlConnection.getOutputStream());

                        if (!logsDisabled) {
                            Log.d("ActivityLastResult", "HTTPS IN upload " + httpsUrlConnection.toString());
                        }
                    }
                    // simpleQuery repeats the text of the parts written below and is used only for
                    // the log line, where the key is masked.
                    String simpleQuery = twoHyphens + boundary + lineEnd;
                    simpleQuery += "Content-Disposition: form-data; name=key" + lineEnd;
                    simpleQuery += lineEnd;
                    simpleQuery += token + lineEnd;
                    simpleQuery += twoHyphens + boundary + twoHyphens + lineEnd;
                    simpleQuery += twoHyphens + boundary + lineEnd;
                    simpleQuery += "Content-Disposition: form-data; name=req" + lineEnd;
                    simpleQuery += lineEnd;
                    simpleQuery += "log_upload" + lineEnd;
                    simpleQuery += twoHyphens + boundary + twoHyphens + lineEnd;

                    String nPath = sourceFileUri;
                    int mcc_mnc[] = getMccMnc();

                    simpleQuery += "Content-Disposition: form-data; name=mcc" + lineEnd;
                    simpleQuery += lineEnd;
                    simpleQuery += String.valueOf(mcc_mnc[0]) + lineEnd;
                    simpleQuery += twoHyphens + boundary + twoHyphens + lineEnd;
                    simpleQuery += "Content-Disposition: form-data; name=mnc" + lineEnd;
                    simpleQuery += lineEnd;
                    simpleQuery += String.valueOf(mcc_mnc[1]) + lineEnd;
                    simpleQuery += twoHyphens + boundary + lineEnd;
                    simpleQuery += "Content-Disposition: form-data; name=logFile;filename=" + nPath + lineEnd;
                    simpleQuery += lineEnd;
                    if (!logsDisabled) {
                        // The key token is masked in the log
                        Log.i("ActivityLastResult", "Query:" + ((token == null || token.isEmpty()) ? simpleQuery
                                        : simpleQuery.replace(token, "****")));
                    }

                    // The parts are sent in this order: key, req=log_upload, mcc, mnc, and finally
                    // the logFile header followed by the zip bytes.
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    outputStream.writeBytes("Content-Disposition: form-data; name=key" + lineEnd);
                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes(token);
                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    outputStream.writeBytes("Content-Disposition: form-data; name=req" + lineEnd);
                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes("log_upload");
                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                    // The MCC and MNC are read again for the request body rather than reusing the
                    // values used for the log text.
                    mcc_mnc = getMccMnc();
                    outputStream.writeBytes("Content-Disposition: form-data; name=mcc" + lineEnd);
                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes(String.valueOf(mcc_mnc[0]));
                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                    outputStream.writeBytes("Content-Disposition: form-data; name=mnc" + lineEnd);
                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes(String.valueOf(mcc_mnc[1]));
                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);

                    outputStream.writeBytes("Content-Disposition: form-data; name=logFile;filename=" + nPath + lineEnd);
                    outputStream.writeBytes(lineEnd);

                    // available() is used as the remaining size, and each chunk is capped at 1 MB.
                    // Example: a 2.5 MB file is sent as 1 MB, 1 MB and 0.5 MB; after that
                    // bufferSize is 0, read returns 0, and the loop ends.
                    bytesAvailable = fileInputStream.available();

                    bufferSize = Math.min(bytesAvailable, maxFileSize);
                    buffer = new byte[bufferSize];

                    // read file and write it into form...
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                    while (bytesRead > 0) {

                        outputStream.write(buffer, 0, bufferSize);

                        bytesAvailable = fileInputStream.available();

                        bufferSize = Math.min(bytesAvailable, maxFileSize);

                        bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                    }

                    // send multipart form data necesssary after file data...
                    outputStream.writeBytes(lineEnd);
                    String rsp = null;
                    outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                    // Responses from the server (code and message)
                    final int responseCode = ((httpsUrlConnection == null) ? httpUrlConnection.getResponseCode()
                                    : httpsUrlConnection.getResponseCode());
                    final String serverResponseMessage = ((httpsUrlConnection == null) ? httpUrlConnection.getResponseMessage() : httpsUrlConnection.getResponseMessage());
                    if (!logsDisabled) {
                        Log.i("ActivityLastResult", "HTTP Response is : " + serverResponseMessage + ": " + responseCode);
                    }

                    if (!logsDisabled) {
                        Log.d("ActivityLastResult", serverResponseMessage);
                    }

                    // Only HTTP 200 counts as an upload; any other code is logged, and the result
                    // stays false.
                    if (responseCode == 200) {
                        try {
                            final BufferedReader rd = new BufferedReader(new InputStreamReader(((httpsUrlConnection == null)
                                            ? httpUrlConnection.getInputStream() : httpsUrlConnection.getInputStream())));

                            String line;
                            StringBuilder sb = new StringBuilder();
                            while ((line = rd.readLine()) != null) {
                                sb.append(line);
                            }
                            rsp = sb.toString();
                            if (!logsDisabled) {
                                Log.d("ActivityLastResult", rsp);
                            }
                            if (isLast) {
                                // Dropping the four characters of ".zip" turns the archive path
                                // back into its folder path, so ".../abc.zip" marks ".../abc".
                                writeUploadMarker(reportFile.getPath().substring(0, (reportFile.getPath().length() - 4)));
                            }
                            uploaded = true;

                        } catch (final java.io.IOException e) {
                            // The response could not be read; the upload counts as failed
                        }

                    } else {
                        if (!logsDisabled) {
                            Log.d("ActivityLastResult", serverResponseMessage);
                        }
                    }

                    // close the streams
                    fileInputStream.close();
                    outputStream.flush();
                    outputStream.close();

                } catch (final MalformedURLException ex) {
                    ex.toString();
                    if (!logsDisabled) {
                        ex.printStackTrace();
                    }
                } catch (final Exception e) {
                    e.toString();
                    if (!logsDisabled) {
                        e.printStackTrace();
                    }
                }

            } else {
                if (!logsDisabled) {
                    Log.d("ActivityLastResult", "uploadFilePHP upLoadfile NOT exist" + sourceFileUri);
                }
            }

            if (!logsDisabled) {
                Log.d("ActivityLastResult", "uploadFilePHP-- to server" + upLoadServerUri);
            }

            return uploaded;

        }

        /**
         * Collects the older folders and uploads them all; publishProgress is then used only so
         * that the dialog can be dismissed on the UI thread. The result is always null.
         */
        @Override
        protected String doInBackground(Void... params) {
            if (!skipUpload && reportNames != null) {
                collectReportFolders(reportNames.get(0));

                if (uploadAllReports()) {

                    publishProgress();
                }
            }

            return null;
        }

        /**
         * Runs on the UI thread after publishProgress and closes the task's dialog if it is
         * showing.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            super.onProgressUpdate(values);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        /**
         * Runs on the UI thread before doInBackground, so the network check there decides whether
         * any upload happens at all.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ActivityLastResult.this);
            progressDialog.setTitle("Wait...");
            progressDialog.setMessage("Uploading Reports...");
            if (!Utils.isNetworkAvailable(ActivityLastResult.this)) {
                skipUpload = true;
                showNoInternetDialog(getString(R.string.cant_upload_report_no_internt));
            }
        }
    }

    /*
    UPLOAD RESULT TASK END
     */

    /**
     * Saves the current result as pending for upload
     */
    protected void saveResultArray() {

        // Builds "key=<pendingValue>&filename=<reportFolder>", URL-encoded, where postResult later
        // replaces the pending value with a generated key. If encoding fails, data stays null, and
        // sendReportToTrai skips null slots.
        String data = null;

        try {
            data = appendParam(null, "key", pendingValue);
            data = appendParam(data, "filename", reportFolder);
        } catch (final UnsupportedEncodingException e) {
            if (!logsDisabled) {
                e.printStackTrace();
            }
        }
        if (!logsDisabled) {
            Log.d("ActivityLastResult", "data=" + data);
        }

        // Appends the record at the current size and then grows the size, so a size of 2 stores
        // "resultArray_2" and becomes 3.
        final int size = Utils.getIntPref(ctx, "resultArraySize", 0);
        Utils.setStringPref(ctx, "resultArray_" + size, data);
        Utils.setIntPref(ctx, "resultArraySize", size + 1);
    }

    /**
     * Press back twice to exit the application
     */
    @Override
    public void onBackPressed() {
        // The first press only shows a toast and sets the flag; the second press falls through to
        // the normal back behaviour.
        if (!exitPending) {
            Utils.showToast(this, getString(R.string.back_again_to_exit));
            exitPending = true;
            return;
        }
        super.onBackPressed();
    }

    /**
     * Bound in bindViews and given their click listeners in onCreate.
     */
    private ImageView aboutImage;
    private ImageView resultsImage;
    private ImageView mainScreenImage;

    /**
     * Activity creation callback
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // bindViews must follow setContentView, and every click listener below needs the views
        // that it binds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_last_result);
        bindViews();
        // If download, upload and all pings failed, show no internet alert
        if (Utils.getBooleanPref(this, "zero_dl_speed", false)
                        && Utils.getBooleanPref(this, "zero_ul_speed", false)
                        && Utils.getBooleanPref(this, "all_pings_failed", false)) {
            showNoInternetDialog(getString(R.string.no_internet));
        }
        // The upload starts here, before loadLastReport runs, so it does not depend on the fields
        // being filled.
        if (getIntent().hasExtra("upload_data")) {
            isAutoUpload = getIntent().getExtras().getBoolean("upload_data");
            if (isAutoUpload) {
                uploadPendingReports();
            }
        }


        // Upon click of results image, navigate to results screen
        resultsImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityLastResult.this, com.ixnebex.myspeed.ui.ActivityReportList.class);
                startActivity(intent);
            }
        });

        mainScreenImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityLastResult.this, com.ixnebex.myspeed.ui.MainActivity.class);
                startActivity(intent);
            }
        });

        // Upon click of about image, navigate to about screen
        aboutImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityLastResult.this, ActivityAbout.class);
                startActivity(intent);
            }
        });

        // Upon click of map image, navigate to operator map screen
        findViewById(R.id.img_map).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityLastResult.this, OperatorDetailsMaps.class);
                startActivity(intent);
            }
        });

        // The send button queues the current result and drains the queue on a worker thread.
        sendToTraiButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReportToTrai();
            }
        });

        testAgainButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(ActivityLastResult.this, com.ixnebex.myspeed.ui.MainActivity.class);
                startActivity(intent);
            }
        });

        // Everything below reads the fields that loadLastReport fills, so this call has to come
        // first.
        loadLastReport();
        /*
        If the latest report contains all zeroes/empty, show no result screen
         */
        if ((latency.equals("0") && packetLoss.equals("0") && downloadSpeed.equals("0") && uploadSpeed.equals("0"))) {
            // All four values still "0" means no usable rows were read; the no-results screen is
            // started, but this screen is still filled in below.
            Intent intent = new Intent(this, ActivityNoResults.class);
            intent.putExtra("from_report", false);
            startActivity(intent);
        }
        // When packet loss reads 100 while both speeds are nonzero, loss and latency show "-".
        if ((packetLoss.equals("100") || packetLoss.equals("100.0"))
                        && !(downloadSpeed.equals("0") || downloadSpeed.equals("0.0"))
                        && !(uploadSpeed.equals("0") || uploadSpeed.equals("0.0"))) {
            // Both loss and latency show "-" in this case, and the latency text is not converted.
            packetLossText.setText("-");

            latencyText.setText("-");
        } else {
            packetLossText.setText(packetLoss);

            // Latency is truncated to a whole number, so "23.7" is shown as "23".
            int avgLatency = 0;

            avgLatency = (int) Float.valueOf(latency).floatValue();

            latency = "" + avgLatency;
            latencyText.setText(latency);
        }

        // Speeds that cannot be parsed stay 0 for the check below.
        float dSpeed = 0, uSpeed = 0;
        try {
            dSpeed = Float.valueOf(downloadSpeed);
        } catch (Exception ex) {
            if (!logsDisabled) {
                ex.printStackTrace();
            }
        }
        try {
            uSpeed = Float.valueOf(uploadSpeed);
        } catch (Exception ex) {
            if (!logsDisabled) {
                ex.printStackTrace();
            }
        }
        // When every ping failed but either speed is above 0.005, latency and loss show "NA" and
        // replace the values set above.
        if ((dSpeed > .005 || uSpeed > .005) && Utils.getBooleanPref(this, "all_pings_failed", false)) {
            latencyText.setText("NA");
            packetLossText.setText("NA");
        }
        if (!dateTime.isEmpty()) {

            // Splits the "date\ntime" text built in readReportCsv into the date and time views.
            String dTime[] = dateTime.split("\n");
            ((TextView) findViewById(R.id.txt_result_details_date)).setText(getString(R.string.datestr) + dTime[0]);
            ((TextView) findViewById(R.id.txt_result_details_time)).setText(getString(R.string.time) + dTime[1]);
        }
        if (!latitude.isEmpty()) {
            ((TextView) findViewById(R.id.txt_result_details_lat)).setText(getString(R.string.lat) + latitude);
        }
        if (!longitude.isEmpty()) {
            ((TextView) findViewById(R.id.txt_result_details_lon)).setText(getString(R.string.lon) + longitude);
        }

        // Speeds are shown with at most two fraction digits, so 12.3456 is shown as "12.35", using
        // the default locale's separators.
        final DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);

        uploadSpeed = df.format(Float.valueOf(uploadSpeed));
        uploadSpeedText.setText(uploadSpeed);
        downloadSpeed = df.format(Float.valueOf(downloadSpeed));
        downloadSpeedText.setText(downloadSpeed);

        operatorText.setText(operatorName);
        // The " dBm" suffix is added only when an RSSI was read.
        if (!rssi.isEmpty()) {

            rssiText.setText(rssi + " dBm");
        } else {
            rssiText.setText("");
        }
        techText.setText(techName);
    }

    /**
     * Posts a pending result; returns null when the server accepted it, else a message
     */
    public String postResult(String data) {
        // A null result means the server accepted the record; any non-null message tells
        // sendReportToTrai to stop draining the queue.
        String result = null, response = "";

        HttpURLConnection httpUrlConnection = null;
        HttpsURLConnection httpsUrlConnection = null;
        OutputStreamWriter outputStream = null;
        BufferedReader in = null;
        try {
            // The URL carries the current time. The key is generated over httpsPrefixAlt plus that
            // URL and replaces the pending placeholder that saveResultArray stored in the record.
            final String responseUrl = markSentUrl + "?tm=" + System.currentTimeMillis();
            final String token = Utils.generateKey(httpsPrefixAlt + responseUrl);
            data = data.replace(pendingValue, token);

            // The protocol is chosen by comparing the two prefix constants, not by inspecting
            // markSentUrl.
            if (httpsPrefix.equalsIgnoreCase(httpsPrefixAlt)) {
                httpsUrlConnection = Utils.openHttpsConnection(ActivityLastResult.this, responseUrl,
                                "POST", false);
            } else {
                httpUrlConnection = Utils.openHttpConnection(responseUrl, "POST", false);
            }
            String contentType = "application/x-www-form-urlencoded";

            ((httpsUrlConnection == null) ? httpUrlConnection
                            : httpsUrlConnection).setRequestProperty("Content-Type",
                            contentType);

            outputStream = new OutputStreamWriter(((httpsUrlConnection == null)
                            ? httpUrlConnection.getOutputStream()
                            : httpsUrlConnection.getOutputStream()));
            // The body is the stored record, already URL-encoded, to match the form content type
            // set above.
            outputStream.write(data);
            outputStream.flush();
            outputStream.close();

            final int responseCode = ((httpsUrlConnection == null)
                            ? httpUrlConnection.getResponseCode()
                            : httpsUrlConnection.getResponseCode());
            if (!logsDisabled) {
                Log.d("ActivityLastResult", "responseCode:===" + responseCode);
            }
            // On 200 the body must be JSON with a "result" key; that value is only logged, so any
            // value counts as success, while bad JSON or a missing key returns an error message.
            if (responseCode == 200) {
                in = new BufferedReader(new InputStreamReader(((httpsUrlConnection == null)
                                ? httpUrlConnection.getInputStream()
                                : httpsUrlConnection.getInputStream())));
                final StringBuilder sb = new StringBuilder();
                String line = "";
                while ((line = in.readLine()) != null) {
                    sb.append(line + "\n");
                }
                response = sb.toString();
                if (!logsDisabled) {
                    Log.d("ActivityLastResult", "response:===" + response);
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String serverResult = jsonObject.getString("result");
                    if (!logsDisabled) {
                        Log.d("ActivityLastResult", "result:===" + serverResult);
                    }
                } catch (final Exception e) {
                    if (!logsDisabled) {
                        e.printStackTrace();
                    }
                    result = "Error Occured while reading server response.";
                }
            } else {
                // Non-200 codes produce a message, and a 404 also shows a toast. For example, 503
                // gives "Network error, could not submit issue. HTTP-503:Device might not be
                // connected to Internet or remote server is unreachable."
                String errorCode = "HTTP-404:Requested resource not found";
                if (responseCode == 404) {
                    Utils.showToast(getApplicationContext(), errorCode);
                } else if (responseCode == 500) {
                    errorCode = "HTTP-500:Something went wrong at server end";
                } else {
                    errorCode = "HTTP-" + responseCode
                                    + ":Device might not be connected to Internet or remote server is unreachable.";
                }
                result = "Network error, could not submit issue. " + errorCode;
            }
        } catch (final Exception e) {
            if (!logsDisabled) {
                e.printStackTrace();
            }
            // Any exception, such as a failed connection, returns the auto-send message, so the
            // record stays queued.
            result = "The feedback will be automatically sent once network is available.";
        } finally {
            try {
                // Any exception from closing the reader is caught and only logged.
                in.close();
            } catch (final Exception fe) {
                if (!logsDisabled) {
                    fe.printStackTrace();
                }
            }
        }
        return result;
    }

}
