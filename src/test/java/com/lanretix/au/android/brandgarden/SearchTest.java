/*
 * Drives the advanced search and my search screens from the top screen through SearchScreens,
 * which stacks each started activity and hands results back on leaving it, and checks both what
 * the screens show and the Solr request each search builds. The search conditions are static state
 * in SearchQueryUtil, shared by every screen and by the request tests; SearchScreens.top and the
 * clauses helper clear it first, so no test inherits another's conditions. Requests are checked
 * either by capturing the logged GET query through SolrRequests or by comparing getRequestURL
 * against WOMEN_Q and FIELDS. Most actions are followed by Looping.settle before anything is
 * asserted.
 */
package com.lanretix.au.android.brandgarden;

import static com.lanretix.au.android.brandgarden.SearchScreens.dialog;
import static com.lanretix.au.android.brandgarden.SearchScreens.modelCds;
import static com.lanretix.au.android.brandgarden.SearchScreens.text;
import static com.lanretix.au.android.brandgarden.SearchScreens.texts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ListView;

import com.lanretix.au.android.brandgarden.SearchScreens.SolrRequests;
import com.lanretix.au.android.brandgarden.api.BrandCategoryAPI;
import com.lanretix.au.android.brandgarden.api.MasterUpdaterAPI;
import com.lanretix.au.android.brandgarden.dao.BrandCategoryDao;
import com.lanretix.au.android.brandgarden.dao.BrandDao;
import com.lanretix.au.android.brandgarden.dao.CategoryLDao;
import com.lanretix.au.android.brandgarden.dao.CategoryMDao;
import com.lanretix.au.android.brandgarden.dao.QueryDao;
import com.lanretix.au.android.brandgarden.model.Brand;
import com.lanretix.au.android.brandgarden.model.BrandCategory;
import com.lanretix.au.android.brandgarden.model.CategoryL;
import com.lanretix.au.android.brandgarden.model.CategoryM;
import com.lanretix.au.android.brandgarden.model.Query;
import com.lanretix.au.android.brandgarden.utils.Defines;
import com.lanretix.au.android.brandgarden.utils.SearchQueryUtil;
import com.lanretix.au.android.brandgarden.utils.SearchResultCache;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Advanced search and my search, each run from the top screen against the stand-in Solr. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h900dp") // a screen tall enough for all eight rows of the advanced search

public class SearchTest {

    /**
     * The sex values stored under preference_user_info_sex by SearchScreens.top and passed to
     * setUserInfoSex; WOMEN puts SEX:1 and MEN SEX:2 in the query, each OR'd with SEX:3.
     */
    private static final int WOMEN = 1;
    private static final int MEN = 2;

