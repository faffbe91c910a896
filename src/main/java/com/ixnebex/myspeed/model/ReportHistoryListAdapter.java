/*
 * Binds ReportHistoryData entries to report list rows in one of two modes fixed at construction.
 * getView reuses recycled rows through a RowHolder tag and fills the date, download, upload and
 * operator texts. On every bind it also resets typeface, unit visibility and operator text size,
 * so a recycled row shows the same styling whatever it carried before. In result mode the operator
 * text gains a second line, and tapping the row opens Activity_Result_Details with the entry's
 * fields as string extras. In averages mode this adapter sets no click listener.
 */
package com.ixnebex.myspeed.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixnebex.myspeed.R;
import com.ixnebex.myspeed.controller.ReportHistoryData;
import com.ixnebex.myspeed.ui.Activity_Result_Details;

import java.util.ArrayList;

public class ReportHistoryListAdapter extends BaseAdapter {

	/**
	 * Kept by reference; getCount and getView read the caller's list as it is at call time.
	 */
	private ArrayList<ReportHistoryData> data;
	private Context context;
	private LayoutInflater inflater;
	private static final String TAG = "HistoryListAdapter";
	/**
	 * Result view (the history) or averages; each adapter keeps the mode it was built with.
	 */
	private boolean isResultView = true;

	public ReportHistoryListAdapter(Context context,
			ArrayList<ReportHistoryData> data,boolean isResultView) {
		this.context = context;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.data = data;
		this.isResultView = isResultView;
		Log.d(TAG, "ReportHistoryListAdapter:isResultView"+isResultView);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Uses the ViewHolder pattern.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// If the inflater is null, it is fetched again before any inflation.
		if (inflater == null) {
			inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		RowHolder holder;

		if (convertView == null) {
			// Passing the parent with attachToRoot false gives the row the parent's layout params
			// without adding it to the parent.
			convertView = inflater.inflate(R.layout.report_list_row, parent,
					false);

			holder = new RowHolder();
			holder.dateView = convertView
					.findViewById(R.id.tv_date);
			holder.dlSpeedView = convertView
					.findViewById(R.id.tv_dl_speed);
			holder.dlSpeedUnitView = convertView
					.findViewById(R.id.tv_dl_speed_unit);
			holder.ulSpeedView = convertView
					.findViewById(R.id.tv_ul_speed);
			holder.ulSpeedUnitView = convertView
					.findViewById(R.id.tv_ul_speed_unit);
			holder.operatorView = convertView
					.findViewById(R.id.tv_operator);

			convertView.setTag(holder);

		} else {
			// The tag set when the row was inflated lets the cached TextViews be reused without
			// findViewById.
			holder = (RowHolder) convertView.getTag();
		}

		Log.d(TAG, "ReportHistoryListAdapter:getView:isResultView"+isResultView);
		if(isResultView){
			// The operator text is operator, newline, operator info; for example "A" and "B" give
			// "A\nB".
			holder.dateView.setText(data.get(position).getTime());
			holder.operatorView.setText(data.get(position).getOperator()
					+ "\n"
					+ data.get(position).getOperatorInfo());
		}else{
			holder.dateView.setText(data.get(position).getTime());
			holder.operatorView.setText(data.get(position).getOperator());
		}
		
		holder.dlSpeedView.setText(data.get(position).getDownload());
		holder.ulSpeedView.setText(data.get(position).getUpload());
		// These resets run on every bind, so a reused row never keeps another typeface, hidden
		// units or text size.
		holder.dlSpeedView.setTypeface(null, Typeface.NORMAL);
		holder.ulSpeedView.setTypeface(null, Typeface.NORMAL);
		holder.dateView.setTypeface(null, Typeface.NORMAL);
		holder.operatorView.setTypeface(null, Typeface.NORMAL);
		holder.dlSpeedUnitView.setVisibility(View.VISIBLE);
		holder.ulSpeedUnitView.setVisibility(View.VISIBLE);
		holder.operatorView.setTextSize(14f);

		if(isResultView){
			// A new listener replaces the old one on each bind. It captures position and reads
			// data at click time, so it shows whatever entry sits at that index when tapped.
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String currentLat = data.get(position).getLatitude();
					String currentLon = data.get(position).getLongitude();
					String time = data.get(position).getTime();
					String downloadSpeed = data.get(position).getDownload();
					String operator = data.get(position).getOperator();
					String uploadSpeed = data.get(position).getUpload();
					String avgLatency = data.get(position).getLatency();
					String pLoss = data.get(position).getPacketLoss();
					String rssi = data.get(position).getRssi();
					String tech = data.get(position).getTechnology();
					String reportFileName = data.get(position).getReportFileName();
					// The extra keys, including "downlaod", are the contract with
					// Activity_Result_Details and must match what it reads exactly.
					Intent intent = new Intent(context,
							Activity_Result_Details.class);
					intent.putExtra("time", time);
					intent.putExtra("operator", operator);
					intent.putExtra("downlaod", downloadSpeed);
					intent.putExtra("upload", uploadSpeed);
					intent.putExtra("avgLatency", avgLatency);
					intent.putExtra("pLoss", pLoss);
					intent.putExtra("lat", currentLat);
					intent.putExtra("lon", currentLon);
					intent.putExtra("rssi", rssi);
					intent.putExtra("tech", tech);
					intent.putExtra("report_file_name", reportFileName);
					context.startActivity(intent);

				}
			});
		}

		return convertView;
	}

	/**
	 * Built once per inflated row and stored as its tag.
	 */
	static class RowHolder {

		TextView dateView;
		TextView dlSpeedView;
		TextView dlSpeedUnitView;
		TextView ulSpeedView;
		TextView ulSpeedUnitView;
		TextView operatorView;

	}

}
