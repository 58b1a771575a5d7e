/*
 * Exercises the app's data layer on a Robolectric runtime: table creation and seeding by
 * DatabaseOpenHelper, the daily-update bookkeeping of TaskScheduler, master data and banners
 * written by the API tasks and read back through the DAOs, and the start of the application
 * object. API tasks report through delegates that append their names to the shared calls list.
 * Tests that start tasks read results only after Looping.settle, so the order of the callbacks is
 * itself asserted. SearchQueryUtil keeps its conditions in static state, which setUp clears before
 * each test so a search built in one test cannot leak into another.
 */
package com.lanretix.au.android.brandgarden.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;

import com.lanretix.au.android.brandgarden.AppTestRunner;
import com.lanretix.au.android.brandgarden.ApplicationBean;
import com.lanretix.au.android.brandgarden.Looping;
import com.lanretix.au.android.brandgarden.api.BannerAPI;
import com.lanretix.au.android.brandgarden.api.BrandAPI;
import com.lanretix.au.android.brandgarden.api.BrandCategoryAPI;
import com.lanretix.au.android.brandgarden.api.CategoryLAPI;
import com.lanretix.au.android.brandgarden.api.CategoryMAPI;
import com.lanretix.au.android.brandgarden.api.MultiBannerAPI;
import com.lanretix.au.android.brandgarden.model.Banner;
import com.lanretix.au.android.brandgarden.model.Brand;
import com.lanretix.au.android.brandgarden.model.CategoryL;
import com.lanretix.au.android.brandgarden.model.CategoryM;
import com.lanretix.au.android.brandgarden.model.Query;
import com.lanretix.au.android.brandgarden.model.ResultCategoryL;
import com.lanretix.au.android.brandgarden.model.TaskScheduler;
import com.lanretix.au.android.brandgarden.utils.AppException;
import com.lanretix.au.android.brandgarden.utils.SearchQueryUtil;
import com.lanretix.au.android.brandgarden.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The database and DAOs, filled the way the app fills them: masters from the stand-in Solr, banners
 * from the stand-in feed; and the application's start.
 */
@RunWith(AppTestRunner.class)
public class DataLayerTest {

