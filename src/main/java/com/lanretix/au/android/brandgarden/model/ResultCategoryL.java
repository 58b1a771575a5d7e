/*
 * Holds a CategoryL list result and its numFound count, overriding Lst's count accessors; the
 * no-arg constructor passes 0 to Lst and the other passes an error status.
 */
package com.lanretix.au.android.brandgarden.model;

import java.util.List;

public class ResultCategoryL extends Lst {
	
	public Integer numFound;
	public List<CategoryL> categories;
	
	public ResultCategoryL() {
		super(0);
	}
	
	public ResultCategoryL(int errorStatus) {
		super(errorStatus);
	}
	
	public List<CategoryL> getCategories() {
		return categories;
	}

	public void setCategories(List<CategoryL> categories) {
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
