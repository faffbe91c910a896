/*
 * Supplies spinner rows that each show one drawable image taken from a list of M_Spinner_Test
 * entries. The constructor keeps the list and fetches a LayoutInflater. getView inflates the row
 * layout only when no recycled view is passed in, and caches the ImageView in a holder stored as
 * the view's tag, so recycled rows skip the lookup. Each item's position doubles as its id.
 */
package com.ixnebex.myspeed.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixnebex.myspeed.R;
import com.ixnebex.myspeed.model.M_Spinner_Test;

import java.util.ArrayList;

public class SpinnerTestAdapter extends BaseAdapter {

	/**
	 * Kept by reference, so getCount and getView see later changes made to the caller's list.
	 */
	private ArrayList<M_Spinner_Test> testTypes;
	private Context context;
	private LayoutInflater inflater;

	public SpinnerTestAdapter(Context context,
			ArrayList<M_Spinner_Test> testTypes) {
		this.context = context;
		this.testTypes = testTypes;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return testTypes.size();
	}

	@Override
	public Object getItem(int position) {
		return testTypes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Uses the ViewHolder pattern.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SpinnerRowHolder holder;
		
		// If the inflater is null, it is fetched again before any inflation.
		if(inflater == null){
			inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		if (convertView == null) {
			
			// A null convertView means nothing can be reused; inflating with a null parent leaves
			// root layout params unapplied.
			convertView = inflater.inflate(R.layout.spinner_row_testtype,
					null);
			holder = new SpinnerRowHolder();
			holder.image = convertView
					.findViewById(R.id.img_spinner_test_type);
			convertView.setTag(holder);
		} else {
			// The tag is set only on views inflated above, so this cast holds for rows this
			// adapter created.
			holder = (SpinnerRowHolder) convertView.getTag();
		}

		M_Spinner_Test data = testTypes.get(position);
		// getImageResId must hold a drawable resource id. A null Integer fails when unboxed here.
		holder.image.setImageDrawable(context.getResources().getDrawable(
				data.getImageResId()));

		return convertView;

	}
	
	static class SpinnerRowHolder {
		ImageView image;
	}

}
