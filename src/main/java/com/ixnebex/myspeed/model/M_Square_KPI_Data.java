package com.ixnebex.myspeed.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class M_Square_KPI_Data {
	private String	kpiValue;
	private List<LatLng> options;
	private String samples;

	/**
	 * Arguments are in the order options, kpiValue, samples. The list is kept by reference.
	 */
	public M_Square_KPI_Data(List<LatLng> options, String kpiValue, String samples) {
		this.options = options;
		this.kpiValue = kpiValue;
		this.samples = samples;
	}

	public String getKpiValue() {
		return kpiValue;
	}

	/**
	 * @return the options
	 */
	public List<LatLng> getOptions() {
		return options;
	}

	/**
	 * @return the samples
	 */
	public String getSamples() {
		return samples;
	}

}
