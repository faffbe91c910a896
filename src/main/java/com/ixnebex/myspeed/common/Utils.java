/*
 * Static helpers for the app. They cover typed access to the default SharedPreferences, setup of
 * HTTP and HTTPS connections and form bodies, and the info-server lookup that stores which servers
 * to use. They also cover network, telephony, Wi-Fi and battery readings, conversions of numbers,
 * units and dates, and file copying and logging. The preference readers accept a value stored
 * under any type and convert it, so values written as text still read back as numbers or booleans.
 * appContext is set by the first preference call and later used by getOperatorName(), which takes
 * no context, so a preference call has to run before it.
 */
package com.ixnebex.myspeed.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import app.util.RandomUtils;

/**
 * Shared helpers. Every preference method works on one store, the default SharedPreferences, which
 * the settings screen edits too.
 */
public class Utils {
    private static final String TAG = "Utils";
    /** What a queued request body carries in place of its key until it is sent. */
    private static final String PENDING_KEY = "KEY_PENDING";
    /**
     * Shared by parseDateTime and formatDateTime, so the two agree on the stored form.
     */
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    /** The application context, kept by the first call that is given a context. */
    private static Context appContext;
    /** The connection type seen by the last getNetworkChange call; none before the first. */
    private static int lastConnectionType = NetworkUtils.TYPE_NONE;
    /**
     * The last global IPv6 address that fetchIpv6 found; empty until one is found.
     */
    private static String ipv6Address = "";

