/*
 * Carries a name, value and unit as strings and can be passed between Android components as a
 * Parcelable, rebuilt through CREATOR from the three strings that writeToParcel writes.
 */
package com.ixnebex.myspeed.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A named value with an optional unit: a test's input from the script (JSON keys name, value and
 * unit) or one slot of its output.
 */
public class Param implements Parcelable {
	private String name;
	private String value;
	private String unit;

	public Param(String name, String value) {
		// Leaves the unit null.
		this(name, value, null);
	}

	public Param(String name, String value, String unit) {
		this.name = name;
		this.value = value;
		this.unit = unit;
	}

	private Param(Parcel source) {
		// Reads the three strings in the same order writeToParcel writes them; changing either
		// order alone would put values in the wrong fields.
		this(source.readString(), source.readString(), source.readString());
	}

	public static final Parcelable.Creator<Param> CREATOR = new Parcelable.Creator<Param>() {

		public Param createFromParcel(Parcel source) {
			return new Param(source);
		}

		public Param[] newArray(int size) {
			return new Param[size];
		}
	};

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(value);
		dest.writeString(unit);
	}
}
