/*
 * Drives the browsing screens end to end under Robolectric, each test starting from the women's
 * top screen through SearchScreens and then clicking or tapping its way to a list. The checks
 * cover titles, row order and the model codes the last search stored in SearchResultCache, a
 * static store that every later screen reads, so assertions on it reflect the most recent search.
 * Looping.settle follows actions whose effects are posted, such as dialog choices, fetches and the
 * index popup. Network failures are simulated by clearing the active network on the
 * ConnectivityManager shadow. Private helpers read brand names from adapters, find banner,
 * index-letter and popup views, and send a touch.
 */
package com.lanretix.au.android.brandgarden;

import static com.lanretix.au.android.brandgarden.SearchScreens.adapter;
import static com.lanretix.au.android.brandgarden.SearchScreens.dialog;
import static com.lanretix.au.android.brandgarden.SearchScreens.modelCds;
import static com.lanretix.au.android.brandgarden.SearchScreens.text;
import static com.lanretix.au.android.brandgarden.SearchScreens.texts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.au.android.brandgarden.SearchScreens.SolrRequests;
import com.lanretix.au.android.brandgarden.model.Brand;
import com.lanretix.au.android.brandgarden.model.Item;
import com.lanretix.au.android.brandgarden.utils.SearchResultCache;
import com.lanretix.au.android.brandgarden.view.ItemListCell;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Brands, sale brands, categories and the item list, each run from the top screen against the stand-in Solr. */
@RunWith(AppTestRunner.class)
public class BrowseTest {

    /**
     * Sex code handed to SearchScreens.top by every test, so each list shows what this sex is
     * offered.
     */
    private static final int WOMEN = 1;

    @Test
    public void brandListSortsIndexesAndOpensTheBrandsItems() {
        SearchScreens app = SearchScreens.top(WOMEN);
        BrandListActivity brands = app.click(R.id.top_brand_cell, BrandListActivity.class);

        // women's and unisex brands with stock, A-Z, and the side index of their first letters
        assertEquals("ブランド一覧（A-Z順）", text(brands, R.id.brand_list_title));
        assertEquals(asList("Celeste", "Commonwear", "Fieldnote", "Fleurette", "Lumiere", "Petal"), brandNames(brands));
        TextView letterL = indexLetter(brands, "L");
        // The letter's grandparent is the whole side index, whose visibility is checked after the
        // count sort; its direct parent holds just the letters read on the next line.
        View index = (View) letterL.getParent().getParent();
        assertEquals(asList("C", "F", "L", "P"), texts((View) letterL.getParent()));

        // touching "L" on the side index shows the letter popup and moves the list to Lumiere
        touch(letterL);
        TextView popup = indexPopup(brands);
        assertEquals("L", popup.getText().toString());
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals(Color.RED, letterL.getCurrentTextColor());
        // In the A-Z list Celeste is 0, Commonwear 1, Fieldnote 2, Fleurette 3 and Lumiere 4, so 4
        // is the first brand starting with L.
        assertEquals(4, ((ListView) brands.findViewById(R.id.brand_list_view)).getSelectedItemPosition());

        // sort by item count: counts shown, index hidden
        brands.findViewById(R.id.brand_btn_sort).performClick();
        // Item 1 of the sort dialog is the item-count order, and the settle lets the re-sort and
        // the title change land before they are read.
        shadowOf(dialog()).clickOnItem(1);
        Looping.settle();
        assertEquals("ブランド一覧（商品数順）", text(brands, R.id.brand_list_title));
        List<String> rows = texts(brands.findViewById(R.id.brand_list_view));
        // texts flattens every row, so each brand name is followed by its own count label, highest
        // counts first.
        assertEquals(asList("Commonwear", "(6)", "Fieldnote", "(6)", "Lumiere", "(5)", "Petal", "(5)", "Fleurette", "(4)", "Celeste", "(4)"), rows);
        assertEquals(View.GONE, index.getVisibility());

        // Lumiere opens the item list with Lumiere's searchable items
        ItemListActivity list = app.tapRow(R.id.brand_list_view, 2, ItemListActivity.class);
        assertEquals(" WOMENS/Lumiere", text(list, R.id.item_list_title));
        assertEquals(asList("9B2953", "9B2952", "9B2951", "9B2954"), modelCds(SearchResultCache.getResult()));
    }