    private static SharedPreferences prefs(Context context) {
        // Only the first call sets it. getApplicationContext() is kept rather than the caller's
        // context, so an activity passed in is not held.
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The stored value whatever type its writer gave it, or null when there is none. */
    private static Object storedValue(Context context, String key) {
        // getAll() returns the value under whatever type it was stored with. This lets the typed
        // getters below convert it, where the typed SharedPreferences getters would throw
        // ClassCastException on a mismatch.
        return prefs(context).getAll().get(key);
    }

    public static String getStringPref(Context context, String key, String defValue) {
        Object value = storedValue(context, key);
        // For example, an int 5 stored by setIntPref reads back as "5".
        return value == null ? defValue : String.valueOf(value);
    }

    public static void setStringPref(Context context, String key, String value) {
        // apply() writes to disk in the background, but a getter called right after still sees the
        // new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getIntPref(Context context, String key, int defValue) {
        Object value = storedValue(context, key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        // Text is parsed as a double and then truncated: "42" gives 42, " 4.7 " gives 4, and "abc"
        // gives defValue.
        return value == null ? defValue : (int) parseNumber(value.toString(), defValue);
    }

    public static void setIntPref(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLongPref(Context context, String key, long defValue) {
        Object value = storedValue(context, key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? defValue : (long) parseNumber(value.toString(), defValue);
    }

    public static void setLongPref(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static boolean getBooleanPref(Context context, String key, boolean defValue) {
        Object value = storedValue(context, key);
        // The stored value goes through parseBoolean as text: Boolean true, the string "yes" and
        // the int 1 all read true, while the int 2 reads false.
        return value == null ? defValue : parseBoolean(value.toString());
    }

    public static void setBooleanPref(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void removePref(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    /** The key a request sends: the SHA-256 of its exact URL, in lower-case hex. */
    public static String generateKey(String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // toHex gives two digits per byte, so the 32-byte digest becomes 64 characters. Any
            // change to the URL, such as the tm timestamp that getIPAddress adds, changes the key.
            return toHex(digest.digest(url.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Only reached if SHA-256 is unavailable, which the Java platform requires every
            // implementation to support.
            throw new IllegalStateException(e);
        }
    }

    public static String loadPendingValue() {
        // Returns the marker held in PENDING_KEY, not a stored value.
        return PENDING_KEY;
    }

    private static String withScheme(String url, String prefix) {
        return url.contains("://") ? url : prefix + url;
    }

    public static HttpsURLConnection openHttpsConnection(Context context, String url, String method) throws IOException {
        // Caching is off by default.
        return openHttpsConnection(context, url, method, false);
    }

    /**
     * Opens a connection ready to send a body, adding httpsPrefixAlt to a URL without a scheme.
     * When certificates have been copied to appDataDir/crt/, only they are trusted.
     */
    public static HttpsURLConnection openHttpsConnection(Context context, String url, String method,
                                                         boolean useCaches) throws IOException {
        // openConnection() only creates the connection object; no network traffic happens until it
        // is used.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(withScheme(url, ServerUrls.httpsPrefixAlt)).openConnection();
        try {
            // The folder is read again on every call, so certificates added to it or removed from
            // it take effect on the next connection.
            SSLContext sslContext = trustedCertificates();
            if (sslContext != null) {
                // Without this step, the platform's default trust store applies.
                connection.setSSLSocketFactory(sslContext.getSocketFactory());
            }
        } catch (Exception e) {
            // A file in the folder that cannot be read as a certificate makes every HTTPS request
            // fail here, with the underlying exception as the cause.
            throw new IOException("Certificates in " + NPTApplication.appDataDir + "/crt cannot be used", e);
        }
        prepare(connection, method, useCaches);
        return connection;
    }

    private static SSLContext trustedCertificates() throws Exception {
        File[] certificates = new File(NPTApplication.appDataDir, "crt").listFiles();
        // listFiles() gives null when the folder is missing. Both that case and an empty folder
        // keep the default trust.
        if (certificates == null || certificates.length == 0) {
            return null;
        }
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) initializes an empty key store; without it, setCertificateEntry would
        // throw KeyStoreException.
        keyStore.load(null, null);
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (File certificate : certificates) {
            try (InputStream in = new FileInputStream(certificate)) {
                // Each file's name serves as its alias, and names in one folder always differ.
                keyStore.setCertificateEntry(certificate.getName(), factory.generateCertificate(in));
            }
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is sent. A null random source means
        // the default one is used.
        sslContext.init(null, trust.getTrustManagers(), null);
        return sslContext;
    }

    public static HttpURLConnection openHttpConnection(String url, String method) throws IOException {
        return openHttpConnection(url, method, false);
    }

    /** Opens a connection ready to send a body, adding httpPrefix to a URL without a scheme. */
    public static HttpURLConnection openHttpConnection(String url, String method, boolean useCaches) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(withScheme(url, ServerUrls.httpPrefix)).openConnection();
        prepare(connection, method, useCaches);
        return connection;
    }

    private static void prepare(HttpURLConnection connection, String method, boolean useCaches) throws IOException {
        connection.setRequestMethod(method);
        connection.setDoInput(true);
        // Output is enabled for every method, so callers can write a body without further setup.
        connection.setDoOutput(true);
        connection.setUseCaches(useCaches);
        // Both limits are 25 seconds; a stalled connect or read throws SocketTimeoutException.
        connection.setConnectTimeout(25000);
        connection.setReadTimeout(25000);
    }

    /** A form body, k=v joined by &amp;, with keys and values URL-encoded; a null value is empty. */
    public static String buildQuery(HashMap<String, String> params) {
        StringBuilder query = new StringBuilder();
        try {
            // Pairs follow HashMap order, not insertion order. For example, {a="x y", b=null}
            // gives a=x+y and b= joined by &, in either order.
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            // UnsupportedEncodingException is an IOException. UTF-8 is always supported, so this
            // line is not expected to run.
            throw new IllegalStateException(e);
        }
        return query.toString();
    }

    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Bytes are collected first and decoded once at the end, so a multi-byte character split
        // between two reads is still decoded whole.
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        // The stream is closed here once it has been fully read, so the caller cannot read it
        // again.
        in.close();
        return out.toString("UTF-8");
    }

    /** A top-level value of a JSON object as text, or null when the key or the object is missing. */
    public static String getJsonValue(String json, String key) {
        try {
            Object value = new JSONObject(json).opt(key);
            // JSONObject.opt returns JSONObject.NULL for a JSON null, which also becomes null
            // here. A nested object or array comes back as its JSON text.
            return value == null || value == JSONObject.NULL ? null : value.toString();
        } catch (Exception e) {
            // Text that is not a JSON object also gives null.
            return null;
        }
    }

    public static <T> T readJson(String path, Class<T> type) {
        try (Reader reader = new FileReader(path)) {
            return new Gson().fromJson(reader, type);
        } catch (Exception e) {
            // A missing file and JSON that does not match the type both return null.
            if (!NPTApplication.logsDisabled) Log.e(TAG, "readJson " + path + ": " + e);
            return null;
        }
    }

    /**
     * Asks the info server which servers this device is to use, trying fallbackInfoUrl when infoUrl
     * does not answer and keeping in infoUrl the one that did. The answer fills the test, ping and
     * log servers, the offset of the server clock and the log window length.
     */
    public static void getIPAddress(Context context) {
        // infoUrl is tried first. The fallback is tried only when infoUrl throws or answers with
        // something other than 200. If both fail, nothing is stored and infoUrl keeps its value.
        for (String infoUrl : new String[]{ServerUrls.infoUrl, ServerUrls.fallbackInfoUrl}) {
            try {
                // The tm parameter makes each URL unique, and with it each key.
                String url = ServerUrls.httpsPrefixAlt + infoUrl + "?tm=" + System.currentTimeMillis();
                HashMap<String, String> params = new HashMap<>();
                params.put("key", generateKey(url));
                params.put("req", "info");
                params.put("os", "android");
                params.put("uid", getStringPref(context, "uuid", ""));
                // Taken before connecting, for the clock offset below.
                long sentAt = System.currentTimeMillis();
                HttpsURLConnection connection = openHttpsConnection(context, url, "POST");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(buildQuery(params).getBytes(StandardCharsets.UTF_8));
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Moves on to the next URL without reading the non-200 answer.
                    continue;
                }
                JSONObject info = new JSONObject(readStream(connection.getInputStream()));
                ServerUrls.infoUrl = infoUrl;
                for (String key : new String[]{"download_server", "upload_server", "ping_url", "log_server", "log_server1"}) {
                    // A key missing from the answer stores an empty string, which replaces the
                    // earlier value.
                    setStringPref(context, key, info.optString(key, ""));
                }
                if (info.has("server_time")) {
                    // The midpoint between sending and receiving estimates when the server read
                    // its clock. For example, sent at 1000 and read at 1400 gives 1200, so a
                    // server_time of 1500 stores an offset of 300 ms.
                    long deviceTime = (sentAt + System.currentTimeMillis()) / 2;
                    setIntPref(context, "time_offset", (int) (info.getLong("server_time") - deviceTime));
                }
                if (info.has("session_interval")) {
                    setIntPref(context, "sessionInterval", info.getInt("session_interval"));
                }
                // Success ends the loop, so the fallback is never asked.
                return;
            } catch (Exception e) {
                if (!NPTApplication.logsDisabled) Log.e(TAG, "getIPAddress " + infoUrl + ": " + e);
            }
        }
    }

    /** Finds the device's global IPv6 address when asked to refresh, and returns the last one found. */
    public static String fetchIpv6(Context context, boolean refresh) {
        if (refresh) {
            try {
                // Takes the first IPv6 address that is neither loopback, link-local nor
                // site-local, in the order the system lists interfaces.
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        if (address instanceof Inet6Address && !address.isLoopbackAddress()
                                && !address.isLinkLocalAddress() && !address.isSiteLocalAddress()) {
                            String text = address.getHostAddress();
                            // Drops the scope suffix, so "2001:db8::1%wlan0" is kept as
                            // "2001:db8::1".
                            ipv6Address = text.contains("%") ? text.substring(0, text.indexOf('%')) : text;
                            return ipv6Address;
                        }
                    }
                }
            } catch (Exception e) {
                if (!NPTApplication.logsDisabled) Log.e(TAG, "fetchIpv6: " + e);
            }
        }
        // When refresh is false, when no address qualifies, or on an error, the previous value is
        // returned; that value is "" before any success.
        return ipv6Address;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the info is null, which reads as not connected.
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        return NetworkUtils.getNetworkType(context) == NetworkUtils.TYPE_WIFI;
    }

    public static boolean isMobileConnected(Context context) {
        return NetworkUtils.getNetworkType(context) == NetworkUtils.TYPE_MOBILE;
    }

    /**
     * Compares the connection type with the one seen last time and keeps the new one: 0 for no
     * change, the new type (1 Wi-Fi, 2 mobile) when now connected to another network (a network
     * found on the first call counts), -1 when the connection was lost.
     */
    public static synchronized int getNetworkChange(Context context) {
        // The whole read, compare and store runs under the class lock, so two threads cannot both
        // report the same change.
        int current = NetworkUtils.getNetworkType(context);
        int last = lastConnectionType;
        lastConnectionType = current;
        if (last == current) {
            return 0;
        }
        // For example, Wi-Fi followed by no network gives -1, no network again gives 0, and then
        // mobile gives its type.
        return current == NetworkUtils.TYPE_NONE ? -1 : current;
    }

    /** Stores the operator names of the SIM and of the network now in use. */
    public static void handleNetworkChange(Context context) {
        TelephonyManager tm = telephony(context);
        // Both keys are overwritten on each call.
        setStringPref(context, "spn_name", tm.getSimOperatorName());
        setStringPref(context, "network_operator_name", tm.getNetworkOperatorName());
    }

    /** With a network back, asks MonitoringService to upload what is waiting. */
    public static void handleNetworkAvailable(Context context) {
        // LocalBroadcastManager delivers only to receivers in this process that are registered for
        // the forceUpload action.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("forceUpload"));
    }

    public static boolean isAirplaneModeOn(Context context) {
        // A missing setting reads as 0, which means off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** The TelephonyManager data state: DATA_DISCONNECTED, DATA_CONNECTING, DATA_CONNECTED, ... */
    public static int getNetworkState(Context context) {
        return telephony(context).getDataState();
    }

    public static String networkStateLabel(int dataState) {
        switch (dataState) {
            case TelephonyManager.DATA_DISCONNECTED:
                return "Disconnected";
            case TelephonyManager.DATA_CONNECTING:
                return "Connecting";
            case TelephonyManager.DATA_CONNECTED:
                return "Connected";
            case TelephonyManager.DATA_SUSPENDED:
                return "Suspended";
            default:
                // Any value not listed reads as Unknown.
                return "Unknown";
        }
    }

    public static String getNetworkTypeName(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
            case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
            case TelephonyManager.NETWORK_TYPE_1xRTT: return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_IDEN: return "iDEN";
            case TelephonyManager.NETWORK_TYPE_GSM: return "GSM";
            case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
            case TelephonyManager.NETWORK_TYPE_EVDO_0: return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A: return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_EVDO_B: return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
            case TelephonyManager.NETWORK_TYPE_EHRPD: return "eHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPA+";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA: return "TD_SCDMA";
            case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
            case TelephonyManager.NETWORK_TYPE_IWLAN: return "IWLAN";
            case TelephonyManager.NETWORK_TYPE_NR: return "NR";
            // NETWORK_TYPE_UNKNOWN and any type not listed read as "UNKNOWN".
            default: return "UNKNOWN";
        }
    }

    @SuppressWarnings("deprecation")
    public static String getNetworkTypeName(Context context) {
        return getNetworkTypeName(telephony(context).getNetworkType());
    }

    /** The generation of the cellular network in use: "2G", "3G", "4G", "5G" or "Unknown". */
    @SuppressWarnings("deprecation")
    public static String getNetworkClass(Context context) {
        switch (telephony(context).getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN, which is cellular service carried over Wi-Fi, is counted as 4G.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "Unknown";
        }
    }

    /** The name of the network operator when fromNetwork is set, otherwise that of the SIM. */
    public static String getOperatorName(boolean fromNetwork) {
        // Uses appContext, which stays null until some preference method has run, because this
        // method takes no context.
        TelephonyManager tm = telephony(appContext);
        return fromNetwork ? tm.getNetworkOperatorName() : tm.getSimOperatorName();
    }

    /** The MCC and MNC of the SIM's operator. */
    public static String getSimOperator(Context context) {
        return telephony(context).getSimOperator();
    }

    /** The subscriber's home network: MCC and MNC, then the operator's name. */
    public static String getSubscriberInfo(Context context) {
        TelephonyManager tm = telephony(context);
        // The code and the name are joined by a single space.
        return tm.getSimOperator() + " " + tm.getSimOperatorName();
    }

    /** The IMEI where the app may read it; otherwise the device id. */
    public static String getImei(Context context) {
        String imei = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // getImei() exists only from API 26. On older versions imei stays null and the
                // device id is used.
                imei = telephony(context).getImei();
            }
        } catch (SecurityException e) {
            // Without permission the call throws SecurityException, which is logged and then
            // treated like a missing IMEI.
            if (!NPTApplication.logsDisabled) Log.i(TAG, "IMEI not readable: " + e.getMessage());
        }
        return imei == null || imei.isEmpty() ? getDeviceId(context) : imei;
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID becomes "".
        return id == null ? "" : id;
    }

    public static String md5(String text) {
        try {
            // Gives 32 lowercase hex characters for the 16-byte digest.
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02x formats a negative byte as its unsigned value, so -1 becomes "ff" and 10
            // becomes "0a".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static String formatSignal(int dBm) {
        return String.valueOf(dBm);
    }

    @SuppressWarnings("deprecation")
    public static int getWifiSignal(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo().getRssi();
    }

    /** The Wi-Fi standard in use, such as "802.11ac", or the band where the standard is unknown. */
    @SuppressWarnings("deprecation")
    public static String getWifiTechnology(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        // getWifiStandard() exists only from API 30. Below that, or for a value not listed, the
        // band is reported instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            switch (info.getWifiStandard()) {
                case 1: return "802.11a/b/g";
                case 4: return "802.11n";
                case 5: return "802.11ac";
                case 6: return "802.11ax";
                case 7: return "802.11ad";
                case 8: return "802.11be";
                default: break;
            }
        }
        int frequency = info.getFrequency();
        // For example, 5180 MHz gives "5 GHz", 2437 MHz gives "2.4 GHz", and 0 or a negative
        // frequency gives "WiFi".
        return frequency >= 4900 ? "5 GHz" : frequency > 0 ? "2.4 GHz" : "WiFi";
    }

