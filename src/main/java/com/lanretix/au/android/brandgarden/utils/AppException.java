package com.lanretix.au.android.brandgarden.utils;

/**
 * Application error with a numeric code.
 * 2 = HTTP/client/XML error, 3 = DB or parse failure, 10000 = favourite limit,
 * 20000 = unknown deep-link code.
 */
public class AppException extends Exception {

	private static final long serialVersionUID = -3546283452786437519L;

	/**
	 * Error code
	 */
	private int code;

	public AppException(int code, String msg) {
		super(msg);
		// The code is fixed at construction. Callers branch on it through getCode.
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
