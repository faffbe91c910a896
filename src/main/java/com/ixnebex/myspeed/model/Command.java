/*
 * Carries one command as an integer type plus a list of Param values, and moves it across Android
 * Parcels. writeToParcel writes the type and then the list. readFromParcel, reached through
 * CREATOR and the Parcel constructor, reads them back in that same order, so the two methods must
 * change together. The default constructor starts with an empty list.
 */
package com.ixnebex.myspeed.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Command implements Parcelable {
	private int type;
	private ArrayList<Param> inputParams;

	public int describeContents() {
		return 0;
	}

	/**
	 * Default constructor
	 */
	public Command() {
		inputParams = new ArrayList<Param>();
	}

	/**
	 * Reads the fields in the order written by writeToParcel.
	 * 
	 * @param source
	 */
	@SuppressWarnings("unchecked")
	private void readFromParcel(Parcel source) {
		this.type = source.readInt();
		inputParams = new ArrayList<Param>();
		// Command's class loader is used to resolve the list elements while reading.
		source.readList(inputParams, Command.class.getClassLoader());
	}

	public static final Parcelable.Creator<Command> CREATOR = new Parcelable.Creator<Command>() {

		public Command createFromParcel(Parcel source) {
			return new Command(source); // using parcelable constructor
		}

		public Command[] newArray(int size) {
			return new Command[size];
		}
	};

	/**
	 * Returns the live list, so a caller's edits change this command.
	 */
	public ArrayList<Param> getInputParam() {
		return inputParams;
	}

	public int getType() {
		return type;
	}

	public void setInputParam(ArrayList<Param> inputParams) {
		this.inputParams = inputParams;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.type);
		dest.writeList(inputParams);
	}

	/**
	 * Parcelable constructor
	 * 
	 * @param source
	 */
	public Command(Parcel source) {
		/*
		 * Reconstruct from the Parcel
		 */
		readFromParcel(source);
	}

}
