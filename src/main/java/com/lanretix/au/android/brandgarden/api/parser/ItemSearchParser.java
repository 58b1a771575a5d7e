/*
 * Downloads a brand's item listing as XML over HTTP and turns each doc element into an Item inside
 * a ResultItem. parse fetches the bytes, and execute walks them with a pull parser. It saves the
 * fields named in targetList into a per-doc map, PRODUCT_SKU arrays into a parallel SKU list, the
 * status into the result, and the hit count from the result element. After result closes,
 * createItem converts each map and pairs it with the SKU list at the same index. cancel makes
 * execute return null after its current event; failures become AppException with code 2.
 */
package com.lanretix.au.android.brandgarden.api.parser;

import android.util.Xml;

import com.lanretix.au.android.brandgarden.api.SimpleHTTPClient;
import com.lanretix.au.android.brandgarden.model.Item;
import com.lanretix.au.android.brandgarden.model.ProductSku;
import com.lanretix.au.android.brandgarden.model.ResultItem;
import com.lanretix.au.android.brandgarden.utils.AppException;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/********************************************************************************
 * ブランド毎商品一覧のパーサ・クラス
 ********************************************************************************/
public class ItemSearchParser {
	/** 中断フラグ */
	private boolean isCanceled = false;

	/** Solrから取得する情報のターゲットリスト */
	private final List<String> targetList = new ArrayList<String>() {
		private static final long serialVersionUID = 1356752892591228792L;
		{
			add("MODEL_CD");
			add("SEX");
			add("BRAND_CD");
			add("BRAND_NAME");
			add("PRODUCT_NAME");
			add("PRODUCT_COLOR_NAME_TOP");
			add("SELLED_PRICE_TOP");
			add("FIXED_PRICE_TOP");
			add("PRODUCT_IMG_PATH_TOP");
			add("PRODUCT_SKU");
			add("CATEGORY_L_M_CD_NAME");
			add("SALE_FLG");
			add("DISCOUNT_RATE");
			add("SIZE_INFO_MB");
			add("PRODUCT_EXP");
		}
	};
	
	/**
	 * 解析の中断
	 */
	public void cancel() {
		isCanceled = true;
	}
	
	/**
	 * 解析の実行
	 * @param url
	 */
	public ResultItem parse(String url) throws AppException {
		// Returns null instead of a result when cancel was called during parsing.
		SimpleHTTPClient client = new SimpleHTTPClient(true);
		byte[] data = client.getXMLData(url);
		return execute(data);
	}
	
