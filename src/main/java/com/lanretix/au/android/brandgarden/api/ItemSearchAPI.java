/*
 * Runs an item search off the main thread and reports the parsed result to a delegate.
 * doInBackground builds the request URL from the shared query plus a start offset. It hands that
 * URL to an ItemSearchParser kept in a field, so onCancelled can cancel the request in flight. An
 * AppException becomes a ResultItem carrying its error code, and onPostExecute calls onFaild for a
 * nonzero code and onSuccess otherwise.
 */
package com.lanretix.au.android.brandgarden.api;

import android.os.AsyncTask;

import com.lanretix.au.android.brandgarden.api.parser.ItemSearchParser;
import com.lanretix.au.android.brandgarden.model.ResultItem;
import com.lanretix.au.android.brandgarden.utils.AppException;
import com.lanretix.au.android.brandgarden.utils.SearchQueryUtil;

public class ItemSearchAPI extends AsyncTask<String, Void, ResultItem>{

	protected ItemSearchAPIDelegate delegate;
	protected ItemSearchParser mItemSearchParser;
	
	public interface ItemSearchAPIDelegate {
		public abstract void onSuccess(ResultItem result);
		public abstract void onFaild();
	}
	
	public ItemSearchAPI(ItemSearchAPIDelegate _delegate) {
		delegate = _delegate;
	}
	
	@Override
	protected ResultItem doInBackground(final String... params) {
		// A task cancelled before it starts returns null, and a null result reaches neither
		// delegate method.
		if (isCancelled()) {
    		return null;
		}
		final String start = params[0];
		String requestURL = getSearchURL(start);
		
		mItemSearchParser = new ItemSearchParser();
		ResultItem result = null;
		
		try {
			result = mItemSearchParser.parse(requestURL);
		} catch (AppException e) {
			result = new ResultItem(e.getCode());
		}
		
		return result;
	}
	
    @Override
	protected void onPostExecute(final ResultItem result) {
		if (isCancelled()) {
    		return;
		}
    	if (result != null) {
			if (result.getErrorCode() != 0) {
				
				delegate.onFaild();
			}else{
				delegate.onSuccess(result);
			}
		}
    }
    
	@Override
    protected void onCancelled() {
		if(mItemSearchParser != null){
    		mItemSearchParser.cancel();
    		mItemSearchParser = null;
    	}
    }
	
	private String getSearchURL(String start) {
		String url = SearchQueryUtil.getRequestURL();
		// For example, start "30" gives the shared request URL followed by "&start=30".
		url = url + "&start=" + start;
		
		return url;
	}

}
