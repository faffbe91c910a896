/*
 * Asks the user to rate a call, queues the answer in preferences and posts queued answers to a
 * feedback server. A button tap passes its label to submitFeedback. That method shows a spinner
 * and, on a worker thread, appends the answer with storeFeedback, drains the queue newest first
 * through sendFeedback while the network is up, and then closes the activity. The queue lives in
 * preferences as a count under callFeedbackArraySize plus one form-encoded string per index from
 * callFeedbackArray_0 upward, so entries survive a failed send. Every preference call uses the
 * context field set in onCreate, so it must be set before a button is tapped.
 */
package com.ixnebex.myspeed.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.ixnebex.myspeed.R;
import com.ixnebex.myspeed.common.NPTApplication;
import com.ixnebex.myspeed.common.ServerUrls;
import com.ixnebex.myspeed.common.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

public class CallFeedbackPrompt extends Activity {
    /**
     * Created on the first showProgress call and reused after that; the worker thread dismisses it
     * before finishing.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Null until onCreate runs; the worker thread shares it for all preference reads and writes.
     */
    private Context context = null;

    /**
     * The tapped button's label text becomes the call_experience value, so the labels in the
     * layout are what the server receives.
     */
    public void onClick(View v) {
        submitFeedback(((Button) v).getText().toString());
    }

    /**
     * Closes the activity without storing or sending anything.
     */
    public void onCancelClick(View v) {
        finish();
    }

    /**
     * Builds a form-encoded sequence one pair at a time. A null sequence starts a new one with no
     * leading separator; otherwise '&' is added. For example, null, "a", "b c" gives "a=b+c", and
     * then adding "d", "e" gives "a=b+c&d=e".
     */
    private String appendParam(String paramStrSeq, String name, String value) throws UnsupportedEncodingException {
        String separator = "";
        if (paramStrSeq == null) {
            paramStrSeq = "";
        } else {
            separator = "&";
        }
        return paramStrSeq + separator + URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
    }

