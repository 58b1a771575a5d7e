/*
 * Looks up a saved list of favorite items by model code in the Solr search service in the
 * background and hands the parsed items to a delegate. The model codes are fixed at construction,
 * and doInBackground builds one OR query covering all of them. onCancelled stops the parser that
 * the running search stored in mItemSearchParser.
 */
package com.lanretix.au.android.brandgarden.api;

import android.os.AsyncTask;

import com.lanretix.au.android.brandgarden.api.parser.ItemSearchParser;
import com.lanretix.au.android.brandgarden.model.ResultItem;
import com.lanretix.au.android.brandgarden.utils.AppException;
import com.lanretix.au.android.brandgarden.utils.Defines;
import com.lanretix.au.android.brandgarden.utils.StringUtil;

import java.util.List;

/**
 * お気に入り商品を検索するAsyncTask
 * 
 *
 */
public class FavoriteSearchAPI extends AsyncTask<String, Void, ResultItem> {
	protected FavoriteSearchAPIDelegate delegate;
	
	private List<String> mModelCds;
	protected ItemSearchParser mItemSearchParser;
	
	public interface FavoriteSearchAPIDelegate {
		/**
		 * 検索終了時のイベント
		 * @param result ResultItem：検索結果
		 */
		void onSuccess(ResultItem result);
		
		/** 取得失敗時に呼ばれる */
		void onFaild();
	}
	
	/**
	 * コンストラクタ
	 * 
	 * @param modelCds List<String>：お気に入り商品のモデルコードリスト
	 * @param delegate お気に入り商品の情報を取得するAPIのDelegate
	 */
	public FavoriteSearchAPI(List<String> modelCds, FavoriteSearchAPIDelegate delegate) {
		mModelCds = modelCds;
		this.delegate = delegate;
	}
	
	/**
	 * お気に入り商品の情報を取得するAPIを起動する。
	 * @param args　なし
	 * @return ResultItem 検索結果
	 */
	@Override
	protected ResultItem doInBackground(String... args) {
		// An empty favorites list sends no request and returns null, and onPostExecute then calls
		// no delegate method.
		if ( isCancelled() ||  mModelCds.size() < 1) {
			return null;
		}
		
		String url = getSearchURL();
		mItemSearchParser = new ItemSearchParser();
		
		ResultItem result = null;
		
		try {
			result = mItemSearchParser.parse(url);
		} catch (AppException e) {
			// A parser failure becomes an error-only result, which onPostExecute passes to
			// onFaild.
			result = new ResultItem(e.getCode());
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(ResultItem result) {
		if (isCancelled()) {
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
     * タスクキャンセル時に呼び出され
     * HTTP通信をクローズします
     */
	@Override
    protected void onCancelled(){
        // mItemSearchParser is null before the search starts and is cleared after cancelling, so a
        // repeated cancel does nothing.
        if(mItemSearchParser != null){
        	mItemSearchParser.cancel();
        	mItemSearchParser = null;
        }
    }
	
	/**
	 * 検索用のURLを取得する。
	 * @return String 検索用URL
	 */
	private String getSearchURL() {
		// For codes A1 and B2 this gives q=MODEL_CD:(A1+OR+B2)&rows=1000, where + encodes a space
		// and rows caps the number of documents returned.
		String path =  StringUtil.join(mModelCds, "+OR+");
		
		return Defines.getSolrUrl() + "q=MODEL_CD:("
				                    + path 
				                    + ")&rows=1000";
	}

}