    @Test
    public void advancedSearchBySexBrandCategoryBrandsPriceAndSortFindsExactlyTheMatchingItems() {
        // The user starts as men, so the radio click below must switch the stored sex to women for
        // the request to carry WOMEN_Q.
        SearchScreens app = SearchScreens.top(MEN);
        AdvancedSearchActivity search = app.click(R.id.top_advanced_search_cell, AdvancedSearchActivity.class);
        ListView rows = (ListView) search.findViewById(R.id.advanced_search_list_view);

        // women instead of men
        search.findViewById(R.id.radio_womens).performClick();
        // The radio click writes the sex through to ApplicationBean without a settle and before
        // any search runs.
        assertEquals(Integer.valueOf(WOMEN), ApplicationBean.getUserInfoSex());

        // brand category Elegant, from the dialog of categories fetched on first use
        shadowOf(rows).performItemClick(2);
        // Settle before dialog() so the categories dialog, shown after the fetch, is the latest
        // one.
        Looping.settle();
        AlertDialog categories = dialog();
        // Row 0 is Elegant, whose code 101 appears as BRAND_CATEGORY_CD:101 in the request checked
        // below.
        assertEquals("Elegant", ((BrandCategory) shadowOf(categories).getAdapter().getItem(0)).getBrandCategoryName());
        shadowOf(categories).clickOnItem(0);
        Looping.settle();

        // brands: the picker lists Elegant's women's brands; both are chosen
        AdvancedSearchBrandActivity brands = app.tapRow(R.id.advanced_search_list_view, 3, AdvancedSearchBrandActivity.class);
        // The first row is the no-choice row, so positions 1 and 2 are Celeste and Lumiere; the
        // second click adds to the brand list rather than replacing the first.
        assertEquals(asList("指定なし", "Celeste", "Lumiere"), texts(brands.findViewById(R.id.brand_list_view)));
        shadowOf((ListView) brands.findViewById(R.id.brand_list_view)).performItemClick(1);
        shadowOf((ListView) brands.findViewById(R.id.brand_list_view)).performItemClick(2);
        brands.findViewById(R.id.brand_list_decision).performClick();
        // back() hands the picker's result to the search screen, which restarts; rows is still the
        // same ListView found before leaving, now redrawn.
        search = app.back();
        assertTrue(texts(rows).contains("Celeste / Lumiere"));

        // price 10,001-20,000 and cheapest first
        viewWithText(search, "¥10,001〜¥20,000").performClick();
        viewWithText(search, "価格の安い順").performClick();

        // The recorder is attached only around the search, so queries().get(0) is the item list's
        // first request; closing it detaches the handler and resets the logger level.
        try (SolrRequests solr = new SolrRequests()) {
            ItemListActivity list = app.click(R.id.advanced_search_btn, ItemListActivity.class);
            // The title is the sex name after a leading space, then brand category and brands
            // joined by '/'.
            assertEquals(" WOMENS/Elegant/Celeste/Lumiere", text(list, R.id.item_list_title));
            assertEquals("価格の安い順", text(list, R.id.item_list_order));
            // SearchResultCache holds what the item list shows; cheapest first gives this exact
            // order.
            assertEquals(asList("9B2954", "9B2952", "9B2960"), modelCds(SearchResultCache.getResult()));
            // Celeste is 1425 and Lumiere 1203, so the OR group keeps the order of choosing; the
            // message argument prints the whole query on failure.
            assertTrue(solr.queries().get(0), solr.queries().get(0).startsWith(WOMEN_Q
                    + "+AND+BRAND_CATEGORY_CD:101+AND+(BRAND_CD:1425+OR+BRAND_CD:1203)+AND+SELLED_PRICE:[10001+TO+20000]&rows=99&"));
            assertTrue(solr.queries().get(0).contains("&sort=SELLED_PRICE_MIN+asc,MODEL_CD+desc&"));
        }
    }

    @Test
    public void advancedSearchByWordCategoriesAndSaleStatusFindsExactlyTheMatchingItems() {
        SearchScreens app = SearchScreens.top(WOMEN);
        AdvancedSearchActivity search = app.click(R.id.top_advanced_search_cell, AdvancedSearchActivity.class);
        ((EditText) search.findViewById(R.id.free_word_edit_text)).setText("Beige");

        // items: Tops, then its Knits and Tees
        AdvancedSearchCategoryLActivity large = app.tapRow(R.id.advanced_search_list_view, 4, AdvancedSearchCategoryLActivity.class);
        // Row 0 is the no-choice row, so position 1 below is Tops.
        assertEquals(asList("指定なし", "Tops", "Bottoms", "Outer", "Bags", "Shoes", "Dresses"),
                texts(large.findViewById(R.id.category_l_list)));
        // Tapping a large category opens its medium list; its first row repeats the large one, so
        // positions 1 and 2 are Knits (0102) and Tees (0103).
        AdvancedSearchCategoryMActivity medium = app.tapRow(R.id.category_l_list, 1, AdvancedSearchCategoryMActivity.class);
        assertEquals(asList("Tops", "Knits", "Tees", "Shirts"), texts(medium.findViewById(R.id.category_m_list_view)));
        ListView mediums = (ListView) medium.findViewById(R.id.category_m_list_view);
        shadowOf(mediums).performItemClick(1);
        shadowOf(mediums).performItemClick(2);
        // the rows reloaded (as after another screen), a chosen one still toggles off and on again
        app.awayAndBack();
        // Tees was chosen before the reload, so this click removes it and leaves Knits alone; the
        // next click adds it back.
        shadowOf(mediums).performItemClick(2);
        assertEquals(1, SearchQueryUtil.getMCategoryList().size());
        shadowOf(mediums).performItemClick(2);
        // Decision finishes the medium picker; the first back() shows the large picker finishing
        // too, so a second back() reaches the search screen.
        medium.findViewById(R.id.advanced_search_decision).performClick();
        app.back();
        assertTrue(large.isFinishing());
        search = app.back();
        // The category row joins the large name and then its mediums with '/'.
        assertTrue(texts(search.findViewById(R.id.advanced_search_list_view)).contains("Tops/Knits/Tees"));

        // on sale, best sellers first
        viewWithText(search, "セール").performClick();
        viewWithText(search, "売れ筋順").performClick();

        try (SolrRequests solr = new SolrRequests()) {
            ItemListActivity list = app.click(R.id.advanced_search_btn, ItemListActivity.class);
            // Title order is sex, word, large and medium categories, then sale status.
            assertEquals(" WOMENS/Beige/Tops/Knits/Tees/SALE", text(list, R.id.item_list_title));
            assertEquals("売れ筋順", text(list, R.id.item_list_order));
            assertEquals(asList("9B2957", "9B2970"), modelCds(SearchResultCache.getResult()));
            // CATEGORY_L_CD:01 appears once though both chosen mediums belong to it.
            assertTrue(solr.queries().get(0), solr.queries().get(0).startsWith(WOMEN_Q
                    + "+AND+SEARCH_WORD:Beige+AND+(CATEGORY_L_CD:01)+AND+(CATEGORY_M_CD:0102+OR+CATEGORY_M_CD:0103)+AND+SALE_FLG:1&rows=99&"));
            assertTrue(solr.queries().get(0).contains("&sort=SALES_ACCOUNTS+desc,MODEL_CD+desc&"));
        }
    }

