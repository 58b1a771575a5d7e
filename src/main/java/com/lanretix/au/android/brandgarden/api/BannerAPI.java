/*
 * Downloads a fixed banner XML document, parses it into Banner objects and stores them through
 * BannerDao, all in doInBackground, then reports to a BannerAPIDelegate on the UI thread. Parse
 * failures raise AppException code 2 and a failed DB save raises code 3. doInBackground records
 * the code in errorCode instead of rethrowing, and onPostExecute calls onFaild for any non-zero
 * code, otherwise onSuccess with the parsed list. parser walks the XML as a state machine: device,
 * banner and action start tags fill a working Banner, tags inside a search element add conditions,
 * and each action end tag emits one copy per comma-separated device name.
 */
package com.lanretix.au.android.brandgarden.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import com.lanretix.au.android.brandgarden.dao.BannerDao;
import com.lanretix.au.android.brandgarden.model.Banner;
import com.lanretix.au.android.brandgarden.utils.AppException;
import com.lanretix.au.android.brandgarden.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * バナー情報のAPI処理クラス
 */
public class BannerAPI extends AsyncTask<String, Void, List<Banner>> {

	/**
	 * システムバナーXML_URL.
	 */
	private static final String _XML_URL_ = "https://points.example/library/sp/app/info/app_banner_a02.xml";

	/**
	 * action_座標属性名.
	 */
	protected static final String BANNER_POSITION_ATTR = "position";
	/**
	 * action_性別属性名.
	 */
	protected static final String BANNER_GENDER_ATTR = "sex";
	/**
	 * action_command属性名.
	 */
	protected static final String ACTION_COMMAND_ATTR = "command";
	/**
	 * action_開始日付属性名.
	 */
	protected static final String ACTION_FROM_ATTR = "from";
	/**
	 * action_終了日付属性名.
	 */
	protected static final String ACTION_TO_ATTR = "to";
	/**
	 * 端末セグメント属性名.
	 */
	protected static final String DEVICE_NAME_ATTR = "name";
	/**
	 * image_url画像属性名.
	 */
	protected static final String IMAGE_SRC_ATTR = "src";
	/**
	 * url_url(リンク)属性名.
	 */
	protected static final String URL_SRC_ATTR = "src";
	/**
	 * search_値属性名.
	 */
	protected static final String SEARCH_VALUE_ATTR = "value";

	/**
	 * device_TAG.
	 */
	protected static final String DEVICE_TAG = "device";
	/**
	 * banner_TAG.
	 */
	protected static final String BANNER_TAG = "banner";
	/**
	 * acion_TAG.
	 */
	protected static final String ACTION_TAG = "action";
	/**
	 * search_TAG.
	 */
	protected static final String SEARCH_TAG = "search";

	/**
	 * 画像_TAG.
	 */
	protected static final String IMAGE_TAG = "image";
	/**
	 * リンク_TAG.
	 */
	protected static final String URL_TAG = "url";
	/**
	 * 型番_TAG.
	 */
	protected static final String MODEL_CD_TAG = "model_cd";
	/**
	 * サーチワード_TAG.
	 */
	protected static final String SEARCH_WORD_TAG = "search_word";
	/**
	 * 性別_TAG.
	 */
	protected static final String SEX_TAG = "sex";
	/**
	 * ブランドカテゴリID_TAG.
	 */
	protected static final String BRAND_CATEGORY_CD_TAG = "brand_category_cd";
	/**
	 * ブランドID_TAG.
	 */
	protected static final String BRAND_CD_TAG = "brand_cd";
	/**
	 * カテゴリーID_TAG.
	 */
	protected static final String CATEGORY_L_CD_TAG = "category_l_cd";
	/**
	 * カテゴリーMID_TAG.
	 */
	protected static final String CATEGORY_M_CD_TAG = "category_m_cd";
	/**
	 * 価格（最低）_TAG.
	 */
	protected static final String SELLED_PRICE_FROM_TAG = "selled_price_from";
	/**
	 * 成約価格（最高）_TAG.
	 */
	protected static final String SELLED_PRICE_TO_TAG = "selled_price_to";
	/**
	 * 割引率_TAG.
	 */
	protected static final String DISCOUNT_RATE_TAG = "discount_rate";
	/**
	 * 新着フラグ_TAG.
	 */
	protected static final String NEW_FLG_TAG = "new_flg";
	/**
	 * セールフラグ_TAG.
	 */
	protected static final String SALE_FLG_TAG = "sale_flg";
	/**
	 * アライバルフラグ_TAG.
	 */
	protected static final String ARRIVAL_FLG_TAG = "arrival_flg";
	/**
	 * 予約フラグ_TAG.
	 */
	protected static final String RESERVE_FLG_TAG = "reserve_flg";
	/**
	 * 条件ソート_TAG.
	 */
	protected static final String SORT_TAG = "sort";

