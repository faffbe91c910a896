/*
 * Handles each received broadcast by looking up the network category on a new thread. When the
 * category is positive, Utils is told that the network is available; a zero or negative result is
 * only logged.
 */
package com.ixnebex.myspeed.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixnebex.myspeed.common.NPTApplication;
import com.ixnebex.myspeed.common.NetworkUtils;
import com.ixnebex.myspeed.common.Utils;

/**
 * BroadcastReceiver that checks the network status on a background thread when it receives a broadcast.
 */
public class NetworkChangeReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(final Context context, final Intent intent) {
        refreshNetworkStatus(context);
    }

    void refreshNetworkStatus(Context context) {
        // onReceive returns at once, and the category lookup runs on its own thread so the
        // receiver does not wait for it.
        new Thread(new NetworkStatusTask(context)).start();
    }

    class NetworkStatusTask implements Runnable {
        Context context;

        NetworkStatusTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            int status = NetworkUtils.getNetworkCategory(context);
            if(!NPTApplication.logsDisabled) {
                Log.e("NetworkChangeReceiver", "status= " + status);
            }

            if (status > 0) {
                Utils.handleNetworkAvailable(context);
            }
        }
    }

}
