/*
 * Checks the app's shared helpers one area per test, with the real application's context: typed
 * preferences, request keys and connection setup, unit conversion and lenient parsing, report
 * folder names, network change tracking, and loading the bundled test script.
 */
package com.ixnebex.myspeed.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;

import com.ixnebex.myspeed.model.Command;
import com.ixnebex.myspeed.model.Script;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void preferencesAreReadWhateverTypeTheirWriterStored() {
        // Each value is written as one type and read back as others: the string "2" reads as int
        // 2, the int -1500 reads as long -1500 and as the string "-1500", and "true" reads as
        // boolean true.
        Utils.setStringPref(context, "switch_upload", "2");
        Utils.setIntPref(context, "time_offset", -1500);
        Utils.setStringPref(context, "flag", "true");

        assertEquals(2, Utils.getIntPref(context, "switch_upload", 0));
        assertEquals(-1500L, Utils.getLongPref(context, "time_offset", 0));
        assertEquals("-1500", Utils.getStringPref(context, "time_offset", ""));
        assertTrue(Utils.getBooleanPref(context, "flag", false));
        // Missing keys give the default, including a null default for strings.
        assertEquals(7, Utils.getIntPref(context, "missing", 7));
        assertNull(Utils.getStringPref(context, "missing", null));

        // After removal the key reads as missing again.
        Utils.removePref(context, "switch_upload");
        assertEquals(0, Utils.getIntPref(context, "switch_upload", 0));
    }

    @Test
    public void requestKeysFollowTheExactUrlAndConnectionsGetTheirScheme() throws Exception {
        // A key is 64 characters that URL encoding leaves unchanged, and a one-character change in
        // the query gives a different key.
        String key = Utils.generateKey("https://backend.example/v5/x.php?tm=1");
        assertEquals(64, key.length());
        assertEquals(key, URLEncoder.encode(key, "UTF-8"));
        assertFalse(key.equals(Utils.generateKey("https://backend.example/v5/x.php?tm=2")));
        assertEquals(ServerUrls.pendingValue, URLEncoder.encode(ServerUrls.pendingValue, "UTF-8"));
        assertFalse(ServerUrls.pendingValue.isEmpty());

        HttpURLConnection secure = Utils.openHttpsConnection(context, "backend.example/v5/x.php", "POST", false);
        assertEquals("https://backend.example/v5/x.php", secure.getURL().toString());
        assertEquals("POST", secure.getRequestMethod());
        assertTrue(secure.getDoOutput());
        HttpURLConnection plain = Utils.openHttpConnection("backend.example/v5/x.php", "GET");
        assertEquals("http://backend.example/v5/x.php", plain.getURL().toString());
        assertTrue(plain.getDoOutput());
        assertEquals("https://portal.example/a", Utils.openHttpsConnection(context, "https://portal.example/a", "GET").getURL().toString());
    }

    @Test
    public void unitsAndLenientParsing() {
        // Byte units are binary: 150 MB is 150 * 1048576 = 157286400 bytes and 0.5 kb is 512. A
        // null unit leaves the number as bytes.
        assertEquals(150L * 1024 * 1024, Utils.toBytes(Utils.parseNumber("150"), "MB"));
        assertEquals(512L, Utils.toBytes(0.5, "kb"));
        assertEquals(100L, Utils.toBytes(100, null));
        // Seconds and minutes scale by 1000 and 60000; an empty unit means the number is already
        // in milliseconds.
        assertEquals(10000, Utils.toMillis(10, "s"));
        assertEquals(120000, Utils.toMillis(2, "min"));
        assertEquals(250, Utils.toMillis(250, ""));
        // Bad input reads as zero instead of throwing. " 12.9 " gives 12, so spaces are trimmed
        // and the fraction is dropped rather than rounded.
        assertEquals(0, Utils.parseInt(null));
        assertEquals(0, Utils.parseInt("abc"));
        assertEquals(12, Utils.parseInt(" 12.9 "));
        assertEquals(0f, Utils.parseFloat("-"), 0f);
        assertTrue(Utils.parseBoolean("TRUE"));
        assertFalse(Utils.parseBoolean("no"));
        // 2.345 rounded to two places gives 2.35. String sums drop trailing zeros, so 10.25 + 2.25
        // gives "12.5". average("12", "3") gives "4", which is 12 over 3.
        assertEquals(2.35f, Utils.round(2, 2.345f), 0f);
        assertEquals("12.5", Utils.addValues("10.25", "2.25"));
        assertEquals("4", Utils.average("12", "3"));
        assertEquals("3", Utils.incrementCount("2"));
        // A formatted time splits into three words, the last AM or PM, so the clock is
        // twelve-hour; a time that is not a number parses to an empty string.
        String[] dateTime = Utils.formatDateTime(Utils.parseDateTime("1700000000000")).split(" ");
        assertEquals(3, dateTime.length);
        assertTrue(dateTime[2].equals("AM") || dateTime[2].equals("PM"));
        assertEquals("", Utils.parseDateTime("soon"));
    }

    @Test
    public void reportFoldersAreNamedForTheHistory() {
        // Names start with TRAI and change with the timestamp; a millisecond apart is enough.
        String name = Utils.makeSessionId("abc-123", 1700000000000L);
        assertTrue(name.startsWith("TRAI"));
        assertFalse(name.equals(Utils.makeSessionId("abc-123", 1700000000001L)));
    }

    @Test
    public void networkChangeIsReportedOnceAndKeepsTheLastState() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first call only records the starting state, so its answer is not checked.
        Utils.getNetworkChange(context);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // This call reports the switch to WiFi, so asking again with nothing changed gives 0.
        Utils.getNetworkChange(context);
        assertEquals(0, Utils.getNetworkChange(context));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // A switch to mobile is reported as TYPE_MOBILE once, then 0.
        assertEquals(NetworkUtils.TYPE_MOBILE, Utils.getNetworkChange(context));
        assertEquals(0, Utils.getNetworkChange(context));

        shadowOf(cm).setActiveNetworkInfo(null);
        // Losing the active network reports -1 once.
        assertEquals(-1, Utils.getNetworkChange(context));
        assertEquals(0, Utils.getNetworkChange(context));
    }

    @Test
    public void readJsonLoadsTheBundledScript() throws Exception {
        File script = new File(context.getCacheDir(), "SpeedTest.txt");
        // The script is copied out of the app's assets because readJson reads from a file path.
        Utils.copyAsset(context, "SpeedTest.txt", script.getPath());

        Script loaded = Utils.readJson(script.getPath(), Script.class);

        // The bundled script holds two commands, of types 15 and 16, and the first one's third
        // input parameter is in MB. A missing file reads as null instead of throwing.
        assertEquals(2, loaded.getCommands().size());
        Command download = loaded.getCommands().get(0);
        assertEquals(15, download.getType());
        assertEquals("MB", download.getInputParam().get(2).getUnit());
        assertEquals(16, loaded.getCommands().get(1).getType());
        assertNull(Utils.readJson(new File(context.getCacheDir(), "none.txt").getPath(), Script.class));
    }
}
