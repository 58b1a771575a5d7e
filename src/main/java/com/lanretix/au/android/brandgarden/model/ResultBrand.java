/*
 * Holds a brand list result together with its numFound count, overriding Lst's count accessors
 * with its own field; the int constructor passes an error status to Lst.
 */
package com.lanretix.au.android.brandgarden.model;

import java.util.List;

public class ResultBrand extends Lst {
	
	private Integer numFound;
	private List<Brand> brands;
	
	public ResultBrand() {
	}
	
	public ResultBrand(int errorStatus) {
		super(errorStatus);
	}

	@Override
	public Integer getNumFound() {
		return this.numFound;
	}

	@Override
	public void setNumFound(Integer numFound) {
		this.numFound = numFound;
	}

	public List<Brand> getBrands() {
		return brands;
	}

	public void setBrands(List<Brand> brands) {
		this.brands = brands;
	}
	
}
