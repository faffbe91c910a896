/*
 * Runs as a foreground Android service that records radio, location, battery and call conditions
 * into rolling CSV logs, uploads those logs, and starts automated active tests. Telephony
 * callbacks in SignalStateListener refresh the signal fields and call logCellInfo, which builds
 * one CSV row per visible cell and hands each row to appendLogLine. appendLogLine buffers rows,
 * writes them to a file whose name ends in "~", and when the time interval changes renames that
 * file without the "~", opens the next one and calls uploadPendingLogs. Battery, screen,
 * connectivity and local-broadcast receivers gate phone-state listening, location updates, test
 * starts and uploads. Auto tests start and bind NetworkService and ScriptRunnerService and
 * exchange Messenger messages with them, with testInProgress keeping runs from overlapping.
 */
package com.ixnebex.myspeed.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.StrictMode;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.ixnebex.myspeed.R;
import com.ixnebex.myspeed.common.NPTApplication;
import com.ixnebex.myspeed.common.NetworkUtils;
import com.ixnebex.myspeed.common.Utils;
import com.ixnebex.myspeed.common.ServerUrls;
import com.ixnebex.myspeed.common.AppConfig;
import com.ixnebex.myspeed.common.ZipUtils;
import com.ixnebex.myspeed.ui.CallFeedbackPrompt;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class MonitoringService extends Service implements LocationListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,com.google.android.gms.location.LocationListener   {
	/**
	 * appendLogLine holds rows in pendingLogLines until it already holds this many; the next row
	 * then writes those five to the stream and becomes the first row of a new buffer, so each
	 * write carries five rows.
	 */
	private final static int PENDING_LOG_LINE_COUNT=5;
	final static String CHANNEL_ID ="CHANNEL";
	/**
	 * Written by SignalStateListener and read into the LTE, GSM and fallback rows; being public
	 * static, they can be read as MonitoringService.rssi and so on without the instance.
	 */
	public static int rssi=0, rsrq=0;
	public static float sinr=0;
	/**
	 * Counts battery broadcasts; it is only written to the debug log.
	 */
	private static int broadcastCounter = 0;

	boolean charging ;
	int rsrp;
	/**
	 * Label set by onDataActivity and written into every row; it starts as "None" until the first
	 * data activity callback.
	 */
	String dataActivity = "None";
	String appVersion="NA";
	String logFileName,logDir;
	private TelephonyManager telephonyManager;
	private SignalStateListener phoneStateListener;
	private CellInfoWcdma cellInfoWcdma;
	private CellInfoGsm cellInfoGsm;
	private CellInfoLte cellInfoLte;
	int signalQualityLte;
	private double latitude, longitude;
	private float accuracy,speed;
	private int lteCqi;
	private int psc, cellId,lac, bitErrorRate, gsmSignalStrength;
	private int batteryLevel;
	/**
	 * Length in minutes of one passive log file. Times are divided by sessionInterval*60*1000 to
	 * get an interval index; with a value of 15, a time of 1,800,000 ms gives index 2. It must be
	 * positive, or the divisions in deleteStaleLogs, initLogFileName and appendLogLine throw.
	 */
	int sessionInterval= ServerUrls.retryCount;
	/**
	 * Indexed directly by TelephonyManager.getCallState(), whose values 0, 1 and 2 are the idle,
	 * ringing and off-hook states.
	 */
	final String[] callStates={"IDLE","RINGING","OFFHOOK"};
	private boolean reportingStopped =false;
	/**
	 * While true, rows write -1 in the accuracy column instead of the accuracy value. onConnected
	 * sets it after reading a last known location; every onLocationChanged clears it.
	 */
	private boolean locationKnown=false;
	/**
	 * Volatile because it is read and written from the main thread, background threads that run
	 * checks, and the service connection callbacks.
	 */
	private volatile boolean testInProgress=false;
	private Context appContext=null;
	/**
	 * Loaded from the "time_offset" preference and added to System.currentTimeMillis() for row
	 * timestamps, interval indexes, check times and the last upload time.
	 */
	private long serverTimeOffset=0;
	private FileOutputStream logStream;
	private File logFile;
	private final NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();
	/**
	 * Each battery broadcast records level and charging state, gives checkAutoTestExpiry a chance
	 * to start an overdue auto test, and gates phone-state listening. Below 70 while not charging,
	 * all telephony callbacks stop, so no signal-driven rows are written; once the level is 70 or
	 * more, or the device charges, the same callbacks are registered again. For example a level of
	 * 65 while discharging stops listening, and plugging in resumes it.
	 */
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcastCounter++;
			if (!NPTApplication.logsDisabled) {
				Log.d("MonitoringService", "BroadcastReceiver counter: " + broadcastCounter);
			}
			// A missing level extra reads as 0, which counts as below 70 when the device is not
			// charging.
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			batteryLevel = level;
			if (!NPTApplication.logsDisabled) {
				Log.d("MonitoringService", "batteryLevel=" + batteryLevel);
			}
			charging = status == BatteryManager.BATTERY_STATUS_CHARGING;
			checkAutoTestExpiry(context);
			if (batteryLevel < 70 && !charging) {
				reportingStopped =true;
				if(!NPTApplication.logsDisabled){
					Log.d("MonitoringService", "stopReporting flag=" +reportingStopped);
				}
				// LISTEN_NONE removes every callback, including call state, so the call feedback
				// prompt is also paused while reporting is stopped.
				telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_NONE);
			} else {
				// Listening is registered again only on the transition out of the stopped state,
				// not on every broadcast at a good level.
				if (reportingStopped ) {
					reportingStopped =false;
					if(!NPTApplication.logsDisabled){
						Log.d("MonitoringService", "stopReporting flag=" +reportingStopped);
					}
					telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_CELL_INFO
							|PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
							|PhoneStateListener.LISTEN_CALL_STATE
							|PhoneStateListener.LISTEN_CELL_LOCATION
							|PhoneStateListener.LISTEN_SERVICE_STATE
							|PhoneStateListener.LISTEN_DATA_ACTIVITY);
				}
			}
		}
	};
	/**
	 * Interval index of the passive file being written, or -1 while an active test file is open;
	 * appendLogLine only rotates files when this is above 0.
	 */
	long logIntervalIndex=-1;

	/**
	 * Handles four local broadcasts. "forceUpload" runs uploadPendingLogs. "activeTest_start"
	 * points the log at the test's file name and directory; "activeTest_stop" points it back to
	 * the passive file and, when ScriptRunnerService.lastScore is above -1, calls
	 * appendLogLine(null), which writes the buffered rows into the reopened passive file, renames
	 * it without the "~", opens a fresh one and tries an upload. "autoTest_start" calls
	 * startAutoTest.
	 */
	private BroadcastReceiver testCommandReceiver = new BroadcastReceiver() {
		@Override 
		public void onReceive(Context context, Intent intent) {
			if(!NPTApplication.logsDisabled)
			{
				Log.d("MonitoringService", "Got message: " + intent.getAction());
			}
			if(intent.getAction().equalsIgnoreCase("forceUpload"))
			{
				uploadPendingLogs();
			} else
			if(intent.getAction().equalsIgnoreCase("activeTest_start"))
			{
				// Set before the file switch so checkAutoTestExpiry and checkAutoTestServer will
				// not start an auto test while the manual test runs.
				testInProgress =true;
				activeTestFileName=intent.getStringExtra("FILE_NAME");
				activeTestPath=intent.getStringExtra("FILE_PATH");
				// openLogFile reads the two static fields just set: initLogDirectory uses
				// activeTestPath and initLogFileName uses activeTestFileName plus "~".
				openLogFile();
			} else
				if(intent.getAction().equalsIgnoreCase("activeTest_stop"))
				{
					activeTestFileName=null;
					activeTestPath=null;
					openLogFile();
					testInProgress =false;

					// appendLogLine(null) must run after openLogFile, so the buffered rows go to
					// the reopened passive file, which is then closed and renamed.
					if( ScriptRunnerService.lastScore>-1)
						appendLogLine(null);

					startForegroundNotice();
				} else  

					if(intent.getAction().equalsIgnoreCase("autoTest_start"))
					{
						startAutoTest();
					}			
		}
	};  
	// lines buffered before they are written to the log file
	private ArrayList<String> pendingLogLines;
	/**
	 * Static so that initLogDirectory, initLogFileName and createSessionReport see the active
	 * test's name and directory; null means passive logging.
	 */
	public static String activeTestFileName,activeTestPath;

	@Override
	public IBinder onBind(Intent arg0) {
		// The service is used only as a started service; a bindService call to it reaches this
		// method and throws.
		throw new UnsupportedOperationException("Not yet implemented");
	}    

	@Override
	public void onConnected(Bundle bundle){
		// Either location permission is enough. A last known location seeds the position fields
		// before periodic updates begin, and requestLocationUpdates may also schedule the
		// one-minute stop timer when the screen is off.
		if ((ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED) ||
				(ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED)) {
			Location loc = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
			if(loc!=null) {
				latitude = loc.getLatitude();
				longitude = loc.getLongitude();
				accuracy = loc.getAccuracy();
				locationKnown = true;
				speed = loc.getSpeed();
			}
			requestLocationUpdates();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		if (!NPTApplication.logsDisabled) {
			Log.i("MonitoringService", "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		if (!NPTApplication.logsDisabled) {
			Log.i("MonitoringService", "Connection suspended");
		}
		// After a suspension the client is reconnected, and onConnected then requests updates
		// again.
		googleApiClient.connect();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		batteryLevel=100;
		if(!NPTApplication.logsDisabled){
			Log.d("MonitoringService", "onCreate++");
		}

		// startForegroundNotice runs first in onCreate, before any receiver or file work.
		startForegroundNotice();
		appContext =this;

		// The offset must be loaded before deleteStaleLogs and openLogFile, which use it to
		// compute the current interval index.
		serverTimeOffset = Utils.getLongPref(MonitoringService.this, "time_offset", 0);
		if(!NPTApplication.logsDisabled){
			Log.d("MonitoringService", "onCreate++ offset=" + serverTimeOffset);
		}
		// NPTApplication.serverRunning is set to true here and is not cleared in onDestroy.
		NPTApplication.serverRunning=true;

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);  
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenReceiver, intentFilter);

		// One receiver is registered four times, once per action; the single unregisterReceiver
		// call in onDestroy removes all four registrations.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(testCommandReceiver,new IntentFilter("activeTest_start"));
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(testCommandReceiver,new IntentFilter("activeTest_stop"));
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(testCommandReceiver,new IntentFilter("autoTest_start"));
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(testCommandReceiver,new IntentFilter("forceUpload"));
		// Connectivity changes reach a receiver only through runtime registration.
		registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) { 
			e1.printStackTrace();
		}
		// sessionInterval is read before deleteStaleLogs and openLogFile, which both divide by it.
		sessionInterval= Utils.getIntPref(MonitoringService.this, "sessionInterval",ServerUrls.retryCount);

		telephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);     
		registerReceiver(batteryReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		phoneStateListener = new SignalStateListener(this);
		try{
			// A failing listen call is caught, leaving the service without telephony callbacks;
			// the battery receiver may still call listen later.
			telephonyManager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_CELL_INFO
					|PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
					|PhoneStateListener.LISTEN_DATA_ACTIVITY
					|PhoneStateListener.LISTEN_CALL_STATE
					|PhoneStateListener.LISTEN_CELL_LOCATION
					|PhoneStateListener.LISTEN_SERVICE_STATE
			);
		}
		catch(Exception e) {
			if(!NPTApplication.logsDisabled){
				e.printStackTrace();
			}
		}
		initLogDirectory();		
		// Despite its name, deleteStaleLogs renames leftover "~" files from earlier intervals so
		// they become finished ".csv" files for upload.
		deleteStaleLogs();

		// The buffer must exist before openLogFile and logCellInfo, because logCellInfo passes
		// rows to appendLogLine, which reads pendingLogLines.
		if(pendingLogLines==null) {
			pendingLogLines = new ArrayList<String>();
		}

		openLogFile();
		// Writes an initial set of rows right away, before any signal callback arrives.
		logCellInfo();      
		// Location is connected last; until a fix arrives rows carry latitude and longitude 0.0.
		connectLocationClient();
	}

	@Override
	public void onDestroy() {
		if(!NPTApplication.logsDisabled){
			Log.d("MonitoringService", "onDestroy++"+ScriptRunnerService.lastScore);
		}
		// Removes all four local registrations of testCommandReceiver.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(testCommandReceiver);
		if(logStream!=null)
		{
			try{
				logStream.close();
			}catch(Exception e){}
		}
		unregisterReceiver(batteryReceiver);
		unregisterReceiver(networkChangeReceiver);
		// Stops every telephony callback, so no further rows are produced after the stream is
		// closed.
		telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_NONE);

		stopForeground(true);
		// Stopping location updates here also starts another hourly re-request timer, cancelled
		// with the one-minute stop timer right after.
		stopLocationUpdates();
		hourlyTimer.cancel();
		if (locationTimer != null)
			locationTimer.cancel();
		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location loc){
		// Every new fix clears locationKnown, so rows written afterwards carry the accuracy value
		// instead of -1.
		locationKnown = false;
		latitude = loc.getLatitude();
		longitude = loc.getLongitude();
		accuracy = loc.getAccuracy();
		speed = loc.getSpeed();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(!NPTApplication.logsDisabled){
			Log.d("MonitoringService", "onStartCommand++");
		}
		
		startForegroundNotice();
		
		// Extras are optional; without them the command only refreshes the foreground notice.
		if(intent!=null&&intent.getExtras()!=null)
		{
			if(!NPTApplication.logsDisabled){
				Log.d("MonitoringService", "intent.getExtras()!= null");
			}
			// When extras exist they must contain the "checkForAutoTest" boolean, because a
			// missing key returns null and unboxing it throws.
			boolean checkForAutoTest=(Boolean)intent.getExtras().get("checkForAutoTest");
			
			Utils.logDebug("Monitoring Service received autoTest server hit request");
			maybeCheckServer(checkForAutoTest);
		}
      
		// Uses the platform default return value of Service.onStartCommand.
		return super.onStartCommand(intent, flags, startId);
    }

	static void createNotificationChannel(Context context) {
		// Notification channels exist only from API 26; creating a channel whose id already exists
		// updates it, so repeated calls from startForegroundNotice are allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String name = context.getString(R.string.app_name);
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
			channel.setDescription("Network service is running in background.");
			context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
		}
	}

	private void startForegroundNotice() {
		createNotificationChannel(this);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
		builder.setSmallIcon(R.drawable.ic_notification);
		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText("Monitoring network activity in background.");
		builder.setOngoing(true);
		builder.setPriority(NotificationCompat.PRIORITY_LOW);
		builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
		// Every call uses the same notification id, so repeated calls from onCreate,
		// onStartCommand, testCommandReceiver and UploadReports replace one notice instead of
		// adding more.
		startForeground(2319, builder.build());
	}

	private void openLogFile() {
		// The directory must be resolved before the name, and both read activeTestPath and
		// activeTestFileName, so callers set those first.
		initLogDirectory();
		initLogFileName();
		// The previous stream is closed before a new one is opened, so only one log file is held
		// open at a time.
		if (logStream != null) {
			try {
				logStream.close();
			} catch (Exception e) {}
		}
		logFile = new File(logDir, logFileName);
		try {
			if (!logFile.exists()) {
				logFile.createNewFile();
			}
			// Opens in append mode, so reopening the "~" file of the same interval, for example
			// after a restart, continues it instead of truncating it.
			logStream = new FileOutputStream(logFile, true);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getBaseContext(), "Unable to open file", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * ReportUploadTask helps in uploading the reports of the previous established sessions.
	 */
	private class ReportUploadTask extends AsyncTask<Void, Void, String>{

		/**
		 * List of session directory names under appDataDir/TRAI/Reports; element 0 is the session
		 * given by uploadReports, and doInBackground appends the others.
		 */
		private ArrayList<String> reports=null;
		private boolean noNetwork = false;
		
		public ReportUploadTask(ArrayList<String> reports) {
			this.reports= reports;
		}
		
		/**
		 * 
		 * Get the list of previous established sessions
		 * 
		 * @param sessionID: This refers to sessionID passed with the ReportUploadTask initialization.
		 */
	    private void collectOldReports(String sessionID) {
	    	// Every entry of the Reports directory except the given session is checked; entries
	    	// without an upload marker are queued after it.
	    	String filePath = NPTApplication.appDataDir+ "/TRAI/Reports/";
			File reportsDir = new File (filePath);
			File[] dirs= reportsDir.listFiles();
			for(File f: dirs)
			{
				if(!f.getName().equalsIgnoreCase(sessionID)
						&& !hasUploadMarker(f))
					this.reports.add(f.getName());
			}
		}
		
		/**
		 * Writes an upload.txt marker into the given session directory.
		 * 
		 * @param sessionID: path of the session directory.
		 */
		private void writeUploadMarker(String sessionID){
			// The argument is the session directory path, obtained in uploadReportFile by removing
			// ".zip" from the zip path; the "1" written to upload.txt makes hasUploadMarker return
			// true for it later.
			FileWriter uat=null;
			try{
	            String filePath = sessionID+"/upload.txt";
	            File metafile = new File(filePath);
	            uat = new FileWriter(metafile);
	            uat.write("1");
				uat.flush();
				
			}catch(Exception ioe){
				ioe.printStackTrace();
			}finally{
				if(uat != null){
					try{
						uat.close();
					}catch(IOException ioe){
						ioe.printStackTrace();
					}
				}
			}
		}
		
		/**
		 * Returns true if the session directory holds an upload marker. A directory that cannot be listed is deleted and counts as uploaded.
		 * 
		 * @param sessionDir: This refers to sessionID folder passed with the ReportUploadTask initialization.
		 */
		private boolean hasUploadMarker(File sessionDir){
			// list() returns null for an entry that is not a directory, such as an earlier
			// "<session>.zip" left beside the session folders; such an entry is deleted here and
			// reported as uploaded, so it is never queued.
			if(sessionDir.list() == null){
				sessionDir.delete();
				return true;
			}
			String [] filenames=sessionDir.list();
			for(String fname:filenames){
				if(fname.equalsIgnoreCase("upload.txt"))
					return true;
			}
			return false;
		}
		/**
		 * 
		 * Currently this method is designed to upload the previous established sessions.
		 * 
		 */
		private boolean uploadAllReports() {
			// Each queued session is zipped to "<session>.zip" beside its folder and uploaded; a
			// zipping failure is only printed and the upload is still attempted with whatever zip
			// exists.
			for (String report : this.reports) {
				//Report name refers to sessionDir associated with session ID
				String filePath = NPTApplication.appDataDir+ "/TRAI/Reports/";
				String zipfilePath = filePath+"/"+report+".zip";
				try {
					ZipUtils.zipFolder(filePath+"/"+report, zipfilePath);
					if(!NPTApplication.logsDisabled){
						Log.d("MonitoringService", "zipping done");
					}
				} catch (Exception e1) {

					e1.printStackTrace();
				}

				// An empty "log_server" preference falls back to ServerUrls.logUploadUrl.
				String urlStr=Utils.getStringPref(appContext, "log_server", "");
				if(urlStr.isEmpty())
				{
					urlStr=ServerUrls.logUploadUrl;
				}
				if(!NPTApplication.logsDisabled){
					Log.d("MonitoringService", "uploadFilePHP URL=" + urlStr);
				}
				// With a non-empty "log_server1" that differs from the primary URL, done becomes
				// false, so the first upload does not write the marker and only the upload to the
				// second server does. For example, with both preferences empty only one upload
				// runs and it writes the marker.
				String secondServerUrl=Utils.getStringPref(appContext, "log_server1", "");
				boolean done=true;
				if(!secondServerUrl.isEmpty() && secondServerUrl!=null && !secondServerUrl.equalsIgnoreCase(urlStr))
				{
					done=false;
				}
				uploadReportFile(zipfilePath,urlStr,done);
				if(!done){ //not marking as uploaded yet, now for secondServerUrl
					uploadReportFile(zipfilePath,secondServerUrl,true);
				}	
			}

			// Returns true in every case, so doInBackground always calls publishProgress after the
			// loop.
			return true;
		}
		
		/**
		 * 
		 * Opens the multipart connection to upload the session report file to the server.
		 * 
		 * @param filePath: This refers to report file (zip) to be uploaded to the server
		 * @param urlStr: upload server address
		 * @param done: whether the session directory is marked as uploaded after a successful upload
		 */
		private boolean uploadReportFile(String filePath, String urlStr, boolean done){
			// Posts the zip as a multipart body with fields key, req=log_upload, mcc, mnc and the
			// file. On HTTP 200 it reads the whole response and, if done is set, writes the
			// session's upload marker. It returns false when the zip is missing, the status is not
			// 200, or any exception occurs.
			File f=new File(filePath); 
			File fileToUpload =  new File(filePath);
			// The fn query parameter carries only the zip's file name, and the key is generated
			// from the full URL including it, so URL and key must be built together.
			String uploadUrl = urlStr + "?fn=" + fileToUpload.getName();
			String keyData = Utils.generateKey(uploadUrl);
			boolean returnValue =true;
			
			if(fileToUpload.exists()){
				if(!NPTApplication.logsDisabled){
					Log.d("MonitoringService", "uploadFilePHP upLoadfile exist"+filePath);
				}
				String lineEnd = "\r\n";
				String twoHyphens = "--";
				String boundary =  "*****";
				try
				{					
					FileInputStream fileInputStream = new FileInputStream(f);
					HttpURLConnection httpUrlConnection = null;	
					HttpsURLConnection httpsUrlConnection = null;
					DataOutputStream dos;
					// URLs starting with ServerUrls.httpsPrefixAlt go through
					// Utils.openHttpsConnection; all others use Utils.openHttpConnection, and the
					// two branches set the same headers.
					if(uploadUrl.startsWith(ServerUrls.httpsPrefixAlt))
					{
						httpsUrlConnection = Utils.openHttpsConnection(MonitoringService.this,uploadUrl,"POST", false);	
						httpsUrlConnection.setRequestProperty("Connection", "Keep-Alive");
						httpsUrlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
						httpsUrlConnection.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);
						httpsUrlConnection.setRequestProperty("logFile", filePath);
						dos = new DataOutputStream(httpsUrlConnection.getOutputStream());
						if(!NPTApplication.logsDisabled){
							Log.d("MonitoringService","HTTPS IN upload "+httpsUrlConnection.toString());
						}
					}
					else
					{
						httpUrlConnection = Utils.openHttpConnection(uploadUrl,"POST", false);	
						httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
						httpUrlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
						httpUrlConnection.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);
						httpUrlConnection.setRequestProperty("logFile", filePath);
						dos = new DataOutputStream(httpUrlConnection.getOutputStream());
						if(!NPTApplication.logsDisabled){
							Log.d("MonitoringService","HTTP IN upload "+httpUrlConnection.toString());
						}
					}

					dos.writeBytes(twoHyphens + boundary + lineEnd);
					dos.writeBytes("Content-Disposition: form-data; name=key" +  lineEnd);
					dos.writeBytes(lineEnd); 
					dos.writeBytes(keyData);
					dos.writeBytes(lineEnd);
					dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

					dos.writeBytes(twoHyphens + boundary + lineEnd);
					dos.writeBytes("Content-Disposition: form-data; name=req" +  lineEnd);
					dos.writeBytes(lineEnd); 
					dos.writeBytes("log_upload");
					dos.writeBytes(lineEnd); 
					dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

					// MCC and MNC come from getMccMnc, which gives 0 for both when the operator
					// string is empty or missing.
					int[] mccMnc=getMccMnc();
					int mcc=mccMnc[0];
					int mnc=mccMnc[1];
					dos.writeBytes("Content-Disposition: form-data; name=mcc" +  lineEnd);
					dos.writeBytes(lineEnd); 
					dos.writeBytes(String.valueOf(mcc));
					dos.writeBytes(lineEnd);
					dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
					  
					dos.writeBytes("Content-Disposition: form-data; name=mnc" +  lineEnd);
					dos.writeBytes(lineEnd); 
					dos.writeBytes(String.valueOf(mnc));
					dos.writeBytes(lineEnd);
			
					dos.writeBytes(twoHyphens + boundary + lineEnd);
					dos.writeBytes("Content-Disposition: form-data; name=logFile;" + 
							                          "filename=" + filePath + lineEnd);			     
					dos.writeBytes(lineEnd);
	
					// The file is copied in chunks of at most 1 MiB, each sized by available().
					// For a 2.5 MiB file the reads are 1 MiB, 1 MiB, then 0.5 MiB; available()
					// then returns 0, a read of length 0 returns 0, and the loop ends.
					int bytesAvailable = fileInputStream.available();
					int maxBufferSize = 1024 * 1024;
					int bufferSize = Math.min(bytesAvailable, maxBufferSize);
					byte[] buffer = new byte[bufferSize];
	
					int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
					while (bytesRead > 0) {
						dos.write(buffer, 0, bufferSize);
						bytesAvailable = fileInputStream.available();
						bufferSize = Math.min(bytesAvailable, maxBufferSize);
						bytesRead = fileInputStream.read(buffer, 0, bufferSize);
					}
				
					dos.writeBytes(lineEnd);
					dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
					
					// read the output from the server
					int response=(httpUrlConnection != null ? httpUrlConnection : httpsUrlConnection).getResponseCode();
					String errorTxt =(httpUrlConnection != null ? httpUrlConnection : httpsUrlConnection).getResponseMessage();
					if(!NPTApplication.logsDisabled){
						Log.i("MonitoringService", "HTTP Response is : "
								+ errorTxt + ": " + response);
					}
					if(!NPTApplication.logsDisabled){
						Log.d("MonitoringService", errorTxt);
					}
					if (response==200) {
						try {
							BufferedReader reader = new BufferedReader(new InputStreamReader((httpUrlConnection!=null?httpUrlConnection.getInputStream():httpsUrlConnection.getInputStream())));
							StringBuilder total = new StringBuilder();
							String line;
							while ((line = reader.readLine()) != null) {
							    total.append(line);
							}
							String jsonString=total.toString();
							if(!NPTApplication.logsDisabled){
								Log.d("MonitoringService", jsonString);
							}
							if(done) {
								// Removing the last four characters, ".zip", turns the uploaded
								// zip path back into its session directory path.
								writeUploadMarker(fileToUpload.getPath().substring(0, fileToUpload.getPath().length() - 4));
							}
							returnValue=true;
						} catch (IOException e) {
							returnValue=false;
						}
					} else {
						if(!NPTApplication.logsDisabled){
							Log.d("MonitoringService", errorTxt);
						}
						returnValue = false;
					}
					//close the streams
					fileInputStream.close();
					dos.flush();
					dos.close();

				} catch (MalformedURLException e)
				{ 
					returnValue =false;
					e.printStackTrace();
				} catch(Exception e)
				{       	
					returnValue =false;
					e.printStackTrace();
				}
			} 
			else {
				if(!NPTApplication.logsDisabled){
					Log.d("MonitoringService", "uploadFilePHP upLoadfile NOT exist"+filePath);
				}
				returnValue = false;
			}		
			return returnValue;		 
		}	

		@Override
		protected String doInBackground(Void... params) {
			// Needs a non-empty list, because collectOldReports receives element 0 as the session
			// to skip.
			if(!noNetwork && this.reports != null) {
				collectOldReports(this.reports.get(0));
				if(uploadAllReports())
				{
					publishProgress(new Void[0]);					
				}
			}
			return null; 
		}


		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the main thread before doInBackground, so noNetwork is already
			// set when the background work checks it.
			if(!Utils.isNetworkAvailable(appContext))    		
			{
				noNetwork = true;
				if(!NPTApplication.logsDisabled){
					Log.d("MonitoringService", "onPreExecute: no internet connection");
				}
			}
			
		}
	}

	private boolean isUploadAllowed() {

		// A missing "switch_upload" preference reads as 0, which allows uploads only on Wi-Fi. For
		// example, preference 1 while on Wi-Fi returns false.
		int networkPref= Utils.getIntPref(MonitoringService.this, "switch_upload", 0);

        ConnectivityManager cm =(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();

        /* upload is not allowed if:
         *  1. there is no active connection;
         *  2. pref is 0 and the network is not wifi;
         *  3. pref is 1 and the network is not mobile data;
         *  4. pref is 2 and the network is neither wifi nor mobile data;
         *  5. there is no internet access.
         */
		if(activeNetwork==null)
            return false;

		if(networkPref==0 &&
				(activeNetwork.getType()!=ConnectivityManager.TYPE_WIFI))
			return false;

		if(networkPref==1 &&
				(activeNetwork.getType()!=ConnectivityManager.TYPE_MOBILE))
			return false;
		if(networkPref==2&&
				(activeNetwork.getType()!=ConnectivityManager.TYPE_WIFI &&
						activeNetwork.getType()!=ConnectivityManager.TYPE_MOBILE))

			return false;

        // The network type checks pass first; Utils.isNetworkAvailable makes the final decision.
        if(!Utils.isNetworkAvailable(getApplicationContext()))
            return false;
        return true;
    }	

	/**
	 * When uploading is allowed, passive logs go out at most once per 24 hours and the debug log
	 * is tried on every call. When it is not, finished ".csv" files are kept within about 10 MiB
	 * by deleting the files beyond that limit.
	 */
	private void uploadPendingLogs() {
		if (!NPTApplication.logsDisabled) {
			Log.d("MonitoringService", "uploadAllPendingLogs++");
		}
		if (isUploadAllowed()) {
			// The stored time already includes serverTimeOffset, because uploadFile stores it that
			// way, so the comparison uses the offset clock on both sides.
			long lastUploadTime = Utils.getLongPref(appContext, "lastPassiveLogUploadTime", 0L);
			// 24 * 60 * 60 * 1000 is 86,400,000 ms; inside that window only a line is appended to
			// appDebug.txt.
			if (System.currentTimeMillis() + serverTimeOffset - lastUploadTime > 24 * 60 * 60 * 1000L) {
				new UploadReports().execute(new Void[0]);
			} else {
				Utils.appendToFile("appDebug.txt", "@" + System.currentTimeMillis() + "lastPassiveLogUploadTime=" + lastUploadTime);
			}
			uploadDebugLog();
		} else {
			int networkPref = Utils.getIntPref(this, "switch_upload", 0);
			if (!NPTApplication.logsDisabled) {
				Log.d("MonitoringService", "uploadAllPendingLogs: data conn invalid; networkPref=" + networkPref);
			}
			// Only finished ".csv" files count; the "~" file still being written is neither
			// counted nor deleted.
			File[] files = new File(logDir).listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.toLowerCase(Locale.getDefault()).endsWith(".csv");
				}
			});
			if (files != null) {
				// once the pending logs exceed 10 MB the remaining files are deleted
				long totalFileSize = 0;
				boolean limitReached = false;
				// Sizes are summed in listing order, and the file that first passes 10,485,760
				// bytes is kept. For example, with four 4 MiB files the sums are 4, 8 and 12 MiB,
				// so the first three stay and the fourth is deleted.
				for (File file : files) {
					if (limitReached) {
						file.delete();
					} else {
						totalFileSize += file.length();
						if (!NPTApplication.logsDisabled) {
							Log.d("MonitoringService", "totalFileSize=" + totalFileSize + "; fSize=" + file.length());
						}
						if (totalFileSize > 10485760L) {
							limitReached = true;
						}
					}
				}
			}
		}
		if (!NPTApplication.logsDisabled) {
			Log.d("MonitoringService", "uploadAllPendingLogs--");
		}
	}

	/**
	 * Zips the whole logs directory into DebugLog.zip on the caller's thread, then uploads it on a
	 * new thread; true means the upload was started, not that it succeeded.
	 */
	private boolean uploadDebugLog() {
		if (!NPTApplication.logsDisabled) {
			Log.d("MonitoringService", "startDbgLogUpload++");
		}
		String logsDir = NPTApplication.appDataDir + "/logs/";
		File debugLogFile = new File(logsDir + "debug_log.txt");
		// When no debug_log.txt exists, lastDbgLogUploadTime is still set to now and nothing is
		// uploaded.
		if (!debugLogFile.exists()) {
			if (!NPTApplication.logsDisabled) {
				Log.d("MonitoringService", "dbg log not found");
			}
			Utils.setLongPref(appContext, "lastDbgLogUploadTime", System.currentTimeMillis());
			return false;
		}
		if (!NPTApplication.logsDisabled) {
			Log.d("MonitoringService", "dbg log file size:" + debugLogFile.length());
		}
		final String zipPath = NPTApplication.appDataDir + "/DebugLog.zip";
		try {
			ZipUtils.zipFolder(logsDir, zipPath);
			if (!NPTApplication.logsDisabled) {
				Log.d("MonitoringService", "dbg log zipping done");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The tm parameter puts the current time into the URL, and the key in uploadDebugLogFile
		// is generated from this exact URL.
		final String uploadUrl = ServerUrls.httpsPrefix + ServerUrls.debugLogUploadPath + "?tm=" + System.currentTimeMillis();
		if (!NPTApplication.logsDisabled) {
			Log.d("MonitoringService", "uploadDbgLogFile URL upLoadDbgLogServerUri=" + uploadUrl);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				uploadDebugLogFile(zipPath, uploadUrl);
			}
		}).start();
		return true;
	}

	/**
	 * Posts the debug zip as multipart fields key, os, uid, version and the file. Only on HTTP 200
	 * does it delete the zip and debug_log.txt and record lastDbgLogUploadTime; on any other
	 * outcome both files stay for a later attempt.
	 */
	private boolean uploadDebugLogFile(String filePath, String urlStr) {
		if (!NPTApplication.logsDisabled) {
			Log.d("MonitoringService", "uploadDbgLogFile++ to server" + urlStr);
		}
		File f = new File(filePath);
		File fileToUpload = new File(filePath);
		// Utils.prepareFileForUpload runs on the zip first when NPTApplication.useExternalStorage
		// is set.
		if (NPTApplication.useExternalStorage) {
			Utils.prepareFileForUpload(fileToUpload);
		}
		boolean returnValue;
		if (fileToUpload.exists()) {
			if (!NPTApplication.logsDisabled) {
				Log.d("MonitoringService", "uploadDbgLogFile upLoadfile exist" + filePath);
			}
			returnValue = false;
			String lineEnd = "\r\n";
			String twoHyphens = "--";
			String boundary = "*****";
			try {
				FileInputStream fileInputStream = new FileInputStream(f);
				// The URL object is built only so a malformed address throws MalformedURLException
				// before any connection is opened.
				new URL(urlStr);
				HttpURLConnection httpUrlConnection = null;
				HttpsURLConnection httpsUrlConnection = null;
				DataOutputStream dos;
				if (urlStr.startsWith(ServerUrls.httpsPrefixAlt)) {
					httpsUrlConnection = Utils.openHttpsConnection(this, urlStr, "POST", false);
					httpsUrlConnection.setRequestProperty("Connection", "Keep-Alive");
					httpsUrlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
					httpsUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
					httpsUrlConnection.setRequestProperty("logFile", filePath);
					dos = new DataOutputStream(httpsUrlConnection.getOutputStream());
					if (!NPTApplication.logsDisabled) {
						Log.d("MonitoringService", "HTTPS DBG LOG IN upload " + httpsUrlConnection.toString());
					}
				} else {
					httpUrlConnection = Utils.openHttpConnection(urlStr, "POST", false);
					httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
					httpUrlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
					httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
					httpUrlConnection.setRequestProperty("logFile", filePath);
					dos = new DataOutputStream(httpUrlConnection.getOutputStream());
					if (!NPTApplication.logsDisabled) {
						Log.d("MonitoringService", "HTTP DBG LOG IN upload " + httpUrlConnection.toString());
					}
				}
				if (!NPTApplication.logsDisabled) {
					Log.d("MonitoringService", "upLoadServerUri=" + urlStr);
				}

				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=key" + lineEnd);
				dos.writeBytes(lineEnd);
				dos.writeBytes(Utils.generateKey(urlStr));
				dos.writeBytes(lineEnd);
				dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=os" + lineEnd);
				dos.writeBytes(lineEnd);
				dos.writeBytes("android");
				dos.writeBytes(lineEnd);
				dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=uid" + lineEnd);
				dos.writeBytes(lineEnd);
				dos.writeBytes(NPTApplication.uuid);
				dos.writeBytes(lineEnd);
				dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=version" + lineEnd);
				dos.writeBytes(lineEnd);
				dos.writeBytes(NPTApplication.versionName);
				dos.writeBytes(lineEnd);
				dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=logFile;filename=" + filePath + lineEnd);
				dos.writeBytes(lineEnd);

				// Same chunked copy as in uploadReportFile, with at most 1 MiB per read and ending
				// when a read returns 0 or less.
				int maxBufferSize = 1024 * 1024;
				int bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
				byte[] buffer = new byte[bufferSize];
				int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				while (bytesRead > 0) {
					dos.write(buffer, 0, bufferSize);
					bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
					bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				}
				dos.writeBytes(lineEnd);
				dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

				int response = (httpUrlConnection != null ? httpUrlConnection : httpsUrlConnection).getResponseCode();
				String errorTxt = (httpUrlConnection != null ? httpUrlConnection : httpsUrlConnection).getResponseMessage();
				if (!NPTApplication.logsDisabled) {
					Log.i("MonitoringService", "DBG LOG UPLOAD HTTP Response is : " + errorTxt + ": " + response);
				}
				if (!NPTApplication.logsDisabled) {
					Log.d("MonitoringService", errorTxt);
				}
				if (response != 200) {
					if (!NPTApplication.logsDisabled) {
						Log.d("MonitoringService", errorTxt);
					}
				} else {
					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader((httpUrlConnection == null ? httpsUrlConnection : httpUrlConnection).getInputStream()));
						StringBuilder total = new StringBuilder();
						String line;
						while ((line = reader.readLine()) != null) {
							total.append(line);
						}
						String responseText = total.toString();
						if (!NPTApplication.logsDisabled) {
							Log.d("MonitoringService", responseText);
						}
						// Deleting both the zip and the source debug_log.txt means the next zip
						// starts from new log content only.
						fileToUpload.delete();
						returnValue = true;
						String logsDir = NPTApplication.appDataDir + "/logs/";
						new File(logsDir + "debug_log.txt").delete();
						Utils.setLongPref(appContext, "lastDbgLogUploadTime", System.currentTimeMillis());
						if (!NPTApplication.logsDisabled) {
							Log.i("MonitoringService", "DBG LOG UPLOAD DONE : CLEAN UP DONE");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				fileInputStream.close();
				dos.flush();
				dos.close();
			} catch (MalformedURLException e) {
				e.toString();
				e.printStackTrace();
			} catch (Exception e) {
				e.toString();
				e.printStackTrace();
			}
		} else {
			returnValue = false;
			if (!NPTApplication.logsDisabled) {
				Log.d("MonitoringService", "uploadFilePHP upLoadfile NOT exist" + filePath);
			}
		}
		if (!NPTApplication.logsDisabled) {
			Log.d("MonitoringService", "uploadFilePHP-- to server" + urlStr);
		}
		return returnValue;
	}

	/**
	 * A new client is built on every call, including reconnects from requestLocationUpdates, and
	 * the request is created before connect so onConnected can use it.
	 */
	protected synchronized void connectLocationClient() { 
		googleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();

		createLocationRequest();
		googleApiClient.connect();
	}

	/**
	 * Starts an auto test once more than 8 hours (28,800,000 ms) have passed since LAST_TEST_TIME.
	 * An absent pref defaults to now, so a device that never ran a test is never started by this
	 * path. The start is posted to the main looper, where testInProgress is checked and set, so a
	 * test already in progress is not started twice.
	 */
	void checkAutoTestExpiry(final Context context) {
		long l = Utils.getLongPref(context, "LAST_TEST_TIME", System.currentTimeMillis());

		if (System.currentTimeMillis() - l > 8 * 60 * 60 * 1000) {
			// The start is posted to the main looper because this method is also reached from
			// AutoTestCheckTask on a background thread.
			Handler handler=new Handler(appContext.getMainLooper());
			Runnable r=new Runnable() {
				@Override
				public void run() {
					if(!NPTApplication.logsDisabled){
						Log.d("MonitoringService", "isProcessing=" +testInProgress);
					}
					if(!testInProgress){
						testInProgress =true;
						if (!NPTApplication.logsDisabled) {
							Log.d("MonitoringService", "doAutomatedActiveTest++ checkAutoTestNew 8 hr expire");
						}
						Utils.logDebug("checkAutoTestNew 8 hr expire: Executing auto test");

						startAutoTest();
					}
				}
			};
			handler.post(r);
		}
	}
	/**
	 * Binds through the application context so MessageHandler can unbind with the same context.
	 * When the script runner is not bound yet, the run command is sent from its
	 * onServiceConnected; when it is already bound, the command is sent here at once.
	 */
	private void startAutoTest()
	{
		if(!networkServiceBound){
			Intent intent= new Intent(MonitoringService.this,NetworkService.class);
			startService(intent);
			Context context = getApplicationContext();
			context.bindService(intent,networkConnection, Context.BIND_AUTO_CREATE);
		}

		// startService before bindService keeps the service running on its own, so later unbinding
		// does not by itself end its started state.
		if(!scriptRunnerBound){
			Intent intent= new Intent(MonitoringService.this,ScriptRunnerService.class);
			startService(intent);
			Context context = getApplicationContext();
			context.bindService(intent,scriptRunnerConnection, Context.BIND_AUTO_CREATE);
		}
		else
			sendScriptRunCommand();
		if(!NPTApplication.logsDisabled){
			Log.d("MonitoringService", "doAutomatedActiveTest--");
		}
	}

	/**
	 * Splits the network operator code into its first three digits and the rest. For example
	 * "00101" gives 1 and 1, since leading zeros are lost in parsing. An empty or null code leaves
	 * both at 0, and a parse failure keeps whatever was set before it.
	 */
	private int[] getMccMnc(){
    	int[] mccMnc = new int[2];
    	mccMnc[0]=0;
    	mccMnc[1]=0;
		try {
			String networkOperator = ((TelephonyManager) getBaseContext()
					.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();

			if (networkOperator != null) {
				if (networkOperator.length() > 0) {
					mccMnc[0] = Integer.parseInt(networkOperator.substring(0, 3));
					mccMnc[1] = Integer.parseInt(networkOperator.substring(3));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	if(!NPTApplication.logsDisabled){
    		Log.d("MonitoringService", "details mcc1="+mccMnc[0]+"mnc1="+mccMnc[1]);
    	}
    	
    	return mccMnc;
    }
    
	/**
	 * Reads only the second active subscription, at index 1, and only on API 23 and later; with
	 * one or no subscription both values stay 0. Its caller in this class only puts the returned
	 * array into a debug log line.
	 */
	private int [] getSubscriptionMccMnc()
	{
		int mccMnc[]=new int[2];

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			SubscriptionManager subscriptionManager;
			subscriptionManager = SubscriptionManager.from(MonitoringService.this);
			List<SubscriptionInfo> subList = subscriptionManager.getActiveSubscriptionInfoList();
			SubscriptionInfo subInfo;
			if (null != subList && subList.size() > 1) {
				subInfo = subList.get(1);
				mccMnc[0]=subInfo.getMcc();
				mccMnc[1]=subInfo.getMnc();
			}
		}
		if(!NPTApplication.logsDisabled){
			Log.d("MonitoringService", "details mcc2:"+mccMnc[0]+", mnc2"+mccMnc[1]);
		}
		return mccMnc;
	}
	void deleteStaleLogs() {

		// Also sets logIntervalIndex as a side effect, before openLogFile recomputes it.
		logIntervalIndex= (System.currentTimeMillis()+serverTimeOffset)/(sessionInterval*60*1000);
		File dir=new File(logDir);
		if(!dir.exists())
			return;
		// Only "~" files, those still marked as being written, are considered.
		String filenames[] = dir.list(new FilenameFilter() {

            public boolean accept(File dir, String filename) {
            	if(filename.toLowerCase(Locale.getDefault()).endsWith(".csv~"))
            		return true;
            	else
            		return false;
            }
        });
		for (String fname:filenames)
		{
			try{
				// The index is the third "_" field up to its first dot: "rfReport_abc_123.csv~"
				// gives "123". A uuid containing "_" moves the fields, so parsing fails and the
				// file is only logged and left unchanged.
				String idx=fname.split("_")[2].split("\\.")[0];
				long indx = Long.parseLong(idx);
				// Every "~" file whose index differs from the current interval is finished; the
				// current interval's file stays so openLogFile can append to it.
				if(indx!=logIntervalIndex )
					renameAsDone(logDir+File.separator+fname);
			}
			catch(Exception e){
				if(!NPTApplication.logsDisabled){
					Log.d("MonitoringService", "fname="+fname);
				}
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * Asks the fused provider for fixes every 5,000 ms, and no faster, at balanced power accuracy.
	 */
	protected void createLocationRequest() {
		locationRequest = new LocationRequest();
		locationRequest.setInterval(5000);
		locationRequest.setFastestInterval(5000);
		locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
	}

	/**
	 * The server query does network I/O, so it runs on its own new thread for each call.
	 */
	public void checkServerInBackground() {
		new Thread(new Runnable() {
			public void run() {
				checkAutoTestServer();
			}
		}).start();
	}

	/**
	 * Starts with a comma, and rows already put "," before it, so each row gets an empty column
	 * followed by level and charging, for example ",,85,true".
	 */
	String getStatusSuffix() {
		return "," + batteryLevel + "," + charging;
    }

	/**
	 * Queries the auto test server with the network and location details, stores the returned test servers
	 * and check schedule, and starts an automated test when the server asks for one.
	 */
	public void checkAutoTestServer() {
		Utils.logDebug("autoTest server hit init");
		// Permits every operation for the calling thread's StrictMode policy before the network
		// calls below.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		boolean isWifi= Utils.isWifiConnected(MonitoringService.this);
		// The check time is stored before the request, so AutoTestIntervalTask's one-minute gate
		// counts from this attempt whether or not it succeeds, separately for Wi-Fi and cellular.
		long time =System.currentTimeMillis()+serverTimeOffset;
		if(isWifi)
		{
			Utils.setLongPref(appContext, "WIFI_LAST_CHECK_TIME", time);
		}
		else
		{
			Utils.setLongPref(appContext, "LAST_CHECK_TIME", time);
		}
		
		if(!NPTApplication.logsDisabled){
			Log.i("MonitoringService", "getSmartInfo called. mServerTimeOffset="+serverTimeOffset);
		}
		String urlStr= ServerUrls.autoTestUrl+"?tm="+System.currentTimeMillis();
		if(!NPTApplication.logsDisabled){
			Log.i("MonitoringService", "autoTest check called: urlStr="+ ServerUrls.httpsPrefix+urlStr);
		}
		// The key is always generated from ServerUrls.httpsPrefix plus the URL, whichever
		// connection type is used below.
		String key = Utils.generateKey(ServerUrls.httpsPrefix+urlStr);

		try {
			String appVer=getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

			// initalize a map for passing parameters to keys
			HashMap<String, String> param = new HashMap<>();

			int[] mccMnc=getMccMnc();
			if(!NPTApplication.logsDisabled){
				Log.d("MonitoringService", "details:"+getSubscriptionMccMnc());
			}
			param.put("key", key);
			param.put("mcc",String.valueOf(mccMnc[0]));
			param.put("mnc",String.valueOf(mccMnc[1]));
			param.put("net",isWifi?"WiFi":"Cellular");
			param.put("lat",String.valueOf(latitude));
			param.put("lng",String.valueOf(longitude));
			param.put("freq", Utils.getStringPref(this, "list_freq", "0"));
			param.put("gcmid",Utils.getStringPref(this, "uuid", ""));
			
			HttpURLConnection conn=null,conn1=null;

			// When the two prefixes differ, plain HTTP is used. When they are equal, HTTPS is
			// tried first, and a failure to open it falls back to HTTP.
			if(!ServerUrls.httpsPrefix.equalsIgnoreCase(ServerUrls.httpsPrefixAlt)){
				conn1=Utils.openHttpConnection(urlStr,"POST");
			} else {
				try{
					conn=Utils.openHttpsConnection(MonitoringService.this,urlStr,"POST");
				} catch(Exception e) {
					if(!NPTApplication.logsDisabled){
						e.printStackTrace();
					}
					conn1=Utils.openHttpConnection(urlStr,"POST");
				}
			}
			// Exactly one of conn and conn1 is non-null at this point, and the same one is used
			// for the response code and the response body.
			OutputStream os=(conn!=null?conn.getOutputStream():conn1.getOutputStream());
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			String q=Utils.buildQuery(param);
			if(!NPTApplication.logsDisabled){
				Log.d("MonitoringService","query=="+q);
			}
			writer.write(q);
			writer.flush();
			writer.close();
			os.close();

			if(!NPTApplication.logsDisabled){
				Log.i("MonitoringService", "auto test response code:"+(conn!=null?conn.getResponseCode():conn1.getResponseCode()));
			}

			String resp = Utils.readStream((conn==null?conn1:conn).getInputStream());

			if(!NPTApplication.logsDisabled){
				Log.i("MonitoringService", "auto test Server response:"+resp);
			}

			String dlUrl=Utils.getJsonValue(resp, "dl_url");
			String ulUrl=Utils.getJsonValue(resp, "ul_url");
			String ping= Utils.getJsonValue(resp, "ping_host");
			
			Utils.setStringPref(appContext, "autotest_download_server",dlUrl);
			Utils.setStringPref(appContext, "autotest_upload_server",ulUrl);
			Utils.setStringPref(appContext,"autotest_ping_url",ping);

			if(!NPTApplication.logsDisabled){
				Log.i("MonitoringService", "Server response:dl_url="+dlUrl);
			}
			if(!NPTApplication.logsDisabled){
				Log.i("MonitoringService", "Server response:ul_url="+ulUrl);
			}
			if(!NPTApplication.logsDisabled){
				Log.i("MonitoringService", "Server response:ping_host="+ping);
			}
			// A response without a "test_detail" object throws here; the catch then schedules the
			// next check one hour ahead.
			JSONObject jsonObject  = new JSONObject(resp);
			JSONObject detailObject = jsonObject.getJSONObject("test_detail");

			if(!NPTApplication.logsDisabled){
				Log.i("MonitoringService", "Server response:test_detail="+detailObject.toString());
			}

			String exec = Utils.getJsonValue(detailObject.toString(),"exec");
			String nextCheckTime= Utils.getJsonValue(detailObject.toString(),"hours");
			String duration=Utils.getJsonValue(detailObject.toString(),"duration");

			int execValue= Utils.parseInt(exec);
			int nextCheckTimeValue=Utils.parseInt(nextCheckTime);
			int durationValue=Utils.parseInt(duration);

			if(!NPTApplication.logsDisabled){
				Log.i("MonitoringService", "Server response:exec=" + execValue);
			}
			if(!NPTApplication.logsDisabled){
				Log.i("MonitoringService", "Server response:nextCheckTime=" + nextCheckTimeValue);
			}
			if(!NPTApplication.logsDisabled){
				Log.i("MonitoringService", "Server response:duration=" + durationValue);
			}

			Utils.setIntPref(appContext, "autotest_duration",durationValue);
			// Hours are turned into milliseconds in int arithmetic before being stored: 6 gives
			// 21,600,000. Values above 596 overflow the int before widening to long. Zero or
			// negative values leave the stored schedule unchanged.
			if(nextCheckTimeValue>0)
				Utils.setLongPref(appContext, (isWifi?"wifiNextServerHit":"nextServerHit"), nextCheckTimeValue*60*60* 1000);
				
			Utils.logDebug("Server query - response: "+execValue+", "+nextCheckTimeValue+", "+durationValue);
			
			// The start is posted to the main looper so testInProgress is tested and set on the same
			// thread as in checkAutoTestExpiry.
			if(execValue == 1) // To load the active test immediately
			{		
				// Posting to the main looper serialises this start with the one in
				// checkAutoTestExpiry, so only one of them can find testInProgress false.
				Handler handler=new Handler(appContext.getMainLooper());
				Runnable r=new Runnable() {					
					public void run() {
						if(!NPTApplication.logsDisabled){
							Log.d("MonitoringService", "isProcessing=" +testInProgress);
						}
						if(!testInProgress){
							testInProgress =true;
							if(!NPTApplication.logsDisabled){
								Log.d("MonitoringService", "doAutomatedActiveTest++");
							}
							Utils.logDebug("Server query - response: Executing auto test");							
							startAutoTest();
						}
					}
				};
				handler.post(r);
			}
		} 
		catch(Exception e) {
			// Any failure, including a missing test_detail, stores 3,600,000 ms (one hour) under
			// the cellular "nextServerHit" key, even on Wi-Fi.
			Utils.setLongPref(appContext, "nextServerHit", 3600000L);
			Utils.logDebug("Auto Test Server Query- Network error");			
			e.printStackTrace();
		}
	}

	private class AutoTestIntervalTask implements Runnable {

		boolean check=false;
		
		public AutoTestIntervalTask(boolean check) {
			this.check = check;
		}
		
		/**
		 * With check false nothing happens. Otherwise the server is queried only when more than
		 * 60,000 ms have passed since the last check on the current network type; for example a
		 * last check 90 seconds ago triggers one. A missing time defaults to now, which gives 0
		 * and no check.
		 */
		public void run() {
            if (check) {
                boolean isWifi= Utils.isWifiConnected(MonitoringService.this);
                long time =System.currentTimeMillis()+ serverTimeOffset;
                long timeInterval =time
                        - (isWifi ?
                        Utils.getLongPref(appContext, "WIFI_LAST_CHECK_TIME", time) :
                        Utils.getLongPref(appContext, "LAST_CHECK_TIME", time));
                if(!NPTApplication.logsDisabled){
                    Log.d("MonitoringService", "isWifi:" +isWifi+", interval="+
                                timeInterval);
                }
                if( timeInterval >1*60*1000)
                {
                    if(!NPTApplication.logsDisabled){
                        Log.d("MonitoringService", "AutoTest check");
                    }
                    checkServerInBackground();
                }
            }
		}
	}
	/**
	 * Runs the interval test on a new thread because it may lead into checkServerInBackground and
	 * preference reads.
	 */
	void maybeCheckServer(boolean check) {
		new Thread(new AutoTestIntervalTask(check)).start();
	}

	/**
	 * Drops the last character, turning "rfReport_x_5.csv~" into "rfReport_x_5.csv", which the
	 * ".csv" upload filters then pick up; the result of renameTo is not checked.
	 */
	void renameAsDone(String fname) {

		File f=new File(fname);
		File newF=new File(fname.substring(0, fname.length()-1));
		f.renameTo(newF);
	}

	private class AutoTestCheckTask implements Runnable {

		Context context=null;
		
		public AutoTestCheckTask(Context context) {
			this.context = context;
		}
		
		public void run() {
			checkAutoTestExpiry(context);
		}
		
	}	
	/**
	 * Runs checkAutoTestExpiry off the receiving thread; the actual test start is still posted
	 * back to the main looper.
	 */
	void checkAutoTestAsync(Context context) {
		new Thread(new AutoTestCheckTask(context)).start();
	}

	/**
	 * Passive names are "rfReport_<uuid>_<index>.csv~", so a new name appears each time the
	 * interval index changes. An active test uses its given file name plus "~" and sets the index
	 * to -1, so appendLogLine never rotates files during a test.
	 */
	void initLogFileName() {
    	String f= activeTestFileName;
    	if(f==null)
    	{
        	String uuid=Utils.getStringPref(MonitoringService.this, "uuid", "");

    		logIntervalIndex= (System.currentTimeMillis()+serverTimeOffset)/(sessionInterval*60*1000);
    		f="rfReport_"+uuid+"_"+logIntervalIndex+".csv";
    	}
    	else { //active test session
			logIntervalIndex=-1;
		}
		logFileName = f+"~";
    }

	void initLogDirectory() {
		if(activeTestPath==null)
		{
			ContextWrapper cw = new ContextWrapper(this);
	        // Context.getDir creates the private directory if needed, so the exists check that
	        // follows is a second guard.
	        File directory = cw.getDir("TRAI_PASSIVE", Context.MODE_PRIVATE);     
	        logDir = directory.getAbsolutePath();
	        directory=new File(logDir);
	        if (!directory.exists()) {
	            directory.mkdir();
	        }
		}
		else
		{
			// An active test writes into the directory given in its broadcast, which mkdirs
			// creates if absent.
			logDir=activeTestPath;
		}
		File ff= new File(logDir);
		if(!ff.exists())
			ff.mkdirs();
	}

	/**
	 * Request location updates from fused location provider
	 */

	protected void requestLocationUpdates() {
		try{
			// When the client is not connected, a new client is built, and onConnected requests
			// the updates once it connects.
			if(googleApiClient.isConnected()){
				LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
			}else {
				connectLocationClient();
			}
		} catch (Exception e){
			e.printStackTrace();
			connectLocationClient();
		}
		// With the screen off, one pending one-minute timer is created; if the screen is still off
		// when it fires, updates stop and the timer reference is cleared so a later call can
		// schedule again.
		if (!screenOn){
			if (locationTimer == null) {
				locationTimer = new Timer();
				locationTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (!screenOn){
							stopLocationUpdates();
							locationTimer = null;
						}
					}
				}, 60 * 1000);
			}
		}
	}
	
	/**
	 * Every call replaces the timer that first fires an hour later (3,600,000 ms) and then
	 * re-requests updates hourly; onDestroy cancels it.
	 */
	public void stopLocationUpdates() {
		// Called from the screen-off receiver, the one-minute timer and onDestroy; each call
		// restarts the hourly re-request timer from zero.
		scheduleHourlyTimer();

		try{
			if(googleApiClient != null){
				// Disconnecting the client ends its updates; the next requestLocationUpdates finds
				// it disconnected and builds a new client.
				googleApiClient.disconnect();
			}
		}catch(Exception e){
			e.printStackTrace();
		}		
	}

	/**
	 * Log the Cell information
	 */
	public synchronized void logCellInfo() {
		// Synchronized on the service, the same monitor as appendLogLine, so rows from overlapping
		// callers are not interleaved in the buffer.
		if(!NPTApplication.logsDisabled){
			Log.i("MonitoringService", "updateNeighbours++");
		}
		long unixTime = System.currentTimeMillis() + serverTimeOffset;
		//Check the auto test server when the connection changes
		int netChangeCode= Utils.getNetworkChange(this);
		// A non-zero code marks a network change in the "network_change" preference; only a
		// positive code also queries the auto test server.
		if(netChangeCode!=0) { // network has chnged
			if(!NPTApplication.logsDisabled){
				Log.i("MonitoringService", "connection changed");
			}
			Utils.setBooleanPref(this, "network_change", true);
			if (netChangeCode>0) 
				checkServerInBackground();	
		} else Utils.setBooleanPref(this, "network_change", false);

		String networkName="Unknown";
		
		// NetworkUtils type 0 is written as "Unknown", 1 as "WiFi" and 2 as "Mobile"; any other
		// value keeps "Unknown".
		int cType=NetworkUtils.getNetworkType(appContext);
		switch(cType)
		{
		case 0:
			networkName="Unknown";
			break;
		case 1:
			networkName="WiFi";
			break;
		case 2:
			networkName="Mobile";
			break;
		}

		List<CellInfo> cellInfoList = null;
		try {
			// Without READ_PHONE_STATE the method returns before writing any row, not even the
			// fallback row.
			if ((ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {
				return;
			}
			cellInfoList = telephonyManager.getAllCellInfo();
		}
		catch (Exception e)
		{
		}
		// Each cell gives one row, with its list position in the index column. An empty or null
		// list writes one fallback row from the last cell location and configuration values
		// instead.
		if(cellInfoList != null && cellInfoList.size() > 0)
		{
			try{
				for (int i = 0; i < cellInfoList.size(); i++) {
					// Cell rows are written only above API 22; on older versions a non-empty list
					// writes nothing.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
						if (cellInfoList.get(i) instanceof CellInfoWcdma) {
							cellInfoWcdma = (CellInfoWcdma) cellInfoList.get(i);
							CellIdentityWcdma cIW = cellInfoWcdma.getCellIdentity();
							CellSignalStrengthWcdma mCSW = cellInfoWcdma
									.getCellSignalStrength();
							if (!NPTApplication.logsDisabled) {
								Log.d("MonitoringService", "cellSignalStrengthWcdma=" + mCSW);
							}
							String ecNo = mCSW.toString().split("=")[2];
							// Integer.MAX_VALUE is the platform's value for an unavailable cell
							// id, written as "NA".
							String cids = cIW.getCid() != Integer.MAX_VALUE ? "" + cIW.getCid() : "NA";
							if (cellInfoList.get(i).isRegistered()) {
								// Signal columns use ASU converted to dBm as asu*2-113, so ASU 20
								// gives -73. Empty fields are left between commas for columns this
								// branch does not fill.
								String data = latitude + "," + longitude + ","
										+ ((locationKnown) ? String.valueOf(-1) : accuracy) + "," + speed + ","
										+ callStates[telephonyManager.getCallState()]
										+ "," + unixTime
										+ "," + cIW.getMcc() +
										"," + cIW.getMnc() + "," + networkName + "," + cids +
										",," + cIW.getLac() + "," + ((mCSW.getAsuLevel() * 2) - 113) +
										",,,," + cIW.getPsc() +
										",,," + cellInfoList.get(i).isRegistered() +
										"," + i + "," + dataActivity +
										"," + telephonyManager.getNetworkOperatorName() +
										"," + telephonyManager.isNetworkRoaming() + "," +
										Utils.getStringPref(MonitoringService.this, "network_operator_name", "0") + "," +
										Utils.networkStateLabel(Utils.getNetworkState(appContext))+ "," +
										Utils.getNetworkTypeName(telephonyManager.getNetworkType())+ "," +
										Utils.getNetworkClass(appContext) + "," +
										getStatusSuffix() +
										"\n";
								appendLogLine(data);
							} else {
								// The unregistered WCDMA row writes the raw cid, without the "NA"
								// substitution used for the registered row.
								String data = latitude + "," + longitude + ","
										+ ((locationKnown) ? String.valueOf(-1) : accuracy) + "," + speed + ","
										+ callStates[telephonyManager.getCallState()]
										+ "," + unixTime
										+ "," + cIW.getMcc() +
										"," + cIW.getMnc() + "," + networkName + "," + cIW.getCid() +
										",," + cIW.getLac() + "," + ((mCSW.getAsuLevel() * 2) - 113) +
										",,,," + cIW.getPsc() +
										",,," + cellInfoList.get(i).isRegistered() +
										"," + i + "," + dataActivity +
										"," + telephonyManager.getNetworkOperatorName() +
										"," + telephonyManager.isNetworkRoaming() + "," +
										Utils.getStringPref(MonitoringService.this, "network_operator_name", "0") + "," +
										Utils.networkStateLabel(Utils.getNetworkState(appContext))+ "," +
										Utils.getNetworkTypeName(telephonyManager.getNetworkType())+ "," +
										Utils.getNetworkClass(appContext) + "," +
										getStatusSuffix() + "\n";
								appendLogLine(data);
							}
						} else if (cellInfoList.get(i) instanceof CellInfoGsm) {
							cellInfoGsm = (CellInfoGsm) cellInfoList.get(i);
							CellIdentityGsm cIG = cellInfoGsm.getCellIdentity();
							CellSignalStrengthGsm mCSG = cellInfoGsm
									.getCellSignalStrength();
							if (cIG.getCid() != Integer.MAX_VALUE) {
								String cids = "" + cIG.getCid();
							}
							// Registered GSM cells take rssi and bitErrorRate from
							// SignalStateListener; unregistered neighbours compute dBm from the
							// cell's own ASU level.
							if (cellInfoList.get(i).isRegistered()) {
								String data = latitude + "," + longitude + ","
										+ ((locationKnown) ? String.valueOf(-1) : accuracy) + "," + speed + ","
										+ callStates[telephonyManager.getCallState()]
										+ "," + unixTime + "," + cIG.getMcc() +
										"," + cIG.getMnc() + "," + networkName + "," + cIG.getCid() +
										",," + cIG.getLac() + "," + rssi +
										",," + bitErrorRate +
										",,,,," + cellInfoList.get(i).isRegistered() +
										"," + i + "," + dataActivity +
										"," + telephonyManager.getNetworkOperatorName() +
										"," + telephonyManager.isNetworkRoaming() + "," +
										Utils.getStringPref(MonitoringService.this, "network_operator_name", "0") + "," +
										Utils.networkStateLabel(Utils.getNetworkState(appContext))+ "," +
										Utils.getNetworkTypeName(telephonyManager.getNetworkType())+ "," +
										Utils.getNetworkClass(appContext) + "," +
										getStatusSuffix() +
										"\n";
								appendLogLine(data);
							} else {
								String data = latitude + "," + longitude + ","
										+ ((locationKnown) ? String.valueOf(-1) : accuracy) + "," + speed + ","
										+ callStates[telephonyManager.getCallState()]
										+ "," + unixTime + "," + cIG.getMcc() +
										"," + cIG.getMnc() + "," + networkName + "," + cIG.getCid() +
										",," + cIG.getLac() + "," + ((mCSG.getAsuLevel() * 2) - 113) +
										", ,,,,,," + cellInfoList.get(i).isRegistered() + "," +
										i + "," + dataActivity + "," +
										telephonyManager.getNetworkOperatorName() +
										"," + telephonyManager.isNetworkRoaming() + "," +
										Utils.getStringPref(MonitoringService.this, "network_operator_name", "0") + "," +
										Utils.networkStateLabel(Utils.getNetworkState(appContext))+ "," +
										Utils.getNetworkTypeName(telephonyManager.getNetworkType())+ "," +
										Utils.getNetworkClass(appContext) + "," +
										getStatusSuffix() +
										"\n";
								appendLogLine(data);
							}
						} else if (!(cellInfoList.get(i) instanceof CellInfoCdma)
								&& cellInfoList.get(i) instanceof CellInfoLte) {
							// CDMA cells fall through every branch and produce no row.
							cellInfoLte = (CellInfoLte) cellInfoList.get(i);
							CellIdentityLte cIL = cellInfoLte.getCellIdentity();
							CellSignalStrengthLte mCSL = cellInfoLte.getCellSignalStrength();
							// The neighbour row reads the fourth space-separated token of this
							// signal text, after its "="; any other text layout throws and ends
							// the loop through the empty catch.
							String ssignal = mCSL.toString();

							String[] ttemp = ssignal.split(" ");
							String cids;
							if (cIL.getCi() != Integer.MAX_VALUE)
								cids = "" + cIL.getCi();
							else cids = "NA";
							// The registered LTE row takes rssi, rsrp, rsrq and sinr from
							// SignalStateListener rather than from the cell entry.
							if (cellInfoList.get(i).isRegistered()) {
								String data = latitude + "," + longitude + ","
										+ ((locationKnown) ? String.valueOf(-1) : accuracy) + "," + speed + ","
										+ callStates[telephonyManager.getCallState()]
										+ "," + unixTime + "," + cIL.getMcc() +
										"," + cIL.getMnc() + "," + networkName + "," + cids +
										"," + cIL.getPci() +
										"," + cIL.getTac() +
										"," + rssi + "," + rsrp +
										",," + rsrq +
										",," + sinr +
										",," + cellInfoList.get(i).isRegistered() +
										"," + i + "," + dataActivity +
										"," + telephonyManager.getNetworkOperatorName() +
										"," + telephonyManager.isNetworkRoaming() + "," +
										Utils.getStringPref(MonitoringService.this, "network_operator_name", "0") + "," +
										Utils.networkStateLabel(Utils.getNetworkState(appContext))+ "," +
										Utils.getNetworkTypeName(telephonyManager.getNetworkType())+ "," +
										Utils.getNetworkClass(appContext) + "," +
										getStatusSuffix() +
										"\n";
								appendLogLine(data);
							} else {
								String data = latitude + "," + longitude + ","
										+ ((locationKnown) ? String.valueOf(-1) : accuracy) + "," + speed + ","
										+ callStates[telephonyManager.getCallState()]
										+ "," + unixTime +
										"," + cIL.getMcc() + "," + cIL.getMnc() + "," + networkName + "," +
										cids +
										"," + cIL.getPci() +
										"," + cIL.getTac() +
										"," + (mCSL.getAsuLevel() * 2 - 113) + ",,," + ttemp[3].split("=")[1] +
										",,,," + cellInfoList.get(i).isRegistered() +
										"," + i + "," + dataActivity +
										"," + telephonyManager.getNetworkOperatorName() +
										"," + telephonyManager.isNetworkRoaming() + "," +
										Utils.getStringPref(MonitoringService.this, "network_operator_name", "0") + "," +
										Utils.networkStateLabel(Utils.getNetworkState(appContext))+ "," +
										Utils.getNetworkTypeName(telephonyManager.getNetworkType())+ "," +
										Utils.getNetworkClass(appContext) + "," +
										getStatusSuffix() +
										"\n";
								appendLogLine(data);
							}
						}
					}
				}
			}catch (Exception e){
			}
		}
		else {
			// The fallback row uses the cell id, lac, psc, rssi and bit error rate from the
			// listener, MCC and MNC from the resource configuration, a registered flag of true and
			// index 0.
			String data = latitude + "," + longitude + ","
					+ ((locationKnown) ? String.valueOf(-1) : accuracy) + "," + speed + "," + callStates[telephonyManager.getCallState()]
					+"," + unixTime + "," + getResources().getConfiguration().mcc +
					"," + getResources().getConfiguration().mnc + "," + networkName + "," + cellId +
					",," + lac + "," + rssi +
					",," + bitErrorRate +
					",," + psc +
					",,," + true + "," + 0 + "," + dataActivity +
					"," + telephonyManager.getNetworkOperatorName() +
					"," + telephonyManager.isNetworkRoaming() + "," +
					Utils.getStringPref(MonitoringService.this, "network_operator_name", "0") + "," +
					Utils.networkStateLabel(Utils.getNetworkState(appContext))+ "," +
					Utils.getNetworkTypeName(telephonyManager.getNetworkType())+ "," +
					Utils.getNetworkClass(appContext) + "," +
					getStatusSuffix() +
					"\n";

			appendLogLine(data);
		}
	}
	/**
	 * A null line forces a flush and a file change. Otherwise the row is buffered until five are
	 * waiting, and the file interval is compared only at that flush: a row arriving at minute 46
	 * in a file for minutes 30 to 45 (interval 15) moves to a new file, while rows buffered before
	 * it stay in the old one.
	 */
	protected synchronized void appendLogLine(String line) {
		try {
			if(line==null || pendingLogLines.size()>=PENDING_LOG_LINE_COUNT)
			{
				StringBuilder data = new StringBuilder();
				for(int i=0;i<pendingLogLines.size();i++)
					data.append(pendingLogLines.get(i));
				logStream.write(data.toString().getBytes());
				pendingLogLines.clear();
				// The row that triggered the flush stays in the buffer and is written with the
				// next batch, into the new file when one is opened below.
				if(line!=null)
					pendingLogLines.add(line);

				long unixTime = System.currentTimeMillis() + serverTimeOffset;
				long networkIntervalIndex = (unixTime) / (sessionInterval * 60 * 1000);

				// logIntervalIndex is -1 during active tests, so only a null line closes a test
				// file.
				if (line == null || (logIntervalIndex > 0 && networkIntervalIndex != logIntervalIndex)) {
					try {
						logStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					logStream = null;

					// The rename must use logFileName before openLogFile recomputes it for the new
					// interval.
					renameAsDone(logDir + File.separator + logFileName); // mark this log file as writing complete
					Utils.appendToFile("appDebug.txt", "@" + unixTime
							+ ":creating new rf log file " + logFileName);
					openLogFile();
					// uploadPendingLogs runs on the caller's thread; its debug-log zipping also
					// runs there, while uploads themselves run on an AsyncTask or a new thread.
					uploadPendingLogs();
				}
			}
			else
				pendingLogLines.add(line);

		} catch (Exception e) {
			if(!NPTApplication.logsDisabled){
				Log.e("File Error", e.getMessage());
			}
			e.printStackTrace();
		}
	}

	private void uploadReports()
	{
		ArrayList<String> sids=new ArrayList<String>();

		// Only the current session id is given; ReportUploadTask appends every other unmarked
		// session directory.
		sids.add(ScriptRunnerService.sessionId);
		new ReportUploadTask(sids).execute(new Void[0]);
	}

	private void sendScriptRunCommand()
	{
		// A missing "scriptName" preference runs "SpeedTest.txt".
		String scriptName = Utils.getStringPref(appContext, "scriptName", "SpeedTest.txt");

		Bundle data=new Bundle();
		data.putString("scriptName", scriptName);
		long startTime=System.currentTimeMillis()+serverTimeOffset;
		data.putLong("startTime", startTime);
		data.putBoolean("isAuto", true);

		String sid=Utils.getStringPref(this, "uuid", "") ;
		// The session id is built from the stored uuid and the same offset start time sent in the
		// bundle.
		sid=Utils.makeSessionId(String.valueOf(sid), startTime);

		data.putString("sessionId", sid);
		sendToScriptService(103,0,0,data); // start test
	}

	/**
	 * Creates sessionReport.csv, zips every finished ".csv" in logDir, uploads the zip to one or
	 * two servers, and on success deletes the zipped logs and records the upload time.
	 */
	public class UploadReports extends AsyncTask<Void, Integer, Boolean> {
		String[] reportFiles;
		long reportTime;

		/**
		 * Writes one header line and one data line, overwriting any earlier sessionReport.csv in
		 * logDir.
		 */
		public void createSessionReport() {
			Utils.appendToFile("appDebug.txt", "@" + System.currentTimeMillis() + "createSessionReportCSV++");
			StringBuilder report = new StringBuilder();
			TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String encodedId = Utils.encodeId(Utils.getStringPref(MonitoringService.this, "uuid", ""));
			String versionSuffix = AppConfig.flavor == 1 ? "R" : "";
			report.append("Session id,Start time,End time,Script name,Repeat count,Score,Location,Network,Device model,Device manufacturer,Device os,App version,is4GSubscriber,emailIds,subscriber_id,apn,dns,gateway_ip,ip_address,SimCount,UID\n")
					.append(activeTestFileName).append(",").append("").append(",").append(reportTime).append(",")
					.append("Passive").append(",").append(Build.MODEL).append(",").append(Build.MANUFACTURER)
					.append(",").append("Android " + Build.VERSION.RELEASE).append(",")
					.append("MySpeed-" + appVersion + versionSuffix).append(",")
					.append(Utils.getNetworkTypeName(MonitoringService.this)).append(",").append(Utils.getSubscriberInfo(appContext))
					.append(",").append(Utils.getStringPref(appContext, "uuid", "")).append(",").append("0")
					.append(",").append(Utils.getStringPref(appContext, "spn_name", "")).append(",").append("")
					.append(",").append("").append(",").append(sessionInterval).append(",").append(",")
					.append(",").append(Utils.getStringPref(appContext, "check", "")).append(";")
					.append(Utils.getStringPref(appContext, "VAL1", "")).append(";").append("").append(",").append(encodedId)
					.append(",,,,,,,,,");
			// logDir is whatever openLogFile last resolved, so during an active test the report is
			// written into the test's directory.
			File file = new File(logDir + "/sessionReport.csv");
			try {
				if (!file.exists()) {
					file.createNewFile();
				}
				FileOutputStream stream = new FileOutputStream(file, false);
				OutputStreamWriter writer = new OutputStreamWriter(stream);
				writer.write(report.toString());
				stream.flush();
				writer.flush();
				writer.close();
				stream.close();
			} catch (Exception e) {
				if (!NPTApplication.logsDisabled) {
					Log.e("MonitoringService", "" + e.getMessage());
				}
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (!NPTApplication.logsDisabled) {
				Log.d("MonitoringService", "UploadReports++");
			}
			Utils.appendToFile("appDebug.txt", "@" + System.currentTimeMillis() + "UploadReports++ doInBG");
			// reportTime uses the offset clock and is reused in the zip name and the report's data
			// line.
			reportTime = System.currentTimeMillis() + serverTimeOffset;
			createSessionReport();
			// Listed after createSessionReport so sessionReport.csv is included; the "~" file
			// still being written is excluded.
			reportFiles = new File(logDir).list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.toLowerCase(Locale.getDefault()).endsWith(".csv");
				}
			});
			String zipFileName = "rfReportZip_" + Utils.getStringPref(appContext, "uuid", "") + "_" + reportTime + ".zip";
			if (!NPTApplication.logsDisabled) {
				Log.d("MonitoringService", "ZipfileName: " + zipFileName);
			}
			Utils.appendToFile("appDebug.txt", "@" + System.currentTimeMillis() + "creating zip : " + zipFileName);
			try {
				// uploadFile looks for the zip at logDir plus the zip name.
				ZipUtils.compressFiles(logDir, reportFiles, zipFileName);
				String urlStr = Utils.getStringPref(appContext, "log_server", "");
				if (urlStr.isEmpty()) {
					urlStr = ServerUrls.logUploadUrl;
				}
				if (!NPTApplication.logsDisabled) {
					Log.d("MonitoringService", "uploadFilePHP URL=" + urlStr);
				}
				String secondServerUrl = Utils.getStringPref(appContext, "log_server1", "");
				// Same two-server rule as in ReportUploadTask: with a distinct "log_server1" the
				// first upload keeps the zip and the second deletes it.
				boolean done = true;
				if (!secondServerUrl.isEmpty() && secondServerUrl != null && !secondServerUrl.equalsIgnoreCase(urlStr)) {
					done = false;
				}
				uploadFile(zipFileName, urlStr, done);
				if (!done) {
					uploadFile(zipFileName, secondServerUrl, true);
				}
			} catch (Exception e) {
				Utils.appendToFile("appDebug.txt", "@" + System.currentTimeMillis() + "zip error");
				e.printStackTrace();
			}
			return Boolean.TRUE;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The service keeps running, so its foreground notice stays.
			startForegroundNotice();
			if (!NPTApplication.logsDisabled) {
				Log.d("MonitoringService", "foreground notice kept");
			}
			if (!NPTApplication.logsDisabled) {
				Log.d("MonitoringService", "UploadReports--");
			}
		}

		/**
		 * Uploads a file from the log directory; on success the uploaded csv logs are deleted.
		 * The uploaded file itself is deleted when deleteAfterUpload is set.
		 */
		public boolean uploadFile(String fileName, String serverUrl, boolean deleteAfterUpload) {
			Utils.appendToFile("appDebug.txt", "@" + System.currentTimeMillis() + "uploadFilePHP++");
			// Here the fn parameter carries the full path, not only the file name as in
			// uploadReportFile.
			String filePath = logDir + File.separator + fileName;
			File f = new File(filePath);
			File fileToUpload = new File(filePath);
			if (NPTApplication.useExternalStorage) {
				Utils.prepareFileForUpload(fileToUpload);
			}
			boolean returnValue = true;
			if (fileToUpload.exists()) {
				String lineEnd = "\r\n";
				String twoHyphens = "--";
				String boundary = "*****";
				int response = 0;
				try {
					String uploadUrl = serverUrl + "?fn=" + filePath;
					if (!NPTApplication.logsDisabled) {
						Log.i("MonitoringService", "upLoadServerUri:" + uploadUrl);
					}
					String keyData = Utils.generateKey(uploadUrl);
					FileInputStream fileInputStream = new FileInputStream(f);
					HttpURLConnection httpUrlConnection = null;
					HttpsURLConnection httpsUrlConnection = null;
					DataOutputStream dos;
					if (uploadUrl.startsWith(ServerUrls.httpsPrefixAlt)) {
						httpsUrlConnection = Utils.openHttpsConnection(MonitoringService.this, uploadUrl, "POST", false);
						httpsUrlConnection.setRequestProperty("Connection", "Keep-Alive");
						httpsUrlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
						httpsUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
						httpsUrlConnection.setRequestProperty("logFile", filePath);
						dos = new DataOutputStream(httpsUrlConnection.getOutputStream());
						if (!NPTApplication.logsDisabled) {
							Log.d("MonitoringService", "HTTPS IN upload " + httpsUrlConnection.toString());
						}
					} else {
						httpUrlConnection = Utils.openHttpConnection(uploadUrl, "POST", false);
						httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
						httpUrlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
						httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
						httpUrlConnection.setRequestProperty("logFile", filePath);
						dos = new DataOutputStream(httpUrlConnection.getOutputStream());
						if (!NPTApplication.logsDisabled) {
							Log.d("MonitoringService", "HTTP IN upload " + httpUrlConnection.toString());
						}
					}

					dos.writeBytes(twoHyphens + boundary + lineEnd);
					dos.writeBytes("Content-Disposition: form-data; name=key" + lineEnd);
					dos.writeBytes(lineEnd);
					dos.writeBytes(keyData);
					dos.writeBytes(lineEnd);
					dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

					// req is "passive_log" here, which separates these uploads from the
					// "log_upload" session reports.
					int[] mccMnc = getMccMnc();
					dos.writeBytes("Content-Disposition: form-data; name=mcc" + lineEnd);
					dos.writeBytes(lineEnd);
					dos.writeBytes(String.valueOf(mccMnc[0]));
					dos.writeBytes(lineEnd);
					dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

					dos.writeBytes("Content-Disposition: form-data; name=mnc" + lineEnd);
					dos.writeBytes(lineEnd);
					dos.writeBytes(String.valueOf(mccMnc[1]));
					dos.writeBytes(lineEnd);

					dos.writeBytes(twoHyphens + boundary + lineEnd);
					dos.writeBytes("Content-Disposition: form-data; name=req" + lineEnd);
					dos.writeBytes(lineEnd);
					dos.writeBytes("passive_log");
					dos.writeBytes(lineEnd);
					dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

					dos.writeBytes(twoHyphens + boundary + lineEnd);
					dos.writeBytes("Content-Disposition: form-data; name=logFile;filename=" + filePath + lineEnd);
					dos.writeBytes(lineEnd);

					int maxBufferSize = 1024 * 1024;
					int bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
					byte[] buffer = new byte[bufferSize];
					int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
					while (bytesRead > 0) {
						dos.write(buffer, 0, bufferSize);
						bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
						bytesRead = fileInputStream.read(buffer, 0, bufferSize);
					}
					dos.writeBytes(lineEnd);
					dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

					response = (httpUrlConnection != null ? httpUrlConnection : httpsUrlConnection).getResponseCode();
					String errorTxt = (httpUrlConnection != null ? httpUrlConnection : httpsUrlConnection).getResponseMessage();
					Utils.appendToFile("appDebug.txt", "@" + System.currentTimeMillis() + "HTTP Response is : " + errorTxt + ": " + response);
					if (!NPTApplication.logsDisabled) {
						Log.i("MonitoringService", "HTTP Response is : " + errorTxt + ": " + response);
					}
					if (!NPTApplication.logsDisabled) {
						Log.d("MonitoringService", errorTxt);
					}
					// A non-200 status keeps the csv logs for a later attempt; returnValue stays
					// true because it is only set to false when the file is missing.
					if (response != 200) {
						if (!NPTApplication.logsDisabled) {
							Log.d("MonitoringService", "Background logs uploading failed.");
						}
						Utils.appendToFile("appDebug.txt", "@" + System.currentTimeMillis() + "uploadFilePHP- + response =" + response + ", err=" + errorTxt);
						if (!NPTApplication.logsDisabled) {
							Log.d("MonitoringService", errorTxt);
						}
					} else {
						try {
							BufferedReader reader = new BufferedReader(new InputStreamReader((httpUrlConnection == null ? httpsUrlConnection : httpUrlConnection).getInputStream()));
							StringBuilder total = new StringBuilder();
							String line;
							while ((line = reader.readLine()) != null) {
								total.append(line);
							}
							String responseText = total.toString();
							Utils.appendToFile("appDebug.txt", "@" + System.currentTimeMillis() + "response == 200, file successfully uploaded: " + fileName);
							if (!NPTApplication.logsDisabled) {
								Log.d("MonitoringService", responseText);
							}
							// Stored with the offset, matching the 24-hour comparison in
							// uploadPendingLogs.
							Utils.setLongPref(appContext, "lastPassiveLogUploadTime", System.currentTimeMillis() + serverTimeOffset);
							// The csv logs are deleted after the first successful upload, but the
							// zip itself remains until deleteAfterUpload is true, so a second
							// server still receives the same zip.
							for (String reportFile : reportFiles) {
								if (new File(logDir + File.separator + reportFile).delete()) {
									if (!NPTApplication.logsDisabled) {
										Log.d("MonitoringService", reportFile + " deleted.");
									}
								} else if (!NPTApplication.logsDisabled) {
									Log.d("MonitoringService", "Error -" + reportFile + " deleted.");
								}
							}
						} catch (IOException e) {
							Utils.appendToFile("appDebug.txt", "@" + System.currentTimeMillis() + "uploadFilePHP- + response =200, error while parsing response");
							if (!NPTApplication.logsDisabled) {
								Log.d("MonitoringService", "Something went wrong while uploading background logs.");
							}
						}
					}
					fileInputStream.close();
					dos.flush();
					dos.close();
				} catch (MalformedURLException e) {
					Utils.appendToFile("appDebug.txt", "@" + System.currentTimeMillis() + "uploadFilePHP- + response =" + response + ", err=" + e.getStackTrace());
				} catch (Exception e) {
					e.printStackTrace();
					Utils.appendToFile("appDebug.txt", "@" + System.currentTimeMillis() + "uploadFilePHP- + response =" + response + ", err=" + e.getStackTrace());
				}
				// The zip is deleted whenever deleteAfterUpload is set, whether or not the upload
				// succeeded.
				if (deleteAfterUpload) {
					if (fileToUpload.delete()) {
						if (!NPTApplication.logsDisabled) {
							Log.d("MonitoringService", filePath + " deleted.");
						}
					} else if (!NPTApplication.logsDisabled) {
						Log.d("MonitoringService", "Error -" + filePath + " deleted.");
					}
				}
			} else {
				if (!NPTApplication.logsDisabled) {
					Log.d("MonitoringService", "No upload file found.");
				}
				Utils.appendToFile("appDebug.txt", "@" + System.currentTimeMillis() + "uploadFilePHP- No file found.");
				returnValue = false;
			}
			return returnValue;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {}

		@Override
		protected void onPreExecute() {}
	}

	/**
	 * Created in onCreate on the main thread and registered through telephonyManager.listen; its
	 * signal callback is the main source of log rows, since each one ends with logCellInfo.
	 */
	protected class SignalStateListener extends PhoneStateListener {
		private int lastCallState = TelephonyManager.CALL_STATE_IDLE;

		public SignalStateListener(Context context) {
			super();
		}

		/** A call that ends, off the hook and back to idle, opens the prompt for its rating. */
		@Override
		public void onCallStateChanged(int state, String phoneNumber) {
			if (state == TelephonyManager.CALL_STATE_IDLE && lastCallState == TelephonyManager.CALL_STATE_OFFHOOK)
				startActivity(new Intent(MonitoringService.this, CallFeedbackPrompt.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			// Updated on every callback, so ringing followed by idle, with no off-hook state
			// between, does not open the prompt.
			lastCallState = state;
		}

		@Override 
		public void onCallForwardingIndicatorChanged(boolean conn) { 
			super.onCallForwardingIndicatorChanged(conn); 
		} 
		
		@Override 
		public void onCellInfoChanged(List<CellInfo> cellInfoList) { 
		} 

		@Override 
		public void onCellLocationChanged(CellLocation location) {
			super.onCellLocationChanged(location);

			// Only GSM-type cell locations are stored; their psc, cid and lac feed the fallback
			// row. A change of cell id, compared with lastCellId, which starts at 0, asks for
			// fresh location updates.
			if(location!=null && location instanceof GsmCellLocation) {
				GsmCellLocation cellLocation = (GsmCellLocation) location;	            	
				psc = cellLocation.getPsc();
				cellId = cellLocation.getCid();
				lac = cellLocation.getLac();
				if(lastCellId !=cellId){
					requestLocationUpdates();
					lastCellId =cellId;
				}
			}
		}
		
		@Override 
		public void onDataActivity(int direction) { 
			// Unknown direction values keep the previous label.
			switch(direction){
			case TelephonyManager.DATA_ACTIVITY_NONE:
				dataActivity="None";
				break;
			case TelephonyManager.DATA_ACTIVITY_IN:
				dataActivity="In";
				break;
			case TelephonyManager.DATA_ACTIVITY_OUT:
				dataActivity="Out";
				break;
			case TelephonyManager.DATA_ACTIVITY_INOUT:
				dataActivity="InOut";
				break;
			case TelephonyManager.DATA_ACTIVITY_DORMANT:
				dataActivity="Dormant";
				break;
			default:
			}
			super.onDataActivity(direction);
		} 

		@Override 
		public void onServiceStateChanged(ServiceState serviceState) { 
			super.onServiceStateChanged(serviceState);
		} 

		@Override 
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			// GSM ASU becomes dBm as asu*2-113, so 31 gives -51.
			gsmSignalStrength = signalStrength.getGsmSignalStrength()*2-113;
			// Bit error rates outside 0 to 7 are written as -1.
			bitErrorRate = (signalStrength.getGsmBitErrorRate()>=0&&signalStrength.getGsmBitErrorRate()<=7) ? signalStrength.getGsmBitErrorRate() : -1;
			// lteCqi is taken from the twelfth token of the signal text divided by 10, and set to
			// 0 when that token is not a number.
			if(telephonyManager.getNetworkType()== TelephonyManager.NETWORK_TYPE_LTE) {
				String ssignal = signalStrength.toString();
				String[] ttemp= ssignal.split(" ");

				if( ttemp.length>11)
				{
					try{					
						lteCqi=Integer.parseInt(ttemp[11])/10;
					} catch(NumberFormatException nfe){
						lteCqi=0;
					}		
				}
			}

			// Networks other than the 3G types listed here take the LTE or GSM path; the listed
			// types take the final else.
			if(telephonyManager.getNetworkType()!= TelephonyManager.NETWORK_TYPE_UMTS
					&& telephonyManager.getNetworkType()!= TelephonyManager.NETWORK_TYPE_HSDPA
					&& telephonyManager.getNetworkType()!= TelephonyManager.NETWORK_TYPE_HSUPA
					&& telephonyManager.getNetworkType()!= TelephonyManager.NETWORK_TYPE_HSPA
					&& telephonyManager.getNetworkType()!= TelephonyManager.NETWORK_TYPE_HSPAP
				)
			{
				if(telephonyManager.getNetworkType()== TelephonyManager.NETWORK_TYPE_LTE) {
					String ssignal = signalStrength.toString();
					if (!NPTApplication.logsDisabled) {
						Log.d("MonitoringService", "ssignal=" + ssignal);
					}
					String[] ttemp= ssignal.split(" ");
					// From API 29 the text is searched for tokens such as "rsrp=-95", and the
					// number after "=" is used; a token that is not a number sets that value to 0.
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {

						for (int i = 0; i < ttemp.length; i++) {
							if(ttemp[i].contains("rsrp")) {
								String[] rsrpTemp=ttemp[i].split("=");
								try {
									rsrp=Integer.parseInt(rsrpTemp[1]);
									if (!NPTApplication.logsDisabled) {
										Log.d("MonitoringService", "mSS=" + rsrp);
									}
								} catch (NumberFormatException nfe) {
									rsrp = 0;
								}
							}
							if(ttemp[i].contains("rssi")) {
								String[] rssiTemp=ttemp[i].split("=");
								try {
									rssi = Integer.parseInt(rssiTemp[1]);
									if (!NPTApplication.logsDisabled) {
										Log.d("MonitoringService", "mRssi=" + rssi);
									}
								} catch (NumberFormatException nfe) {
									rssi = 0;
								}
							}
							if(ttemp[i].contains("rsrq")) {
								String[] rsrqTemp=ttemp[i].split("=");
								try {
									rsrq = Integer.parseInt(rsrqTemp[1]);
									if (!NPTApplication.logsDisabled) {
										Log.d("MonitoringService", "mRSRQ=" + rsrq);
									}
								} catch (NumberFormatException nfe) {
									rsrq = 0;
								}
							}
							if(ttemp[i].contains("rssnr")) {
								String[] sinrTemp=ttemp[i].split("=");
								try {
									sinr = Integer.parseInt(sinrTemp[1]);
									if (!NPTApplication.logsDisabled) {
										Log.d("MonitoringService", "mSINR=" + sinr);
									}
								} catch (NumberFormatException nfe) {
									sinr = 0F;
								}
							}
						}

					} else {

						// Before API 29, positional tokens 8 to 11 are used, each only when the
						// text has enough tokens.
						if(ttemp.length > 8){
							try{
								rsrp=Integer.parseInt(ttemp[8])*2-113;
							} catch(NumberFormatException nfe){
								rsrp = 0;
							}
						}

						if(ttemp.length > 9){
							try {
								rssi = Integer.parseInt(ttemp[9]);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}

						if(ttemp.length > 10){
							try{
								rsrq=Integer.parseInt(ttemp[10]);
							} catch(NumberFormatException nfe){
								rsrq = 0;
							}
						}

						// Integer division happens before the float assignment: a token "125"
						// gives 12.0, not 12.5.
						if(ttemp.length > 11){
							try{
								sinr=Integer.parseInt(ttemp[11])/10;
							} catch(Exception nfe){
								sinr = 0F;
							}
						}

					}
				}
				else {
					// Non-LTE networks put the GSM dBm value in rssi and zero rsrp and rsrq; sinr
					// keeps its last value.
					rssi=gsmSignalStrength;
					rsrp=0;
					rsrq=0;
				}
			}
			else {
				// For the listed 3G types, signalQualityLte comes from token 4 divided by 10, and
				// rssi, rsrp and rsrq are set as in the non-LTE branch.
				String[] ttemp= signalStrength.toString().split(" ");
				if(ttemp.length > 5){
					try{
						signalQualityLte=Integer.parseInt(ttemp[4])/10;
					} catch(NumberFormatException nfe){
						signalQualityLte = 0;
					}
				}
				rssi=gsmSignalStrength;
				rsrp=0;
				rsrq=0;
			}
			// Every signal change writes a full set of rows through logCellInfo.
			logCellInfo();
		} 
	}

	/**
	 * Last GSM cell id seen by onCellLocationChanged, starting at 0.
	 */
	private int lastCellId;

	protected GoogleApiClient googleApiClient;
	protected LocationRequest locationRequest;

	boolean networkServiceBound = false;
	Messenger networkMessenger;
	/**
	 * Passed as replyTo in every message, so both bound services reply to MessageHandler; the
	 * handler is created while the service is constructed and uses that thread's looper.
	 */
	final Messenger replyMessenger = new Messenger(new MessageHandler());

	Messenger scriptRunnerMessenger;
	boolean scriptRunnerBound = false;

	/**
	 * Code 104 clears testInProgress. Code 106 sends code 0 to the network service and code 101 to
	 * the script runner while both are still bound, unbinds both, uploads reports when uploading
	 * is allowed, and clears testInProgress.
	 */
	@SuppressLint("HandlerLeak")
	class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

				case 104: // test stopped

					if(!NPTApplication.logsDisabled){
						Log.d("MonitoringService", "received ScriptRunnerService.MSG_TEST_STOP");
					}
					testInProgress=false;
					if(!NPTApplication.logsDisabled){
						Log.d("MonitoringService", "MSG_TEST_STOP : isProcessing setting false");
					}
					break;
				case 106: // report ready
					if(!NPTApplication.logsDisabled){
						Log.d("MonitoringService", "received ScriptRunnerService.MSG_REPORT_READY");
					}

					sendToNetworkService(0, 0, 0,null);
					sendToScriptService(101, 0, 0,null);
					// Both services stop now, so the next auto test binds and registers again.
					getApplicationContext().unbindService(networkConnection);
					getApplicationContext().unbindService(scriptRunnerConnection);
					// onServiceDisconnected is not called for a deliberate unbind, so the bound
					// flags are cleared here.
					networkServiceBound = scriptRunnerBound = false;

					if(isUploadAllowed())
						uploadReports();

					testInProgress=false;
					if(!NPTApplication.logsDisabled){
						Log.d("MonitoringService", "MSG_REPORT_READY : isProcessing setting false");
					}
					break;
			}
		}
	}

	/**
	 * networkServiceBound stops startAutoTest from binding twice. It is cleared when the service
	 * disconnects unexpectedly, and when a ready report unbinds both services after an auto run.
	 */
	private ServiceConnection networkConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			networkMessenger = new Messenger(service);
			networkServiceBound = true;
			// Code 1 is sent to the network service as soon as it is bound.
			sendToNetworkService(1, 0, 0,null);
			if(!NPTApplication.logsDisabled){
				Log.d("MonitoringService","nwservice connected");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			networkServiceBound = false;
			networkMessenger = null;
		}

	};


	private ServiceConnection scriptRunnerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			scriptRunnerMessenger = new Messenger(service);
			scriptRunnerBound = true;
			// Code 102 is sent before the start command, and testInProgress is set here as well
			// for runs started through this binding.
			sendToScriptService(102, 0, 0,null);
			sendScriptRunCommand();
			testInProgress =true;
			if(!NPTApplication.logsDisabled){
				Log.d("MonitoringService", "mScriptRunnerServiceConnection : isProcessing setting true");
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Called only when the connection is lost unexpectedly; clearing testInProgress lets
			// the next check start a new test.
			scriptRunnerBound = false;
			scriptRunnerMessenger = null;
			testInProgress =false;
			if(!NPTApplication.logsDisabled){
				Log.d("MonitoringService", "onServiceDisconnected : isProcessing setting false");
			}

		}

	};

	/**
	 * Message.obtain reuses a pooled message. When networkMessenger is null, because the service
	 * is not bound, send throws and the message is only logged.
	 */
	private void sendToNetworkService(int msgWhat, int arg1, int arg2, Bundle data) {
		Message msg = Message.obtain(null, msgWhat);
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		if (data != null) {
			msg.setData(data);
		}

		msg.replyTo = replyMessenger;

		try {
			networkMessenger.send(msg);
		} catch (Exception e) {
			if(!NPTApplication.logsDisabled){
				Log.e("MonitoringService", "Error while sending mesage to service. Msg Type " + msgWhat);
			}
			e.printStackTrace();
		}
	}

	/**
	 * Same as sendToNetworkService, for the script runner; a null scriptRunnerMessenger throws
	 * inside the try and is only logged.
	 */
	private void sendToScriptService(int msgWhat, int arg1, int arg2, Bundle data) {
		Message msg = Message.obtain(null, msgWhat);
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		if (data != null) {
			msg.setData(data);
		}

		msg.replyTo = replyMessenger;

		try {
			scriptRunnerMessenger.send(msg);

		} catch (Exception e) {
			if(!NPTApplication.logsDisabled){
				Log.e("MonitoringService", "Error while sending mesage to service. Msg Type " + msgWhat);
			}
			e.printStackTrace();
		}
	}

	/**
	 * Screen on requests location updates and screen off stops them, which also restarts the
	 * hourly re-request timer. Every screen event also runs the eight-hour auto test check off
	 * this thread.
	 */
	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				if (!NPTApplication.logsDisabled) {
					Log.i("MonitoringService", "Braodcast Received" + " - Screen ON");
				}
				screenOn = true;
				requestLocationUpdates();

			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				if (!NPTApplication.logsDisabled) {
					Log.i("MonitoringService", "Braodcast Received" + " - Screen Off");
				}
				screenOn = false;
				stopLocationUpdates();

			}

			checkAutoTestAsync(context);
		}
	};

	/**
	 * Assumed on until the first screen broadcast arrives, so no one-minute stop timer is
	 * scheduled at startup.
	 */
	private boolean screenOn = true;
	/**
	 * One-shot timer created by requestLocationUpdates while the screen is off; it is set back to
	 * null after firing so another can be scheduled.
	 */
	Timer locationTimer =null;
	private Timer hourlyTimer = null;
	/**
	 * Cancels any earlier hourly timer and starts a new one whose first run is one hour (3,600,000
	 * ms) away and then repeats hourly; each run calls requestLocationUpdates on the timer's own
	 * thread.
	 */
	private void scheduleHourlyTimer() {
		if (hourlyTimer != null)
			hourlyTimer.cancel();
		Timer timer = hourlyTimer = new Timer();
		int interval = 60*60*1000;
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				requestLocationUpdates();
			}
		}, 60*60*1000, interval);
	}
	/**
	 * The android.location.LocationListener callbacks below have empty bodies; only
	 * onLocationChanged updates state.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}
}