	/**
	 * HTTPクライアント.
	 */
	private SimpleHTTPClient mClient;

	/**
	 * Context.
	 */
	private Context mContext;

	/**
	 * delegate.
	 */
	private BannerAPIDelegate mDelegate;

	/**
	 * エラーコード.
	 */
	private int errorCode = 0;

	/**
	 * delegate interface.
	 */
	public interface BannerAPIDelegate {
		/**
		 * API実行成功した場合に処理する
		 * 
		 * @param result
		 */
		void onSuccess(List<Banner> result);

		/**
		 * API実行失敗した場合に処理する
		 */
		void onFaild();
	}

	/**
	 * constractor.
	 * 
	 * @param context
	 * @param delegate
	 */
	public BannerAPI(Context context, BannerAPIDelegate delegate) {
		// The context is handed to BannerDao in doInBackground, and the delegate receives the
		// outcome in onPostExecute.
		mContext = context;
		mDelegate = delegate;
	}

	/**
	 * 非同期処理開始.
	 */
	@Override
	protected List<Banner> doInBackground(String... params) {

		// If the download or parsing throws, result stays null and errorCode takes the exception's
		// code.
		List<Banner> result = null;
		try {
			mClient = new SimpleHTTPClient(true);
			byte[] data = mClient.getXMLData(_XML_URL_);
			
			result = this.parser(data);

			// 取得したバナーをDB保存
			BannerDao dao = new BannerDao(mContext);

			// A false return from save becomes code 3, so onPostExecute reports onFaild even
			// though result already holds the parsed banners.
			if (!dao.save(result)) {
				throw new AppException(3,
						" banner insert error. ");
			}

		} catch (AppException e) {
			// Only AppException is caught here; its code is kept for onPostExecute, which runs
			// after this method returns.
			errorCode = e.getCode();
		}

		return result;
	}

	/**
	 * 非同期処理完了後.
	 */
	@Override
	protected void onPostExecute(List<Banner> result) {
		// A cancelled task gets no callback. Otherwise errorCode, not result, decides between
		// onFaild and onSuccess.
		if (!isCancelled()) {
			if (errorCode != 0) {
				mDelegate.onFaild();
			} else {
				mDelegate.onSuccess(result);
			}
		}

	}

	/**
	 * 非同期処理キャンセル後.
	 */
	@Override
	protected void onCancelled() {

	}

