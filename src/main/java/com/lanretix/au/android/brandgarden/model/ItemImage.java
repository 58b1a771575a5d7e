/*
 * Common view of an image-bearing model; Item implements it and never reports deleted.
 */
package com.lanretix.au.android.brandgarden.model;

public interface ItemImage {
	/**
	 * imageFilePathの絶対パスを返す。　無効時は空文字列
	 */
	public String getImagePath();
	
	public boolean isDeleted();
	public String getModelCd();
	public String getProductImgPathTop();
}
