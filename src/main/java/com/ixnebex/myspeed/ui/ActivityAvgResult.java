/*
 * Shows one row per network with average speeds, built from the per-network totals that
 * ActivityReportList sends in the "dataList" extra. onCreate divides each entry's download and
 * upload sums, collects the entries into the static results list and gives that list to the
 * adapter. With no entries it also opens the no-results screen, and Back returns to the report
 * list.
 */
package com.ixnebex.myspeed.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnebex.myspeed.R;
import com.ixnebex.myspeed.common.Utils;
import com.ixnebex.myspeed.controller.ReportHistoryData;
import com.ixnebex.myspeed.model.ReportHistoryListAdapter;

import java.util.ArrayList;

public class ActivityAvgResult extends AppCompatActivity {

    /**
     * Static and recreated in initViews on each onCreate, so it holds only the current screen's
     * entries.
     */
    public static ArrayList<ReportHistoryData> results;
    private ReportHistoryListAdapter adapter = null;

    private ListView listView;
    private void initViews() {
        listView = findViewById(R.id.listViewReport);

        results = new ArrayList<>();
        ImageView imgMainScreen = findViewById(R.id.img_main_screen);
        ImageView imgAbout = findViewById(R.id.img_about);
        ImageView imgHorn = findViewById(R.id.img_horn);

    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, ActivityReportList.class);
        startActivity(intent);
        // The report list is started before the default Back handling finishes this screen.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avg_result);
        initViews();
        setTitle(getString(R.string.your_avg_result));

        Intent intent = getIntent();
        ArrayList<ReportHistoryData> serObj = (ArrayList<ReportHistoryData>) intent.getSerializableExtra("dataList");

        // Summed speeds are divided by the number of tests stored in the time field
        for (ReportHistoryData data : serObj) {
            data.setDownload(Utils.average(data.getDownload(), data.getTime()));
            data.setUpload(Utils.average(data.getUpload(), data.getTime()));
            results.add(data);
        }

        if (results.size() == 0) {
            Intent i = new Intent(this, ActivityNoResults.class);
            i.putExtra("from_report", true);
            startActivity(i);
        }

        adapter = new ReportHistoryListAdapter(this, results, false);
        listView.setAdapter(adapter);
    }
}
