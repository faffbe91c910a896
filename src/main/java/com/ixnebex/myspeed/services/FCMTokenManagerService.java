/*
 * Registers this device's Firebase token with the app's server whenever Firebase reports a new
 * token. onTokenRefresh only logs whether a token exists and then hands off to a new thread. On
 * that thread, registerOnServer posts the token, the stored "uuid" preference and a generated key
 * as a form to the register URL, and logs the reply.
 */
package com.ixnebex.myspeed.services;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.ixnebex.myspeed.common.NPTApplication;
import com.ixnebex.myspeed.common.ServerUrls;
import com.ixnebex.myspeed.common.Utils;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 *FCMTokenManagerService manages device token registration with server
 */

public class FCMTokenManagerService extends FirebaseInstanceIdService {
	private static final String TAG = FCMMessagingService.class.getSimpleName();

	/**
	 * A new thread keeps the blocking HTTPS request off the thread that called onTokenRefresh.
	 */
	private void registerInBackground(){
		new Thread(new Runnable() {
			public void run() {
				registerOnServer();
			}
		}).start();
	}
	
	@Override
	public void onTokenRefresh(){
		String token = FirebaseInstanceId.getInstance().getToken();

		Log.d(TAG, "onTokenRefresh token received: " + (token != null));

		registerInBackground();
	}
	
	public void registerOnServer(){
		// Adding the current time as the tm parameter makes each request URL distinct; the key is
		// generated from this URL with the alternate https prefix in front.
		String urlRegister = ServerUrls.registerUrl + "?tm=" + System.currentTimeMillis();
		String urlStr = ServerUrls.httpsPrefixAlt + urlRegister;	
		String key=Utils.generateKey(urlStr);

		if(!NPTApplication.logsDisabled) {
			Log.i(TAG, "registerOnServer called: urlStr=" + urlStr);
		}
		try {
			HashMap<String, String> vars = new HashMap<String, String>();
			vars.put("req", "reg");
			// Falls back to an empty uid if no "uuid" preference has been saved yet.
			vars.put("uid", Utils.getStringPref(this,
					"uuid", ""));
			vars.put("token", FirebaseInstanceId.getInstance().getToken());
			vars.put("os", "android");
			vars.put("key", key);

			HttpsURLConnection urlConnection = Utils.openHttpsConnection(
					this, urlRegister, "POST");
			OutputStream os = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
			String query = Utils.buildQuery(vars);

			Log.d(TAG, "query prepared");
			writer.write(query);
			writer.flush();
			writer.close();
			os.close();

			InputStream is = urlConnection.getInputStream();
			String res = Utils.readStream(is);
			Log.i(TAG, "registerOnServer Server response:" + res);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
