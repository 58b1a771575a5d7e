package com.lanretix.au.android.brandgarden.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Item search result. The list is ready for the parser to add to; the hit count is never null.
 */
public class ResultItem extends Lst {

	/**
	 * This field replaces the one in Lst and starts at 0, so getNumFound never returns null unless
	 * null is set. The field in Lst is left unset.
	 */
	private Integer numFound = 0;
	private List<Item> items = new ArrayList<Item>();

	public ResultItem() {
	}

	public ResultItem(int errorCode) {
		super(errorCode);
	}

	/**
	 * This is the live list, so the parser adds items to it directly.
	 */
	public List<Item> getItems() {
		return items;
	}

	@Override
	public Integer getNumFound() {
		return numFound;
	}

	@Override
	public void setNumFound(Integer numFound) {
		this.numFound = numFound;
	}
}