    @Test
    public void advancedSearchClearEmptiesTheConditionsAndCancelClosesWithoutSearching() {
        SearchScreens app = SearchScreens.top(WOMEN);
        AdvancedSearchActivity search = app.click(R.id.top_advanced_search_cell, AdvancedSearchActivity.class);
        ((EditText) search.findViewById(R.id.free_word_edit_text)).setText("Knit");
        viewWithText(search, "セール").performClick();
        viewWithText(search, "¥5,001〜¥10,000").performClick();
        viewWithText(search, "価格の安い順").performClick();
        // The label form names the word and SALE, but the price range and sort add nothing to it.
        assertEquals(" WOMENS/Knit/SALE", SearchQueryUtil.getQuery().toString());

        search.findViewById(R.id.advanced_search_clear).performClick();
        Looping.settle();
        assertEquals("", ((EditText) search.findViewById(R.id.free_word_edit_text)).getText().toString());
        assertFalse(((CheckBox) viewWithText(search, "セール")).isChecked());
        assertFalse(((RadioButton) viewWithText(search, "¥5,001〜¥10,000")).isChecked());
        // Clear returns the sort to newest first, index 0 of the sort list.
        assertTrue(((RadioButton) viewWithText(search, "新着順")).isChecked());
        // Only the part from q= is compared, leaving out the Solr base URL; after clear it holds
        // just the women's part, rows, fields and the default sort.
        assertEquals(WOMEN_Q + "&rows=99&fl=" + FIELDS + "&sort=DISP_FROM_TIMESTAMP_FOR_SORT+desc,MODEL_CD+desc",
                SearchQueryUtil.getRequestURL().substring(SearchQueryUtil.getRequestURL().indexOf("q=")));

        // Cancel finishes the screen without starting the item list, so no started activity is
        // waiting.
        search.findViewById(R.id.advanced_search_cancel).performClick();
        assertTrue(search.isFinishing());
        assertNull(shadowOf(search).getNextStartedActivityForResult());
    }

