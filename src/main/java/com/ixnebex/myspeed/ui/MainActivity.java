/*
 * Runs the app's main screen. On creation it applies the saved language to the resources, binds
 * the views, starts the monitoring and throughput services, and starts background threads that
 * register the device token with a server and check a version number published by the server. If
 * the server's version is higher, a non-cancelable update dialog appears. While the screen is
 * resumed, a Timer runs a refresh every refreshIntervalMs on its own thread; each refresh reads
 * the connection state into shared fields, then posts a Runnable through the main-thread Handler
 * that writes those fields into the views. onPause cancels the timer and onResume builds a new
 * one, so refreshes run only while the screen is in front.
 */
package com.ixnebex.myspeed.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ixnebex.myspeed.R;
import com.ixnebex.myspeed.common.NPTApplication;
import com.ixnebex.myspeed.common.ServerUrls;
import com.ixnebex.myspeed.common.Utils;
import com.ixnebex.myspeed.services.MonitoringService;
import com.ixnebex.myspeed.services.ThroughputService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import vendor.sdk.core.ActivityAttacher;

public class MainActivity extends AppCompatActivity {

	/**
	 * Created only in scheduleRefresh and set to null in onPause; a cancelled Timer cannot take
	 * new tasks, so null here means a fresh one must be built.
	 */
	private Timer timer;
	private TelephonyManager telephonyManager;
	TextView operatorText, rssiText, techText;
	private ImageView resultsImage, hornImage, aboutImage;
	private LinearLayout networkInfoLayout;
	ConnectivityManager connectivityManager;
	NetworkInfo activeNetworkInfo;
	private Button startButton;
	private Handler handler;
	/**
	 * These three are written on the Timer thread in updateNetworkState and read later by the
	 * Runnable posted to the main thread; a networkLabel of "WiFi" or "Operator" hides the signal
	 * and technology row.
	 */
	String networkLabel = "";
	String networkTech = "";
	String signalStrength = "";
	/**
	 * Used both as the first delay and as the period of the refresh task, in milliseconds.
	 */
	private long refreshIntervalMs = 1000;
	/**
	 * Only the first back press sets this, and nothing shown resets it, so after one hint toast
	 * every later back press leaves the screen.
	 */
	private boolean backPressed = false;
	/**
	 * Set on the version-check thread, so it is volatile to be read correctly from other threads.
	 */
	volatile boolean updateAvailable = false;
	/**
	 * Remembers that an earlier refresh saw Wi-Fi, so the first cellular refresh after it shows
	 * "..." rather than an operator name.
	 */
	boolean wasOnWifi = false;

	/**
	 * On API 26 and later the monitoring service is started with startForegroundService, before
	 * that with startService; the throughput service is started with startService on every
	 * version.
	 */
	private void startServices() {
		if (!NPTApplication.logsDisabled)
			Log.d("MainActivity", "monitoring service init");
		Intent monitoringIntent = new Intent(MainActivity.this, MonitoringService.class);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			startForegroundService(monitoringIntent);
		} else {
			startService(monitoringIntent);
		}

