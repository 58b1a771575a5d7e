package com.lanretix.au.android.brandgarden.utils;

/**
 * Google Analytics settings.
 */
public class GAConstants {

	/**
	 * Property id (placeholder).
	 */
	private static final String PROPERTY_ID = "UA-00000000-1";

	/**
	 * This returns the placeholder property id held above.
	 */
	public static String getPropetyId() {
		return PROPERTY_ID;
	}
}