    @Test
    public void brandOpensTheShakeViewWhenShakeModeIsOn() {
        SearchScreens app = SearchScreens.top(WOMEN);
        // Writes the shake preference as 1 before the brand list opens, and the tap below then
        // routes the brand row to ItemAnimationActivity instead of the item list.
        ApplicationBean.getSharedPreferences().edit().putInt("preference_shake", 1).commit();
        app.click(R.id.top_brand_cell, BrandListActivity.class);

        ItemAnimationActivity shake = app.tapRow(R.id.brand_list_view, 0, ItemAnimationActivity.class);
        assertEquals(" WOMENS/Celeste", text(shake, R.id.item_list_ani_title));
        assertEquals("4件", text(shake, R.id.item_list_ani_count));
        assertEquals(asList("9B2960", "9B2959", "9B2961", "9B2962"), modelCds(SearchResultCache.getResult()));
    }

    @Test
    public void saleBannerOpensSaleBrandsAndTheirSaleItems() {
        SearchScreens app = SearchScreens.top(WOMEN);
        Looping.settle(); // the banners load
        // clickBannerOpening leaves the matching intent as the next started activity, so app.open
        // can pick the sale brand list up from it.
        clickBannerOpening(app.current(), SaleBrandListActivity.class);
        SaleBrandListActivity brands = app.open(SaleBrandListActivity.class);

        // only brands with sale items, under a red header, each row with the sale icon
        assertEquals("セールブランド（A-Z順）", text(brands, R.id.brand_list_title));
        assertEquals(asList("Commonwear", "Fieldnote", "Fleurette", "Lumiere"), brandNames(brands));
        assertEquals(red(brands), ((ColorDrawable) brands.findViewById(R.id.brand_list_header).getBackground()).getColor());
        ListView rows = (ListView) brands.findViewById(R.id.brand_list_view);
        // Four rows, one per sale brand listed above, and each must show the sale icon.
        for (int i = 0; i < 4; i++) {
            assertEquals(View.VISIBLE, rows.getChildAt(i).findViewById(R.id.sale_icon).getVisibility());
        }

        // Lumiere opens its sale items only, in the sale colours
        ItemListActivity list = app.tapRow(R.id.brand_list_view, 3, ItemListActivity.class);
        assertEquals(" WOMENS/Lumiere/SALE", text(list, R.id.item_list_title));
        // Only two of the four Lumiere items found by the plain brand search are on sale.
        assertEquals(asList("9B2953", "9B2951"), modelCds(SearchResultCache.getResult()));
        assertEquals(red(brands), ((ColorDrawable) list.findViewById(R.id.item_list_header).getBackground()).getColor());
    }