    /**
     * Application context from the test runtime; every DAO and API task in these tests is built on
     * it.
     */
    private Context ctx;
    /** Names of the callbacks the API tasks made, in order. */
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        SearchQueryUtil.clearAll();
    }

    @Test
    public void openHelperCreatesEveryTableWithSeeds() {
        SQLiteDatabase db = new DatabaseOpenHelper(ctx).getReadableDatabase();
        List<String> tables = new ArrayList<String>();
        // sqlite_master holds one row per schema object; filtering on type 'table' leaves out
        // indexes, views and triggers.
        Cursor c = db.rawQuery("select name from sqlite_master where type = 'table'", null);
        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();
        for (String t : new String[] { "brand", "sale_brand", "task_scheduler", "category_l", "category_m",
                "generic_value", "item", "banner", "product_sku", "my_query", "favorite", "brand_category",
                "comment" }) {
            // The message carries the full list of tables found, so a missing table shows what was
            // created instead.
            assertTrue(t + " in " + tables, tables.contains(t));
        }
        c = db.rawQuery("select count(*) from generic_value", null);
        c.moveToFirst();
        // The open helper is expected to seed exactly nine generic_value rows on creation;
        // changing that seed list means changing this count.
        assertEquals(9, c.getInt(0));
        c.close();
        db.close();
    }

    @Test
    public void taskSchedulerAsksForOneUpdateADay() {
        TaskSchedulerDao dao = new TaskSchedulerDao(ctx);
        // With no task_scheduler row for brand and sex 1 yet, an update is due and nothing counts
        // as cached.
        assertTrue(TaskScheduler.isUpdateForBrand(ctx, 1));
        assertFalse(TaskScheduler.isCached(ctx, "brand", 1));

        TaskScheduler task = new TaskScheduler("brand", 1);
        // Stamping the task with today's date is what makes it current for the day.
        task.setUpdatedAt(StringUtil.getDateStr(new Date()));
        dao.save(task);
        assertFalse(TaskScheduler.isUpdateForBrand(ctx, 1));
        assertTrue(TaskScheduler.isCached(ctx, "brand", 1));
        // other sex, other name: still due
        assertTrue(TaskScheduler.isUpdateForBrand(ctx, 2));
        assertTrue(TaskScheduler.isUpdateForCategoryL(ctx, 1));

        // fetched yesterday: due again, still cached
        TaskScheduler stored = findTask(dao, "brand", "1");
        // 24 × 3600 × 1000 = 86,400,000 ms, so the stamp moves back one full day: an update
        // becomes due again while the cache entry stays.
        stored.setUpdatedAt(StringUtil.getDateStr(new Date(System.currentTimeMillis() - 24L * 3600 * 1000)));
        dao.save(stored);
        assertTrue(TaskScheduler.isUpdateForBrand(ctx, 1));
        assertTrue(TaskScheduler.isCached(ctx, "brand", 1));
        // The same id comes back after the second save, so saving a stored task is expected to
        // update its row, not add another one.
        assertEquals(stored.getId(), findTask(dao, "brand", "1").getId());
    }

    @Test
    public void facetMastersFillTheDaosAndASavedSearchComesBackWhole() {
        // Brands are fetched for sex 1 and 2, then the category L, category M and brand-category
        // masters for sex 2; the calls check expects the callbacks in the order the tasks were
        // started.
        runBrandAPI("1");
        runBrandAPI("2");
        new CategoryLAPI(new CategoryLAPI.CategoryLAPIDelegate() {
            public void onSuccess(CategoryLAPI caller, ResultCategoryL result) { calls.add("categoryL"); }
            public void onFaild(CategoryLAPI caller) { calls.add("failed"); }
        }, ctx).execute("2");
        new CategoryMAPI(new CategoryMAPI.CategoryMAPIDelegate() {
            public void onSuccess(CategoryMAPI caller) { calls.add("categoryM"); }
            public void onFaild(CategoryMAPI caller) { calls.add("failed"); }
        }, ctx).execute("2");
        new BrandCategoryAPI(ctx, new BrandCategoryAPI.BrandCategoryAPIDelegate() {
            public void onSuccess() { calls.add("brandCategory"); }
            public void onFaild() { calls.add("failed"); }
        }).execute();
        Looping.settle();
        assertEquals(Arrays.asList("brand", "brand", "categoryL", "categoryM", "brandCategory"), calls);

        // brands of BRAND_SEX 1 or 3 in stock, A-Z, with their item counts
        List<Brand> women = new BrandDao(ctx).findBySexOrderDictionary("1");
        assertEquals("[Celeste 4, Commonwear 6, Fieldnote 6, Fleurette 4, Lumiere 5, Petal 5]", brands(women));
        List<CategoryL> menL = new CategoryLDao(ctx).findBySex("2");
        assertEquals("Tops", menL.get(0).getCategoryLName());
        assertEquals(Integer.valueOf(9), menL.get(0).getCount());
        List<CategoryM> menTops = new CategoryMDao(ctx).findBySex("2", "01");
        assertEquals("Tees", menTops.get(0).getCategoryMName());
        assertEquals(Integer.valueOf(4), menTops.get(0).getCount());
        assertEquals("[Fieldnote, Harborline, Northgate]",
                names(new BrandCategoryDao(ctx).findByBrandCategoryCDAndSex("201", "2")));

        // a "my search" with every kind of condition, saved and read back
        BrandDao brandDao = new BrandDao(ctx);
        // Sex 2 matches the sex passed to every master lookup below, so brands and categories come
        // from the sex 2 rows.
        SearchQueryUtil.setUserInfoSex(2);
        SearchQueryUtil.setSearchWord("Denim");
        SearchQueryUtil.setBrandCategoryCd(new BrandCategoryDao(ctx).findByCd("201"));
        SearchQueryUtil.addBrand(brandDao.findByCdAndSex("2250", "2"));
        SearchQueryUtil.addBrand(brandDao.findByCdAndSex("2388", "2"));
        SearchQueryUtil.addCategoryL(new CategoryLDao(ctx).findByCdAndSex("02", "2"));
        // Category M 0203 is looked up under category L 02, the same L code added on the line
        // above.
        SearchQueryUtil.addCategoryM(new CategoryMDao(ctx).findByCdAndSex("02", "0203", "2"));
        SearchQueryUtil.addSaleStatusIndex(Query.SELL_STATUS_SALE_ID);
        SearchQueryUtil.setDiscountRate(30);
        // Index 2 picks the third entry of the price scope list.
        SearchQueryUtil.setPriceScope(Query.getPriceScopeList().get(2));
        SearchQueryUtil.setSortIndex(1);
        // The URL is taken before saving so the read-back below can be compared with what the
        // builder produced.
        String url = SearchQueryUtil.getRequestURL();
        Query query = SearchQueryUtil.getQuery();
        query.setLabel("street denim");
        query.setUseAt(StringUtil.getDateStr(new Date()));
        new QueryDao(ctx).save(query);

        List<Query> saved = new QueryDao(ctx).findAll();
        assertEquals(1, saved.size());
        assertEquals("street denim", saved.get(0).getLabel());
        assertEquals(url, saved.get(0).getRequestURL());
        // Brand codes are joined with OR in the order they were added, 2250 then 2388, and that
        // group is ANDed with the category L group; spaces appear as '+'.
        assertTrue(url, url.contains("+AND+(BRAND_CD:2250+OR+BRAND_CD:2388)+AND+(CATEGORY_L_CD:02)"));
    }

    @Test
    public void bannerFeedIsStoredPerDeviceAndShownBySexAndDate() {
        // Collects the banners handed to onSuccess; a failure lands in calls instead.
        final List<Banner> parsed = new ArrayList<Banner>();
        new MultiBannerAPI(ctx, new BannerAPI.BannerAPIDelegate() {
            public void onSuccess(List<Banner> result) { parsed.addAll(result); }
            public void onFaild() { calls.add("failed"); }
        }).execute();
        Looping.settle();
        // six actions, each for "default" and "robolectric"
        assertEquals(12, parsed.size());

        BannerDao dao = new BannerDao(ctx);
        // newest first; the men's banner and the one that ended in 2012 are left out
        List<Banner> women = dao.findBanner(Build.MODEL, "1");
        assertEquals("[bn05, bn04, bn03, bn01]", urls(women));
        assertEquals("[bn05, bn04, bn03, bn02]", urls(dao.findBanner(Build.MODEL, "2")));
        // another device gets the default rows
        assertEquals("[bn05, bn04, bn03, bn01]", urls(dao.findBanner("SC-02B", "1")));

        // Index 3 of the women's list is bn01, the last and oldest of the four.
        Banner sale = women.get(3);
        assertEquals("1203", sale.getBrandCd());
        assertEquals(Integer.valueOf(Query.SELL_STATUS_SALE_ID), sale.getSellStatus());
        assertEquals(Integer.valueOf(1), sale.getSortIndex());
        // Index 1 is bn04 and index 2 is bn03.
        assertTrue(women.get(1).isSaleBrand());
        assertEquals("9B2951", women.get(2).getModelCd());
        // For sex 2, index 3 is bn02, the banner left out of the women's list.
        Banner men = dao.findBanner(Build.MODEL, "2").get(3);
        assertEquals("04", men.getCategoryLCd());
        assertEquals("10001", men.getSelledPriceFrom());
    }

    @Test
    public void applicationStartsAndPusherKeepsItsUser() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationBean);
        assertEquals(ctx, ApplicationBean.getAppContext());
        // Reads user row 1 from the content provider of the push library; its uuid column must be
        // filled once the application has started.
        Cursor c = ctx.getContentResolver().query(Uri.parse("content://com.solvania.pusher.provider/t_users/1"),
                null, null, null, null);
        assertNotNull(c);
        assertTrue(c.moveToFirst());
        String uuid = c.getString(c.getColumnIndex("uuid"));
        c.close();
        assertTrue(uuid, StringUtil.isPresent(uuid));
    }

    /**
     * Starts a BrandAPI task for one sex; its delegate records "brand" or "failed", so the
     * caller's order check covers it.
     */
    private void runBrandAPI(String sex) {
        new BrandAPI(new BrandAPI.BrandAPIDelegate() {
            public void onSuccess(BrandAPI api) { calls.add("brand"); }
            public void onFaild(BrandAPI api) { calls.add("failed"); }
        }, ctx).execute(sex);
    }

    /**
     * Turns the DAO's checked AppException into an AssertionError that keeps the cause, so tests
     * need no try blocks.
     */
    private static TaskScheduler findTask(TaskSchedulerDao dao, String name, String sex) {
        try {
            return dao.findByNameAndSex(name, sex);
        } catch (AppException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Formats each brand as its name, a space and its item count, in list order, for comparison
     * with a literal string.
     */
    private static String brands(List<Brand> brands) {
        List<String> s = new ArrayList<String>();
        for (Brand b : brands) {
            s.add(b.getBrandName() + " " + b.getCount());
        }
        return s.toString();
    }

    private static String names(List<Brand> brands) {
        List<String> s = new ArrayList<String>();
        for (Brand b : brands) {
            s.add(b.getBrandName());
        }
        return s.toString();
    }

    private static String urls(List<Banner> banners) {
        List<String> s = new ArrayList<String>();
        for (Banner b : banners) {
            // Keeps only the bnNN segment of a URL ending in "/bnNN/", so ".../bn05/" gives
            // "bn05"; a URL of another shape is left whole and shows up as such in the failing
            // assertion.
            s.add(b.getUrl().replaceAll(".*/(bn\\d+)/$", "$1"));
        }
        return s.toString();
    }
}
