/*
 * Queries Solr three times for brand category facet counts, once each for BRAND_SEX 2, 1 and 3
 * with inventory present. It parses each facet list into BrandCategory objects and hands all three
 * lists to BrandCategoryDao in one update. The calls run in sequence in doInBackground, and an
 * AppException from any fetch, parse or the update stops the rest and leaves its code in
 * errorCode. onPostExecute reads only errorCode, calling onFaild when it is non-zero and onSuccess
 * otherwise.
 */
package com.lanretix.au.android.brandgarden.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import com.lanretix.au.android.brandgarden.dao.BrandCategoryDao;
import com.lanretix.au.android.brandgarden.model.BrandCategory;
import com.lanretix.au.android.brandgarden.utils.AppException;
import com.lanretix.au.android.brandgarden.utils.Defines;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * ブランドカテゴリーAPIのクラス(非同期処理).
 *
 */
public class BrandCategoryAPI extends
		AsyncTask<String, Integer, List<BrandCategory>> {

	/**
	 * SOLRに問い合わせる項目.
	 */
	private static final String TARGET_NAME = "BRAND_CATEGORY_BRAND_LABEL_CD_NAME";

	/**
	 * アプリケーションコンテキスト.
	 */
	private Context mContext;

	/**
	 * HTTPクライアント.
	 */
	private SimpleHTTPClient mSimpleHTTPClient;

	/**
	 * エラーコード.
	 */
	private int errorCode;

	/**
	 * delegate.
	 */
	private BrandCategoryAPIDelegate delegate;

	/**
	 * Interface.
	 */
	public interface BrandCategoryAPIDelegate {
		/**
		 * API実行成功した場合に処理する.
		 */
		void onSuccess();

		/**
		 * API実行失敗した場合に処理する.
		 */
		void onFaild();
	}

	/**
	 * 非同期処理開始.
	 */
	@Override
	protected List<BrandCategory> doInBackground(String... params) {

		// This list is returned unfilled. The fetched categories reach the database only through
		// updateBrandCategroy, and onPostExecute does not use the returned value.
		List<BrandCategory> result = new ArrayList<BrandCategory>();
		try {
			String mensURL = getMensURL();
			List<BrandCategory> mensResult = getBrandCategoryList(mensURL);

			String womensURL = getWomensURL();
			List<BrandCategory> womensResult = getBrandCategoryList(womensURL);

			String unisexURL = getUnisexURL();
			List<BrandCategory> unisexResult = getBrandCategoryList(unisexURL);

			// The women's list is passed first here, while updateBrandCategroy passes the men's
			// list first to the DAO.
			updateBrandCategroy(womensResult, mensResult, unisexResult);
		} catch (AppException e) {
			e.printStackTrace();
			errorCode = e.getCode();
		}
		return result;
	}

	/**
	 * ブランドカテゴリリスト取得.
	 * 
	 * @param url
	 *            　対象SOLR URL
	 * @return List<BrandCategory>
	 * @throws AppException
	 */
	private List<BrandCategory> getBrandCategoryList(String url)
			throws AppException {
		// Each call builds a fresh client and overwrites mSimpleHTTPClient, so the field refers
		// only to the latest request.
		mSimpleHTTPClient = new SimpleHTTPClient(true);
		byte[] data = mSimpleHTTPClient.getXMLData(url);
		return this.parser(data);
	}

	/**
	 * 非同期処理完了後.
	 */
	@Override
	protected void onPostExecute(List<BrandCategory> result) {
		if (!isCancelled()) {
			if (errorCode != 0) {
				delegate.onFaild();
			} else {
				delegate.onSuccess();
			}
		}
	}

	/**
	 * コンストラクター.
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param delegate
	 *            delegate
	 */
	public BrandCategoryAPI(Context context, BrandCategoryAPIDelegate delegate) {
		this.delegate = delegate;
		this.mContext = context;
	}

	/**
	 * 男性ブランドカテゴリ取得SOLRのURLを作成.
	 * 
	 * @return SOLRのURL
	 */
	private String getMensURL() {

		// rows=0 asks for no documents, only facet counts of TARGET_NAME sorted by index, with no
		// limit, keeping values with at least one hit.
		return Defines.getSolrUrl()
				+ "q="
				+ "BRAND_SEX"
				+ ":2+"
				+ "INVENTORY_EXIST_FLG"
				+ ":1"
				+ "&rows=0&facet=true&facet.field="
				+ TARGET_NAME
				+ "&facet.sort=index&facet.limit=-1&facet.mincount=1";
	}

	/**
	 * 女性ブランドカテゴリ取得SOLRのURLを作成.
	 * 
	 * @return SOLRのURL
	 */
	private String getWomensURL() {

		// Same query as getMensURL, with BRAND_SEX 1.
		return Defines.getSolrUrl()
				+ "q="
				+ "BRAND_SEX"
				+ ":1+"
				+ "INVENTORY_EXIST_FLG"
				+ ":1"
				+ "&rows=0&facet=true&facet.field="
				+ TARGET_NAME
				+ "&facet.sort=index&facet.limit=-1&facet.mincount=1";
	}

	/**
	 * 男女ブランドカテゴリ取得SOLRのURLを作成.
	 * 
	 * @return SOLRのURL
	 */
	private String getUnisexURL() {

		// Same query as getMensURL, with BRAND_SEX 3.
		return Defines.getSolrUrl()
				+ "q="
				+ "BRAND_SEX"
				+ ":3+"
				+ "INVENTORY_EXIST_FLG"
				+ ":1"
				+ "&rows=0&facet=true&facet.field="
				+ TARGET_NAME
				+ "&facet.sort=index&facet.limit=-1&facet.mincount=1";
	}

	/**
	 * マスターデータ更新.
	 *
	 * @param womensResult
	 *            女性ブランド
	 * @param mensResult
	 *            男性ブランド
	 * @param unisexResult
	 *            男女ブランド
	 * @throws AppException
	 */
	private void updateBrandCategroy(List<BrandCategory> womensResult,
			List<BrandCategory> mensResult, List<BrandCategory> unisexResult)
			throws AppException {

		BrandCategoryDao dao;
		try {
			// Any exception from the DAO, checked or not, is rewrapped as AppException code 3 so
			// that doInBackground records it.
			dao = new BrandCategoryDao(mContext);
			// DB更新
			dao.updateMasterData(mensResult, womensResult, unisexResult, this);
		} catch (Exception e) {
			e.printStackTrace();
			throw new AppException(3,
					" brand_category data update error ");
		}
	}

	/**
	 * ブランドカテゴリSOLRのデータを取得.
	 * 
	 * @param data
	 *            　ブランドカテゴリSOLRデータ
	 * @throws AppException
	 */
	private List<BrandCategory> parser(byte[] data) throws AppException {
		List<BrandCategory> result = new ArrayList<BrandCategory>();
		XmlPullParser parser = Xml.newPullParser();

		try {
			parser.setInput(new StringReader(new String(data, "UTF-8")));

			int eventType = parser.getEventType();

			// isNeed is true while the parser is inside the element whose first attribute equals
			// TARGET_NAME.
			boolean isNeed = false;

			BrandCategory entity;
			String tagName;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				// The name is read before the switch for every event; on text events it is null
				// and matches none of the checks.
				tagName = parser.getName();
				String fieldName = null;
				switch (eventType) {

				case XmlPullParser.START_TAG:

					if (parser.getAttributeCount() > 0) {
						// Only the first attribute is examined, both to find the target list and,
						// below, to read each entry's label code.
						fieldName = parser.getAttributeValue(0);
					}
					if (TARGET_NAME.equals(fieldName)) {
						isNeed = true;
					}

					if (isNeed && "int".equals(tagName)) {
						// Inside the target list, each int element gives one entry: its first
						// attribute is the label code and its text is the count. For example <int
						// name="A">12</int> becomes BrandCategory.newInstance("A", "12"). nextText
						// moves the parser to the int's end tag, so that end tag never reaches the
						// END_TAG case.
						String labelCd = parser.getAttributeValue(0);
						String count = parser.nextText();

						entity = BrandCategory.newInstance(labelCd, count);
						result.add(entity);

					}

					break;

				case XmlPullParser.END_TAG:

					// The first lst end tag after entering the target list closes it, so int
					// elements after it are ignored.
					if (isNeed && "lst".equals(tagName)) {
						isNeed = false;
					}

					break;

				default:
					break;
				}

				eventType = parser.next();
			}

		} catch (Exception e) {
			// Any failure, including one from the parser, becomes code 2.
			e.printStackTrace();
			throw new AppException(2,
					" brand category parser error ");
		}

		return result;
	}

}
