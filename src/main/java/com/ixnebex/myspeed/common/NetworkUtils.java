/*
 * Classifies the device's active network as Wi-Fi, mobile or none from ConnectivityManager's
 * active NetworkInfo, returning small int codes that getNetworkCategory turns into category
 * numbers.
 */
package com.ixnebex.myspeed.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NONE = 0;

    public static int getNetworkType(Context context) {
        int status = TYPE_NONE;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // An active network of any other type, such as Ethernet, matches neither check and also
        // yields TYPE_NONE.
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                status = TYPE_WIFI;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                status = TYPE_MOBILE;
            }
        } else {
            status = TYPE_NONE;
        }
        return status;
    }

    /**
     * With the TYPE_ fields at their initial values this returns the same number as
     * getNetworkType: 1, 2 or 0. Since the fields are not final, reassigning one makes that type
     * fall to category 0.
     */
    public static int getNetworkCategory(Context context) {
        int networkType = getNetworkType(context);
        int category = 0;
        if (networkType == NetworkUtils.TYPE_WIFI) {
            category = 1;
        } else if (networkType == NetworkUtils.TYPE_MOBILE) {
            category = 2;
        } else if (networkType == NetworkUtils.TYPE_NONE) {
            category = 0;
        }
        return category;
    }
}
