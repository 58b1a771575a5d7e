/*
 * Checks that the search conditions held by SearchQueryUtil produce the expected Solr select URL.
 * It also checks that the task and parser classes turn the answers and feeds into model objects,
 * calling doInBackground and onPostExecute directly so each request runs on the test thread.
 * SearchQueryUtil is set through static methods, so its conditions carry over unless they are
 * cleared, which setUp does before each test and the URL test does again partway through. Failed
 * downloads and bad XML are expected to surface as AppException with code 2. Further tests cover
 * splitting a SKU string, serializing comments, and which banner elements count.
 */
package com.lanretix.au.android.brandgarden.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.lanretix.au.android.brandgarden.AppTestRunner;
import com.lanretix.au.android.brandgarden.api.parser.ItemDetailParser;
import com.lanretix.au.android.brandgarden.api.parser.ItemSearchParser;
import com.lanretix.au.android.brandgarden.dao.ItemCommentDao;
import com.lanretix.au.android.brandgarden.model.Banner;
import com.lanretix.au.android.brandgarden.model.Brand;
import com.lanretix.au.android.brandgarden.model.CategoryM;
import com.lanretix.au.android.brandgarden.model.Item;
import com.lanretix.au.android.brandgarden.model.ItemComment;
import com.lanretix.au.android.brandgarden.model.ProductSku;
import com.lanretix.au.android.brandgarden.model.Query;
import com.lanretix.au.android.brandgarden.model.ResultItem;
import com.lanretix.au.android.brandgarden.model.TaskScheduler;
import com.lanretix.au.android.brandgarden.model.TweetSpare;
import com.lanretix.au.android.brandgarden.utils.AppException;
import com.lanretix.au.android.brandgarden.utils.SearchQueryUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The request URLs that searches build, and the parsers that read the stand-in Solr's answers and
 * the stand-in feeds, run on the tasks' own background methods.
 */
@RunWith(AppTestRunner.class)
public class ParserTest {

