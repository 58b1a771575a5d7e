/*
 * Fetches brand facet data for one sex from Solr through BrandParser in the background, merges the
 * returned brands into local master data with BrandDao, and reports to a BrandAPIDelegate. The sex
 * passed to execute is kept in a field so the delegate, which receives this task, can read it
 * through getSex. The sale flag set through setSale shapes both the query and the DAO update.
 */
package com.lanretix.au.android.brandgarden.api;

import android.content.Context;
import android.os.AsyncTask;

import com.lanretix.au.android.brandgarden.api.parser.BrandParser;
import com.lanretix.au.android.brandgarden.dao.BrandDao;
import com.lanretix.au.android.brandgarden.model.Brand;
import com.lanretix.au.android.brandgarden.model.ResultBrand;
import com.lanretix.au.android.brandgarden.model.UserInfo;
import com.lanretix.au.android.brandgarden.utils.AppException;
import com.lanretix.au.android.brandgarden.utils.Defines;

import java.util.List;

/**
 * ブランドAPIのクラス(非同期処理).
 * 
 * 
 */

public class BrandAPI extends AsyncTask<String, Integer, ResultBrand> {

	/**
	 * 性別.
	 */
	private String sex;

	/**
	 * セールのみフラグ.
	 */
	private boolean isSale = false;

	/**
	 * delegate.
	 */
	private BrandAPIDelegate delegate;

	/**
	 * アプリケーションコンテキスト.
	 */
	private Context context;

	/**
	 * 
	 * @param sale
	 *            セールのみ
	 */
	public void setSale(boolean sale) {
		// Must be called before execute, because doInBackground reads isSale both for the query
		// URL and for BrandDao.
		this.isSale = sale;
	}

	/**
	 * 性別を取得.
	 * 
	 * @return 性別
	 */
	public String getSex() {
		return sex;
	}

	/**
	 * interface.
	 * 
	 * 
	 */
	public interface BrandAPIDelegate {
		/**
		 * API実行成功した場合に処理する.
		 * 
		 * @param brandAPI
		 *            BrandAPI
		 */
		void onSuccess(BrandAPI brandAPI);

		/**
		 * API実行失敗した場合に処理する.
		 * 
		 * @param brandAPI
		 *            BrandAPI
		 */
		void onFaild(BrandAPI brandAPI);
	}

	/**
	 * コンストラクター.
	 * 
	 * @param delegate
	 *            delegate
	 * @param context
	 *            アプリケーションコンテキスト
	 */

	public BrandAPI(BrandAPIDelegate delegate, Context context) {

		this.delegate = delegate;
		this.context = context;
	}

	/**
	 * 非同期処理開始.
	 */
	@Override
	protected ResultBrand doInBackground(String... params) {
		// A cancelled task, or a null or empty sex, returns null, and onPostExecute then makes no
		// callback.
		ResultBrand result = null;
		if (!isCancelled()) {
			sex = params[0];
			if ((sex != null) && (sex.length() != 0)) {
				String url = getSearchURL(sex);
				BrandParser parser = new BrandParser();
				try {
					// SOLRからデータを取得
					result = parser.parse(url);
					List<Brand> brands = result.getBrands();

					// DBからデータを取得、比較し、更新する
					updateMasterData(brands);

				} catch (AppException e) {
					// An AppException becomes a ResultBrand carrying its code, which onPostExecute
					// turns into onFaild when that code is non-zero.
					result = new ResultBrand(e.getCode());
				}
			}
		}
		return result;
	}

	/**
	 * 非同期処理完了後.
	 */
	@Override
	protected void onPostExecute(ResultBrand result) {
		if (!isCancelled()) {

			if (result != null) {
				if (result.getErrorCode() != 0) {
					delegate.onFaild(this);
				} else {
					delegate.onSuccess(this);
				}
			}
		}
	}

	/**
	 * マスターデータ更新.
	 * 
	 * @param brands
	 *            ブランドリスト
	 */
	private void updateMasterData(List<Brand> brands) {
		BrandDao dao = new BrandDao(context);
		dao.setSale(isSale);
		// The DAO receives this task and the current sex along with the brand list.
		dao.updateMasterData(brands, this, sex);
	}

	/**
	 * ブランド情報取得SOLRのURLを作成.
	 * 
	 * @param sex
	 *            性別
	 * @return SOLRのURL
	 */
	private String getSearchURL(String sex) {

		// For sex "1" without the sale flag, the query reads
		// q=(BRAND_SEX:1+OR+BRAND_SEX:<UserInfo.UNISEX>)+AND+INVENTORY_EXIST_FLG:1. rows=0 returns
		// no documents, only BRAND_CD_NAME facet counts in index order, with no limit and at least
		// one hit each.
		return Defines.getSolrUrl() + "q=(" + "BRAND_SEX"
				+ ":" + sex + "+OR+" + "BRAND_SEX" + ":"
				+ UserInfo.UNISEX + ")" + "+AND+"
				+ "INVENTORY_EXIST_FLG" + ":1"
				+ (isSale ? "+SALE_FLG:1" : "")
				+ "&rows=0&facet=true&facet.field="
				+ "BRAND_CD_NAME"
				+ "&facet.sort=index&facet.limit=-1&facet.mincount=1";
	}
}
