/*
 * Fetches one item's detail record by model code from the Solr search service on a background
 * thread and passes it to a delegate. It calls onFaild instead when the parser reports an error
 * code.
 */
package com.lanretix.au.android.brandgarden.api;

import android.os.AsyncTask;

import com.lanretix.au.android.brandgarden.api.parser.ItemDetailParser;
import com.lanretix.au.android.brandgarden.model.ResultItem;
import com.lanretix.au.android.brandgarden.utils.AppException;
import com.lanretix.au.android.brandgarden.utils.Defines;

public class ItemDetailAPI extends AsyncTask<String, Void, ResultItem> {
	
	public interface ItemDetailAPIDelegate {
		/** 取得成功時に呼ばれる */
		void onSuccess(ResultItem result);
		
		/** 取得失敗時に呼ばれる */
		void onFaild();
	}
	
	private ItemDetailAPIDelegate delegate;
	
	public ItemDetailAPI(ItemDetailAPIDelegate _delegate) {
		delegate = _delegate;
	}
	
	@Override
	protected ResultItem doInBackground(String... args) {
		ResultItem result = null;
		// The first execute argument must be the model code.
		String modelCd = args[0];
		String url = getSearchURL(modelCd);
		
		ItemDetailParser parser = new ItemDetailParser();
		try {
			result = parser.parse(url);
		} catch (AppException e) {
			// A parser failure becomes an error-only result, which onPostExecute sends to onFaild.
			result = new ResultItem(e.getCode());
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(ResultItem result) {
		
		if (isCancelled() ) {
			return;
		}
		
		if ( result == null ) {
			return;
		}
		
		if (result.getErrorCode() != 0) {
			delegate.onFaild();
		} else {
			delegate.onSuccess(result);
		}
	}

	/**
	 * 検索用のURLを取得する。
	 *
	 * @param modelCd
	 * @return
	 */
	private String getSearchURL(String modelCd) {
		// For model code A1 the query is q=MODEL_CD:A1&rows=1, so at most one document comes back.
		return Defines.getSolrUrl() +
				"q=" +
					"MODEL_CD:" +
						modelCd +
				"&rows=1";
	}

}
