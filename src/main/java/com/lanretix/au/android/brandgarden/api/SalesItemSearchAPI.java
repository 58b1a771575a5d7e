/*
 * Fetches a sales ranking of items for one sex and stores it locally. doInBackground builds a Solr
 * query URL, parses the response with an ItemSearchParser, numbers the returned items by position,
 * and passes them with the sex to ItemDao. A parse or storage AppException becomes an error-coded
 * ResultItem. The delegate callbacks behave the same as in the parent task.
 */
package com.lanretix.au.android.brandgarden.api;

import android.content.Context;

import com.lanretix.au.android.brandgarden.api.parser.ItemSearchParser;
import com.lanretix.au.android.brandgarden.dao.GenericValueDao;
import com.lanretix.au.android.brandgarden.dao.ItemDao;
import com.lanretix.au.android.brandgarden.model.GenericValue;
import com.lanretix.au.android.brandgarden.model.Item;
import com.lanretix.au.android.brandgarden.model.ResultItem;
import com.lanretix.au.android.brandgarden.model.UserInfo;
import com.lanretix.au.android.brandgarden.utils.AppException;
import com.lanretix.au.android.brandgarden.utils.Defines;

import java.net.URLEncoder;
import java.util.List;

public class SalesItemSearchAPI extends ItemSearchAPI{
	
	private Context mContext;
	/**
	 * Assigned from params[0] in doInBackground and read later by updateMasterData, so it must be
	 * set before that call.
	 */
	private String sex;
	
	public SalesItemSearchAPI(ItemSearchAPIDelegate _delegate, Context context) {
		super(_delegate);
		this.mContext = context;
	}
	
	@Override
	protected ResultItem doInBackground(final String... params) {
		if (isCancelled()) {
    		return null;
		}
		
		sex = params[0];
		
		// Calls this class's own private getSearchURL, because the parent's private method of the
		// same name is not overridden.
		String requestURL = getSearchURL(sex);
		
		mItemSearchParser = new ItemSearchParser();
		ResultItem result = null;
		
		try {
			result = mItemSearchParser.parse(requestURL);
			// Ranking data is written only after parse returns normally; if parse throws an
			// AppException, the update is skipped.
			updateMasterData(result.getItems());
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
    
	
	/**
	 * 順位を算出し、同時にランキングデータも更新する
	 * @param items
	 * @throws AppException 
	 */
	private void updateMasterData(List<Item> items) throws AppException {
    	// Ranks follow list order starting at 1, so the first three items get ranks 1, 2 and 3.
    	int rank = 1;
    	for (Item item : items) {
    		item.setRank(rank);
    		rank++;
    	}
    	ItemDao itemDao = new ItemDao(mContext);
    	itemDao.updateRankigData(sex, items, this);
	}
	
	/**
	 * Joins the words with +OR+ inside a NOT clause. For example, words x and y give
	 * "+AND+NOT+(SEARCH_WORD:x+OR+y)", and an empty list returns "".
	 */
	private String getBadWordQeuery(List<GenericValue> dad_words) {
		StringBuilder q = new StringBuilder();
		q.append("+AND+NOT+(SEARCH_WORD:");
		for (int i = 0; i < dad_words.size(); i++) {
			if (i == 0) {
				q.append(dad_words.get(i).getValue());
			}else{
				q.append("+OR+");
				q.append(dad_words.get(i).getValue());
			}
		}
		q.append(")");
		
		if (dad_words.size() == 0) {
			return "";
		}
		return q.toString();
	}
	
	/**
	 * The query matches the given sex or the unisex value, requires stock and no search limit, and
	 * excludes bad words when any are stored.
	 */
	private String getSearchURL(String sex) {
		
		GenericValueDao dao = new GenericValueDao(mContext);
		List<GenericValue> dad_words = dao.getBadWords();
		
		StringBuilder solrURL = new StringBuilder();
		
		// ベースURL
		solrURL.append(Defines.getSolrUrl());
		
		// 性別の条件
		solrURL.append("q=(SEX:");
		solrURL.append(sex);
		solrURL.append("+OR+SEX:");
		solrURL.append(UserInfo.UNISEX);
		solrURL.append(")");
		
		// 在庫のある商品、検索制限のないもの
		solrURL.append("+AND+INVENTORY_EXIST_FLG:1+AND+SEARCH_LIMIT_FLG:0");
		
		// NGワードを除外する(条件が０件の場合は付けない)
		if (dad_words != null && dad_words.size() > 0) {
			solrURL.append(getBadWordQeuery(dad_words));
		}
		
		
		// 出力フィールド指定
		solrURL.append("&fl=");
		// URLEncoder turns the spaces into +, so the whole field list travels as one fl parameter
		// value.
		solrURL.append(URLEncoder.encode("MODEL_CD BRAND_CD BRAND_NAME PRODUCT_NAME"
										+" PRODUCT_COLOR_NAME_TOP SELLED_PRICE_TOP"
										+" FIXED_PRICE_TOP PRODUCT_IMG_PATH_TOP PRODUCT_SKU"
										+" SALE_FLG DISCOUNT_RATE PRODUCT_EXP SIZE_INFO_MB CATEGORY_L_M_CD_NAME"
										+" SEX"));
		// ソート指定
		solrURL.append("&sort=");
		// Items are sorted by sales count descending, with ties broken by MODEL_CD descending, and
		// rows limits the ranking to the first 15 results.
		solrURL.append(URLEncoder.encode("SALES_ACCOUNTS desc,MODEL_CD desc"));
		
		// 1ページ当たりの件数指定
		solrURL.append("&rows=");
		solrURL.append("15");
		
		return solrURL.toString();
		
	}
}