    @Test
    public void atMostFiveBrandsAndFiveMediumCategoriesAreKept() {
        SearchScreens app = SearchScreens.top(WOMEN);
        app.click(R.id.top_advanced_search_cell, AdvancedSearchActivity.class);
        // Position 3 of the advanced search list is the brand row.
        AdvancedSearchBrandActivity picker = app.tapRow(R.id.advanced_search_list_view, 3, AdvancedSearchBrandActivity.class);
        ListView brands = (ListView) picker.findViewById(R.id.brand_list_view);
        // Rows 1 to 5 are the first five brands after the no-choice row, filling the list to its
        // limit of five.
        for (int row = 1; row <= 5; row++) {
            shadowOf(brands).performItemClick(row);
        }
        assertEquals(5, SearchQueryUtil.getBrandList().size());

        // a sixth brand is refused with a message; dropping one makes room again
        shadowOf(brands).performItemClick(6);
        // The refusal shows as a dialog titled with the five-brand limit.
        assertEquals("ブランドは5つまで選択できます", shadowOf(dialog()).getTitle().toString());
        assertEquals(5, SearchQueryUtil.getBrandList().size());
        // adapter() unwraps header and footer rows; the test relies on item 5 of the unwrapped
        // adapter being the brand at list position 6.
        assertFalse(SearchQueryUtil.getBrandList().contains(SearchScreens.adapter(brands).getItem(5)));
        // Position 1 toggles the first brand off, freeing a slot, so position 6 is accepted and
        // the count stays at five.
        shadowOf(brands).performItemClick(1);
        shadowOf(brands).performItemClick(6);
        assertTrue(SearchQueryUtil.getBrandList().contains(SearchScreens.adapter(brands).getItem(5)));
        assertEquals(5, SearchQueryUtil.getBrandList().size());

        // no large category of this catalogue has six medium ones, so the picker's rule is checked directly
        for (int i = 1; i <= 5; i++) {
            // categoryM builds 0101 to 0105 under large 01; each add returns true while fewer than
            // five are held.
            assertTrue(SearchQueryUtil.addCategoryM(categoryM("01", "010" + i)));
        }
        // A sixth medium, even under another large category, returns false and is not stored.
        assertFalse(SearchQueryUtil.addCategoryM(categoryM("02", "0201")));
        assertEquals(5, SearchQueryUtil.getMCategoryList().size());
    }

    @Test
    public void mySearchSavesFromTheListAndTheShakeViewListsNewestFirstAndRunsOnTap() {
        SearchScreens app = SearchScreens.top(WOMEN);
        app.click(R.id.top_brand_cell, BrandListActivity.class);

        // from the item list, under a name of the user's own
        ItemListActivity list = app.tapRow(R.id.brand_list_view, 4, ItemListActivity.class);
        list.findViewById(R.id.item_list_btn_mysearch).performClick();
        AlertDialog save = dialog();
        // The save dialog's view is the name field itself, prefilled with the query label.
        assertEquals("マイサーチに保存", shadowOf(save).getTitle().toString());
        EditText name = (EditText) shadowOf(save).getView();
        assertEquals(" WOMENS/Lumiere", name.getText().toString());
        name.setText("Lumiere");
        SearchScreens.press(save, AlertDialog.BUTTON_POSITIVE);
        // pressBack returns to the brand list, the screen below the item list.
        app.pressBack();

        // from the shake view, under the name offered
        ApplicationBean.getSharedPreferences().edit().putInt("preference_shake", 1).commit();
        // With preference_shake at 1, a brand row opens the shake view instead of the item list;
        // row 0 saves as Celeste, as the list below shows.
        ItemAnimationActivity shake = app.tapRow(R.id.brand_list_view, 0, ItemAnimationActivity.class);
        shake.findViewById(R.id.item_list_a_btn_mysearch).performClick();
        SearchScreens.press(dialog(), AlertDialog.BUTTON_POSITIVE);
        app.pressBack();
        // The flag lives in shared preferences, so it is reset to let later brand taps open the
        // item list again.
        ApplicationBean.getSharedPreferences().edit().putInt("preference_shake", 0).commit();

        MySearchActivity mine = app.click(R.id.brand_btn_mysearch, MySearchActivity.class);
        ListView saved = (ListView) mine.findViewById(R.id.my_search_list_view);
        // Newest first: the shake-view save came after the Lumiere one.
        assertEquals(asList(" WOMENS/Celeste", "Lumiere"), texts(saved));

        // a tap runs the saved search, which then comes first
        tap(saved.getChildAt(1).findViewById(R.id.my_search_checked_textview));
        ItemListActivity again = app.open(ItemListActivity.class);
        assertEquals(" WOMENS/Lumiere", text(again, R.id.item_list_title));
        // The saved search runs with the default newest-first sort, giving these four items.
        assertEquals(asList("9B2953", "9B2952", "9B2951", "9B2954"), modelCds(SearchResultCache.getResult()));
        app.pressBack();
        // The list comes back ordered by most recent use, so the search just run moves to the top.
        assertEquals(asList("Lumiere", " WOMENS/Celeste"), texts(saved));
    }

