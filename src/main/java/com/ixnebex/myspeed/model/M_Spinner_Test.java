/*
 * Holds one boxed image resource id, returned unchanged by getImageResId; the id may be null.
 */
package com.ixnebex.myspeed.model;

/**
 * InternalTest types Spinner Model class
 */
public class M_Spinner_Test {

	private Integer imageResId;

	public M_Spinner_Test(Integer imageResId) {
		this.imageResId = imageResId;
	}

	public Integer getImageResId() {
		return imageResId;
	}

}
