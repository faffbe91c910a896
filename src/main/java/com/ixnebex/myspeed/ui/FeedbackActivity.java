/*
 * Collects user feedback through three tab fragments and uploads it as URL-encoded form posts.
 * Each submission is first queued in preferences under indexed keys with a stored count. A
 * background thread then tries to send the queued entries from newest to oldest, so entries left
 * by an offline or failed attempt go out on a later submission. A progress spinner covers the
 * upload, and a thanks dialog replaces it on the UI thread; closing that dialog returns to
 * MainActivity through onBackPressed.
 */
package com.ixnebex.myspeed.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity {

    /**
     * One spinner is reused across submissions: showProgress creates it on first use and
     * showThanksDialog dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * Holds the activity itself so the worker thread in submitFeedback can read and write
     * preferences.
     */
    private Context context;

    @Override
    public void onBackPressed(){
        // Starts MainActivity explicitly and finishes this activity, so back navigation and both
        // ways of closing the thanks dialog land on MainActivity rather than on whatever was below
        // in the back stack.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_layout);

        context = this;

        viewPager = findViewById(R.id.viewpager);
        // The adapter has to be attached before setupWithViewPager, since the TabLayout builds its
        // tabs from the adapter's page count and titles.
        setupTabs(viewPager);

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    private ViewPager viewPager;
    private TabLayout tabLayout;



    private void setupTabs(ViewPager viewPager){
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new CoverageFeedbackFragment(), "Coverage");
        adapter.addFragment(new DataFeedbackFragment(), "Data");
        adapter.addFragment(new CallFeedbackFragment(), "Call");
        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps fragments and titles in two parallel lists; addFragment appends to both, so the same
     * index yields a page and its tab label, in insertion order.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<Fragment>();
        private final List<String> titles = new ArrayList<String>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * Must be called before the adapter is handed to the ViewPager, because nothing here calls
         * notifyDataSetChanged after an addition.
         */
        public void addFragment(Fragment fragment, String title){
            fragments.add(fragment);
            titles.add(title);
        }
    }

    /**
     * Builds a form-urlencoded body one pair at a time; a null data marks the first pair, so no
     * leading ampersand is written. For example, appendParam(null, "a", "b") gives "a=b", then
     * appendParam("a=b", "c", "d e") gives "a=b&c=d+e", since URLEncoder turns spaces into plus
     * signs.
     */
    private String appendParam(String data, String paramName, String paramValue) throws UnsupportedEncodingException {
        String delim = "";
        if(data != null){
            delim = "&";
        } else{
            data = "";
        }
        return data+delim+ URLEncoder.encode(paramName, "UTF-8")+"="+URLEncoder.encode(paramValue, "UTF-8");
    }

    private void showProgress(String message){
        try{
            if(progressDialog == null){
                progressDialog = new ProgressDialog(FeedbackActivity.this);
            }
            progressDialog.setCanceledOnTouchOutside(false);
            // Not cancellable, so the spinner stays until showThanksDialog dismisses it; a
            // repeated call only updates the message.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(message);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            if(!progressDialog.isShowing()){
                progressDialog.show();
            }
        } catch (Exception e){
            // A failure while building or showing the dialog is only logged, and the submission
            // goes on without a spinner.
            if(!NPTApplication.logsDisabled) e.printStackTrace();
        }
    }

    private void showThanksDialog(final String header, final String message){
        // Called from the upload thread, so all dialog work is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(FeedbackActivity.this != null && !FeedbackActivity.this.isFinishing()){

                    if(progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    final Dialog dialog = new Dialog(FeedbackActivity.this);

                    // The no-title feature has to be requested before setContentView, because a
                    // window rejects feature requests once content is added.
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setContentView(getLayoutInflater().inflate(R.layout.thanks_dialog, null));

                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                    TextView tvMsg = dialog.findViewById(R.id.txt_dialog_msg);
                    TextView tvHeader = dialog.findViewById(R.id.txt_dialog_header);
                    tvHeader.setText(header);
                    tvMsg.setText(message);

                    // The tap target is the message's parent container, cast to LinearLayout, so
                    // the thanks layout must keep the message inside a LinearLayout.
                    LinearLayout topLayout = (LinearLayout) tvMsg.getParent();
                    topLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (dialog!=null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            FeedbackActivity.this.onBackPressed();
                        }
                    });

                    dialog.show();

                    // Registering after show still works, because a cancel, such as a back press,
                    // can only arrive later.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if(dialogInterface!=null){
                                dialogInterface.dismiss();
                            }
                            FeedbackActivity.this.onBackPressed();
                        }
                    });
                }

            }
        });
    }

    /**
     * Queues the report, then uploads the queue on a new thread, since Android rejects network
     * calls made on the main thread.
     */
    public void submitFeedback(final String issueType, final String issueDetail, final String location){
        if(!NPTApplication.logsDisabled) Log.d("FeedbackActivity", "doSubmitCalled: issueType="+issueType+"; issueDetail"+issueDetail+"; location="+location);

        showProgress(getString(R.string.wait_while_submitting_report));

        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;

                // Saved before any upload so the new report stays queued if posting fails; it
                // lands at the highest index and is therefore sent first.
                saveFeedbackLocally(issueType, issueDetail, location);

                int feedbackArraySize = Utils.getIntPref(context,"feedbackArraySize",0);

                if(Utils.isNetworkAvailable(FeedbackActivity.this)) {
                    // send stored feedback newest first; stop at the first failure, drop the rest once handled
                    for (int i = feedbackArraySize - 1; i >= 0; i--) {
                        // Worked example: with a count of 3, entry 2 posts fine, is removed and
                        // the count becomes 2; entry 1 then fails and the loop breaks before
                        // removing it, leaving entries 0 and 1 and a count of 2 for the next
                        // attempt. A missing entry is cleared as if it had been sent.
                        String postDataStr = Utils.getStringPref(context, "feedbackArray_" + i, null);
                        if (postDataStr != null) {
                            result = postFeedback(postDataStr);
                            if (result != null) break;
                        }
                        Utils.removePref(context, "feedbackArray_" + i);
                        Utils.setIntPref(context,"feedbackArraySize",i);
                    }
                }else{
                    // Offline, nothing is sent and the whole queue, including the report just
                    // saved, is kept.
                    result = getString(R.string.result_will_be_auto_sent);
                }

                // Only a null result counts as success; any other outcome shows the auto-send
                // message rather than the specific error text.
                if(result == null){
                    showThanksDialog(getString(R.string.thanks),"");
                }else{
                    String msg = getString(R.string.result_will_be_auto_sent);
                    showThanksDialog(getString(R.string.thanks), msg);
                }
            }
        }).start();
    }

    /**
     * Appends one encoded report to the preference-backed queue. With a count of 2, the body is
     * written to feedbackArray_2 and the count becomes 3.
     */
    protected void saveFeedbackLocally(String iss_type, String detail, String location){

        String data = null;
        try {
            // The key field holds ServerUrls.pendingValue as a placeholder, which postFeedback
            // swaps for a hash computed at send time.
            data = appendParam(data, "key", ServerUrls.pendingValue);
            data = appendParam(data, "issue_type", iss_type);
            data = appendParam(data, "issue_detail", detail);
            data = appendParam(data, "location", location);
            data = appendParam(data, "call_experience", "");
        } catch (UnsupportedEncodingException e) {
            if(!NPTApplication.logsDisabled) e.printStackTrace();
        }
        if(!NPTApplication.logsDisabled) Log.d("FeedbackActivity","data="+data);

        int feedbackArraySize = Utils.getIntPref(context,"feedbackArraySize",0);
        Utils.setStringPref(context,"feedbackArray_"+feedbackArraySize,data);

        Utils.setIntPref(context,"feedbackArraySize",(feedbackArraySize+1));


    }

    /**
     * Posts one stored body and returns null on success, or a readable message otherwise; success
     * needs HTTP 200 and a JSON reply that contains a "result" field.
     */
    public String postFeedback(String data){

        BufferedReader reader =null;
        String result = null;

        try{

            // The tm parameter carries the current time, so each attempt gets a different URL and
            // therefore a different key hashed from it.
            String feedbackUrlstr = ServerUrls.feedbackUrl+"?tm="+System.currentTimeMillis();

            String destinationUrl = ServerUrls.httpsPrefix+feedbackUrlstr;

            String hashVal=Utils.generateKey(destinationUrl);

            // the stored key placeholder is replaced by the hash of the request URL
            data=data.replace(ServerUrls.pendingValue, hashVal);
            HttpURLConnection urlConnection = null; HttpURLConnection secureUrlConnection = null;
            // HTTPS is used when the configured prefix matches ServerUrls.httpsPrefixAlt, ignoring
            // case; otherwise a plain HTTP connection is opened.
            if(ServerUrls.httpsPrefix.equalsIgnoreCase(ServerUrls.httpsPrefixAlt)) {
                secureUrlConnection = Utils.openHttpsConnection(this, destinationUrl,"POST",false);
            }else{
                urlConnection = Utils.openHttpConnection(destinationUrl,"POST",false);
            }

            if (secureUrlConnection != null)
                urlConnection = secureUrlConnection;

            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            OutputStreamWriter wr= new OutputStreamWriter(urlConnection.getOutputStream());

            if(!NPTApplication.logsDisabled) Log.d("FeedbackActivity", "data="+data);

            wr.write(data);
            wr.flush();
            wr.close();

            StringBuilder sb = new StringBuilder();
            // The body is written and the writer closed before getResponseCode, which completes
            // the request and reads the status.
            int HttpResult =urlConnection.getResponseCode();
            if (!NPTApplication.logsDisabled) Log.d("FeedbackActivity", "responseCode:===" + HttpResult);

            if(HttpResult == HttpURLConnection.HTTP_OK){

                reader = new BufferedReader(new InputStreamReader(
                        urlConnection.getInputStream()));

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }

                result = sb.toString();

                if (!NPTApplication.logsDisabled) Log.d("FeedbackActivity", "response:===" + result);

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getString throws when "result" is missing, so the catch below turns such a
                    // 200 reply into an error.
                    String resultStr = jsonObject.getString("result");

                    if (!NPTApplication.logsDisabled) Log.d("FeedbackActivity", "result:===" + resultStr);

                    // The value is only logged; clearing result is what marks the post as a
                    // success to submitFeedback.
                    result = null;

                } catch (Exception e) {
                    if(!NPTApplication.logsDisabled) e.printStackTrace();
                    result = "Error Occured while reading server response.";
                }

            }else{

                String errorStr = "HTTP-"+HttpResult+":Device might not be connected to Internet or remote server is unreachable.";

                // Only a 404 also shows a toast; 500 and other codes just get their own text in
                // the returned message.
                if(HttpResult == HttpURLConnection.HTTP_NOT_FOUND){
                    errorStr = "HTTP-404:Requested resource not found";
                    Utils.showToast(getApplicationContext(), errorStr);
                }else if(HttpResult == HttpURLConnection.HTTP_INTERNAL_ERROR){
                    errorStr = "HTTP-500:Something went wrong at server end";
                }


                result ="Network error, could not submit issue. "+errorStr;

            }

        }catch(Exception e) {
            if(!NPTApplication.logsDisabled) e.printStackTrace();
            // A connection or I/O exception returns a message, so submitFeedback stops its loop
            // and the entry stays queued.
            result = "The feedback will be automatically sent once network is available.";
        }finally{

            try {
                reader.close();
            }catch(Exception e) {
                if(!NPTApplication.logsDisabled) e.printStackTrace();
            }

        }

        return result;

    }

}