		if (!NPTApplication.logsDisabled)
			Log.d("MainActivity", "throughput service init");
		Intent throughputIntent = new Intent(MainActivity.this, ThroughputService.class);
		startService(throughputIntent);

	}

	/**
	 * Called from RefreshTask on the Timer thread, so views are changed only inside the Runnable
	 * posted through handler. A zero from Utils.getNetworkChange stores "network_change" false;
	 * any nonzero value stores true and calls handleNetworkChange, and only a positive value also
	 * restarts MonitoringService with "checkForAutoTest".
	 */
	private void updateNetworkState() {
		// Check whether the connection changed
		int networkChanged = Utils.getNetworkChange(MainActivity.this);
		if (networkChanged != 0) {
			if (!NPTApplication.logsDisabled)
				Log.i("MainActivity", "connection changed");
			Utils.setBooleanPref(MainActivity.this, "network_change", true);
			Utils.handleNetworkChange(MainActivity.this);
			if (networkChanged > 0) {
				Intent monitoringIntent = new Intent(MainActivity.this, MonitoringService.class);
				monitoringIntent.putExtra("checkForAutoTest", true);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					startForegroundService(monitoringIntent);
				} else {
					startService(monitoringIntent);
				}
			}
		} else {
			Utils.setBooleanPref(MainActivity.this, "network_change", false);
		}

		// This local hides the field of the same name, so the field is not updated here.
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// With no active network, the label comes from the "spn_name" preference, and both a
		// missing and an empty stored value fall back to "Operator"; the signal is taken from the
		// static MonitoringService.rssi.
		if (activeNetworkInfo == null){
			networkLabel = Utils.getStringPref(MainActivity.this, "spn_name", "Operator");
			if (networkLabel.isEmpty()) networkLabel = "Operator";

			signalStrength = Utils.formatSignal(MonitoringService.rssi);
			networkTech=getNetworkGeneration();
		} else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			networkLabel = "WiFi";

			signalStrength = Utils.formatSignal(Utils.getWifiSignal(MainActivity.this));
			networkTech = Utils.getWifiTechnology(this);
			wasOnWifi = true;
		} else {
			networkLabel = Utils.getStringPref(MainActivity.this, "spn_name", "Operator");
			if (networkLabel.isEmpty()) networkLabel = "Operator";

			signalStrength = Utils.formatSignal(MonitoringService.rssi);
			networkTech=getNetworkGeneration();
			// Example: one tick on Wi-Fi sets wasOnWifi; the next tick on cellular shows "..." and
			// clears the flag; the tick after that shows the spn_name value, unless
			// getNetworkChange reports a change again.
			if (wasOnWifi || networkChanged != 0) {
				networkLabel = "...";
				wasOnWifi = false;
			}
		}
		// The Runnable reads the fields when it runs, not when it is posted, so a later tick may
		// already have overwritten them; airplane mode hides the row whatever the label is.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(Utils.isAirplaneModeOn(MainActivity.this)) {
					operatorText.setText("Airplane Mode");
					networkInfoLayout.setVisibility(View.GONE);
				} else {
					operatorText.setText(networkLabel);
				}

				// "Operator" is the label when no operator name is stored, so the row shows only
				// for a named cellular operator or "...".
				if(networkLabel.equalsIgnoreCase("WiFi") || networkLabel.equalsIgnoreCase("Operator")) {
					networkInfoLayout.setVisibility(View.GONE); 
				} else {
					rssiText.setText(signalStrength + " dBm");
					techText.setText(networkTech);
					if(Utils.isAirplaneModeOn(MainActivity.this)) {
						networkInfoLayout.setVisibility(View.GONE);
					} else {
						networkInfoLayout.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	/**
	 * Maps the telephony network type to a generation label. The listed type groups do not
	 * overlap, so at most one branch sets tech. Types not listed, such as CDMA or NR, return an
	 * empty string, and NETWORK_TYPE_UNKNOWN returns "Operator". getNetworkType is called again
	 * for each comparison.
	 */
	private String getNetworkGeneration() {
		String tech = "";
		if( telephonyManager.getNetworkType()==

				TelephonyManager.NETWORK_TYPE_LTE) {
			tech = "4G";
		}
		if( telephonyManager.getNetworkType()==

				TelephonyManager.NETWORK_TYPE_UMTS ||
				telephonyManager.getNetworkType() ==

						TelephonyManager.NETWORK_TYPE_HSDPA ||
				telephonyManager.getNetworkType() ==

						TelephonyManager.NETWORK_TYPE_HSUPA ||
				telephonyManager.getNetworkType() ==

						TelephonyManager.NETWORK_TYPE_HSPA ||
				telephonyManager.getNetworkType() ==

						TelephonyManager.NETWORK_TYPE_HSPAP) {
			tech = "3G";
		}
		if( telephonyManager.getNetworkType()==

				TelephonyManager.NETWORK_TYPE_EDGE ||
				telephonyManager.getNetworkType() ==

						TelephonyManager.NETWORK_TYPE_IDEN ||
				telephonyManager.getNetworkType() ==

						TelephonyManager.NETWORK_TYPE_GPRS) {
			tech = "2G";
		}
		if( telephonyManager.getNetworkType()==

				TelephonyManager.NETWORK_TYPE_UNKNOWN) {
			tech = "Operator";
		}
		return tech;
	}

	/**
	 * Scheduled by scheduleRefresh; its body runs on the Timer's single background thread.
	 */
	class RefreshTask extends TimerTask {
		@Override
		public void run() {
			updateNetworkState();
		}
	}

	private void initViews() {
		getSupportActionBar().setTitle(getString(R.string.test_your_speed));
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		startButton = findViewById(R.id.btn_start);
		operatorText = findViewById(R.id.txt_operator);
		networkInfoLayout = findViewById(R.id.txt_networkInfo);
		rssiText = findViewById(R.id.txt_rssi);
		techText = findViewById(R.id.txt_tech);
		resultsImage = findViewById(R.id.img_results);
		hornImage = findViewById(R.id.img_horn);
		aboutImage = findViewById(R.id.img_about);
		// A Handler made without arguments uses the current thread's Looper; this runs from
		// onCreate, so posts land on the main thread. onResume schedules the refresh.
		handler = new Handler();


	}

	/**
	 * Compares dot-separated numeric versions and returns -1, 0 or 1. Example: "1.10.0" against
	 * "1.9.5" stops at index 1, where 10 against 9 gives 1. Parts are compared as integers only
	 * when their strings differ, so "1.02" against "1.2" stops at index 1 and gives 0. If one
	 * version is a prefix of the other, the longer one wins: "1.2" against "1.2.0" gives -1. A
	 * non-numeric part throws NumberFormatException, which checkServerVersion catches.
	 */
	private static int compareVersions(String v1, String v2) {
		String[] vals1 = v1.split("\\.");
		String[] vals2 = v2.split("\\.");
		int i = 0;
		// set index to first non-equal ordinal or length of shortest version string
		while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
			i++;
		}
		// compare first non-equal ordinal number
		if (i < vals1.length && i < vals2.length) {
			int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
			return Integer.signum(diff);
		} else {
			// the strings are equal or one string is a substring of the other
			// e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
			return Integer.signum(vals1.length - vals2.length);
		}
	}

	/**
	 * registerOnServer blocks on network I/O, so it runs on its own thread here instead of the
	 * main thread.
	 */
	private void registerInBackground() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				registerOnServer();
			}
		}).start();
	}

	/**
	 * Because onPause cancels the timer and sets it to null, each resume builds a new Timer that
	 * carries exactly one RefreshTask.
	 */
	private void scheduleRefresh() {
		if (timer == null) timer = new Timer();
		timer.scheduleAtFixedRate(new MainActivity.RefreshTask(), refreshIntervalMs, refreshIntervalMs);
	}

	/**
	 * With an active network, this opens TestActivity with the script name. Without one, it builds
	 * a session id from the "uuid" preference and the current time plus the "time_offset"
	 * preference. It creates Reports/<id>/upload.txt under appDataDir, then shows the error text
	 * and hides it again after 5 seconds.
	 */
	private void openTest(String scriptName) {
		findViewById(R.id.txt_error).setVisibility(View.GONE);
		activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetworkInfo != null) {
			Intent i = new Intent(MainActivity.this, TestActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("ScriptName", scriptName);
			startActivity(i);
		} else {
			int timeOffset = Utils.getIntPref(this, "time_offset", 0);
			long tm = System.currentTimeMillis() + timeOffset;
			String uidWithTm = Utils.makeSessionId(String.valueOf(Utils.getStringPref(this, "uuid", "")), tm);
			String folderPath = NPTApplication.appDataDir + "/TRAI/Reports/" + uidWithTm;
			File d= new File(folderPath);
			if(!d.exists())
				d.mkdirs();
			File f = new File(folderPath+"/upload.txt");
			if (!f.exists()) {
				try {
					f.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			findViewById(R.id.txt_error).setVisibility(View.VISIBLE);
			android.os.Handler mHandler = new android.os.Handler();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.txt_error).setVisibility(View.GONE);
				}
			}, 5*1000);
		}
	}

	/**
	 * Blocking call, run on the thread started in refreshServerInfo. The key is generated from the
	 * URL, and the URL carries the current time, so each call sends a different key.
	 */
	public void checkServerVersion() {
		if (!NPTApplication.logsDisabled) Log.d("MainActivity", "GetServerVersionResponse++");
		String urlStr = ServerUrls.appInfoUrl + "?tm=" + System.currentTimeMillis();
		String keyStr = Utils.generateKey(urlStr);
		String uid = Utils.getStringPref(MainActivity.this, "uuid", "");
		URL url = null;
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		String data = null;

		try {
			data = URLEncoder.encode("key", "UTF-8") + "=" + keyStr;
			data += "&" + URLEncoder.encode("req", "UTF-8") + "=" + URLEncoder.encode("version", "UTF-8");
			data += "&" + URLEncoder.encode("os", "UTF-8") + "=" + URLEncoder.encode("android", "UTF-8");
			data += "&" + URLEncoder.encode("app", "UTF-8") + "=" + URLEncoder.encode("myspeed", "UTF-8");
			data += "&" + URLEncoder.encode("uid", "UTF-8") + "=" + URLEncoder.encode(uid, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Only a 25-second connect timeout is set; no read timeout is given, so a stalled
			// response blocks this thread.
			conn.setConnectTimeout(25000);
			conn.setRequestMethod("POST"); // Hypertext Transfer Protocol (HTTP) Request Method
			conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(data);
			wr.flush();

			// Only read the response on HTTP 200
			int responseCode = conn.getResponseCode();
			if (!NPTApplication.logsDisabled) {
				Log.d("MainActivity", "responseCode:===" + responseCode);
			}
			// Any status other than 200 skips parsing, and no dialog appears.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// Read HTTP response
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line = "";
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				final String response = sb.toString();
				if (!NPTApplication.logsDisabled) {
					Log.d("MainActivity", "response:===" + response);
				}
				try {
					// Expects a JSON array whose first object has a "version" string; any parse
					// error or missing key falls into the inner catch and shows nothing.
					JSONArray jArr = new JSONArray(response);
					JSONObject jObj = jArr.getJSONObject(0);
					final String serverVersion = jObj.getString("version");
					if(!TextUtils.isEmpty(response)) {
						Context context = getApplicationContext();
						String packageName = getPackageName();
						final String appVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
						if (!NPTApplication.logsDisabled) Log.d("MainActivity", "appVersion=" + appVersion);
						if (!NPTApplication.logsDisabled) Log.d("MainActivity", "serverVersion=" + serverVersion);
						// Only a strictly higher server version counts; an equal or lower one
						// writes nothing to the "isUpdateAvailable" preference.
						if (compareVersions(serverVersion, appVersion) > 0) {
							updateAvailable = true;
							Utils.setBooleanPref(getApplicationContext(), "isUpdateAvailable", updateAvailable);
							// The dialog must be built on the UI thread, and it is skipped if the
							// activity is finishing. The only button tries the market: URI, falls
							// back to the web store URL when no activity handles that URI, then
							// closes this screen.
							runOnUiThread(new Runnable(){
								public void run() {
									if(MainActivity.this != null && !MainActivity.this.isFinishing() ) {
										AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
												.setTitle(R.string.mandatory_update_title)
												.setCancelable(false)
												.setMessage(R.string.mandatory_update_msg)
												.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														String packageName = getPackageName();
														try {
															startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
														} catch (android.content.ActivityNotFoundException anfe) {
															startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
														}
														finish();
													}
												}).show();
									}
								}
							});
						}
					}
				} catch (Exception e) {
					if (!NPTApplication.logsDisabled) e.printStackTrace();
				}
			}
		} catch (Exception ex) {
			if (!NPTApplication.logsDisabled) ex.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * The IP lookup starts only after checkServerVersion has returned or failed, and only if a
	 * network is active at that moment.
	 */
	public void refreshServerInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				checkServerVersion();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
						if (activeNetworkInfo != null) { // connected to the internet
							new GetIPAddress(MainActivity.this).execute();
						}
					}
				});
			}
		}).start();
	}

    /**
     * Blocking network call, run from registerInBackground. The key is generated from the URL with
     * httpsPrefixAlt added, while the connection is opened on uploadUrl through
     * Utils.openHttpsConnection. The response is only logged, and any exception is printed and
     * dropped.
     */
    public void registerOnServer() {
		String uploadUrl = ServerUrls.registerUrl + "?tm=" + System.currentTimeMillis();
		String urlStr = ServerUrls.httpsPrefixAlt + uploadUrl;
		String keyStr = Utils.generateKey(urlStr);
		if(!NPTApplication.logsDisabled)
			Log.i("MainActivity","registerOnServer called: urlStr="+urlStr);
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("req","reg");
			params.put("uid", Utils.getStringPref(MainActivity.this, "uuid",""));
			params.put("token",FirebaseInstanceId.getInstance().getToken());
			params.put("os","android");
			params.put("key",keyStr);
			HttpsURLConnection urlConnection = Utils.openHttpsConnection(MainActivity.this, uploadUrl, "POST");
			OutputStream os = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			String postParams = Utils.buildQuery(params);
			if(!NPTApplication.logsDisabled) Log.d("MainActivity","query built");
			writer.write(postParams);
			writer.flush();
			writer.close();
			os.close();
			InputStream in = urlConnection.getInputStream();
			String response = Utils.readStream(in);
			if(!NPTApplication.logsDisabled)
				Log.i("MainActivity", "registerOnServer Server response:"+response);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		if (!backPressed) {
			Utils.showToast(this, getString(R.string.back_again_to_exit));
			backPressed = true;
		} else {
			super.onBackPressed();

		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ActivityAttacher.attach(this);
		// The token itself is not used here; only whether it is present gets logged.
		String token = FirebaseInstanceId.getInstance().getToken();
		if(!NPTApplication.logsDisabled) Log.d("MainActivity","token received: "+(token != null));

		registerInBackground();

		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		// Strings looked up after updateConfiguration, such as the action bar title in initViews,
		// use the saved "language" preference, which defaults to "en".
		conf.locale = new Locale(Utils.getStringPref(MainActivity.this, "language","en"));

		res.updateConfiguration(conf, dm);
		initViews();
		startServices();
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// open speed test
				openTest("SpeedTest.txt");

			}
		});

		resultsImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, ActivityReportList.class);
				startActivity(intent);
			}
		});

		hornImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, ActivityLastResult.class);
				startActivity(intent);
			}
		});

		aboutImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, ActivityAbout.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.img_map).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, OperatorDetailsMaps.class);
				startActivity(intent);
			}
		});
		refreshServerInfo();
		// A caller can pass "showMsg" and "msg" to have the message shown in a non-cancelable
		// dialog whose OK button only dismisses it.
		if(getIntent().getBooleanExtra("showMsg",false)){
			new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setCancelable(false)
					.setMessage(getIntent().getStringExtra("msg"))
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The method returns true for every item, including ids that match neither branch.
		if (id == R.id.action_settings) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		} else if (id == R.id.action_feedback) {
			Intent intent = new Intent(this, FeedbackActivity.class);
			startActivity(intent);
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A cancelled Timer cannot be reused, so it is set to null here for scheduleRefresh to
		// rebuild on resume.
		if(timer != null){
			timer.cancel();
			timer = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		scheduleRefresh();
	}
}