    @Test
    public void categoriesLeadToTheItemsOfOneMediumOrTheWholeLargeCategory() {
        SearchScreens app = SearchScreens.top(WOMEN);
        LCategoryListActivity large = app.click(R.id.top_item_cell, LCategoryListActivity.class);
        // Counts run 11 + 4 + 4 + 4 + 3 + 2, highest first in this data.
        assertEquals(asList("Tops  ( 11 )", "Bottoms  ( 4 )", "Outer  ( 4 )", "Bags  ( 4 )", "Shoes  ( 3 )", "Dresses  ( 2 )"),
                texts(large.findViewById(R.id.category_l_list)));

        MCategoryListActivity medium = app.tapRow(R.id.category_l_list, 0, MCategoryListActivity.class);
        assertEquals("Tops", text(medium, R.id.category_m_title_name));
        // Row 0 of the medium list stands for the whole large category; the medium counts 4 + 4 +
        // 3 add up to its 11.
        assertEquals(asList("Tops (11) ", "Knits   ( 4 )", "Tees   ( 4 )", "Shirts   ( 3 )"),
                texts(medium.findViewById(R.id.category_m_list_view)));

        ItemListActivity knits = app.tapRow(R.id.category_m_list_view, 1, ItemListActivity.class);
        assertEquals(" WOMENS/Tops/Knits", text(knits, R.id.item_list_title));
        assertEquals(asList("9B2957", "9B2970", "7U4506", "9B2967"), modelCds(SearchResultCache.getResult()));

        // Back returns to the medium list so that its row 0, the whole of Tops, can be tapped
        // next.
        app.back();
        ItemListActivity tops = app.tapRow(R.id.category_m_list_view, 0, ItemListActivity.class);
        assertEquals(" WOMENS/Tops", text(tops, R.id.item_list_title));
        assertEquals(TOPS_FOR_WOMEN, modelCds(SearchResultCache.getResult()));
    }

    /** Women's and unisex tops in the search, newest first. */
    private static final List<String> TOPS_FOR_WOMEN = asList("7U4501", "9B2957", "9B2955", "9B2963", "7U4509", "9B2970",
            "7U4506", "9B2966", "9B2967", "7U4510", "9B2951");

    @Test
    public void itemListShowsThreePerRowOpensDetailAndSaysWhenNothingIsFound() {
        SearchScreens app = SearchScreens.top(WOMEN);
        app.click(R.id.top_item_cell, LCategoryListActivity.class);
        app.tapRow(R.id.category_l_list, 0, MCategoryListActivity.class);
        ItemListActivity list = app.tapRow(R.id.category_m_list_view, 0, ItemListActivity.class);

        // header: conditions, sort name, hit count; 11 items in rows of 3
        assertEquals(" WOMENS/Tops", text(list, R.id.item_list_title));
        assertEquals("新着順", text(list, R.id.item_list_order));
        assertEquals("11件", text(list, R.id.item_list_count));
        ListView grid = (ListView) list.findViewById(R.id.item_list_view);
        // Eleven items at three per row need ceil(11 / 3) = 4 rows.
        assertEquals(4, adapter(grid).getCount());

        // the right-hand item of the second row is the sixth: its detail opens at that position
        ((ItemListCell) grid.getChildAt(1)).getRightImageView().performClick();
        Intent detail = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(5, detail.getIntExtra("item_list_position", -1));
        assertEquals("9B2970", SearchResultCache.getResult().get(5).getModelCd());

        // refining the search by a word no top holds: the not-found dialog, whose OK closes the list
        AdvancedSearchActivity search = app.click(R.id.item_list_btn_advenced_search, AdvancedSearchActivity.class);
        // Opening the advanced search finishes the list it came from.
        assertTrue(list.isFinishing());
        ((EditText) search.findViewById(R.id.free_word_edit_text)).setText("Parka");
        ItemListActivity none = app.click(R.id.advanced_search_btn, ItemListActivity.class);
        // The free word is shown in the title ahead of the category that is kept from the earlier
        // search.
        assertEquals(" WOMENS/Parka/Tops", text(none, R.id.item_list_title));
        AlertDialog notFound = dialog();
        assertEquals("条件に該当する商品が見つかりませんでした。", shadowOf(notFound).getMessage().toString());
        SearchScreens.press(notFound, AlertDialog.BUTTON_POSITIVE);
        assertTrue(none.isFinishing());
    }

