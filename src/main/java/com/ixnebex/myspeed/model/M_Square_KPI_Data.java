package com.ixnebex.myspeed.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class M_Square_KPI_Data {
	private String	kpiValue;
	private List<LatLng> points;
	private String samples;

	/**
	 * Arguments are in the order points, kpiValue, samples. The list is kept by reference.
	 */
	public M_Square_KPI_Data(List<LatLng> points, String kpiValue, String samples) {
		this.points = points;
		this.kpiValue = kpiValue;
		this.samples = samples;
	}

	public String getKpiValue() {
		return kpiValue;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public String getSamples() {
		return samples;
	}

}