    public void submitFeedback(final String callExperience) {
        Log.d("CallFeedbackPrompt", "doSubmitCalled: call_experience=" + callExperience);
        showProgress(getString(R.string.wait_while_submitting_report));
        new Thread(new Runnable() {
            public void run() {
                storeFeedback(callExperience);
                String response = null;
                // Read after storeFeedback, so the count includes the answer just queued at index
                // id - 1, which is sent first.
                int id = Utils.getIntPref(context, "callFeedbackArraySize", 0);
                if (Utils.isNetworkAvailable(CallFeedbackPrompt.this)) {
                    // Send queued feedback newest first; stop at the first failure and keep it queued
                    for (int i = id - 1; i >= 0; i--) {
                        String data = Utils.getStringPref(context, "callFeedbackArray_" + i, null);
                        if (data != null) {
                            response = sendFeedback(data);
                            if (response != null) {
                                break;
                            }
                        }
                        // Reached after a successful send or for a missing entry. Dropping the top
                        // index and setting the size to i keeps the queue as indices 0 to i - 1.
                        // With size 3, if sending index 2 succeeds the size becomes 2; if index 1
                        // then fails, entries 0 and 1 stay for a later attempt.
                        Utils.removePref(context, "callFeedbackArray_" + i);
                        Utils.setIntPref(context, "callFeedbackArraySize", i);
                    }
                } else {
                    response = getString(R.string.result_will_be_auto_sent);
                }
                // Any non-null response, whether an error text from sendFeedback or the offline
                // case, is replaced by the same auto-send message for the toast.
                if (response != null) {
                    response = getString(R.string.result_will_be_auto_sent);
                    Utils.showToast(getApplicationContext(), response);
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The activity closes whether or not anything was sent.
                finish();
            }
        }).start();
    }

    protected void storeFeedback(String callExperience) {
        String data = null;
        try {
            // The key is a placeholder at this point because the real key depends on the request
            // URL, which carries a timestamp and is only known when sendFeedback runs.
            data = appendParam(null, "key", ServerUrls.pendingValue);
            // The issue fields are sent empty; only call_experience carries the user's answer.
            data = appendParam(data, "issue_type", "");
            data = appendParam(data, "issue_detail", "");
            data = appendParam(data, "location", "");
            data = appendParam(data, "call_experience", callExperience);
        } catch (UnsupportedEncodingException e) {
            if (!NPTApplication.logsDisabled) {
                e.printStackTrace();
            }
        }
        if (!NPTApplication.logsDisabled) {
            Log.d("CallFeedbackPrompt", "data=" + data);
        }
        // Appends at index size and then increments the count, so indices stay contiguous from 0.
        int feedbackArraySize = Utils.getIntPref(this.context, "callFeedbackArraySize", 0);
        Utils.setStringPref(this.context, "callFeedbackArray_" + feedbackArraySize, data);
        Utils.setIntPref(this.context, "callFeedbackArraySize", feedbackArraySize + 1);
    }

    /**
     * Returns null only when the server answers 200 with a JSON body that has a result string. Any
     * other outcome yields a message, which the caller treats as a failure, so the entry stays
     * queued.
     */
    public String sendFeedback(String data) {
        String feedbackResponse = null;
        BufferedReader rd = null;
        try {
            StringBuilder sb;
            String body;
            // The tm parameter makes each request URL unique, and the key below is derived from
            // the full URL.
            String requestUrl = ServerUrls.feedbackUrl + "?tm=" + System.currentTimeMillis();
            // Adds the prefix only when the URL lacks it, so the key is always generated over the
            // prefixed form.
            String fullUrl = (requestUrl.startsWith(ServerUrls.httpsPrefixAlt) ? "" : ServerUrls.httpsPrefixAlt) + requestUrl;
            String key = Utils.generateKey(fullUrl);
            // The stored data carries a placeholder key; swap in the key computed for this request URL
            body = data.replace(ServerUrls.pendingValue, key);
            HttpURLConnection httpsConnection = null;
            HttpURLConnection httpConnection = null;
            // Exactly one of the two is opened; every later use picks whichever is non-null.
            if (ServerUrls.httpsPrefix.equalsIgnoreCase(ServerUrls.httpsPrefixAlt)) {
                httpsConnection = Utils.openHttpsConnection(this, fullUrl, "POST", false);
            } else {
                httpConnection = Utils.openHttpConnection(fullUrl, "POST", false);
            }
            (httpsConnection != null ? httpsConnection : httpConnection).setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStreamWriter writer = new OutputStreamWriter((httpsConnection != null ? httpsConnection : httpConnection).getOutputStream());
            if (!NPTApplication.logsDisabled) {
                Log.d("CallFeedbackPrompt", "data=" + body);
            }
            writer.write(body);
            writer.flush();
            writer.close();
            int responseCode = (httpsConnection != null ? httpsConnection : httpConnection).getResponseCode();
            String errorMessage = null;
            if (!NPTApplication.logsDisabled) {
                Log.d("CallFeedbackPrompt", "responseCode:===" + responseCode);
            }
            // Only a 200 response is read; the body is joined line by line, with newlines
            // restored, before parsing.
            if (responseCode == 200) {
                rd = new BufferedReader(new InputStreamReader((httpsConnection != null ? httpsConnection : httpConnection).getInputStream()));
                sb = new StringBuilder();
                while (true) {
                    String line = rd.readLine();
                    if (line == null) {
                        break;
                    }
                    sb.append(line + "\n");
                }
                String res = sb.toString();
                if (!NPTApplication.logsDisabled) {
                    Log.d("CallFeedbackPrompt", "response:===" + res);
                }
                try {
                    // getString throws if the body is not JSON or has no result entry; the value
                    // itself is only logged, never checked.
                    String result = new JSONObject(res).getString("result");
                    if (!NPTApplication.logsDisabled) {
                        Log.d("CallFeedbackPrompt", "result:===" + result);
                    }
                } catch (Exception e) {
                    if (!NPTApplication.logsDisabled) {
                        e.printStackTrace();
                    }
                    errorMessage = "Error Occured while reading server response.";
                }
            }
            else {
                // Starts as the 404 text, which only a 404 keeps and also shows as a toast. A 500
                // or any other code overwrites it, and every case gets the network error prefix.
                errorMessage = "HTTP-404:Requested resource not found";
                if (responseCode == 404) {
                    Utils.showToast(getApplicationContext(), errorMessage);
                } else if (responseCode == 500) {
                    errorMessage = "HTTP-500:Something went wrong at server end";
                } else {
                    errorMessage = "HTTP-" + responseCode + ":Device might not be connected to Internet or remote server is unreachable.";
                }
                errorMessage = "Network error, could not submit issue. " + errorMessage;
            }
            feedbackResponse = errorMessage;
        } catch (Exception e) {
            if (!NPTApplication.logsDisabled) {
                e.printStackTrace();
            }
            String unsent = "The feedback will be automatically sent once network is available.";
            try {
                rd.close();
            } catch (Exception closeFailure) {
                if (!NPTApplication.logsDisabled) {
                    closeFailure.printStackTrace();
                }
                return unsent;
            }
            return unsent;
        } catch (Error err) {
            try {
                rd.close();
            } catch (Exception closeFailure) {
                if (!NPTApplication.logsDisabled) {
                    closeFailure.printStackTrace();
                }
            }
            throw err;
        }
        // Closes the reader on the normal path; a failure here is only logged and does not change
        // the result.
        try {
            rd.close();
        } catch (Exception e) {
            if (!NPTApplication.logsDisabled) {
                e.printStackTrace();
            }
        }
        return feedbackResponse;
    }

    private void showProgress(String msg) {
        try {
            // The dialog is built once and reconfigured on each call. Failures while showing it
            // are only logged, so sending still proceeds.
            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialog(this);
            }
            this.progressDialog.setCanceledOnTouchOutside(false);
            // Not cancelable, so the user cannot leave the spinner while sending is in progress.
            this.progressDialog.setCancelable(false);
            this.progressDialog.setMessage(msg);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            if (!this.progressDialog.isShowing()) {
                this.progressDialog.show();
            }
        } catch (Exception e) {
            if (!NPTApplication.logsDisabled) {
                e.printStackTrace();
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_call_feedback_prompt);
        // Stored for the worker thread and the queue methods, which read and write preferences
        // through it.
        this.context = this;
    }
}