    @Test
    public void mySearchRenamesInEditModeAndDeletesTheCheckedOrAll() {
        QueryDao dao = new QueryDao(ApplicationBean.getAppContext());
        List<String> names = asList("A", "B", "C"); // saved a minute apart, A first
        for (int i = 0; i < names.size(); i++) {
            Query query = new Query();
            query.setUserInfoSex(WOMEN);
            query.setLabel(names.get(i));
            // The minute digit is i, giving 10:00, 10:01 and 10:02, so C is newest; one digit only
            // holds up to ten names.
            query.setUseAt("20120301 10:0" + i + ":00");
            dao.save(query);
        }
        // Saved before top() so the my search screen reads all three rows when it opens.
        SearchScreens app = SearchScreens.top(WOMEN);
        app.click(R.id.top_advanced_search_cell, AdvancedSearchActivity.class);
        // My search is reached here through the advanced search screen's button.
        MySearchActivity mine = app.click(R.id.advanced_search_btn_my_search, MySearchActivity.class);
        ListView saved = (ListView) mine.findViewById(R.id.my_search_list_view);
        assertEquals(asList("C", "B", "A"), texts(saved));

        // edit mode: a name opens the rename dialog; leaving edit mode stores the new name
        mine.findViewById(R.id.my_search_edit_btn).performClick();
        Looping.settle();
        // Row 1 is B; in edit mode, tapping the label opens the rename dialog instead of running
        // the search.
        tap(saved.getChildAt(1).findViewById(R.id.my_search_label_edit));
        AlertDialog rename = dialog();
        assertEquals("名前を変更", shadowOf(rename).getTitle().toString());
        // The rename dialog's view is a group whose first child is the name field.
        EditText name = (EditText) ((ViewGroup) shadowOf(rename).getView()).getChildAt(0);
        assertEquals("B", name.getText().toString());
        name.setText("Bee");
        SearchScreens.press(rename, AlertDialog.BUTTON_POSITIVE);
        // leaving the screen still in edit mode and coming back keeps the new name
        app.awayAndBack();
        // The list shows Bee after the reload while still in edit mode.
        assertEquals(asList("C", "Bee", "A"), texts(saved));
        mine.findViewById(R.id.my_search_edit_btn).performClick();
        Looping.settle();
        assertEquals(asList("C", "Bee", "A"), texts(saved));
        // findAll agrees, so the new name reached the database and not only the list.
        assertEquals(asList("C", "Bee", "A"), labels(dao.findAll()));

        // delete the checked one
        shadowOf(saved).performItemClick(2);
        mine.findViewById(R.id.my_search_delete).performClick();
        assertEquals("選択した条件を削除しますか？", shadowOf(dialog()).getTitle().toString());
        SearchScreens.press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // A, at position 2, was checked and removed; the rest keep their order.
        assertEquals(asList("C", "Bee"), texts(saved));

        // delete all
        mine.findViewById(R.id.my_search_delete_all).performClick();
        assertEquals("すべての条件を削除しますか？", shadowOf(dialog()).getTitle().toString());
        SearchScreens.press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // An empty table makes the screen show its no-saved-searches message.
        assertEquals(0, dao.findAll().size());
        assertTrue(texts(mine.getWindow().getDecorView()).contains("保存したマイサーチはありません"));
    }