    @Test
    public void firstPageAsksFromHitZeroAndScrollingDownAsksFromHit99() {
        SearchScreens app = SearchScreens.top(WOMEN);
        app.click(R.id.top_item_cell, LCategoryListActivity.class);
        app.tapRow(R.id.category_l_list, 0, MCategoryListActivity.class);
        // SolrRequests records each query sent while it is open, and try-with-resources closes it
        // even when an assertion fails.
        try (SolrRequests solr = new SolrRequests()) {
            ItemListActivity list = app.tapRow(R.id.category_m_list_view, 0, ItemListActivity.class);
            assertEquals(1, solr.queries().size());
            // The query itself is the failure message, so a mismatch prints what was actually
            // sent.
            assertTrue(solr.queries().get(0), solr.queries().get(0).endsWith("&rows=99&fl=" + FIELDS
                    + "&sort=DISP_FROM_TIMESTAMP_FOR_SORT+desc,MODEL_CD+desc&start=0"));

            // a result of 150 hits with its first 99 loaded (more than this catalogue holds), shown
            // again from the cache when the list comes back
            List<Item> firstPage = new ArrayList<>();
            // i % 11 cycles through the eleven real items to fill 99 entries.
            for (int i = 0; i < 99; i++) {
                firstPage.add(SearchResultCache.getResult().get(i % 11));
            }
            SearchResultCache.setResult(firstPage);
            SearchResultCache.setNumFound(150);
            // When the list comes back it redraws from the cache: 99 items give 33 rows and no new
            // query is sent.
            app.awayAndBack();
            ListView grid = (ListView) list.findViewById(R.id.item_list_view);
            assertEquals(33, adapter(grid).getCount());
            assertEquals(1, solr.queries().size());

            // scrolling down to row 20 asks for the next page
            grid.setSelection(20);
            Looping.settle();
            assertEquals(2, solr.queries().size());
            assertTrue(solr.queries().get(1), solr.queries().get(1).endsWith("&start=99"));
        }
    }

    @Test
    public void failedBrandFetchOffersRetryAndKeepsTheBrandsFetchedBefore() {
        ConnectivityManager connectivity = (ConnectivityManager) ApplicationBean.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back later; setting it to null makes the
        // app see itself as offline.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SearchScreens app = SearchScreens.top(WOMEN);
        BrandListActivity brands = app.click(R.id.top_brand_cell, BrandListActivity.class);

        // nothing fetched yet: the failure dialog offers a retry, which works once online again
        AlertDialog failed = dialog();
        assertEquals("情報を取得できませんでした。", shadowOf(failed).getMessage().toString());
        // Offline, the list is empty; after the retry it holds the six brands of the A-Z list.
        assertEquals(0, brandNames(brands).size());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        SearchScreens.press(failed, AlertDialog.BUTTON_POSITIVE);
        assertEquals(6, brandNames(brands).size());

        // a failed reload says so and keeps the brands fetched before
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The reload menu item is used while offline again, so this fetch fails with brands
        // already on hand.
        shadowOf(brands).clickMenuItem(R.id.menu_reload);
        Looping.settle();
        assertEquals("データの取得に失敗しました。前回取得したデータを表示します。", shadowOf(dialog()).getMessage().toString());
        assertEquals(asList("Celeste", "Commonwear", "Fieldnote", "Fleurette", "Lumiere", "Petal"), brandNames(brands));
    }

    /**
     * Field list the first item query must send as its fl parameter, joined with '+' as in the
     * query string.
     */
    private static final String FIELDS = "MODEL_CD+SEX+BRAND_CD+BRAND_NAME+PRODUCT_NAME+PRODUCT_COLOR_NAME_TOP+SELLED_PRICE_TOP"
            + "+FIXED_PRICE_TOP+PRODUCT_IMG_PATH_TOP+PRODUCT_SKU+SALE_FLG+DISCOUNT_RATE+PRODUCT_EXP+SIZE_INFO_MB+CATEGORY_L_M_CD_NAME+SEX";

    /**
     * Reads Brand objects straight from the adapter, so rows scrolled off screen count too, unlike
     * text read from views.
     */
    private static List<String> brandNames(BrandListActivity brands) {
        List<String> names = new ArrayList<>();
        ListView list = (ListView) brands.findViewById(R.id.brand_list_view);
        for (int i = 0; i < adapter(list).getCount(); i++) {
            names.add(((Brand) adapter(list).getItem(i)).getBrandName());
        }
        return names;
    }

