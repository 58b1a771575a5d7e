/*
 * Parses banner XML into a list of Banner objects, one for each device named around each action.
 * The pull loop carries state across events: the current device attribute, the banner being
 * filled, and a marker that is set while search-condition tags are read. Start tags fill fields on
 * the current banner. The end of an action adds one clone per comma-separated device, then
 * replaces the banner with new Banner(banner) for any later action. A tax element also sets the
 * application's consumption tax as a side effect, and decoding, XML or I/O errors become
 * AppException code 2.
 */
package com.lanretix.au.android.brandgarden.api;

import android.content.Context;
import android.util.Xml;

import com.lanretix.au.android.brandgarden.ApplicationBean;
import com.lanretix.au.android.brandgarden.model.Banner;
import com.lanretix.au.android.brandgarden.utils.AppException;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MultiBannerAPI extends BannerAPI {
	
	private static final String BANNER_TAG = "multibanner";
	private static final String PREFIX_TAG = "m_";
	
	/**
	 * Every element name except device, multibanner and tax carries the "m_" prefix; for example,
	 * prefixTag("action") yields "m_action".
	 */
	private static final String ACTION_TAG = prefixTag("action");
	private static final String IMAGE_TAG = prefixTag("image");
	private static final String URL_TAG = prefixTag("url");
	
	// 検索条件
	private static final String SEARCH_TAG = prefixTag("search");
	private static final String MODEL_CD_TAG = prefixTag("model_cd");
	private static final String SEARCH_WORD_TAG = prefixTag("search_word");
	private static final String SEX_TAG = prefixTag("sex");
	private static final String BRAND_CATEGORY_CD_TAG = prefixTag("brand_category_cd");
	private static final String BRAND_CD_TAG = prefixTag("brand_cd");
	private static final String CATEGORY_L_CD_TAG = prefixTag("category_l_cd");
	private static final String CATEGORY_M_CD_TAG = prefixTag("category_m_cd");
	private static final String SELLED_PRICE_FROM_TAG = prefixTag("selled_price_from");
	private static final String SELLED_PRICE_TO_TAG = prefixTag("selled_price_to");
	
	private static final String DISCOUNT_RATE_TAG = prefixTag("discount_rate");
	private static final String NEW_FLG_TAG = prefixTag("new_flg");
	private static final String SALE_FLG_TAG = prefixTag("sale_flg");
	private static final String ARRIVAL_FLG_TAG = prefixTag("arrival_flg");
	private static final String RESERVE_FLG_TAG = prefixTag("reserve_flg");
	private static final String SORT_TAG = prefixTag("sort");
	
	protected static String prefixTag(String tag) {
		return new StringBuffer().append(PREFIX_TAG).append(tag).toString();
	}
	
	public MultiBannerAPI(final Context context, BannerAPIDelegate delegate) {
		super(context, delegate);
	}
	
	@Override
	protected List<Banner> parser(byte[] data) throws AppException {
		
		List<Banner> banners = new ArrayList<Banner>();
		
		XmlPullParser parser = Xml.newPullParser();
		try {
			
			// The bytes are decoded as UTF-8, and any U+FEFF byte order mark characters are
			// removed before the parser sees the text.
			String xml = new String(data, "UTF-8");
			parser.setInput(new StringReader(xml.replaceAll("\ufeff", "")));
			int eventType = parser.getEventType();
			
			Banner banner = null;
			String device = null;
			String currentTag = null;
			
			while(eventType != XmlPullParser.END_DOCUMENT) {
				
				switch (eventType) {
					case XmlPullParser.START_TAG: {
						String tagName = parser.getName();
						// The device name stays in effect until its end tag, and every banner
						// started inside it copies the name.
						if ("device".equals(tagName)) {
							device = parser.getAttributeValue(null, "name");
							
						} else if (BANNER_TAG.equals(tagName)) {
							// Action, image, url and search-condition tags must appear inside a
							// multibanner, because banner is null until the first one starts.
							banner = new Banner();
							banner.setName(device);
							banner.setGender(parser.getAttributeValue(null, "sex"));
							
						} else if (ACTION_TAG.equals(tagName)) {
							banner.setCommand(parser.getAttributeValue(null, "command"));
							banner.setStartAt(parser.getAttributeValue(null, "from"));
							banner.setEndAt(parser.getAttributeValue(null, "to"));
							
						} else if (IMAGE_TAG.equals(tagName)) {
							banner.setImageUrl(parser.getAttributeValue(null, "src"));
							
						} else if (URL_TAG.equals(tagName)) {
							banner.setUrl(parser.getAttributeValue(null, "src"));
							
						} else if (SEARCH_TAG.equals(tagName)) {
							currentTag = tagName;
						}
						
						// Search-condition fields are read only after an m_search start tag sets
						// currentTag. The marker is cleared at the end of the enclosing m_action,
						// not at the end of m_search.
						if ( currentTag != null ) {
							if (MODEL_CD_TAG.equals(tagName)) {
								banner.setModelCd(parser.getAttributeValue(null, "value"));
								
							} else if (SEARCH_WORD_TAG.equals(tagName)) {
								banner.setSearchWord(parser.getAttributeValue(null, "value"));
								
							} else if (SEX_TAG.equals(tagName)) {
								banner.setSex(parser.getAttributeValue(null, "value"));
								
							} else if (BRAND_CATEGORY_CD_TAG.equals(tagName)) {
								banner.setBrandCategoryCd(parser.getAttributeValue(null, "value"));
								
							} else if (BRAND_CD_TAG.equals(tagName)) {
								banner.setBrandCd(parser.getAttributeValue(null, "value"));
								
							} else if (CATEGORY_L_CD_TAG.equals(tagName)) {
								banner.setCategoryLCd(parser.getAttributeValue(null, "value"));
								
							} else if (CATEGORY_M_CD_TAG.equals(tagName)) {
								banner.setCategoryMCd(parser.getAttributeValue(null, "value"));
								
							} else if (SELLED_PRICE_FROM_TAG.equals(tagName)) {
								banner.setSelledPriceFrom(parser.getAttributeValue(null, "value"));
								
							} else if (SELLED_PRICE_TO_TAG.equals(tagName)) {
								banner.setSelledPriceTo(parser.getAttributeValue(null, "value"));
								
							} else if (DISCOUNT_RATE_TAG.equals(tagName)) {
								banner.setDiscountRate(parser.getAttributeValue(null, "value"));
								
							} else if (NEW_FLG_TAG.equals(tagName)) {
								banner.setNewFlg(parser.getAttributeValue(null, "value"));
								
							} else if (SALE_FLG_TAG.equals(tagName)) {
								banner.setSaleFlg(parser.getAttributeValue(null, "value"));
								
							} else if (ARRIVAL_FLG_TAG.equals(tagName)) {
								banner.setArrivalFlg(parser.getAttributeValue(null, "value"));
								
							} else if (RESERVE_FLG_TAG.equals(tagName)) {
								banner.setReserveFlg(parser.getAttributeValue(null, "value"));
								
							} else if (SORT_TAG.equals(tagName)) {
								banner.setSort(parser.getAttributeValue(null, "value"));
							}
						}
						
						if ("tax".equals(tagName)) {
							// nextText reads the element's text and leaves the parser on the tax
							// end tag, so the following next() continues after it.
							ApplicationBean.setConsumptionTax(parser.nextText());
						}
						break;
					}
					
					case XmlPullParser.END_TAG: {
						String tagName = parser.getName();
						if (ACTION_TAG.equals(tagName)){
							
							// deviceがカンマ区切りで複数指定されている場合は、端末ごとにバナーを追加
							// (an action outside any device element names no device and adds none)
							StringTokenizer token = new StringTokenizer(device == null ? "" : device, ",");
							while(token.hasMoreTokens()) {
								// For example, a device value "a, b" yields two clones named "a"
								// and "b" after trimming, and each clone shares the fields filled
								// so far.
								Banner b = banner.clone();
								b.setName(token.nextToken().trim());
								
								banners.add(b);
							}
							
							// Later fields go to a new Banner built from the current one, so the
							// clones already in the list are not changed by the next action.
							banner = new Banner(banner);
							
							// 検索は終了
							currentTag = null;
							
						} else if ("device".equals(tagName)) {
							// Once device is cleared, actions after this element add no banners
							// until another device element starts.
							device = null;
						}
						break;
					}
				}
				eventType = parser.next();
			}
			
			return banners;
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// All three failure types map to the same AppException code 2 with the same message.
			throw new AppException(2, " banner parser error ");
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw new AppException(2, " banner parser error ");
		} catch (IOException e) {
			e.printStackTrace();
			throw new AppException(2, " banner parser error ");
		}
	}
}
