/*
 * Runs a bound Android service that watches the device's network and cell state and pushes
 * readings to registered client Messengers. Clients bind through onBind and send integer codes to
 * MessageHandler. Code 1 adds the client and starts a one-second TrafficStats timer and a
 * PhoneStateListener; code 0 removes the client, stops both and stops the service. Listener
 * callbacks update shared fields such as cell ids, MCC/MNC, signal values and connection state,
 * then call refreshState to rebuild the comma-separated summary. The signal and traffic paths send
 * Bundles to every client with code 51. Local broadcasts with the action MSG_FROM_SCRIPT_RUNNER
 * are fed into the same handler, so they take the same path as client messages.
 */
package com.ixnebex.myspeed.services;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;

import com.ixnebex.myspeed.common.NPTApplication;
import com.ixnebex.myspeed.common.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class NetworkService extends Service {
    /**
     * Set to the running service in onCreate so other code can reach it statically; it is null
     * until the first onCreate.
     */
    static public NetworkService instance;
    // Messenger for communication from client to service
    final Messenger messenger = new Messenger(new MessageHandler());
    /**
     * Fetched in onCreate. It is queried for the active network on each refreshState, each traffic
     * sample and each data-state change while on Wi-Fi.
     */
    ConnectivityManager connectivityManager;
    /**
     * Set only in onDataConnectionStateChanged: the active network when it is Wi-Fi, otherwise
     * null.
     */
    NetworkInfo networkInfo;
    int testRunning;
    /**
     * Parsed from getNetworkOperator in onCellLocationChanged, and set to 0 when that string is
     * empty; both values go into summary.
     */
    int mcc = 0;
    int mnc = 0;
    /**
     * lac, cid, psc and rnc come from the last cell location and are all -1 after a null location;
     * refreshState can also overwrite psc with an LTE PCI.
     */
    int lac = 0;
    int cid = 0;
    int psc = 0;
    /**
     * rsrp and rsrq are set by onSignalStrengthsChanged and reset to 0 outside the network-type-13
     * branch.
     */
    int rsrp = 0;
    public String operator = "Operator";
    int rsrq;
    /**
     * Float, but it is only assigned integer expressions, so 125 / 10 stores 12.0.
     */
    float sinr;
    int rnc = 0;
    /**
     * These state strings stay null until the matching listener callback first fires.
     */
    public String connectionState;
    public String dataActivity;

    public String callState;
    /**
     * Both are filled in onCellLocationChanged and stay empty until then; off Wi-Fi, generation is
     * also sent as keyTech.
     */
    public String generation = "";
    public String networkType = "";
    String connectionType = "";
    /**
     * Zero means no earlier sample, which makes the first sample report 0 Kbps instead of the
     * whole byte count since boot.
     */
    long lastRxBytes = 0;
    long lastTxBytes = 0;
    /**
     * Eleven commas give twelve empty fields, the same shape that refreshState rebuilds.
     */
    String summary = ",,,,,,,,,,,";
    // Keeps track of all current registered clients.
    private ArrayList<Messenger> clients = new ArrayList<Messenger>();
    /**
     * Static so Utils.formatSignal can be handed NetworkService.rssi; it is the tenth field of
     * summary.
     */
    static public int rssi;
    private TelephonyManager telephonyManager;
    CellStateListener phoneListener;
    /**
     * Non-null only while sampling runs; startSampling uses it as the running flag.
     */
    private Timer timer;

    /**
     * Timer period in milliseconds. Because samples are one second apart, sampleTraffic's byte
     * delta * 8 / 1000 comes out in kilobits per second.
     */
    private long period = 1000;

    /**
     * Receive handler for client messages.
     */
    @SuppressLint("HandlerLeak")
    class MessageHandler extends Handler {
        /**
         * Code 1 can arrive many times, and both calls after it are idempotent. Code 0 stops
         * sampling and listening and calls stopSelf without looking at how many entries remain in
         * clients.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // register client
                    if (!NPTApplication.logsDisabled)
                        Log.v("NetworkService", "MSG_REGISTER_CLIENT");
                    clients.add(msg.replyTo);
                    startSampling();
                    startCellListening();
                    break;
                case 0: // unregister client
                    if (!NPTApplication.logsDisabled)
                        Log.v("NetworkService", "MSG_UNREGISTER_CLIENT");
                    clients.remove(msg.replyTo);
                    stopSampling();
                    stopCellListening();
                    stopSelf();
                    break;
                case 2: // test start
                    if (!NPTApplication.logsDisabled)
                        Log.v("NetworkService", "MSG_TEST_START");
                    testRunning = 1;
                    break;
                case 3: // test stop
                    if (!NPTApplication.logsDisabled)
                        Log.v("NetworkService", "MSG_TEST_STOP");
                    // Notifies clients with code 4 and rebuilds the summary, then leaves the
                    // foreground state and removes its notification.
                    refreshState(true);
                    stopForeground(true);
                    break;
                default:
                    // Unknown codes fall to the base Handler, whose handleMessage does nothing.
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Rebuilds connectionType, operator, psc and summary from live system state plus the fields
     * the listener last stored. It is synchronized because every listener callback and message
     * code 3 call it. With notifyClients, code 4 goes out before the fields are recomputed.
     */
    private synchronized void refreshState(boolean notifyClients) {
        if (notifyClients)
            sendToClients(4, 0, 0, null);
        connectionType = "None";
        // With no active network, connectionType stays "None".
        NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null) {
            boolean onWifi = mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            connectionType = onWifi ? "WiFi" : "Cellular";
        }
        // On Wi-Fi the SIM operator name is upper-cased in the default locale. Otherwise the
        // stored spn_name preference is used, falling back to "Operator" when it is missing or
        // empty.
        if (Utils.isWifiConnected(this)) {
            operator = telephonyManager.getSimOperatorName().toUpperCase(Locale.getDefault());
        }else{
            operator=Utils.getStringPref(this,"spn_name","Operator");
            if(operator.isEmpty())
                operator="Operator";
        }
        // PCI of the LTE cells, up to the registered one
        List<CellInfo> allCellInfo=telephonyManager.getAllCellInfo();
        // getAllCellInfo can return null, in which case psc keeps its value. The loop overwrites
        // psc with each LTE entry's PCI and stops at the first registered cell, so psc ends as the
        // PCI of the last LTE entry at or before it.
        if(allCellInfo!=null) {
            for (int i = 0; i < allCellInfo.size(); i++) {
                if (allCellInfo.get(i) instanceof CellInfoLte)
                    psc = ((CellInfoLte) allCellInfo.get(i)).getCellIdentity().getPci();
                if (allCellInfo.get(i).isRegistered())
                    break;
            }
        }
        // For example, Cellular with generation G, type T, operator OP, MCC 310, MNC 260 and rssi
        // -73 gives "Cellular,G,T,OP,310,260,,,,-73,,".
        summary = (connectionType+","+generation+","+networkType+","+operator+","+mcc+","+mnc+",,,,"+rssi+",,");
    }

    private void stopCellListening() {
        // LISTEN_NONE removes every event subscription for this listener. The object is kept so
        // startCellListening can reuse it.
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Send message to all client, attached to this service.
     *
     * @param what message code
     * @param arg1 1st argument
     * @param arg2 2nd argument
     * @param data optional data
     */
    private void sendToClients(int what, int arg1, int arg2, Bundle data) {
        // For reverse iteration
        for (int j = clients.size() - 1; j >= 0; --j) {
            // Each client gets a freshly obtained Message, because a sent Message cannot be sent
            // again; the same Bundle is attached to each one. Iterating downward means removing
            // index j leaves the unvisited lower indices in place.
            try {
                Message msg = Message.obtain();
                msg.what = what;
                msg.arg1 = arg1;
                msg.arg2 = arg2;
                if (data != null) {
                    msg.setData(data);
                }
                clients.get(j).send(msg);
            } catch (Exception e) {
                // If we get here, assume client has died, and remove it ...
                clients.remove(j);
            }
        }
    }

    /**
     * Runs on the Timer's thread once per period. Example: received bytes go from 1,000,000 to
     * 1,250,000 between samples, so (250,000 * 8) / 1000 = 2000 Kbps down.
     */
    public void sampleTraffic() {
        long rxBytes = TrafficStats.getTotalRxBytes();
        long txBytes = TrafficStats.getTotalTxBytes();
        long rxSpeed = 0;
        long txSpeed = 0;
        // Skipped only on the first sample after the service was created, so the first report
        // after start is 0/0.
        if (lastRxBytes != 0) {
            rxSpeed = (rxBytes - lastRxBytes) * 8 / 1000;
            txSpeed = (txBytes - lastTxBytes) * 8 / 1000;
        }
        lastRxBytes = rxBytes;
        lastTxBytes = txBytes;
        // Labels a non-Wi-Fi network "Mobile" here, where refreshState uses "Cellular".
        String netType = "None";
        NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null) {
            boolean onWifi = mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            netType = onWifi ? "WiFi" : "Mobile";
        }
        Bundle data = new Bundle();
        data.putString("key7", "Data: " + netType);
        data.putString("key8", "Up: " + txSpeed + " Kbps");
        data.putString("key9", "Down: " + rxSpeed + " Kbps");
        // Code 51 is shared with the signal updates; clients tell them apart by keys (key7 to key9
        // here, keySignal, keyTech and keyOperator there).
        sendToClients(51, 0, 0, data);
    }

    public void startCellListening() {
        // Calling listen again with the same listener replaces its event mask, so repeated
        // register messages do not stack callbacks. Any exception from listen is only logged, and
        // the service keeps running without cell updates.
        try {
            // One listener however many clients register, so that stopCellListening removes it.
            if (phoneListener == null)
                phoneListener = new CellStateListener();
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE
                    | PhoneStateListener.LISTEN_CELL_LOCATION
                    | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_DATA_ACTIVITY
                    | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
            );
        } catch (Exception e) {
            if (!NPTApplication.logsDisabled)
                e.printStackTrace();
        }
    }

    public void startSampling() {
        // Returns early while a timer exists. The first sample runs one period after start, then
        // at a fixed rate.
        if (timer != null)
            return;
        timer = new Timer();
        timer.scheduleAtFixedRate(new TrafficSampler(), period, period);
    }

    public void stopSampling() {
        // A cancelled Timer cannot schedule again, so it is dropped to let the next startSampling
        // create a new one.
        if (timer != null)
            timer.cancel();
        timer = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (!NPTApplication.logsDisabled)
            Log.d("NetworkService", "---------------onBind----------------");
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Both system services must be set before any message or listener callback arrives,
        // because the handler, refreshState and the listener use them without null checks.
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        LocalBroadcastManager.getInstance(this).registerReceiver(scriptReceiver, new IntentFilter("MSG_FROM_SCRIPT_RUNNER"));
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (!NPTApplication.logsDisabled)
            Log.d("NetworkService", "onCreate++");
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate on the same LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scriptReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it; the intent is not
        // read here, so a null intent on restart is harmless.
        return START_STICKY;
    }

    /**
     * Each callback updates shared fields and calls refreshState(false), which sends nothing; only
     * onSignalStrengthsChanged pushes data to clients.
     */
    class CellStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // States outside the three handled keep the previous callState.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    callState = "Idle";
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    callState = "Offhook";
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    callState = "Ringing";
                    break;
                default:
                    break;
            }
            refreshState(false);
            super.onCallStateChanged(state, incomingNumber);
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            super.onCellLocationChanged(location);
            Bundle data = new Bundle();
            if (location != null) {
                // rnc is the upper 16 bits of the cell id, since >> binds tighter than &. For
                // example, cid 0x00A1B2C3 gives 0x00A1 = 161.
                if (location instanceof GsmCellLocation) {
                    GsmCellLocation gsmLocation = (GsmCellLocation) location;
                    cid = gsmLocation.getCid();
                    lac = gsmLocation.getLac();
                    psc = gsmLocation.getPsc();
                    rnc = (gsmLocation.getCid() >> 16 & 0xffff);
                } else if (location instanceof CdmaCellLocation) {
                    CdmaCellLocation cdmaLocation = (CdmaCellLocation) location;
                    cid = cdmaLocation.getBaseStationId();
                    lac = cdmaLocation.getBaseStationLatitude();
                    psc = cdmaLocation.getBaseStationLongitude();
                    rnc = (cdmaLocation.getSystemId() >> 16 & 0xffff);
                }
            } else {
                // A null location marks all four values -1.
                cid = -1;
                lac = -1;
                psc = -1;
                rnc = -1;
            }
            data.putString("key1", "CID: " + cid);
            // A psc of 0 or below, including -1, is shown as "NA".
            data.putString("key2", "PSC: " + (psc > 0 ? psc : "NA"));
            data.putString("key4", "LAC: " + lac);
            if (!NPTApplication.logsDisabled)
                Log.d("NetworkService", "RNC=" + rnc);
            if (!NPTApplication.logsDisabled)
                Log.d("NetworkService", "operator=" + telephonyManager.getSimOperatorName() + telephonyManager.getSimCountryIso());
            String networkOperator = telephonyManager.getNetworkOperator();
            if (!TextUtils.isEmpty(networkOperator)) {
                // The first three characters are the MCC and the rest the MNC. For example,
                // "310260" gives 310 and 260, and "23415" gives 234 and 15.
                mcc = Utils.parseInt(networkOperator.substring(0, 3));
                mnc = Utils.parseInt(networkOperator.substring(3));
            } else {
                mcc = 0;
                mnc = 0;
            }
            if (!NPTApplication.logsDisabled)
                Log.d("NetworkService", "details mcc1=" + mcc + "mnc1=" + mnc);
            data.putString("key5", "MCC: " + mcc);
            data.putString("key6", "MNC: " + mnc);

            // Computed here so that the summary and the next signal update use the latest
            // technology.
            generation = Utils.getNetworkClass(NetworkService.this);
            networkType = Utils.getNetworkTypeName(telephonyManager.getNetworkType());

            data.putString("keyTech", generation + ":" + networkType);
            refreshState(false);
        }

        @Override
        public void onDataActivity(int direction) {
            // Directions outside these five keep the previous dataActivity.
            switch (direction) {
                case TelephonyManager.DATA_ACTIVITY_NONE:
                    dataActivity = "None";
                    break;
                case TelephonyManager.DATA_ACTIVITY_IN:
                    dataActivity = "In";
                    break;
                case TelephonyManager.DATA_ACTIVITY_OUT:
                    dataActivity = "Out";
                    break;
                case TelephonyManager.DATA_ACTIVITY_INOUT:
                    dataActivity = "InOut";
                    break;
                case TelephonyManager.DATA_ACTIVITY_DORMANT:
                    dataActivity = "Dormant";
                    break;
            }
            refreshState(false);
            super.onDataActivity(direction);
        }

        @Override
        public void onDataConnectionStateChanged(int state) {
            // On Wi-Fi the state argument is ignored and the active network's detailed state is
            // used instead. The early returns skip refreshState and the super call.
            if (Utils.isWifiConnected(NetworkService.this)) {
                NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (mNetworkInfo == null)
                    return;
                boolean onWifi = mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
                networkInfo = onWifi ? mNetworkInfo : null;
                if (networkInfo == null)
                    return;
                NetworkInfo.DetailedState detailedState = networkInfo.getDetailedState();
                if (detailedState == NetworkInfo.DetailedState.CONNECTED) {
                    connectionState = "Connected";
                }else if (detailedState == NetworkInfo.DetailedState.DISCONNECTED) {
                    connectionState = "Disconnected";
                }else if (detailedState == NetworkInfo.DetailedState.DISCONNECTING) {
                    connectionState = "Disconnecting";
                }else if (detailedState == NetworkInfo.DetailedState.SUSPENDED) {
                    connectionState = "Suspended";
                }else if (detailedState == NetworkInfo.DetailedState.AUTHENTICATING) {
                    connectionState = "Authenticating";
                }else if (detailedState == NetworkInfo.DetailedState.BLOCKED) {
                    connectionState = "Blocked";
                }else if (detailedState == NetworkInfo.DetailedState.FAILED) {
                    connectionState = "Failed";
                }else if (detailedState == NetworkInfo.DetailedState.IDLE) {
                    connectionState = "Idle";
                }else if (detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    connectionState = "Obtaining IP";
                }else if (detailedState == NetworkInfo.DetailedState.SCANNING) {
                    connectionState = "Scanning";
                }
            } else {
                // Off Wi-Fi, TelephonyManager codes not listed keep the previous connectionState.
                switch (state) {
                    case TelephonyManager.DATA_DISCONNECTED:
                        connectionState = "Disconnected";
                        break;
                    case TelephonyManager.DATA_CONNECTING:
                        connectionState = "Connecting";
                        break;
                    case TelephonyManager.DATA_CONNECTED:
                        connectionState = "Connected";
                        break;
                    case TelephonyManager.DATA_SUSPENDED:
                        connectionState = "Suspended";
                        break;
                }
            }
            refreshState(false);
            super.onDataConnectionStateChanged(state);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength s) {
            super.onSignalStrengthsChanged(s);
            // For network types 3, 8, 9, 10 and 15, the fifth space-separated token of
            // SignalStrength.toString() divided by 10 becomes sinr. rssi is converted from the GSM
            // level with level * 2 - 113; for example, 20 gives -73.
            if ((telephonyManager.getNetworkType() == 3) || (telephonyManager.getNetworkType() == 8) || (telephonyManager.getNetworkType() == 9)
                    || (telephonyManager.getNetworkType() == 10) || (telephonyManager.getNetworkType() == 15)) {
                String ssignal = s.toString();
                String[] patrs = ssignal.split(" ");
                // More than five tokens guarantees that index 4 exists; otherwise sinr keeps its
                // previous value.
                if (patrs.length > 5)
                    try {
                        sinr = Integer.parseInt(patrs[4]) / 10;
                    } catch (NumberFormatException e ) {
                        sinr = 0;
                    }
                rssi = s.getGsmSignalStrength();
                rssi = rssi * 2 - 113;
                rsrp = 0;
                rsrq = 0;
            }else if(telephonyManager.getNetworkType() == 13) {
                String[] patrs;
                String ssignal = s.toString();
                if (!NPTApplication.logsDisabled)
                    Log.d("NetworkService", "ssignal=" + ssignal);
                patrs = ssignal.split(" ");
                // From Q on, each token containing a key is split at "=" and its second part
                // parsed. For example, "rsrp=-95" gives -95, and a value that is not a number sets
                // that field to 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    for (int i = 0; i < patrs.length; i++) {
                        if (patrs[i].contains("rsrp")) {
                            String[] values = patrs[i].split("=");
                            try {
                                rsrp = Integer.parseInt(values[1]);
                                if (!NPTApplication.logsDisabled)
                                    Log.d("NetworkService", "mSS=" + rsrp);
                            } catch (NumberFormatException e) {
                                rsrp = 0;
                            }
                        }
                        if (patrs[i].contains("rssi")) {
                            String[] values = patrs[i].split("=");
                            try {
                                rssi = Integer.parseInt(values[1]);
                                if (!NPTApplication.logsDisabled)
                                    Log.d("NetworkService", "mRssi=" + rssi);
                            } catch (NumberFormatException e) {
                                rssi = 0;
                            }
                        }
                        if (patrs[i].contains("rsrq")) {
                            String[] values = patrs[i].split("=");
                            try {
                                rsrq = Integer.parseInt(values[1]);
                                if (!NPTApplication.logsDisabled)
                                    Log.d("NetworkService", "mRSRQ=" + rsrq);
                            } catch (NumberFormatException e) {
                                rsrq = 0;
                            }
                        }
                        if (patrs[i].contains("rssnr")) {
                            String[] values = patrs[i].split("=");
                            try {
                                sinr = Integer.parseInt(values[1]);
                                if (!NPTApplication.logsDisabled)
                                    Log.d("NetworkService", "mSINR=" + sinr);
                            } catch (NumberFormatException e) {
                                sinr = 0;
                            }
                        }
                    }
                }else {
                    // Before Q, fixed token positions 8 to 11 are read. Position 8 becomes rsrp
                    // via value * 2 - 113 (30 gives -53), and position 11 divided by 10 becomes
                    // sinr (125 gives 12).
                    if (patrs.length > 8)
                        try
                        {
                            rsrp = Integer.parseInt(patrs[8]) * 2 - 113;
                        } catch (NumberFormatException e) {
                            rsrp = 0;
                        }
                    if (patrs.length > 9)
                        try
                        {
                            // A parse failure here only prints the stack trace, so rssi keeps its
                            // previous value.
                            rssi = Integer.parseInt(patrs[9]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    if (patrs.length > 10)
                        try
                        {
                            rsrq = Integer.parseInt(patrs[10]);
                        } catch (NumberFormatException e) {
                            rsrq = 0;
                        }
                    if (patrs.length > 11)
                        try
                        {
                            sinr = Integer.parseInt(patrs[11]) / 10;
                        } catch (Exception e) {
                            sinr = 0;
                        }
                }
            } else {
                // Every other network type uses the GSM level conversion, and rsrp and rsrq are
                // cleared.
                rssi = s.getGsmSignalStrength();
                rssi = rssi * 2 - 113;
                rsrp = 0;
                rsrq = 0;
            }
            Bundle data = new Bundle();
            // On Wi-Fi, the signal, technology and operator label come from the Wi-Fi helpers, so
            // the cellular values just computed are not sent. Otherwise the static rssi,
            // generation and stored SPN are used.
            if(Utils.isWifiConnected(NetworkService.this)){
                data.putString("keySignal", Utils.formatSignal(Utils.getWifiSignal(NetworkService.this)));
                data.putString("keyTech", Utils.getWifiTechnology(NetworkService.this));
                data.putString("keyOperator", "WiFi");
            }else {
                data.putString("keySignal", Utils.formatSignal(NetworkService.rssi));
                data.putString("keyTech", generation);
                String spn = Utils.getStringPref(NetworkService.this, "spn_name", "Operator");
                data.putString("keyOperator", spn.isEmpty() ? "Operator" : spn);
            }
            refreshState(false);
            // The summary is rebuilt before the signal Bundle goes to clients under code 51.
            sendToClients(51, 0, 0, data);
        }
    }


    /**
     * Runs on the Timer's background thread, not on the handler's thread.
     */
    class TrafficSampler extends TimerTask {
        @Override
        public void run() {
            sampleTraffic();
        }
    }


    private BroadcastReceiver scriptReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing WHAT reads as -1 and is dropped by the check below; replyTo is never set
            // on the forwarded message.
            int what = intent.getIntExtra("WHAT", -1);
            Bundle data = intent.getBundleExtra("DATA");
            if (!NPTApplication.logsDisabled)
                Log.d("NetworkService", "Got message: from ScriptRunner" + what);
            if (what >= 0) {
                // Forward to this service's own message handler
                Message msg = Message.obtain();
                msg.what = what;
                msg.arg1 = 0;
                msg.arg2 = 0;
                if (data != null)
                    msg.setData(data);
                try {
                    // send only queues the message on this service's handler, so the code is
                    // handled later on that thread, not inside onReceive.
                    messenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