    /** The battery level and whether the device is charging, as "battery=80%;charging=1". */
    public static String getSystemState(Context context) {
        // A null receiver registers nothing and just returns the last battery broadcast, which the
        // system keeps sticky.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return "battery=NA";
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // For example, level 45 on a scale of 50 gives 90%, and a non-positive scale uses the
        // level as it is. Any plug type counts as charging.
        return "battery=" + (scale > 0 ? level * 100 / scale : level) + "%;charging=" + (plugged != 0 ? 1 : 0);
    }

    public static boolean hasPermissions(String[] permissions, Context context) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                // Stops at the first permission that is not granted; an empty array gives true.
                return false;
            }
        }
        return true;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static double parseNumber(String text, double defValue) {
        try {
            // Trims the text, then accepts anything Double.parseDouble accepts, such as "1e3" or
            // "-2.5". Null or unparseable text gives defValue.
            return Double.parseDouble(text.trim());
        } catch (Exception e) {
            return defValue;
        }
    }

    /** The number in the text, its fraction dropped; 0 for null or text that is no number. */
    public static int parseInt(String text) {
        // The cast truncates toward zero: "3.9" gives 3 and "-2.5" gives -2. Values beyond the int
        // range stop at its limits.
        return (int) parseNumber(text, 0);
    }

    public static float parseFloat(String text) {
        return (float) parseNumber(text, 0);
    }

    public static double parseNumber(String text) {
        return parseNumber(text, 0);
    }

    /** "true", "yes" and "1" in any case are true; anything else is false. */
    public static boolean parseBoolean(String text) {
        if (text == null) {
            return false;
        }
        String value = text.trim();
        // The text is trimmed, so " Yes " is true, but "1" must match exactly, so "01" is false.
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1");
    }

    /** A size in the unit B, KB, MB or GB (1024-based, any case; none means bytes) in bytes. */
    public static long toBytes(double size, String unit) {
        // Locale.ROOT keeps case mapping the same on every device, so "kb" always becomes "KB".
        String u = unit == null ? "" : unit.trim().toUpperCase(Locale.ROOT);
        switch (u) {
            case "KB": return (long) (size * 1024);
            // For example, 1.5 MB gives 1572864. Any fraction of a byte is cut off, and an unknown
            // unit such as "TB" counts as bytes.
            case "MB": return (long) (size * 1024 * 1024);
            case "GB": return (long) (size * 1024 * 1024 * 1024);
            default: return (long) size;
        }
    }

    /** A duration in the unit ms, s or min (any case; none means ms) in milliseconds. */
    public static int toMillis(int duration, String unit) {
        String u = unit == null ? "" : unit.trim().toLowerCase(Locale.ROOT);
        switch (u) {
            // For example, 2 with "min" gives 120000, while "ms" and unknown units return the
            // number as it is.
            case "s": case "sec": return duration * 1000;
            case "min": return duration * 60000;
            default: return duration;
        }
    }

    /** The value rounded half up to the given number of decimals. */
    public static float round(int decimals, float value) {
        // Going through Float.toString rounds the decimal that the float prints as. 2.675f prints
        // as "2.675" and becomes 2.68, while its exact binary value lies just below and would
        // round to 2.67.
        return new BigDecimal(Float.toString(value)).setScale(decimals, RoundingMode.HALF_UP).floatValue();
    }

    /** Epoch milliseconds as text to "yyyy-MM-dd HH:mm:ss" in the device's time zone; "" if not a number. */
    public static String parseDateTime(String epochMillis) {
        try {
            // A new formatter is made on every call, because a SimpleDateFormat must not be shared
            // between threads. ENGLISH keeps the digits fixed.
            return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.ENGLISH).format(new Date(Long.parseLong(epochMillis.trim())));
        } catch (Exception e) {
            return "";
        }
    }

    /** "yyyy-MM-dd HH:mm:ss" to "dd/MM/yyyy hh:mm:ss AM": date, time and AM/PM split by spaces. */
    public static String formatDateTime(String dateTime) {
        try {
            Date date = new SimpleDateFormat(DATE_TIME_PATTERN, Locale.ENGLISH).parse(dateTime);
            // For example, an hour of 14 in the stored form comes out as 02 followed by PM.
            return new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a", Locale.ENGLISH).format(date);
        } catch (Exception e) {
            // Text that is not in the stored form is returned unchanged, so the caller still has
            // something to show.
            return dateTime;
        }
    }

    public static String incrementCount(String count) {
        // Null or "abc" gives "1", and "4.5" gives "5".
        return String.valueOf(parseInt(count) + 1);
    }

    /** A number as the history screens format it (at most two decimals), read back leniently. */
    private static double readDecimal(String text) {
        try {
            // Uses the device locale, as writeDecimal does, so the grouping separators it wrote
            // are read back: in English, "1,234.5" is 1234.5. Parsing stops at the first character
            // it cannot use, and null or text with no number gives 0.
            return NumberFormat.getInstance().parse(text.trim()).doubleValue();
        } catch (Exception e) {
            return 0;
        }
    }

    private static String writeDecimal(double value) {
        // A default DecimalFormat groups thousands and rounds half-even, so in English 1234.567
        // gives "1,234.57".
        DecimalFormat toTwo = new DecimalFormat();
        toTwo.setMaximumFractionDigits(2);
        return toTwo.format(value);
    }

    public static String addValues(String first, String second) {
        // For example, "1,200.5" and "3" give "1,203.5" in an English locale.
        return writeDecimal(readDecimal(first) + readDecimal(second));
    }

    public static String average(String sum, String count) {
        double n = readDecimal(count);
        // For example, a sum of "10" and a count of "4" give "2.5". A count of 0, or unreadable
        // text, gives "0" instead of dividing by zero.
        return writeDecimal(n == 0 ? 0 : readDecimal(sum) / n);
    }

    public static String getErrorMessage(Exception e) {
        // A null message falls back to the class's simple name, such as SocketTimeoutException.
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    /** Names a report folder: "TRAI_" then the device's uuid and the start time. */
    public static String makeSessionId(String uuid, long time) {
        // For example, uuid abc and time 1000 give TRAI_abc_1000.
        return "TRAI_" + uuid + "_" + time;
    }

    /** The uuid as URL-safe Base64. */
    public static String encodeId(String uuid) {
        // URL_SAFE uses - and _ in place of + and /, NO_WRAP adds no line breaks, and the =
        // padding is kept.
        return Base64.encodeToString(uuid.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /** Keeps the app's uuid in step with the stored one. */
    public static String storeUuid(String uuid) {
        NPTApplication.uuid = uuid;
        // Returns its argument so the call can sit inside an expression.
        return uuid;
    }

    public static void copyAsset(Context context, String asset, String destPath) throws IOException {
        try (InputStream in = context.getAssets().open(asset)) {
            // The try here closes the source stream, and copy() closes the destination.
            copy(in, destPath);
        }
    }

    public static void copyFile(File source, String destPath) throws IOException {
        try (InputStream in = new FileInputStream(source)) {
            copy(in, destPath);
        }
    }

    private static void copy(InputStream in, String destPath) throws IOException {
        File dest = new File(destPath);
        // destPath needs a parent folder, because getParentFile() is used without a null check.
        // mkdirs() does nothing when the folder already exists.
        dest.getParentFile().mkdirs();
        // An existing destination is overwritten, not appended to.
        try (OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        }
    }

    /** Deletes a file, or a folder with all it holds. */
    public static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            // Children are deleted first, because File.delete() refuses a folder that is not
            // empty.
            for (File child : children) {
                deleteFile(child);
            }
        }
        // The result is not checked, so a file that cannot be deleted is left in place with no
        // error.
        file.delete();
    }

    /** Makes a file of the given length, filled with random bytes, to upload. */
    public static void prepareTestFile(File file, long bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // Writes in pieces of 8192 bytes, so 20000 bytes become 8192, 8192 and 3616. A length
            // of zero or less leaves an empty file.
            for (long left = bytes; left > 0; left -= 8192) {
                out.write(RandomUtils.randomBytes((int) Math.min(8192, left)));
            }
        }
    }

    /** Lets a file in shared storage be read for its upload. */
    public static void prepareFileForUpload(File file) {
        // With ownerOnly set to false, the file becomes readable by everyone, not just this app's
        // user.
        file.setReadable(true, false);
    }

    /** Appends a line to a file under appDataDir. */
    public static synchronized void appendToFile(String fileName, String text) {
        // The method is synchronized on the class, so lines written from several threads in this
        // process do not interleave.
        File file = new File(NPTApplication.appDataDir, fileName);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, true)) {
            // The file is opened in append mode with the platform charset. An I/O error is logged
            // and the line is lost.
            writer.write(text + "\n");
        } catch (IOException e) {
            if (!NPTApplication.logsDisabled) Log.e(TAG, "appendToFile " + fileName + ": " + e);
        }
    }

    /** Appends a time-stamped line to the debug log that MonitoringService uploads. */
    public static void logDebug(String text) {
        // Each line starts with the time in epoch milliseconds, then a space.
        appendToFile("logs/debug_log.txt", System.currentTimeMillis() + " " + text);
    }

    /** Shows a toast on the main thread, from whatever thread calls. */
    public static void showToast(final Context context, final String text) {
        // Posting to the main looper lets a worker thread show a toast, which needs a thread with
        // a looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
