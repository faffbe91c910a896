/*
 * Runs Utils.getIPAddress on a background thread and discards its result, while managing a
 * progress dialog around that work.
 */
package com.ixnebex.myspeed.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.ixnebex.myspeed.common.Utils;

public class GetIPAddress extends AsyncTask<String, String, Void> {

    private ProgressDialog progressDialog;

    private Context context;

    public GetIPAddress(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(String... params) {
        // Runs off the UI thread, and the constructor's context is passed straight to the lookup.
        Utils.getIPAddress(context);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // onPostExecute runs on the UI thread and dismisses the dialog only if it is showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Finding server...");
        progressDialog.setMessage("Please wait, trying to find server...");
        progressDialog.setCancelable(false);

    }
}
