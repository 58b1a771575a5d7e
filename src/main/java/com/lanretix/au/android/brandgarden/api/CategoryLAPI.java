/*
 * Fetches the large-category facet counts for one sex from the Solr search service on a background
 * thread, stores the returned categories as master data, and reports back to a delegate on the UI
 * thread. doInBackground takes the sex code as its first argument and keeps it in the sex field.
 * It then builds the query URL, parses the response and passes the category list to the DAO.
 * onPostExecute chooses onSuccess or onFaild from the result's error code, and callers can read
 * getSex in the callback to learn which sex the result belongs to.
 */
package com.lanretix.au.android.brandgarden.api;

import android.content.Context;
import android.os.AsyncTask;

import com.lanretix.au.android.brandgarden.api.parser.CategoryLParser;
import com.lanretix.au.android.brandgarden.dao.CategoryLDao;
import com.lanretix.au.android.brandgarden.model.CategoryL;
import com.lanretix.au.android.brandgarden.model.ResultCategoryL;
import com.lanretix.au.android.brandgarden.model.UserInfo;
import com.lanretix.au.android.brandgarden.utils.AppException;
import com.lanretix.au.android.brandgarden.utils.Defines;

import java.util.List;

public class CategoryLAPI extends AsyncTask<String, Integer, ResultCategoryL> {
	
	public interface CategoryLAPIDelegate {
		/** 取得成功 */
		void onSuccess(CategoryLAPI caller, ResultCategoryL result);
		/** 取得失敗 */
		void onFaild(CategoryLAPI caller);
	}
	
	private CategoryLAPIDelegate delegate;
	private Context context;
	private String sex;
	
	public CategoryLAPI(CategoryLAPIDelegate _delegate, Context _context) {
		delegate = _delegate;
		context = _context;
	}
	
	/**
	 * Set only when doInBackground runs, so it is null before execute.
	 */
	public String getSex() {
		return sex;
	}
	
	@Override
	protected ResultCategoryL doInBackground(String... args) {
		ResultCategoryL result = null;
		
		if (isCancelled()) return result;
		
		sex = args[0];
		String url = getSearchURL(sex);
		
		CategoryLParser parser = new CategoryLParser();
		
		try {
			result = parser.parse(url);
			
			// マスターデータの更新
			updateMasterData(result.getCategories());
		} catch (AppException e) {
			e.printStackTrace();
			// An AppException from parsing or from the master-data update replaces the parsed
			// result with one that carries only the error code, so onPostExecute reports failure.
			result = new ResultCategoryL(e.getCode());
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(ResultCategoryL result) {
		if (isCancelled()) {
			return;
		}
		
		// A null result, as from the cancelled early return, calls no delegate method at all.
		if (result == null) {
			return;
		}
		
		if (result.getErrorCode() != 0) {
			delegate.onFaild(this);
		} else {
			delegate.onSuccess(this, result);
		}
	}
	
	/**
	 * 大カテゴリーデーターの更新
	 * 
	 * @param categoryList
	 * @throws AppException 
	 */
	private void updateMasterData(List<CategoryL> categoryList) throws AppException {
		// A null or empty facet list leaves the stored categories untouched.
		if (categoryList == null || categoryList.size() == 0) { return; }
		
		CategoryLDao dao = new CategoryLDao(context);
		
		dao.updateMasterData(categoryList, sex, this);
	}
	
	/**
	 * 検索用のURLを取得する。
	 * 
	 * @param sex
	 * @return
	 */
	private String getSearchURL(String sex) {
		// rows=0 returns no documents, only facet counts for CATEGORY_L_CD_NAME over items of the
		// given sex or unisex with SEARCH_LIMIT_FLG 0 and INVENTORY_EXIST_FLG 1. facet.limit=-1
		// keeps every value, facet.mincount=1 drops values with no items, and %20 is an encoded
		// space.
		String paramString = 
			"q=(SEX:" 
				+ sex 
				+ "%20OR%20SEX:" + UserInfo.UNISEX + ")" 
			+ "+AND+SEARCH_LIMIT_FLG:0"
			+ "+AND+INVENTORY_EXIST_FLG:1"			
			+ "&rows=0&facet=true&facet.field=CATEGORY_L_CD_NAME&facet.sort=count" +
					"&facet.limit=-1&facet.mincount=1";
			
		return Defines.getSolrUrl() + paramString;
	}

}
