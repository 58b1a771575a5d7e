/*
 * Fetches a large-category facet XML response from a URL and builds a ResultCategoryL with a
 * status, a total count and one CategoryL per category entry. A pull parser walks the document. An
 * int element named status gives the status, QTime is skipped, and any other int element packs a
 * category code and name into its first attribute, with its item count as the element text.
 * numFound comes from the result element's second attribute, the loop ends at the closing response
 * tag, and parse and I/O failures are rethrown as AppException with code 2.
 */
package com.lanretix.au.android.brandgarden.api.parser;

import android.util.Xml;

import com.lanretix.au.android.brandgarden.api.SimpleHTTPClient;
import com.lanretix.au.android.brandgarden.model.CategoryL;
import com.lanretix.au.android.brandgarden.model.ResultCategoryL;
import com.lanretix.au.android.brandgarden.utils.AppException;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CategoryLParser {
    public ResultCategoryL parse(String url) throws AppException{
        SimpleHTTPClient client = new SimpleHTTPClient(true);
        byte[] data = client.getXMLData(url);
        return execute(data);
    }
    
    private ResultCategoryL execute(byte[] fileText) throws AppException {
        XmlPullParser xmlPullParser = Xml.newPullParser();
        ResultCategoryL resultCategory = new ResultCategoryL();
        List<CategoryL> categoryList = new ArrayList<CategoryL>();
        // Set on the result up front, so an answer with no categories still returns an empty list
        // rather than none.
        resultCategory.setCategories(categoryList);
        boolean isEnd = false;
        
        try {
            // Always decoded as UTF-8, regardless of the XML declaration.
            xmlPullParser.setInput(new StringReader(new String(fileText,"UTF-8")));
            int eventType = xmlPullParser.getEventType();
            // Ends at END_DOCUMENT or at </response>, whichever comes first.
            while ((eventType != XmlPullParser.END_DOCUMENT) && !isEnd) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    xmlPullParser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    String tagName = xmlPullParser.getName();
                    
                    //read end of response
                    if ("response".equals(tagName)) {
                        isEnd = true;
                    }
                    break;
                case XmlPullParser.START_TAG:
                    String sTagName = xmlPullParser.getName();
                    if ("int".equals(sTagName)) {
                        // The attribute is taken by index, so the code relies on the name being
                        // the first attribute.
                        String value = xmlPullParser.getAttributeValue(0);
                        //status
                        if(value.equals("status")){
                            // nextText moves to the closing tag of this element; the next() at the
                            // end of the loop then steps past it.
                            String resultStatus = xmlPullParser.nextText();
                            resultCategory.setStatus(Integer.valueOf(resultStatus));
                        }else if(!value.equals("QTime")){
                            CategoryL categoryL = new CategoryL();
                            // For example, 03_Bags with text 7 yields code 03, name Bags and count
                            // 7; extra parts are dropped, and a value without an underscore throws
                            // ArrayIndexOutOfBoundsException.
                            String[] values = value.split("_");
                            String categoryLcd = values[0];
                            String categoryLName = values[1];
                            // The code stays a string, so a leading zero such as in 03 is kept,
                            // unlike BrandParser, which converts its codes to int.
                            categoryL.setCategoryLCd(categoryLcd);
                            categoryL.setCategoryLName(categoryLName);
                            String count = xmlPullParser.nextText();
                            // A non-numeric count makes Integer.valueOf throw
                            // NumberFormatException, which is not caught here.
                            categoryL.setCount(Integer.valueOf(count));
                            categoryList.add(categoryL);
                        }
                    //Start of result
                    }else if("result".equals(sTagName)){
                        // numFound is read from the second attribute by position.
                        String count = xmlPullParser.getAttributeValue(1);
                        resultCategory.setNumFound(Integer.valueOf(count));
                    }
                    break;
                default:
                    break;
                }
                
                eventType = xmlPullParser.next();
            }
        } catch (UnsupportedEncodingException e) {
            // Error code 2 here, where BrandParser and CategoryMParser use 3.
            throw new AppException(2,"UnsupportedEncodingException");
        } catch (XmlPullParserException e) {
            throw new AppException(2,"XmlPullParserException");
        } catch (IOException e) {
            throw new AppException(2,"IOException");
        }
        return resultCategory;
    }
}
