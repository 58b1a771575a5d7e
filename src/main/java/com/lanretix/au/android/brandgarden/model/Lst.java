package com.lanretix.au.android.brandgarden.model;

/**
 * Base of the search results: error code, Solr status and hit count.
 */
public class Lst {

	/**
	 * Error code (AppException code), 0 when the search succeeded
	 */
	private int errorCode;

	/**
	 * Solr response status
	 */
	private Integer status;

	/**
	 * Hit count
	 */
	private Integer numFound;

	/**
	 * The default is error code 0, which means the search succeeded.
	 */
	public Lst() {
		this(0);
	}

	/**
	 * The error code has no setter, so it is fixed once the object is built. Status and hit count
	 * stay null until the parser sets them.
	 */
	public Lst(int errorStatus) {
		this.errorCode = errorStatus;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getNumFound() {
		return numFound;
	}

	public void setNumFound(Integer numFound) {
		this.numFound = numFound;
	}
}
