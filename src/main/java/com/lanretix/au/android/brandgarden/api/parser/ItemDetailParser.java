/*
 * Downloads one XML search response over HTTP and turns it into a ResultItem of Items. parse
 * fetches the bytes and hands them to execute, which walks the document with a pull parser. Each
 * doc element's named fields go into a string map, and each PRODUCT_SKU array goes into a parallel
 * SKU list. When the result element closes, parsing stops, and each map becomes an Item through
 * createItem, paired with the SKU list at the same position. Decoding, XML and read failures are
 * rethrown as AppException with code 3.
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

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/********************************************************************************
 * 商品詳細のパーサ・クラス
 ********************************************************************************/
public class ItemDetailParser {
	
    /** 次に解析される情報リスト */
	private final List<String> nextValues = new ArrayList<String>() {
		private static final long serialVersionUID = -1299928248667216066L;
		{
			add("BRAND_CATEGORY_BRAND_LABEL_CD_NAME");
			add("DISCOUNT_RATE");
			add("DISP_FROM_TIMESTAMP");
			add("LABEL_CATEGORY_CD");
			add("LABEL_CATEGORY_NAME");
			add("LABEL_CD");
			add("LABEL_LABEL_CATEGORY_CD_NAME");
			add("LABEL_NAME");
			add("SEARCH_WORD");
			add("SELLED_PRICE");
			add("OUTLET_STATUS");
			add("PRODUCT_COLOR_NAME");
			add("PRODUCT_SIZE_NAME");
			add("PRODUCT_SKU");
		}
	};
	
	public ResultItem parse(String url) throws AppException {
		SimpleHTTPClient client = new SimpleHTTPClient(true);
		byte[] data = client.getXMLData(url);
		return execute(data);
	}
	
	/**
	 * Returns a ResultItem whose status comes from the status field and whose items keep the order
	 * of the doc elements.
	 */
	private ResultItem execute(byte[] data) throws AppException {
		ResultItem result = new ResultItem();
        XmlPullParser parser = Xml.newPullParser();
        List<Map<String,String>> list = new ArrayList<Map<String,String>>();
        
        List<List<ProductSku>> skulist = new ArrayList<List<ProductSku>>();
        
		try {
			// The bytes are decoded as UTF-8 before parsing, whatever encoding the XML declaration
			// names, because the parser only sees a character stream.
			parser.setInput(new StringReader(new String(data, "UTF-8")));
			
			int eventType = parser.getEventType();
			// Set when the result element closes, so nothing after it is read even if END_DOCUMENT
			// has not been reached.
			boolean isFinished = false;
			// Fields of the current doc; created at each doc start tag and appended to list at its
			// end tag.
			Map<String,String> map = null;
			for ( ; eventType != XmlPullParser.END_DOCUMENT && !isFinished; ) {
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
						} else if ( "arr".equals(name) || "str".equals(name) || "int".equals(name) || "long".equals(name) ) {
							// The first attribute is taken as the field name; an element with no
							// attributes, such as a later value of an array field, has none.
							String tagName = parser.getAttributeCount() > 0 ? parser.getAttributeValue(0) : null;
							// Unnamed elements and these header names are passed over without
							// reading their content, so the outer loop still visits their
							// children.
							if ( tagName == null || "responseHeader".equals(tagName) ||
									"QTime".equals(tagName) || "response".equals(tagName) ) {
								break;
							} else if ( "status".equals(tagName) ) {
								// Non-numeric status text makes Integer.valueOf throw
								// NumberFormatException, which is not among the caught exceptions
								// and leaves execute unwrapped.
								result.setStatus(Integer.valueOf(parser.nextText()));
							} else {
								String value = "";
								if ( nextValues.contains(tagName) ) {
									if ( "PRODUCT_COLOR_NAME".equals(tagName) ) {
										StringBuffer buf = new StringBuffer();
										int type = XmlPullParser.START_TAG;
										// Each str child's text is appended with a trailing space,
										// so two colours give "Red Blue ", and the loop stops at
										// the closing arr.
										while ( type != XmlPullParser.END_DOCUMENT ) {
											if ( parser.getName().equals("str") && type == XmlPullParser.START_TAG ) {
												parser.next();
												buf.append("" + parser.getText() + " ");
											} else if ( parser.getName().equals("arr") && type == XmlPullParser.END_TAG ) {
												break;
											}
											type = parser.next();
										}
										value = buf.toString();
									} else if ( "PRODUCT_SKU".equals(tagName) ) {
										List<ProductSku> skus = new ArrayList<ProductSku>();
										int type = XmlPullParser.START_TAG;
										while ( type != XmlPullParser.END_DOCUMENT ) {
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
									} else {
										// Steps one event past the field's own start tag first, so
										// nextText reads the element that follows it, such as the
										// first child of an arr.
										parser.next();
										value = parser.nextText();
									}
								} else {
									// Unlisted fields are read as the element's own text, and
									// nextText leaves the parser on that element's end tag.
									value = parser.nextText();
								}
								map.put(tagName, value);
							}
							break;
						}
						break;
					}
					case XmlPullParser.END_TAG: {
						String name = parser.getName();
						if ( "doc".equals(name) ) {
							// A map is kept only when its doc end tag is reached.
							list.add(map);
							break;
						} else if ( "result".equals(name) ) {
							isFinished = true;
						}
						break;
					}
				}
				eventType = parser.next();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new AppException(3, "UnsupportedEncodingException");
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw new AppException(3, "XmlPullParserException");
		} catch (IOException e) {
			e.printStackTrace();
			throw new AppException(3, "IOException");
		}
		
		// Items are matched to SKU lists by position. This holds only while each doc carries
		// exactly one PRODUCT_SKU array; a doc without one shifts later lists onto the wrong items
		// or makes get go out of range.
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
	 * Copies the collected strings into a new Item. Keys the doc never supplied give null
	 * properties, and PRODUCT_COLOR_NAME carries the space-joined colours built in execute.
	 */
	private Item createItem(Map<String,String> map) {
		Item item = new Item();
		
		item.setModelCd(map.get("MODEL_CD"));
		
		item.setBrandName(map.get("BRAND_NAME"));
		item.setProductName(map.get("PRODUCT_NAME"));
		item.setSelledPriceTop(map.get("SELLED_PRICE_TOP"));
		item.setFixedPriceTop(map.get("FIXED_PRICE_TOP"));
		item.setProductColorName(map.get("PRODUCT_COLOR_NAME"));
		item.setSizeInfoMb(map.get("SIZE_INFO_MB"));
		item.setProductExp(map.get("PRODUCT_EXP"));
		
		item.setProductColorNameTop(map.get("PRODUCT_COLOR_NAME_TOP"));
		item.setProductImgCdTop(map.get("PRODUCT_IMG_CD_TOP"));
		item.setProductColorCdTop(map.get("PRODUCT_COLOR_CD_TOP"));
		item.setProductImgPathTop(map.get("PRODUCT_IMG_PATH_TOP"));
		
		return item;
	}
	
}
