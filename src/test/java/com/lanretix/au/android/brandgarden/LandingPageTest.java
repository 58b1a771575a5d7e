/*
 * Robolectric tests open the news page screen and pass links to the WebViewClient it installs,
 * checking which links the screen takes itself (true) and which it leaves for the WebView to load
 * (false). A link that is taken either starts an app screen, read here as the next started intent,
 * or first fills SearchQueryUtil's shared query from its parameters. Brand or category codes the
 * masters lack make the screen refresh them behind a progress dialog before it opens the list.
 * Each test first clears the stored query and cached results and sets a women user.
 */
package com.lanretix.au.android.brandgarden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanretix.au.android.brandgarden.dao.BrandDao;
import com.lanretix.au.android.brandgarden.model.Query;
import com.lanretix.au.android.brandgarden.utils.SearchQueryUtil;
import com.lanretix.au.android.brandgarden.utils.SearchResultCache;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The news page (LandingPageActivity) and its brandgarden:// links. */
@RunWith(AppTestRunner.class)
public class LandingPageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The page and web fields are set by open(), or directly by the news-cell test, before tap()
     * or next() is used.
     */
    private LandingPageActivity page;
    private WebView web;

    @Before
    public void womenUser() {
        SearchQueryUtil.clearAll();
        SearchResultCache.clear();
        setSex(1);
    }

    private void setSex(int sex) {
        // Sex 1 is expected to give the page URL ending in sappnewsw and sex 2 the one ending in
        // sappnewsm; commit() writes before the screen is built.
        app.getSharedPreferences("preference_", Context.MODE_PRIVATE).edit()
                .putInt("preference_user_info_sex", sex).putInt("preference_c2dm", 0).commit();
    }

    /** The news page as the top screen's news cell starts it (BaseActivity.pushNewsIntent). */
    private void open() {
        page = Robolectric.buildActivity(LandingPageActivity.class,
                new Intent().setClassName(app, LandingPageActivity.class.getName())).setup().get();
        web = (WebView) page.findViewById(R.id.landing_page_view);
    }

    /** A tap on a link of the page: the WebViewClient the screen installed decides. */
    private boolean tap(String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The result comes straight from the installed client: true means the screen took the
        // link, false lets the WebView load it.
        return client.shouldOverrideUrlLoading(web, url);
    }

    private Intent next() {
        // Removes and returns the next started intent, or null when none is queued, so each check
        // sees only the intent from its own tap.
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void newsCellOpensThePageForTheUsersSex() {
        setSex(2);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Settling lets the top screen finish loading before its news cell is tapped.
        Looping.settle();
        splash.findViewById(R.id.top_news_cell).performClick();
        Intent news = shadowOf(splash).getNextStartedActivity();
        assertEquals(LandingPageActivity.class.getName(), news.getComponent().getClassName());
        page = Robolectric.buildActivity(LandingPageActivity.class, news).setup().get();
        web = (WebView) page.findViewById(R.id.landing_page_view);
        assertEquals("http://lp.example/r/sappnewsm", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void linksOpenTopDetailAndBrandLists() {
        open();
        assertEquals("http://lp.example/r/sappnewsw", shadowOf(web).getLastLoadedUrl());

        assertTrue(tap("brandgarden://top"));
        Intent top = next();
        assertEquals(Splash.class.getName(), top.getComponent().getClassName());
        // The top link must bring back the Splash screen with FLAG_ACTIVITY_CLEAR_TOP set, which
        // is checked by masking that bit.
        assertTrue((top.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        assertTrue(tap("brandgarden://itemDetail?model_cd=9B2951"));
        Intent detail = next();
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The model_cd query parameter becomes the MODEL_KEY extra that the detail screen reads.
        assertEquals("9B2951", detail.getStringExtra("MODEL_KEY"));

        assertTrue(tap("brandgarden://brandList"));
        assertEquals(BrandListActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(tap("brandgarden://saleBrandList"));
        assertEquals(SaleBrandListActivity.class.getName(), next().getComponent().getClassName());

        // other pages load in the WebView
        assertFalse(tap("http://lp.example/r/sappnewsw2"));
        assertNull(next());
    }

    @Test
    public void itemListLinkBecomesSearchConditions() {
        open();
        // ニット, status SALE (1), sort by price (2)
        assertTrue(tap("brandgarden://itemList?search_word=%E3%83%8B%E3%83%83%E3%83%88&sell_status=1&sort=2"));
        assertEquals(ItemListActivity.class.getName(), next().getComponent().getClassName());
        Query query = SearchQueryUtil.getQuery();
        assertEquals("ニット", query.getSearchWord());
        // Sell status 1 becomes a one-element sale status list and sort 2 becomes the sort index,
        // so the request URL must filter on SALE_FLG:1 and sort by the lowest price, ascending.
        assertEquals(Arrays.asList(1), query.getSaleStatusIdList());
        assertEquals(Integer.valueOf(2), query.getSortIndex());
        String url = SearchQueryUtil.getRequestURL();
        assertTrue(url, url.contains("+AND+SALE_FLG:1"));
        assertTrue(url, url.contains("&sort=SELLED_PRICE_MIN+asc"));
    }

    @Test
    public void unknownCodeRefreshesMastersAndRetries() {
        open();
        // a fresh install has no brand or category masters yet
        assertNull(new BrandDao(app).findByBrandCd("1203"));
        // Because these codes are not yet known, the screen must show a progress dialog and start
        // nothing until its refresh ends; peekNextStartedActivity leaves the intent queued, so
        // next() can still read it after the wait.
        assertTrue(tap("brandgarden://itemList?brand_cd=1203&category_l_cd=01&category_m_cd=0101"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(next());
        PushTest.until(() -> shadowOf(page).peekNextStartedActivity() != null);

        assertEquals(ItemListActivity.class.getName(), next().getComponent().getClassName());
        Query query = SearchQueryUtil.getQuery();
        // The query must now hold the names taken from the refreshed masters.
        assertEquals("Lumiere", query.getBrandList().get(0).getBrandName());
        assertEquals("Tops", query.getLCategoryList().get(0).getCategoryLName());
        assertEquals("Shirts", query.getMCategoryList().get(0).getCategoryMName());
        String url = SearchQueryUtil.getRequestURL();
        assertTrue(url, url.contains("BRAND_CD:1203") && url.contains("CATEGORY_M_CD:0101"));
    }

    @Test
    public void badLinkShowsInvalidUrlAndMailTelOpenOutsideApps() {
        open();
        // An unknown brandgarden host is still taken by the screen, but it starts nothing and
        // shows the invalid URL alert.
        assertTrue(tap("brandgarden://favorites"));
        assertNull(next());
        AlertDialog invalid = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_invalid_url), shadowOf(invalid).getMessage().toString());

        // A mailto link opens a chooser around a SEND intent, with the address and subject parsed
        // out of the link.
        assertTrue(tap("mailto:help@mail.example?subject=Order&body=Hello"));
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("help@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Order", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        assertTrue(tap("tel:0120000000"));
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0120000000", dial.getDataString());

        // a web page that only carries a mail or phone address in its query loads in the WebView
        assertFalse(tap("http://lp.example/r/contact?to=mailto:help@mail.example"));
        assertFalse(tap("http://lp.example/r/contact?call=tel:0120000000"));
        assertNull(next());
    }

    @Test
    public void itemListLinkWithAStatusOrSortOutOfRangeStillOpensTheList() {
        open();
        // Out-of-range numbers (status 4, sort 3) and non-numbers must each still open the list
        // with the defaults: all four sale statuses checked and the newest-first sort (新着順).
        String[] links = { "sell_status=4", "sell_status=new", "sort=3", "sort=price" };
        for (String link : links) {
            assertTrue(tap("brandgarden://itemList?search_word=Coat&" + link));
            PushTest.until(() -> shadowOf(page).peekNextStartedActivity() != null);
            assertEquals(link, ItemListActivity.class.getName(), next().getComponent().getClassName());
            assertEquals(link, "Coat", SearchQueryUtil.getSearchWord());
            assertEquals(link, 4, SearchQueryUtil.getSaleStatusCheckedArray().length);
            assertEquals(link, "新着順", SearchQueryUtil.getSelectedSortName());
        }
    }
}