	/**
	 * バナーXMLのパーサー.
	 * 
	 * @param data
	 * @return
	 */
	protected List<Banner> parser(byte[] data) throws AppException {
		// The returned list holds only banners emitted at action end tags, so a document with no
		// action elements yields an empty list.
		List<Banner> result = new ArrayList<Banner>();
		XmlPullParser parser = Xml.newPullParser();

		try {
			// The bytes are decoded as UTF-8, and any U+FEFF byte order mark characters are
			// removed before the text reaches the parser.
			String dataStr = new String(data, "UTF-8");
			
			//BOM（Byte Order Mark）除去
			dataStr = dataStr.replaceAll("\uFEFF", "");
			parser.setInput(new StringReader(dataStr));

			int type = parser.getEventType();
			String tagName;

			// State carried across events: searchTag is non-null only from a search start tag to
			// the end of its action, deviceName holds the current device element's name attribute,
			// and banner is the working object that the tags below write into.
			String searchTag  = null;
			String deviceName = null;
			Banner banner = null;

			while (type != XmlPullParser.END_DOCUMENT) {

				switch (type) {
				case XmlPullParser.START_TAG:

					tagName = parser.getName();
					if (DEVICE_TAG.equals(tagName)) {
						
						// The name attribute may list several device names separated by commas; it
						// is split only when an action ends.
						deviceName = parser.getAttributeValue(null, DEVICE_NAME_ATTR);
						
					} else if (BANNER_TAG.equals(tagName)) {
						
						// A banner start tag replaces the working object and copies in the current
						// device name together with the position and sex attributes.
						banner = new Banner();
						banner.setName(deviceName);
						banner.setPosition(parser.getAttributeValue(null, BANNER_POSITION_ATTR));
						banner.setGender((parser.getAttributeValue(null, BANNER_GENDER_ATTR)));
						
					} else if (ACTION_TAG.equals(tagName)) {
						
						LogUtil.d(ACTION_TAG);
						
						// action, image, url and the search child tags all write into banner, so
						// each must appear after a banner start tag; before one, banner is null.
						banner.setCommand(parser.getAttributeValue(null, ACTION_COMMAND_ATTR));
						banner.setStartAt(parser.getAttributeValue(null, ACTION_FROM_ATTR));
						banner.setEndAt(parser.getAttributeValue(null, ACTION_TO_ATTR));
						
					} else if (IMAGE_TAG.equals(tagName)) {
						
						banner.setImageUrl(parser.getAttributeValue(null, IMAGE_SRC_ATTR));
						
					} else if (URL_TAG.equals(tagName)) {
						
						banner.setUrl(parser.getAttributeValue(null, URL_SRC_ATTR));
						
					} else if (SEARCH_TAG.equals(tagName)) {
						// Marking the search element lets the checks below read the value
						// attribute of its child tags; on the search tag itself none of those
						// names match.
						searchTag = tagName;
					}
					
					// sex appears both as a banner attribute and, inside search, as a child tag;
					// this block handles only the child tag form.
					if (searchTag != null) {
						if (MODEL_CD_TAG.equals(tagName)) {
							
							banner.setModelCd(parser.getAttributeValue(null, SEARCH_VALUE_ATTR));
							
						} else if (SEARCH_WORD_TAG.equals(tagName)) {
							
							banner.setSearchWord(parser.getAttributeValue(null, SEARCH_VALUE_ATTR));
							
						} else if (SEX_TAG.equals(tagName)) {
							
							banner.setSex(parser.getAttributeValue(null, SEARCH_VALUE_ATTR));
							
						} else if (BRAND_CATEGORY_CD_TAG.equals(tagName)) {
							
							banner.setBrandCategoryCd(parser.getAttributeValue(null, SEARCH_VALUE_ATTR));
							
						} else if (BRAND_CD_TAG.equals(tagName)) {
							
							banner.setBrandCd(parser.getAttributeValue(null, SEARCH_VALUE_ATTR));
							
						} else if (CATEGORY_L_CD_TAG.equals(tagName)) {
							
							banner.setCategoryLCd(parser.getAttributeValue(null, SEARCH_VALUE_ATTR));
							
						} else if (CATEGORY_M_CD_TAG.equals(tagName)) {
							
							banner.setCategoryMCd(parser.getAttributeValue(null, SEARCH_VALUE_ATTR));
							
						} else if (SELLED_PRICE_FROM_TAG.equals(tagName)) {
							
							banner.setSelledPriceFrom(parser.getAttributeValue(null, SEARCH_VALUE_ATTR));
							
						} else if (SELLED_PRICE_TO_TAG.equals(tagName)) {
							
							banner.setSelledPriceTo(parser.getAttributeValue(null, SEARCH_VALUE_ATTR));
							
						} else if (DISCOUNT_RATE_TAG.equals(tagName)) {
							
							banner.setDiscountRate(parser.getAttributeValue(null, SEARCH_VALUE_ATTR));
							
						} else if (NEW_FLG_TAG.equals(tagName)) {
							
							banner.setNewFlg(parser.getAttributeValue(null, SEARCH_VALUE_ATTR));
							
						} else if (SALE_FLG_TAG.equals(tagName)) {
							
							banner.setSaleFlg(parser.getAttributeValue(null, SEARCH_VALUE_ATTR));
							
						} else if (ARRIVAL_FLG_TAG.equals(tagName)) {
							
							banner.setArrivalFlg(parser.getAttributeValue(null, SEARCH_VALUE_ATTR));
							
						} else if (RESERVE_FLG_TAG.equals(tagName)) {
							
							banner.setReserveFlg(parser.getAttributeValue(null, SEARCH_VALUE_ATTR));
							
						} else if (SORT_TAG.equals(tagName)) {
							
							banner.setSort(parser.getAttributeValue(null, SEARCH_VALUE_ATTR));
						}
					}

					break;

				case XmlPullParser.END_TAG:

					tagName = parser.getName();
					
					if (ACTION_TAG.equals(tagName)) {
						
						// 端末名（カンマ区切り）ごとにバナーを複製する
						// (an action outside any device tag names no device and adds none)
						StringTokenizer token = new StringTokenizer(deviceName == null ? "" : deviceName, ",");
						Banner b;
						
						// Each token yields a clone of the working banner, named with the trimmed
						// token; for example a device name "A, B" adds two banners named "A" and
						// "B".
						while(token.hasMoreTokens()) {
							
							b = banner.clone();
							b.setName(token.nextToken().trim());
							result.add(b);
						}
						// The working banner itself never enters the list. The next action in the
						// same banner element continues from a new object built by the
						// Banner(Banner) constructor, and searchTag is cleared so later tags are
						// not read as search conditions.
						banner = new Banner(banner);
						searchTag = null;
						
					} else if (DEVICE_TAG.equals(tagName)) {
						// Leaving a device element clears the name, so banners that follow outside
						// any device carry a null name and produce no list entries.
						deviceName = null;
					}
					break;

				default:
					break;
				}

				// next() also returns text and other events, which pass through the default branch
				// unchanged.
				type = parser.next();
				
			}

		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
			// Decoding, XML and read failures are all reported as code 2, which leads to onFaild.
			throw new AppException(2,
					" banner parser error ");
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw new AppException(2,
					" banner parser error ");
		} catch (IOException e) {
			e.printStackTrace();
			throw new AppException(2,
					" banner parser error ");
		}

		return result;
	}

}
