/*
 * Holds one snapshot of radio readings as public mutable fields, with -1 meaning unset, and
 * formats them for logging.
 */
package com.ixnebex.myspeed.model;

public class NetworkData {
	public int signalStrength = -1;
	/**
	 * Twelve neighbour slots, all starting at -1.
	 */
	public int[] neighbourCellStrength = { -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1 };
	public int tech = -1;
	public int cellId = -1;
	public int quality = -1;

	@Override
	public String toString() {
		String neiStrength = "[";
		for (int i = 0; i < neighbourCellStrength.length; i++) {
			// Each value is followed by a comma, so the output ends like "-1,]".
			neiStrength = neiStrength + neighbourCellStrength[i] + ",";
		}
		neiStrength = neiStrength + "]";

		return "[" + "Tech=" + tech + ", cellId=" + cellId + ", SignalStrength="
				+ signalStrength+ ", Quality="+ quality
				+ ", NeiSignalStrength=" + neiStrength + "]";
	}

}
