/*
 * Holds a CategoryM list result and its numFound count, overriding Lst's count accessors; the
 * no-arg constructor passes 0 to Lst and the other passes an error status.
 */
package com.lanretix.au.android.brandgarden.model;

import java.util.List;

public class ResultCategoryM extends Lst {
	
	public Integer numFound;
	public List<CategoryM> categories;
	
	public ResultCategoryM() {
		super(0);
	}
	
	public ResultCategoryM(int errorStatus) {
		super(errorStatus);
	}
	
	public List<CategoryM> getCategories() {
		return categories;
	}

	public void setCategories(List<CategoryM> categories) {
		this.categories = categories;
	}

	@Override
	public Integer getNumFound() {
		return this.numFound;
	}

	@Override
	public void setNumFound(Integer numFound) {
		this.numFound = numFound;
	}

}
