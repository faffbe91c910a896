package com.ixnebex.myspeed.model;

/**
 * InternalTest types Spinner Model class
 */
public class M_Spinner_Test {

	private Integer imageView;

	/**
	 * Holds a drawable resource id, which SpinnerTestAdapter unboxes.
	 */
	public M_Spinner_Test(Integer imageView) {
		this.imageView = imageView;
	}

	public Integer getImageView() {
		return imageView;
	}

}