    /**
     * This is the shared tail of every expected search URL, placed between the q= clause and the
     * sort parameter: the row limit and the returned field list.
     */
    private static final String FL = "&rows=99&fl=MODEL_CD+SEX+BRAND_CD+BRAND_NAME+PRODUCT_NAME+PRODUCT_COLOR_NAME_TOP"
            + "+SELLED_PRICE_TOP+FIXED_PRICE_TOP+PRODUCT_IMG_PATH_TOP+PRODUCT_SKU+SALE_FLG+DISCOUNT_RATE+PRODUCT_EXP"
            + "+SIZE_INFO_MB+CATEGORY_L_M_CD_NAME+SEX";

    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Without this reset, brands or a sex left over from an earlier test would appear in the
        // q= clause.
        SearchQueryUtil.clearAll();
    }

    @Test
    public void itemSearchReadsEveryDocWithItsOwnSkusAndDiscount() {
        SearchQueryUtil.setUserInfoSex(1);
        SearchQueryUtil.addBrand(brand(1203, "Lumiere"));
        // The task is given null and run synchronously. Its result carries an error code, a hit
        // count and the parsed items.
        ResultItem result = new ItemSearchAPI(null).doInBackground("0");

        assertEquals(0, result.getErrorCode());
        assertEquals(Integer.valueOf(4), result.getNumFound());
        // A map gives lookup by model code, and the list keeps the order in which the response
        // returned the items.
        Map<String, Item> items = new HashMap<String, Item>();
        List<String> order = new ArrayList<String>();
        for (Item item : result.getItems()) {
            items.put(item.getModelCd(), item);
            order.add(item.getModelCd());
        }
        // newest first (DISP_FROM_TIMESTAMP_FOR_SORT desc)
        assertEquals("[9B2953, 9B2952, 9B2951, 9B2954]", order.toString());

        Item blouse = items.get("9B2951");
        assertEquals("Lumiere", blouse.getBrandName());
        assertEquals("1203", blouse.getBrandCd());
        assertEquals("Lace Collar Blouse", blouse.getProductName());
        assertEquals("4900", blouse.getSelledPriceTop());
        assertEquals("6900", blouse.getFixedPriceTop());
        assertEquals("White", blouse.getProductColorNameTop());
        assertEquals("9B2951_01.jpg", blouse.getProductImgPathTop());
        assertEquals(Integer.valueOf(1), blouse.getSex());
        assertEquals("01/Tops/0101/Shirts", blouse.getCategoryLCd() + "/" + blouse.getCategoryLName() + "/"
                + blouse.getCategoryMCd() + "/" + blouse.getCategoryMName());
        assertEquals("1", blouse.getSaleFlg());
        // This agrees with the prices above, since 6900 − 4900 = 2000 and 2000/6900 is about 29%.
        assertEquals(Integer.valueOf(29), blouse.getDiscountRate());
        // A document with a zero rate yields 0 rather than null.
        assertEquals(Integer.valueOf(0), items.get("9B2952").getDiscountRate());

        // each doc keeps its own SKU list
        assertEquals(6, blouse.getProductSkuList().size());
        assertEquals(6, items.get("9B2953").getProductSkuList().size());
        assertEquals(2, items.get("9B2954").getProductSkuList().size());
        // Index 3 is the fourth SKU in the blouse's list. Its selling price of 4600 differs from
        // the item's top price of 4900, so the SKU prices come from the SKU itself.
        ProductSku sku = blouse.getProductSkuList().get(3);
        assertEquals("BK Black S", sku.getProductColorCode() + " " + sku.getProductColorName() + " " + sku.getSizeName());
        assertEquals("6900/4600", sku.getProductPrice() + "/" + sku.getProductselledPrice());
        assertEquals("9B2951_02.jpg", sku.getImagePath());
        assertEquals("RD", items.get("9B2954").getProductSkuList().get(1).getProductColorCode());
    }

    @Test
    public void searchConditionsMakeTheRequestUrl() {
        // Sex 2 becomes (SEX:2+OR+SEX:3) in the URL, so the search also includes items marked 3.
        SearchQueryUtil.setUserInfoSex(2);
        // The leading and trailing spaces are dropped and the inner tab becomes a single +, which
        // gives SEARCH_WORD:Pocket+Tee.
        SearchQueryUtil.setSearchWord(" Pocket\tTee ");
        SearchQueryUtil.addBrand(brand(2101, "Ironwood"));
        SearchQueryUtil.addBrand(brand(2250, "Northgate"));
        CategoryM tees = new CategoryM();
        tees.setCategoryLCd("01");
        tees.setCategoryMCd("0103");
        SearchQueryUtil.addCategoryM(tees);
        // The sale status becomes SALE_FLG:1, the discount of 30 becomes DISCOUNT_RATE:[30+TO+*],
        // and the first price scope becomes SELLED_PRICE:[*+TO+5000].
        SearchQueryUtil.addSaleStatusIndex(Query.SELL_STATUS_SALE_ID);
        SearchQueryUtil.setDiscountRate(30);
        SearchQueryUtil.setPriceScope(Query.getPriceScopeList().get(0));
        // Sort index 2 selects SELLED_PRICE_MIN+asc. Each sort ends with MODEL_CD+desc as a
        // tie-breaker.
        SearchQueryUtil.setSortIndex(2);

        // The clauses are joined with +AND+ in a fixed order: sex, the two fixed flags, word,
        // brands, category L, category M, sale, discount, price.
        assertEquals("http://solr.example:8983/solr/brandgarden/select?q=(SEX:2+OR+SEX:3)+AND+SEARCH_LIMIT_FLG:0"
                + "+AND+INVENTORY_EXIST_FLG:1+AND+SEARCH_WORD:Pocket+Tee+AND+(BRAND_CD:2101+OR+BRAND_CD:2250)"
                + "+AND+(CATEGORY_L_CD:01)+AND+(CATEGORY_M_CD:0103)+AND+SALE_FLG:1+AND+DISCOUNT_RATE:[30+TO+*]"
                + "+AND+SELLED_PRICE:[*+TO+5000]" + FL + "&sort=SELLED_PRICE_MIN+asc,MODEL_CD+desc",
                SearchQueryUtil.getRequestURL());
        ResultItem result = new ItemSearchAPI(null).doInBackground("0");
        assertEquals(Integer.valueOf(1), result.getNumFound());
        assertEquals("8M3105", result.getItems().get(0).getModelCd());

        // two brands alone: every item of both, for men and unisex
        SearchQueryUtil.clearAll();
        SearchQueryUtil.setUserInfoSex(2);
        SearchQueryUtil.addBrand(brand(2101, "Ironwood"));
        SearchQueryUtil.addBrand(brand(2250, "Northgate"));
        // With no sort set after clearAll, the URL uses the newest-first
        // DISP_FROM_TIMESTAMP_FOR_SORT order.
        assertEquals("http://solr.example:8983/solr/brandgarden/select?q=(SEX:2+OR+SEX:3)+AND+SEARCH_LIMIT_FLG:0"
                + "+AND+INVENTORY_EXIST_FLG:1+AND+(BRAND_CD:2101+OR+BRAND_CD:2250)" + FL
                + "&sort=DISP_FROM_TIMESTAMP_FOR_SORT+desc,MODEL_CD+desc", SearchQueryUtil.getRequestURL());
        result = new ItemSearchAPI(null).doInBackground("0");
        assertEquals(Integer.valueOf(11), result.getNumFound());
    }

    @Test
    public void feedsGiveTickerNewsAndComments() {
        TweetSpare spare = new TweetSpareAPI(null).doInBackground();
        assertEquals("Spring sale: up to 30% off selected items.", spare.getTicker());
        assertEquals(3, spare.getNews().size());
        // News lines keep the #model code# marker inside their text.
        assertEquals("Lumiere Lace Collar Blouse is back in stock #9B2951#", spare.getNews().get(2));

        ItemCommentAPI comments = new ItemCommentAPI(ctx);
        // The update flag is set before the comments are fetched. onPostExecute stores the
        // comments and clears the flag.
        assertTrue(TaskScheduler.isUpdateForItemComment(ctx));
        comments.onPostExecute(comments.doInBackground());
        assertFalse(TaskScheduler.isUpdateForItemComment(ctx));
        // The DAO reads back what onPostExecute stored for each model code.
        ItemCommentDao dao = new ItemCommentDao(ctx);
        List<ItemComment.Comment> jacket = dao.getItemComment("7U4502").getComments();
        assertEquals(2, jacket.size());
        assertEquals("Light and warm, perfect for spring hikes.", jacket.get(0).getValue());
        assertEquals(Integer.valueOf(1), jacket.get(0).getIcon());
        assertEquals(Integer.valueOf(2), jacket.get(1).getIcon());
        assertEquals(2, dao.getItemComment("9B2951").getComments().size());
        // A model with no comments gives an empty list, not null.
        assertEquals(0, dao.getItemComment("9B2952").getComments().size());
    }

    @Test
    public void httpFailureIsErrorTwo() {
        try {
            // An HTTP error such as a 404 must become AppException code 2 and not a partial
            // result.
            new ItemSearchParser().parse("http://info-server.example/library/sp/app/info/missing.xml");
            fail("a 404 was parsed");
        } catch (AppException e) {
            assertEquals(2, e.getCode());
        }
    }

    private static Brand brand(int cd, String name) {
        Brand brand = new Brand();
        brand.setBrandCd(cd);
        brand.setBrandName(name);
        return brand;
    }

    @Test
    public void skuWithAnUnderscoreInItsColourKeepsItsOtherFields() {
        // The fields are separated by underscores, yet the colour name Navy_Blue and the image
        // path 9B2951_03.jpg both contain one. The assertions show that NV, M, 2, 6900, 4600 and
        // 20120501 still land in their own fields.
        ProductSku sku = ProductSku.newInstance("01_3_NV_Navy_Blue_M_2_6900_4600_1_0_1_0_0_1_20120501_9B2951_03.jpg");
        assertEquals("NV Navy_Blue M 2", sku.getProductColorCode() + " " + sku.getProductColorName() + " "
                + sku.getSizeName() + " " + sku.getProductImageNumber());
        assertEquals("6900/4600", sku.getProductPrice() + "/" + sku.getProductselledPrice());
        assertEquals("20120501", sku.getReceivedPlanDay());
        assertEquals("9B2951_03.jpg", sku.getImagePath());
    }

    @Test
    public void itemCommentWithCommentsCanBeSerialized() throws Exception {
        ItemComment.Comment comment = new ItemComment.Comment();
        comment.setModelCd("7U4502");
        comment.setValue("Light and warm.");
        comment.setIcon(1);
        List<ItemComment.Comment> comments = new ArrayList<ItemComment.Comment>();
        comments.add(comment);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Round-tripping through Java serialization requires ItemComment and its nested Comment
        // list to be serializable.
        new ObjectOutputStream(bytes).writeObject(new ItemComment("7U4502", comments));
        ItemComment back = (ItemComment) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("Light and warm.", back.getComments().get(0).getValue());
    }

    @Test
    public void bannerActionOutsideAnyDeviceAddsNoBanner() throws Exception {
        // The date window spans the present, so the action counts as active.
        String dates = " command=\"browser\" from=\"2012-01-01 00:00:00\" to=\"2030-12-31 23:59:59\"";
        String multi = "<multibanner><m_action" + dates + "><m_url src=\"http://banners.example/r/bn05/\"/>"
                + "</m_action></multibanner>";
        // The same multibanner appears once at the root and once inside the default device. Only
        // the copy inside the device yields a banner, and that banner takes the device's name.
        List<Banner> banners = new MultiBannerAPI(ctx, null).parser(
                ("<root>" + multi + "<device name=\"default\">" + multi + "</device></root>").getBytes("UTF-8"));
        assertEquals(1, banners.size());
        assertEquals("default", banners.get(0).getName());

        String plain = "<banner position=\"left\"><action" + dates + "><url src=\"http://banners.example/r/bn05/\"/>"
                + "</action></banner>";
        // The plain banner format follows the same rule as the multibanner above.
        banners = new BannerAPI(ctx, null).parser(
                ("<root>" + plain + "<device name=\"default\">" + plain + "</device></root>").getBytes("UTF-8"));
        assertEquals(1, banners.size());
        assertEquals("default", banners.get(0).getName());
    }

    @Test
    public void itemDetailReadsAnItemWithSeveralSearchWords() throws Exception {
        // SEARCH_WORD is requested in the field list, so the parser must accept an item whose
        // search words hold several values.
        ResultItem result = new ItemDetailParser().parse("http://solr.example:8983/solr/brandgarden/select?"
                + "q=MODEL_CD:9B2951&rows=1&fl=MODEL_CD+PRODUCT_NAME+PRODUCT_SKU+SEARCH_WORD");
        Item blouse = result.getItems().get(0);
        assertEquals("9B2951", blouse.getModelCd());
        assertEquals("Lace Collar Blouse", blouse.getProductName());
        assertEquals(6, blouse.getProductSkuList().size());
    }

    @Test
    public void commentFeedCutShortOrWithoutAnIconIsAnError() throws Exception {
        // parser is private, so it is reached through reflection.
        Method parser = ItemCommentAPI.class.getDeclaredMethod("parser", byte[].class);
        parser.setAccessible(true);
        String first = "<comments><comment modelcd=\"9B2951\" icon=\"1\"><texts><text value=\"Pretty.\"/></texts></comment>";
        // The first feed's second comment has no icon attribute, and the second feed stops in the
        // middle of a tag.
        String[] feeds = { first + "<comment modelcd=\"8M3101\"><texts><text value=\"Warm.\"/></texts></comment></comments>",
                first + "<comment modelcd=\"8M3101\" icon=\"2\"><te" };
        for (String feed : feeds) {
            try {
                parser.invoke(new ItemCommentAPI(ctx), (Object) feed.getBytes("UTF-8"));
                // Both feeds must fail outright rather than return only the comments read before
                // the problem.
                fail("a partial list from " + feed);
            } catch (InvocationTargetException e) {
                // Reflection wraps the thrown exception, so the AppException is found as the
                // cause.
                assertEquals(2, ((AppException) e.getCause()).getCode());
            }
        }
    }
}