	/**
	 * 解析の実行
	 * @param data
	 * @throws AppException
	 */
	private ResultItem execute(byte[] data) throws AppException {
		ResultItem result = new ResultItem();
		XmlPullParser parser = Xml.newPullParser();
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		List<List<ProductSku>> skulist = new ArrayList<List<ProductSku>>();
		
		try {
			// データのセット
			parser.setInput(new StringReader(new String(data, "UTF-8")));
			
			int eventType = parser.getEventType();
			boolean isFinished = false;
			// Fields of the current doc; replaced at each doc start tag and appended to list at
			// its end tag.
			HashMap<String,String> map = null;
			// 各タグの解析
			while ( eventType != XmlPullParser.END_DOCUMENT && !isFinished ) {
				switch ( eventType ) {
					case XmlPullParser.START_DOCUMENT: {
						parser.getName();
						break;
					}
					case XmlPullParser.START_TAG: {
						String name = parser.getName();
						if ( "doc".equals(name) ) {
							map = new HashMap<String,String>();
							break;
						} else if ( "str".equals(name) || "int".equals(name) || "arr".equals(name) ) {
							String text = null;
							// The first attribute is taken as the field name, and an element with
							// no attributes is ignored.
							if ( parser.getAttributeCount() > 0 ) {
								text = parser.getAttributeValue(0);
							}
							if ( text != null ) {
								if ( targetList.contains(text) ) {
									if ( text.equals("PRODUCT_SKU") ) {
										List<ProductSku> skus = new ArrayList<ProductSku>();
										int type = XmlPullParser.START_TAG;
										while ( type != XmlPullParser.END_DOCUMENT ) {
											// Every str inside the array becomes a SKU, strings
											// that ProductSku.newInstance maps to null are
											// dropped, and the walk ends at the closing arr.
											if ( type == XmlPullParser.START_TAG && parser.getName().equals("str") ) {
												parser.next();
												ProductSku sku = ProductSku.newInstance(parser.getText());
												if ( sku != null ) {
													skus.add(sku);
												}
											} else if ( type == XmlPullParser.END_TAG && parser.getName().equals("arr") ) {
												break;
											}
											type = parser.next();
										}
										skulist.add(skus);
										break;
									} else if ( text.equals("DISCOUNT_RATE") ) {
										// Steps one event past the field's own start tag before
										// nextText, so the value comes from the element that
										// follows it, such as the first child when it arrives as
										// an arr.
										parser.next();
										String t = parser.nextText();
										map.put(text, t);
										break;
									}
									String t = parser.nextText();
									map.put(text, t);
									break;
								} else if ( text.equals("status") ) {
									// Non-numeric status text makes Integer.valueOf throw
									// NumberFormatException, which escapes execute unwrapped.
									result.setStatus(Integer.valueOf(parser.nextText()));
								}
							}
							break;
						} else if ( "result".equals(name) ) {
							// The second attribute of result is read as the total hit count, so
							// attribute order matters.
							String text = parser.getAttributeValue(1);
							result.setNumFound(Integer.valueOf(text));
						}
						break;
					}
					case XmlPullParser.END_TAG: {
						String name = parser.getName();
						if ( "doc".equals(name) ) {
							list.add(map);
							break;
						} else if ( "result".equals(name) ) {
							isFinished = true;
						}
						break;
					}
				}
				// Cancellation is seen only between outer events, so a SKU array already being
				// walked is finished first.
				if ( isCanceled == true ) {
					return null;
				}
				eventType = parser.next();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new AppException(2, "UnsupportedEncodingException");
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw new AppException(2, "XmlPullParserException");
		} catch (IOException e) {
			e.printStackTrace();
			throw new AppException(2, "IOException");
		}
		
		// Items are matched to SKU lists by position, which holds only while each doc has exactly
		// one PRODUCT_SKU array.
		int index = 0;
		for ( Map<String,String> m : list ) {
			Item item = createItem(m);
			item.setProductSkuList(skulist.get(index));
			result.getItems().add(item);
			index++;
		}
		
		return result;
	}
	
	/**
	 * Itemクラスを返す
	 * @param map
	 */
	private Item createItem(Map<String,String> map) {
		Item item = new Item();
		item.setModelCd(map.get("MODEL_CD"));
		item.setBrandCd(map.get("BRAND_CD"));
		item.setBrandName(map.get("BRAND_NAME"));
		item.setProductName(map.get("PRODUCT_NAME"));
		item.setSelledPriceTop(map.get("SELLED_PRICE_TOP"));
		item.setFixedPriceTop(map.get("FIXED_PRICE_TOP"));
		item.setProductColorNameTop(map.get("PRODUCT_COLOR_NAME_TOP"));
		item.setProductImgPathTop(map.get("PRODUCT_IMG_PATH_TOP"));
		
		// SEX must be present and numeric, or parseInt throws NumberFormatException.
		item.setSex(Integer.parseInt(map.get("SEX")));
		
		// The value must hold at least four underscore-separated tokens, read in order as the L
		// code, L name, M code and M name. For example, "10_Tops_1010_Shirts" gives 10, Tops, 1010
		// and Shirts. Fewer tokens throw NoSuchElementException, and repeated underscores give no
		// empty tokens.
		StringTokenizer token = new StringTokenizer(map.get("CATEGORY_L_M_CD_NAME"), "_");
		item.setCategoryLCd(token.nextToken());
		item.setCategoryLName(token.nextToken());
		item.setCategoryMCd(token.nextToken());
		item.setCategoryMName(token.nextToken());
		
		item.setSaleFlg(map.get("SALE_FLG"));
		// DISCOUNT_RATE must be numeric text; Integer.valueOf throws NumberFormatException when it
		// is missing or not a number.
		item.setDiscountRate(Integer.valueOf(map.get("DISCOUNT_RATE")));
		
		item.setSizeInfoMb(map.get("SIZE_INFO_MB"));
		item.setProductExp(map.get("PRODUCT_EXP"));
		
		return item;
	}
}