    @Test
    public void requestCarriesEachConditionInItsPlace() {
        // No conditions add nothing after the women's part.
        assertEquals("", clauses(() -> { }));
        // Surrounding whitespace is trimmed and the inner tab becomes a single '+'.
        assertEquals("+AND+SEARCH_WORD:Wool+Coat", clauses(() -> SearchQueryUtil.setSearchWord(" Wool\tCoat ")));
        // Solr special characters get a backslash, then URL encoding: '-' becomes %5C-, '('
        // %5C%28, ')' %5C%29, and the space '+'.
        assertEquals("+AND+SEARCH_WORD:T%5C-Shirt+%5C%28S%5C%29", clauses(() -> SearchQueryUtil.setSearchWord("T-Shirt (S)")));
        assertEquals("+AND+BRAND_CATEGORY_CD:101", clauses(() -> SearchQueryUtil.setBrandCategoryCd(brandCategory("101"))));
        // A single brand is still wrapped in parentheses, as a one-term OR group.
        assertEquals("+AND+(BRAND_CD:1203)", clauses(() -> SearchQueryUtil.addBrand(brand(1203))));
        assertEquals("+AND+(BRAND_CD:1203+OR+BRAND_CD:1425)", clauses(() -> {
            SearchQueryUtil.addBrand(brand(1203));
            SearchQueryUtil.addBrand(brand(1425));
        }));
        assertEquals("+AND+(CATEGORY_L_CD:04)", clauses(() -> SearchQueryUtil.addCategoryL(categoryL("04"))));
        // a medium category brings its large one along
        assertEquals("+AND+(CATEGORY_L_CD:04+OR+CATEGORY_L_CD:01)+AND+(CATEGORY_M_CD:0102)", clauses(() -> {
            // Large 04 comes first as added; the medium then appends its large code 01.
            SearchQueryUtil.addCategoryL(categoryL("04"));
            SearchQueryUtil.addCategoryM(categoryM("01", "0102"));
        }));
        // Mediums of two large categories bring both large codes, in the order the mediums were
        // added.
        assertEquals("+AND+(CATEGORY_L_CD:01+OR+CATEGORY_L_CD:02)+AND+(CATEGORY_M_CD:0102+OR+CATEGORY_M_CD:0201)", clauses(() -> {
            SearchQueryUtil.addCategoryM(categoryM("01", "0102"));
            SearchQueryUtil.addCategoryM(categoryM("02", "0201"));
        }));
        // Sale status indexes 0 to 3 map to the NEW, SALE, ARRIVAL and RESERVE flags, written in
        // index order.
        assertEquals("+AND+NEW_FLG:1+AND+SALE_FLG:1+AND+ARRIVAL_FLG:1+AND+RESERVE_FLG:1", clauses(() -> {
            for (int status = 0; status < 4; status++) {
                SearchQueryUtil.addSaleStatusIndex(status);
            }
        }));
        // A discount rate becomes an open-ended lower bound.
        assertEquals("+AND+DISCOUNT_RATE:[30+TO+*]", clauses(() -> SearchQueryUtil.setDiscountRate(30)));
        // Price scope 0 has no lower bound and scope 3 no upper one.
        assertEquals("+AND+SELLED_PRICE:[*+TO+5000]", clauses(() -> SearchQueryUtil.setPriceScope(Query.getPriceScopeList().get(0))));
        assertEquals("+AND+SELLED_PRICE:[20001+TO+*]", clauses(() -> SearchQueryUtil.setPriceScope(Query.getPriceScopeList().get(3))));
        assertEquals("+AND+MODEL_CD:9B2951", clauses(() -> SearchQueryUtil.getQuery().setModelCd("9B2951")));

        // all together, in this order
        assertEquals("+AND+SEARCH_WORD:Coat+AND+BRAND_CATEGORY_CD:101+AND+(BRAND_CD:1203+OR+BRAND_CD:1425)"
                + "+AND+(CATEGORY_L_CD:04)+AND+(CATEGORY_M_CD:0402)+AND+SALE_FLG:1+AND+DISCOUNT_RATE:[30+TO+*]"
                + "+AND+SELLED_PRICE:[20001+TO+*]+AND+MODEL_CD:9B2953", clauses(() -> {
                    // Conditions are set in reverse of the expected order, so the clause order
                    // comes from the request builder, not from the calls.
                    SearchQueryUtil.getQuery().setModelCd("9B2953");
                    SearchQueryUtil.setPriceScope(Query.getPriceScopeList().get(3));
                    SearchQueryUtil.setDiscountRate(30);
                    SearchQueryUtil.addSaleStatusIndex(1);
                    SearchQueryUtil.addCategoryM(categoryM("04", "0402"));
                    SearchQueryUtil.addCategoryL(categoryL("04"));
                    SearchQueryUtil.addBrand(brand(1203));
                    SearchQueryUtil.addBrand(brand(1425));
                    SearchQueryUtil.setBrandCategoryCd(brandCategory("101"));
                    SearchQueryUtil.setSearchWord("Coat");
                }));

        // sex, and the sort keys by their place in the sort list
        SearchQueryUtil.clearAll();
        SearchQueryUtil.setUserInfoSex(MEN);
        // A men's search swaps in SEX:2, keeps SEX:3, and a fresh state uses sort index 0.
        assertEquals(Defines.getSolrUrl() + "q=(SEX:2+OR+SEX:3)+AND+SEARCH_LIMIT_FLG:0+AND+INVENTORY_EXIST_FLG:1&rows=99&fl=" + FIELDS
                + "&sort=DISP_FROM_TIMESTAMP_FOR_SORT+desc,MODEL_CD+desc", SearchQueryUtil.getRequestURL());
        // sorts[i] is the sort parameter expected after setSortIndex(i).
        String[] sorts = {"DISP_FROM_TIMESTAMP_FOR_SORT+desc,MODEL_CD+desc", "SALES_ACCOUNTS+desc,MODEL_CD+desc",
            "SELLED_PRICE_MIN+asc,MODEL_CD+desc", "MODEL_CD+desc"};
        // Only indexes 0 to 2 have a name, so index 3, model code alone, is checked for the URL
        // only.
        String[] names = {"新着順", "売れ筋順", "価格の安い順"};
        for (int sort = 0; sort < 4; sort++) {
            SearchQueryUtil.setSortIndex(sort);
            assertTrue(SearchQueryUtil.getRequestURL().endsWith("&fl=" + FIELDS + "&sort=" + sorts[sort]));
            if (sort < 3) {
                assertEquals(names[sort], SearchQueryUtil.getSelectedSortName());
            }
        }
    }

