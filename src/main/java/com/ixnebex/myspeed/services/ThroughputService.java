/*
 * Runs as a foreground service that ticks once a second and appends one CSV row per qualifying
 * running process to a log file. onStartCommand shows the notice, opens the file on a new thread
 * through openDataFile, and starts one shared Timer that drives TrafficSampleTask. Each sample
 * goes through writeLine, which moves to a new file when the time window changes. Samples are
 * taken while a display is on or music plays, and otherwise only after a run of idle ticks. The
 * file being written carries a trailing "~" that writeLine removes when its window closes, and
 * onDestroy cancels the timer and closes the stream.
 */
package com.ixnebex.myspeed.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.ixnebex.myspeed.R;
import com.ixnebex.myspeed.common.NPTApplication;
import com.ixnebex.myspeed.common.ServerUrls;
import com.ixnebex.myspeed.common.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ThroughputService extends Service {
    /**
     * Static, so the idle tick count is shared by every TrafficSampleTask and survives a new
     * service instance.
     */
    static int idleCounter;
    /**
     * When set, these replace the directory and the generated file name in openDataFile; a set
     * file name also turns off the window rollover in writeLine.
     */
    public static String overridePath, overrideFileName;
    int backoffCounter;
    /**
     * Change in total device bytes since the last written sample, recomputed on each sampling
     * tick.
     */
    long rxDelta, txDelta;
    ActivityManager activityManager;
    FileOutputStream logStream;
    File logFile;
    int networkTypeIndex, dataActivityIndex;
    TelephonyManager telephonyManager;
    /**
     * Window number of the open file, or -1 when no window applies; writeLine rolls over only
     * while this is above zero.
     */
    long sessionIndex = -1;
    String logFileName;
    /**
     * Length in minutes of each file's window; it must be positive, because zero makes the window
     * divisions in openDataFile and writeLine throw ArithmeticException.
     */
    int sessionIntervalMinutes = ServerUrls.retryCount;
    AudioManager audioManager;
    String logDir;
    /**
     * Indexed directly by the values TelephonyManager returns for data activity and network type,
     * so the entry order must match those constants.
     */
    String[] dataActivityNames = {"DATA_ACTIVITY_NONE", "DATA_ACTIVITY_IN", "DATA_ACTIVITY_OUT", "DATA_ACTIVITY_INOUT", "DATA_ACTIVITY_DORMANT"},
            networkTypeNames = {"UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0", "EVDO_A", "1xRTT", "HSDPA",
                    "HSUPA", "HSPA", "IDEN", "EVDO_B", "LTE", "EHRPD", "HSPA+"};
    /**
     * Holds backoffCounter's value from before it was set to 1 after a written sample, and is
     * copied back when a sample finds no new bytes.
     */
    private int previousState;
    /**
     * Device byte totals at the last written sample; both start at 0, so the first sample's deltas
     * equal the totals since boot.
     */
    private long baseRxBytes;
    private long baseTxBytes;
    private ConnectivityManager connectivityManager;
    private static Timer sampleTimer;
    /**
     * Milliseconds added to System.currentTimeMillis for every timestamp and window number, read
     * from the time_offset preference in onCreate.
     */
    private int timeOffset = 0;

    /**
     * Treats the screen as on when any display is in a state other than STATE_OFF, so a dozing
     * display counts as on; before API 20 it asks PowerManager instead.
     */
    private boolean isScreenOn2() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    return true;
                }
            }
            return false;
        } else {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager.isScreenOn()) {
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * Picks the file name and directory, then opens the file for appending and closes any stream
     * already open. Example: with a 15-minute window the divisor is 900000 ms, so an adjusted time
     * of 1,800,000 ms gives window 2 and the name dataReport_<uuid>_2.csv~.
     */
    private void openDataFile() {
        String filenameStr = overrideFileName;

        if (filenameStr == null) {
            String devicdeID = Utils.getStringPref(this, "uuid", "");
            sessionIndex = (timeOffset + System.currentTimeMillis()) / (sessionIntervalMinutes * 60 * 1000);
            filenameStr = "dataReport_" + devicdeID + "_" + sessionIndex + ".csv";
        }
        else {
            // A fixed override name has no window, so -1 keeps writeLine from ever renaming it.
            sessionIndex = -1;
        }

        if (overridePath == null) {
            ContextWrapper cw = new ContextWrapper(this);
            // getDir returns the app-private directory and creates it if it is missing.
            File directory = cw.getDir("TRAI_PASSIVE", Context.MODE_PRIVATE);
            logDir = directory.getAbsolutePath();
            File dir = new File(logDir);

            if (!dir.exists()) {
                dir.mkdir();
            }
        }
        else {
            logDir = overridePath;
        }

        File dir = new File(logDir);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The trailing "~" stays until writeLine renames the file at the end of its window;
        // onDestroy leaves it in place.
        logFileName = filenameStr+"~";
        if (!NPTApplication.logsDisabled) Log.d("ThroughputService", "path=" + logDir);
        if (!NPTApplication.logsDisabled) Log.d("ThroughputService", "filename=" + logFileName);
        logFile = new File(logDir, logFileName);

        try {
            if (!logFile.exists()) {
                logFile.createNewFile();
            }

            if (logStream != null)
                logStream.close();
            // Append mode means reopening a file for the same window continues it instead of
            // truncating it.
            logStream = new FileOutputStream(logFile, true);
        } catch (Exception e) {
            // On failure only a toast is shown; any write that then fails is absorbed by
            // writeLine's catch.
            Utils.showToast(getBaseContext(), "Unable to open file");
        }
    }

    /**
     * Synchronized on the service so two writeLine calls never interleave a rollover with a write.
     * Example: with a 15-minute window, a write at 2,700,000 ms gives window 3 while the open file
     * is window 2. The file is closed, renamed without "~", and a window-3 file is opened before
     * the line is written.
     */
    protected synchronized void writeLine(String line) {
        try {
            long index = (timeOffset + System.currentTimeMillis()) / (sessionIntervalMinutes * 60 * 1000);

            // Session interval elapsed: finalize the current file (drop the "~") and start a new one
            if (sessionIndex > 0 && index != sessionIndex) {
                Utils.appendToFile("appDebug.txt", "creating new data log file");
                // Errors from closing are ignored so the rename and reopen still happen.
                try { logStream.close(); } catch (Exception e) {}
                logStream = null;
                new File(logDir, logFileName).renameTo(new File(logDir, logFileName.substring(0, logFileName.length() - 1)));
                openDataFile();
            }

            // Any failure in this method is only logged, and the line is dropped.
            logStream.write(line.getBytes());
        } catch (Exception e) {
            if (!NPTApplication.logsDisabled) Log.e("File Error", "" + e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs when started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Both values are read once here, so a preference change takes effect only when the
        // service is created again.
        timeOffset = Utils.getIntPref(this, "time_offset", 0);
        sessionIntervalMinutes = Utils.getIntPref(this, "sessionInterval", ServerUrls.retryCount);

        NPTApplication.serviceRunning = true;
        backoffCounter = 10;
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the static timer lets onStartCommand start a fresh one for this instance.
        sampleTimer = null;
    }

    @Override
    public void onDestroy() {
        Toast.makeText(this, getString(R.string.app_stopped), Toast.LENGTH_SHORT).show();
        // Cancelling the shared timer stops TrafficSampleTask; the open "~" file is closed but not
        // renamed.
        sampleTimer.cancel();
        sampleTimer = null;
        try { logStream.close(); } catch (Exception e) {}
        // Passing true also removes the notification posted in onStartCommand.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        telephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Started as a foreground service by the push path, so it must show its notice.
        MonitoringService.createNotificationChannel(this);
        // The channel must exist before startForeground posts a notification that uses its id.
        startForeground(2320, new NotificationCompat.Builder(this, MonitoringService.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification).setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.app_started)).build());
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // The file is opened on a separate thread, and the timer below starts without waiting for
        // that thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                openDataFile();
            }
        };
        thread.start();
        Toast.makeText(this, getString(R.string.app_started), Toast.LENGTH_SHORT).show();

        // Only one timer runs, however many times the service is started; it fires at once and
        // then every 1000 ms.
        if (sampleTimer == null) {
            sampleTimer = new Timer();
            sampleTimer.scheduleAtFixedRate(new TrafficSampleTask(), 0, 1000);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the Timer thread once per tick, first deciding whether to sample and then writing
     * one CSV row per running process whose uid has both received and sent bytes.
     */
    private class TrafficSampleTask extends TimerTask {
        @Override
        public void run() {
            boolean screenState = isScreenOn2();
            int screenOnInt = (screenState) ? 1 : 0;
            boolean musicActive = audioManager.isMusicActive();
            int musicActiveInt = (musicActive) ? 1 : 0;

            // While the device is idle, only sample once every 60 ticks
            if ((idleCounter >= 60) || screenOnInt == 1 || musicActiveInt == 1) {
                // After a sample resets the counter, sixty idle ticks raise it to 60 and the next
                // tick samples, so idle sampling happens every 61 seconds.
                idleCounter = 0;
                try {
                    PackageManager packageManager = getApplicationContext().getPackageManager();
                    long timestamp = timeOffset + System.currentTimeMillis();
                    rxDelta = TrafficStats.getTotalRxBytes() - baseRxBytes;
                    txDelta = TrafficStats.getTotalTxBytes() - baseTxBytes;

                    // With no new bytes in either direction nothing is written and the base totals
                    // stay as they are, so the next delta still covers this interval.
                    if (rxDelta <= 0 && txDelta <= 0) {
                        backoffCounter = previousState;
                        return;
                    }

                    List<ActivityManager.RunningAppProcessInfo> apps = activityManager.getRunningAppProcesses();
                    // Names are listed up to HSPA+ (15); later types count as UNKNOWN.
                    networkTypeIndex = telephonyManager.getNetworkType() < networkTypeNames.length ? telephonyManager.getNetworkType() : 0;
                    dataActivityIndex = telephonyManager.getDataActivity();
                    int t = apps.size();

                    if (t > 0) {
                        StringBuilder sb = new StringBuilder();
                        String networkTypeName = (connectivityManager.getActiveNetworkInfo() != null) ?
                                connectivityManager.getActiveNetworkInfo().getTypeName() : "NA";

                        for (int position = 0; position < t; position++) {
                            // The check uses each uid's cumulative counters rather than new
                            // traffic, so a process whose uid has ever both received and sent
                            // bytes is written on every sample.
                            if (TrafficStats.getUidRxBytes(apps.get(position).uid) > 0 && TrafficStats.getUidTxBytes(apps.get(position).uid) > 0) {
                                String operatorName;
                                try {
                                    // Looks up the app label by treating the process name as a
                                    // package name; if that fails, for example for a process named
                                    // like com.example.app:remote, the raw process name is used.
                                    operatorName = (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(apps.get(position).processName, PackageManager.GET_META_DATA));
                                } catch (Exception e) {
                                    operatorName = apps.get(position).processName;
                                }

                                // Row columns are the adjusted timestamp, telephony network type,
                                // connectivity type name or NA, data activity, process name,
                                // label, uid received bytes, uid sent bytes, music flag and screen
                                // flag.
                                sb.append(timestamp);
                                sb.append(',');
                                sb.append(networkTypeNames[networkTypeIndex]);
                                sb.append(',');
                                sb.append(networkTypeName);
                                sb.append(',');
                                sb.append(dataActivityNames[dataActivityIndex]);
                                sb.append(',');
                                sb.append(apps.get(position).processName);
                                sb.append(',');
                                sb.append(operatorName);
                                sb.append(',');
                                sb.append(TrafficStats.getUidRxBytes(apps.get(position).uid));
                                sb.append(',');
                                sb.append(TrafficStats.getUidTxBytes(apps.get(position).uid));
                                sb.append(',');
                                sb.append(musicActiveInt);
                                sb.append(',');
                                sb.append(screenOnInt);
                                sb.append('\n');
                            }
                        }

                        // An empty builder still reaches writeLine, so a window rollover can
                        // happen even when no row qualifies.
                        writeLine(sb.toString());
                    }

                    // Moves the base to the current totals so the next delta covers only later
                    // traffic.
                    baseRxBytes = TrafficStats.getTotalRxBytes();
                    baseTxBytes = TrafficStats.getTotalTxBytes();
                    previousState = backoffCounter;
                    backoffCounter = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                idleCounter += 1;
            }
        }
    }
}
