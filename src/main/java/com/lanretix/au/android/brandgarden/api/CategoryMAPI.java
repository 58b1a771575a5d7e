/*
 * Loads the middle-category facet values for one sex from the Solr search service in the
 * background, writes them to the master data through CategoryMDao and tells a delegate whether it
 * worked. The sex code comes from the first execute argument and is kept in the sex field for
 * getSex. The delegate's onSuccess gets only the caller, not the parsed result.
 */
package com.lanretix.au.android.brandgarden.api;

import android.content.Context;
import android.os.AsyncTask;

import com.lanretix.au.android.brandgarden.api.parser.CategoryMParser;
import com.lanretix.au.android.brandgarden.dao.CategoryMDao;
import com.lanretix.au.android.brandgarden.model.CategoryM;
import com.lanretix.au.android.brandgarden.model.ResultCategoryM;
import com.lanretix.au.android.brandgarden.model.UserInfo;
import com.lanretix.au.android.brandgarden.utils.AppException;
import com.lanretix.au.android.brandgarden.utils.Defines;

import java.util.List;

public class CategoryMAPI extends AsyncTask<String, Integer, ResultCategoryM> {
	
	public interface CategoryMAPIDelegate {
		/** 取得成功 */
		void onSuccess(CategoryMAPI caller);
		/** 取得失敗 */
		void onFaild(CategoryMAPI caller);
	}
	
	private CategoryMAPIDelegate delegate;
	private Context context;
	private String sex;

	public CategoryMAPI(CategoryMAPIDelegate _delegate, Context _context) {
		delegate = _delegate;
		context = _context;
	}
	
	public String getSex() {
		return sex;
	}
	
	@Override
	protected ResultCategoryM doInBackground(String... args) {
		ResultCategoryM result = null;
		
		sex = args[0];
		String url = getSearchURL(sex);
		
		CategoryMParser parser = new CategoryMParser();
		
		try {
			result = parser.parse(url);
			
			// マスターデータの更新
			updateMasterData(result.getCategories());
		} catch (AppException e) {
			// An AppException from the parser or from the DAO becomes an error-only result, which
			// onPostExecute reports through onFaild.
			result = new ResultCategoryM(e.getCode());
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(ResultCategoryM result) {
		if (isCancelled()) {
			return;
		}
		
		if (result.getErrorCode() != 0) {
			delegate.onFaild(this);
		} else {
			delegate.onSuccess(this);
		}
	}
	
	/**
	 * 中カテゴリーデーターの更新
	 * 
	 * @param categoryList
	 * @throws AppException 
	 */
	private void updateMasterData(List<CategoryM> categoryList) throws AppException {
		// The list goes to the DAO as parsed, with no empty-list check here.
		CategoryMDao dao = new CategoryMDao(context);
		dao.updateMasterData(categoryList, sex, this);
	}
	
	/**
	 * 検索用のURLを取得する。
	 * 
	 * @param sex
	 * @return
	 */
	private String getSearchURL(String sex) {
		// Same facet query shape as the large-category request, but faceting on
		// CATEGORY_L_M_CD_NAME. "+" encodes the spaces around OR, and rows=0 means only facet
		// counts come back.
		String paramString = 
			"q=(SEX:" 
				+ sex 
				+ "+OR+SEX:" + UserInfo.UNISEX + ")" 
				+ "+AND+SEARCH_LIMIT_FLG:0"
				+ "+AND+INVENTORY_EXIST_FLG:1"
			+"&rows=0&facet=true&facet.field=CATEGORY_L_M_CD_NAME&facet.sort=count" +
					"&facet.limit=-1&facet.mincount=1";
			
		return Defines.getSolrUrl() + paramString;
	}

}
