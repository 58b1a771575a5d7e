/*
 * Fetches a middle-category facet XML response from a URL and builds a ResultCategoryM holding a
 * status, a total count and one CategoryM per entry. The pull-parser loop reads int elements.
 * status sets the status, QTime is skipped, and every other int element's first attribute packs
 * the parent large-category code and name plus the middle-category code and name. The element text
 * is the item count. The result element's second attribute gives numFound, parsing ends at the
 * closing response tag, and parser or I/O errors become AppException with code 3.
 */
package com.lanretix.au.android.brandgarden.api.parser;

import android.util.Xml;

import com.lanretix.au.android.brandgarden.api.SimpleHTTPClient;
import com.lanretix.au.android.brandgarden.model.CategoryM;
import com.lanretix.au.android.brandgarden.model.ResultCategoryM;
import com.lanretix.au.android.brandgarden.utils.AppException;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CategoryMParser {
    public ResultCategoryM parse(String url) throws AppException{
        SimpleHTTPClient client = new SimpleHTTPClient(true);
        byte[] data = client.getXMLData(url);
        return execute(data);
    }
    
    private ResultCategoryM execute(byte[] fileText) throws AppException {
        XmlPullParser xmlPullParser = Xml.newPullParser();
        ResultCategoryM resultCategoryM = new ResultCategoryM();
        List<CategoryM> categoryMList = new ArrayList<CategoryM>();
        // Linked to the result first, so it is returned empty, not null, when no entries are
        // present.
        resultCategoryM.setCategories(categoryMList);
        boolean isEnd = false;
        
        try {
            // The data is always read as UTF-8, ignoring any encoding in the XML prolog.
            xmlPullParser.setInput(new StringReader(new String(fileText,"UTF-8")));
            int eventType = xmlPullParser.getEventType();
            // Stops at </response> even if the document continues.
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
                        // The first attribute is used whatever its name, so attribute order
                        // matters.
                        String value = xmlPullParser.getAttributeValue(0);
                        //status
                        if(value.equals("status")){
                            // After nextText the parser sits on the element's end tag, which the
                            // next() below moves past.
                            String resultStatus = xmlPullParser.nextText();
                            resultCategoryM.setStatus(Integer.valueOf(resultStatus));
                        }else if(!value.equals("QTime")){
                            CategoryM categoryM = new CategoryM();
                            // Four parts in the order large code, large name, middle code, middle
                            // name, e.g. 03_Bags_0301_Totes with text 12; a value with fewer than
                            // four parts throws ArrayIndexOutOfBoundsException, and parts past the
                            // fourth are ignored.
                            String[] values = value.split("_");
                            String categoryLcd = values[0];
                            String categoryLName = values[1];
                            String categoryMcd = values[2];
                            String categoryMName = values[3];
                            // All codes are stored as strings, so leading zeros survive.
                            categoryM.setCategoryLCd(categoryLcd);
                            categoryM.setCategoryLName(categoryLName);
                            categoryM.setCategoryMCd(categoryMcd);
                            categoryM.setCategoryMName(categoryMName);
                            String count = xmlPullParser.nextText();
                            // Integer.valueOf on a non-numeric count throws NumberFormatException,
                            // which passes out of parse uncaught.
                            categoryM.setCount(Integer.valueOf(count));
                            categoryMList.add(categoryM);
                        }
                    //Start of result
                    }else if("result".equals(sTagName)){
                        // Taken from the result tag's second attribute by index, not by name.
                        String count = xmlPullParser.getAttributeValue(1);
                        resultCategoryM.setNumFound(Integer.valueOf(count));
                    }
                    break;
                default:
                    break;
                }
                
                eventType = xmlPullParser.next();
            }
        } catch (UnsupportedEncodingException e) {
            // Code 3 here is the same code BrandParser uses, so the code alone does not say which
            // parser failed.
            throw new AppException(3,"UnsupportedEncodingException");
        } catch (XmlPullParserException e) {
            throw new AppException(3,"XmlPullParserException");
        } catch (IOException e) {
            throw new AppException(3,"IOException");
        }
        return resultCategoryM;
    }
}