    @Test
    public void savedSearchComesBackFromTheDatabaseAsTheSameRequest() {
        // the masters the saved codes are looked up in, fetched as on the first run
        Context context = ApplicationBean.getAppContext();
        // Both fetches fill the master tables the DAO lookups below read; they run on the thread
        // pool, and settle is called before those lookups.
        new MasterUpdaterAPI(null, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // An empty delegate suffices, as only the stored categories are used.
        new BrandCategoryAPI(context, new BrandCategoryAPI.BrandCategoryAPIDelegate() {
            public void onSuccess() {
            }

            public void onFaild() {
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Looping.settle();

        SearchQueryUtil.clearAll();
        SearchQueryUtil.setUserInfoSex(WOMEN);
        SearchQueryUtil.setSearchWord("Wool Coat");
        // Lookups use sex '1', matching the women's search set above.
        SearchQueryUtil.setBrandCategoryCd(new BrandCategoryDao(context).findByCd("101"));
        SearchQueryUtil.addBrand(new BrandDao(context).findByCdAndSex("1203", "1"));
        SearchQueryUtil.addBrand(new BrandDao(context).findByCdAndSex("1425", "1"));
        SearchQueryUtil.addCategoryL(new CategoryLDao(context).findByCdAndSex("04", "1"));
        // Medium 0102 belongs to large 01, so the request gains CATEGORY_L_CD:01 after 04.
        SearchQueryUtil.addCategoryM(new CategoryMDao(context).findByCdAndSex("01", "0102", "1"));
        SearchQueryUtil.setPriceScope(Query.getPriceScopeList().get(2));
        // Indexes 1 and 3 give SALE_FLG and RESERVE_FLG.
        SearchQueryUtil.addSaleStatusIndex(1);
        SearchQueryUtil.addSaleStatusIndex(3);
        SearchQueryUtil.setDiscountRate(30);
        SearchQueryUtil.setSortIndex(2);
        String request = SearchQueryUtil.getRequestURL();
        assertTrue(request, request.contains("+AND+BRAND_CATEGORY_CD:101+AND+(BRAND_CD:1203+OR+BRAND_CD:1425)"
                + "+AND+(CATEGORY_L_CD:04+OR+CATEGORY_L_CD:01)+AND+(CATEGORY_M_CD:0102)+AND+SALE_FLG:1+AND+RESERVE_FLG:1"));

        QueryDao dao = new QueryDao(context);
        // The saved row gives back the same request URL, so the whole search round-trips through
        // the database.
        dao.save(SearchQueryUtil.getQuery());
        List<Query> saved = dao.findAll();
        assertEquals(1, saved.size());
        assertEquals(request, saved.get(0).getRequestURL());
        // Only Outer is named, though the request also holds large 01 from the medium; price,
        // discount and sort add nothing to the label.
        assertEquals(" WOMENS/Elegant/Wool Coat/Lumiere/Celeste/Outer/Knits/SALE/予約・先行受付", saved.get(0).getLabel());

        // saved again under its id (as after a rename), it stays one row
        saved.get(0).setLabel("Coats");
        // The row read back carries its id, so saving it updates that row instead of adding one.
        dao.save(saved.get(0));
        saved = dao.findAll();
        assertEquals(asList("Coats"), labels(saved));
        assertEquals(request, saved.get(0).getRequestURL());
    }

    /** The q clauses that the conditions set by the given code add after a women's search part. */
    private static String clauses(Runnable conditions) {
        // Clearing and setting women on each call keeps conditions from leaking between calls.
        SearchQueryUtil.clearAll();
        SearchQueryUtil.setUserInfoSex(WOMEN);
        conditions.run();
        String url = SearchQueryUtil.getRequestURL();
        String start = Defines.getSolrUrl() + WOMEN_Q;
        assertTrue(url, url.startsWith(start));
        assertTrue(url, url.endsWith("&rows=99&fl=" + FIELDS + "&sort=DISP_FROM_TIMESTAMP_FOR_SORT+desc,MODEL_CD+desc"));
        // The cut lies between WOMEN_Q and &rows=, so an empty string means no clause.
        return url.substring(start.length(), url.indexOf("&rows="));
    }

    /**
     * Bare model objects carrying only a code; the clauses above show that code is what reaches
     * the request.
     */
    private static Brand brand(int cd) {
        Brand brand = new Brand();
        brand.setBrandCd(cd);
        return brand;
    }

    private static BrandCategory brandCategory(String cd) {
        BrandCategory category = new BrandCategory();
        category.setBrandCategoryCd(cd);
        return category;
    }

    private static CategoryL categoryL(String cd) {
        CategoryL category = new CategoryL();
        category.setCategoryLCd(cd);
        return category;
    }

    /**
     * Labels in the order findAll returns them, newest first in the tests above.
     */
    private static List<String> labels(List<Query> queries) {
        List<String> out = new ArrayList<>();
        for (Query query : queries) {
            out.add(query.getLabel());
        }
        return out;
    }

    /** A finger down and up at the right end of a view. */
    private static void tap(View view) {
        // Down and up share one point; the 50 ms gap stays under the platform's long-press
        // timeout, and x two pixels in from the right edge hits the view's right end.
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() - 2;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Looping.settle();
    }

    /** The search part every request of a women's search starts with. */
    private static final String WOMEN_Q = "q=(SEX:1+OR+SEX:3)+AND+SEARCH_LIMIT_FLG:0+AND+INVENTORY_EXIST_FLG:1";

    /**
     * The fl list expected in every request; comparisons are exact, so it must match the app's
     * list character for character.
     */
    private static final String FIELDS = "MODEL_CD+SEX+BRAND_CD+BRAND_NAME+PRODUCT_NAME+PRODUCT_COLOR_NAME_TOP+SELLED_PRICE_TOP"
            + "+FIXED_PRICE_TOP+PRODUCT_IMG_PATH_TOP+PRODUCT_SKU+SALE_FLG+DISCOUNT_RATE+PRODUCT_EXP+SIZE_INFO_MB+CATEGORY_L_M_CD_NAME+SEX";

    private static CategoryM categoryM(String l, String m) {
        CategoryM category = new CategoryM();
        category.setCategoryLCd(l);
        category.setCategoryMCd(m);
        return category;
    }

    /**
     * findViewsWithText matches text that contains the search string, ignoring case, so requiring
     * exactly one match guards against a label that is part of another.
     */
    private static View viewWithText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(text, 1, found.size());
        return found.get(0);
    }
}
