/*
 * Wraps an ordered list of Command objects and moves it across Android Parcels as one list.
 * writeToParcel writes only the list. CREATOR and the Parcel constructor read it back with
 * Command's class loader, so each element is rebuilt through Command's own parcel code. The
 * default constructor starts with an empty list.
 */
package com.ixnebex.myspeed.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Script implements Parcelable {
	private ArrayList<Command> commands;

	public int describeContents() {
		return 0;
	}

	/**
	 * Default constructor
	 */
	public Script() {
		commands = new ArrayList<Command>();
	}
	
	@SuppressWarnings("unchecked")
	private void readFromParcel(Parcel source) {
		commands = new ArrayList<Command>();
		// Reads into a fresh list, so the result holds only what the parcel carried.
		source.readList(commands, Command.class.getClassLoader());
	}

	public static final Parcelable.Creator<Script> CREATOR = new Parcelable.Creator<Script>() {

		public Script createFromParcel(Parcel source) {
			return new Script(source); // using parcelable constructor
		}

		public Script[] newArray(int size) {
			return new Script[size];
		}
	};
	
	/**
	 * Returns the live list; edits made through it change this script.
	 */
	public ArrayList<Command> getCommands(){
		return commands;
	}
	
	/**
	 * Replaces the reference without copying, so later changes to the passed list show here.
	 */
	public void setCommand(ArrayList<Command> commands){
		this.commands = commands;
	}
	

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(commands);
	}

	/**
	 * Parcelable constructor
	 * 
	 * @param source
	 */
	public Script(Parcel source) {
		/*
		 * Reconstruct from the Parcel
		 */
		readFromParcel(source);
	}
}