    private static int red(Context context) {
        return context.getResources().getColor(R.color.red);
    }

    /** Clicks the top screen's banners until one starts the given screen. */
    private static void clickBannerOpening(Splash top, Class<?> screen) {
        // The scroll view's single child holds the banners; child 1 of each banner is the view
        // that gets clicked.
        ViewGroup banners = (ViewGroup) ((ViewGroup) top.findViewById(R.id.banner_scroll_view)).getChildAt(0);
        for (int i = 0; i < banners.getChildCount(); i++) {
            ((ViewGroup) banners.getChildAt(i)).getChildAt(1).performClick();
            // Peek rather than pop, so a matching intent stays queued for the caller.
            IntentForResult started = shadowOf(top).peekNextStartedActivityForResult();
            if (started != null && started.intent.getComponent() != null
                    && started.intent.getComponent().getClassName().equals(screen.getName())) {
                return;
            }
            // A non-matching intent is popped so that the next peek sees only what the next banner
            // started.
            shadowOf(top).getNextStartedActivityForResult();
        }
        throw new AssertionError("no banner opens " + screen.getSimpleName());
    }

    private static TextView indexLetter(BrandListActivity brands, String letter) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text merely contains the letter, ignoring case,
        // so the exact comparison below keeps only the index entry itself.
        brands.getWindow().getDecorView().findViewsWithText(found, letter, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (((TextView) v).getText().toString().equals(letter)) {
                return (TextView) v;
            }
        }
        throw new AssertionError("no index letter " + letter);
    }

    /** The letter popup, a window of its own. */
    private static TextView indexPopup(BrandListActivity brands) {
        // The popup is added through the window manager rather than the activity's layout, so it
        // is looked up among that shadow's views and the first TextView there is taken.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(brands.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v instanceof TextView) {
                return (TextView) v;
            }
        }
        throw new AssertionError("no index popup");
    }

    private static void touch(View view) {
        View parent = (View) view.getParent();
        long now = SystemClock.uptimeMillis();
        // The point is the view's centre in its parent's coordinates, since getLeft and getTop are
        // relative to the parent, which receives the event.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getLeft() + view.getWidth() / 2f,
                view.getTop() + view.getHeight() / 2f, 0);
        parent.dispatchTouchEvent(down);
        Looping.settle();
    }

    @Test
    public void itemListLeftAndReopenedBeforeItsFirstSearchAnswersHoldsEachItemOnce() {
        SearchScreens app = SearchScreens.top(WOMEN);
        app.click(R.id.top_item_cell, LCategoryListActivity.class);
        MCategoryListActivity medium = app.tapRow(R.id.category_l_list, 0, MCategoryListActivity.class);
        // Row 0 starts the Tops item list; its intent is taken up by hand below so that the list's
        // lifecycle can be driven step by step.
        shadowOf((ListView) medium.findViewById(R.id.category_m_list_view)).performItemClick(0);
        // the searches are held back until the list has been left and opened again
        List<Runnable> held = new ArrayList<>();
        // From here on, AsyncTask work is collected into held instead of being run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<ItemListActivity> list =
                Robolectric.buildActivity(ItemListActivity.class, shadowOf(medium).getNextStartedActivity()).setup();
        // The list is left and opened again while its searches are still waiting.
        list.pause().stop().restart().resume();
        // The default executor is restored before the held searches run on the thread pool.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable search : held) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(search);
        }
        Looping.settle();
        assertEquals(TOPS_FOR_WOMEN, modelCds(SearchResultCache.getResult()));
        // The eleven tops fill 4 rows; a search result added twice would need 8.
        assertEquals(4, adapter((ListView) list.get().findViewById(R.id.item_list_view)).getCount());
    }
}
