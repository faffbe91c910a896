/*
 * Application subclass whose onCreate fills a set of public static fields that act as process-wide
 * state: the pending value held in ServerUrls, the app data folder, the version name, the stored
 * uuid and this package's ApplicationInfo. The fields are plain statics with no locking, so any
 * field read before onCreate sets it keeps its default, such as an empty string, false or null.
 */
package com.ixnebex.myspeed.common;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.ixnebex.myspeed.R;

import java.io.File;
import java.util.List;

public class NPTApplication extends Application {
    public static ApplicationInfo appInfo;
    public static boolean isTrackingEnabled;
    public static boolean isProduction;
    public static boolean isDebug;
    public static String versionName = "";
    public static String uuid = "";
    public static File appDataDir;
    public static boolean useExternalStorage;
    public static String baseUrl = "";
    // The switch that silences debug logging; nothing sets it.
    public static boolean logsDisabled;
    /** Set when MonitoringService starts its passive logging. */
    public static boolean serverRunning;
    /** Set when ThroughputService starts its traffic log. */
    public static boolean serviceRunning;


    @Override
    public void onCreate() {
        super.onCreate();

        ServerUrls.pendingValue = Utils.loadPendingValue();
        ContextWrapper cw = new ContextWrapper(this);
        // The external path is taken only if useExternalStorage is already true when onCreate
        // runs; getDir creates its private folder itself.
        if (!useExternalStorage) {
            appDataDir = cw.getDir("NPT", Context.MODE_PRIVATE);
        } else {
            appDataDir = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name));
        }
        // mkdir makes only the last path part and its result is ignored, so on failure appDataDir
        // names a folder that does not exist.
        if (!appDataDir.exists()) {
            appDataDir.mkdir();
        }
        // If the package lookup throws, versionName keeps its empty default.
        try {
            PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception ignored) {
        }
        uuid = Utils.getStringPref(this, "uuid", "");
        // Every installed app is scanned for this exact package name; with no match appInfo stays
        // null.
        List<ApplicationInfo> installedApps = getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo currentInfo : installedApps ) {
            if (currentInfo.packageName.equals("com.ixnebex.myspeed")) {
                NPTApplication.appInfo = currentInfo;
                break;
            }
        }
    }
}
