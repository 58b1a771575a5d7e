/*
 * Fetches a brand facet XML response from a URL and turns it into a ResultBrand holding a status,
 * a total count and one Brand per brand entry. execute walks the document with a pull parser. An
 * int element named status sets the status, one named QTime is skipped, and any other int element
 * carries a brand code and name in its first attribute, with the item count as its text. The
 * result element's second attribute gives numFound, parsing stops at the closing response tag, and
 * parser or I/O errors become AppException with code 3.
 */
package com.lanretix.au.android.brandgarden.api.parser;

import android.util.Xml;

import com.lanretix.au.android.brandgarden.api.SimpleHTTPClient;
import com.lanretix.au.android.brandgarden.model.Brand;
import com.lanretix.au.android.brandgarden.model.ResultBrand;
import com.lanretix.au.android.brandgarden.utils.AppException;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BrandParser {
    public ResultBrand parse(String url) throws AppException{
        SimpleHTTPClient client = new SimpleHTTPClient(true);
        byte[] data = client.getXMLData(url);
        return execute(data);
    }
    
    private ResultBrand execute(byte[] fileText) throws AppException {
        XmlPullParser xmlPullParser = Xml.newPullParser();
        ResultBrand resultBrand = new ResultBrand();
        List<Brand> brandList = new ArrayList<Brand>();
        // Attached before parsing, so brands added below land in the result and a response with no
        // brands still gives an empty list.
        resultBrand.setBrands(brandList);
        boolean isEnd = false;
        
        try {
            // The bytes are always decoded as UTF-8, whatever encoding the XML declares.
            xmlPullParser.setInput(new StringReader(new String(fileText,"UTF-8")));
            int eventType = xmlPullParser.getEventType();
            // isEnd stops the loop at </response>, ignoring anything that follows.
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
                        // The first attribute is taken by position, whatever its name.
                        String value = xmlPullParser.getAttributeValue(0);
                        //status
                        if(value.equals("status")){
                            // nextText leaves the parser on this element's end tag, so the next()
                            // at the loop bottom continues after it.
                            String resultStatus = xmlPullParser.nextText();
                            resultBrand.setStatus(Integer.valueOf(resultStatus));
                        }else if(!value.equals("QTime")){
                            Brand brand = new Brand();
                            // For example, the name 12_Shoes with text 40 gives code 12, name
                            // Shoes and count 40; only two parts are kept, so 12_A_B gives name A,
                            // and a name without an underscore throws
                            // ArrayIndexOutOfBoundsException.
                            String[] values = value.split("_");
                            String brandcd = values[0];
                            String brandName = values[1];
                            // Integer.valueOf throws NumberFormatException for a non-numeric code
                            // or count; nothing here catches it, so it leaves parse unchanged.
                            brand.setBrandCd(Integer.valueOf(brandcd));
                            brand.setBrandName(brandName);
                            String count = xmlPullParser.nextText();
                            brand.setCount(Integer.valueOf(count));
                            brandList.add(brand);
                        }
                    //Start of result
                    }else if("result".equals(sTagName)){
                        // The second attribute is read by position, not by name.
                        String count = xmlPullParser.getAttributeValue(1);
                        resultBrand.setNumFound(Integer.valueOf(count));
                    }
                    break;
                default:
                    break;
                }
                
                eventType = xmlPullParser.next();
            }
        } catch (UnsupportedEncodingException e) {
            throw new AppException(3,"UnsupportedEncodingException");
        } catch (XmlPullParserException e) {
            throw new AppException(3,"XmlPullParserException");
        } catch (IOException e) {
            throw new AppException(3,"IOException");
        }
        return resultBrand;
    }
}
