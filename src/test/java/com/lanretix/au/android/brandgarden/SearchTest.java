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
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ListView;

import com.lanretix.au.android.brandgarden.SearchScreens.SolrRequests;
import com.lanretix.au.android.brandgarden.model.BrandCategory;
import com.lanretix.au.android.brandgarden.model.CategoryM;
import com.lanretix.au.android.brandgarden.utils.SearchQueryUtil;
import com.lanretix.au.android.brandgarden.utils.SearchResultCache;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Advanced search and my search, each run from the top screen against the stand-in Solr. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h900dp")
public class SearchTest {

    private static final int WOMEN = 1;

    @After
    public void forgetSettings() {
        SearchScreens.forgetSettings();
    }
    private static final int MEN = 2;

    @Test
    public void advancedSearchBySexBrandCategoryBrandsPriceAndSortFindsExactlyTheMatchingItems() {
        SearchScreens app = SearchScreens.top(MEN);
        AdvancedSearchActivity search = app.click(R.id.top_advanced_search_cell, AdvancedSearchActivity.class);
        ListView rows = (ListView) search.findViewById(R.id.advanced_search_list_view);

        // women instead of men
        search.findViewById(R.id.radio_womens).performClick();
        assertEquals(Integer.valueOf(WOMEN), ApplicationBean.getUserInfoSex());

        // brand category Elegant, from the dialog of categories fetched on first use
        shadowOf(rows).performItemClick(2);
        Looping.settle();
        AlertDialog categories = dialog();
        assertEquals("Elegant", ((BrandCategory) shadowOf(categories).getAdapter().getItem(0)).getBrandCategoryName());
        shadowOf(categories).clickOnItem(0);
        Looping.settle();

        // brands: the picker lists Elegant's women's brands; both are chosen
        AdvancedSearchBrandActivity brands = app.tapRow(R.id.advanced_search_list_view, 3, AdvancedSearchBrandActivity.class);
        assertEquals(asList("指定なし", "Celeste", "Lumiere"), texts(brands.findViewById(R.id.brand_list_view)));
        shadowOf((ListView) brands.findViewById(R.id.brand_list_view)).performItemClick(1);
        shadowOf((ListView) brands.findViewById(R.id.brand_list_view)).performItemClick(2);
        brands.findViewById(R.id.brand_list_decision).performClick();
        search = app.back();
        assertTrue(texts(rows).contains("Celeste / Lumiere"));

        // price 10,001-20,000 and cheapest first
        viewWithText(search, "¥10,001〜¥20,000").performClick();
        viewWithText(search, "価格の安い順").performClick();

        try (SolrRequests solr = new SolrRequests()) {
            ItemListActivity list = app.click(R.id.advanced_search_btn, ItemListActivity.class);
            assertEquals(" WOMENS/Elegant/Celeste/Lumiere", text(list, R.id.item_list_title));
            assertEquals("価格の安い順", text(list, R.id.item_list_order));
            assertEquals(asList("9B2954", "9B2952", "9B2960"), modelCds(SearchResultCache.getResult()));
            assertTrue(solr.queries().get(0), solr.queries().get(0).startsWith(WOMEN_Q
                    + "+AND+BRAND_CATEGORY_CD:101+AND+(BRAND_CD:1425+OR+BRAND_CD:1203)+SELLED_PRICE:[10001+TO+20000]&rows=99&"));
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
        assertEquals(asList("指定なし", "Tops", "Bottoms", "Outer", "Bags", "Shoes", "Dresses"),
                texts(large.findViewById(R.id.category_l_list)));
        AdvancedSearchCategoryMActivity medium = app.tapRow(R.id.category_l_list, 1, AdvancedSearchCategoryMActivity.class);
        assertEquals(asList("Tops", "Knits", "Tees", "Shirts"), texts(medium.findViewById(R.id.category_m_list_view)));
        shadowOf((ListView) medium.findViewById(R.id.category_m_list_view)).performItemClick(1);
        shadowOf((ListView) medium.findViewById(R.id.category_m_list_view)).performItemClick(2);
        medium.findViewById(R.id.advanced_search_decision).performClick();
        app.back();
        assertTrue(large.isFinishing());
        search = app.back();
        assertTrue(texts(search.findViewById(R.id.advanced_search_list_view)).contains("Tops/Knits/Tees"));

        // on sale, best sellers first
        viewWithText(search, "セール").performClick();
        viewWithText(search, "売れ筋順").performClick();

        try (SolrRequests solr = new SolrRequests()) {
            ItemListActivity list = app.click(R.id.advanced_search_btn, ItemListActivity.class);
            assertEquals(" WOMENS/Beige/Tops/Knits/Tees/SALE", text(list, R.id.item_list_title));
            assertEquals("売れ筋順", text(list, R.id.item_list_order));
            assertEquals(asList("9B2957", "9B2970"), modelCds(SearchResultCache.getResult()));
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
        assertEquals(" WOMENS/Knit/SALE", SearchQueryUtil.getQuery().toString());

        search.findViewById(R.id.advanced_search_clear).performClick();
        Looping.settle();
        assertEquals("", ((EditText) search.findViewById(R.id.free_word_edit_text)).getText().toString());
        assertFalse(((CheckBox) viewWithText(search, "セール")).isChecked());
        assertFalse(((RadioButton) viewWithText(search, "¥5,001〜¥10,000")).isChecked());
        assertTrue(((RadioButton) viewWithText(search, "新着順")).isChecked());
        assertEquals(WOMEN_Q + "&rows=99&fl=" + FIELDS + "&sort=DISP_FROM_TIMESTAMP_FOR_SORT+desc,MODEL_CD+desc",
                SearchQueryUtil.getRequestURL().substring(SearchQueryUtil.getRequestURL().indexOf("q=")));

        search.findViewById(R.id.advanced_search_cancel).performClick();
        assertTrue(search.isFinishing());
        assertNull(shadowOf(search).getNextStartedActivityForResult());
    }

    @Test
    public void atMostFiveBrandsAndFiveMediumCategoriesAreKept() {
        SearchScreens app = SearchScreens.top(WOMEN);
        app.click(R.id.top_advanced_search_cell, AdvancedSearchActivity.class);
        AdvancedSearchBrandActivity picker = app.tapRow(R.id.advanced_search_list_view, 3, AdvancedSearchBrandActivity.class);
        ListView brands = (ListView) picker.findViewById(R.id.brand_list_view);
        for (int row = 1; row <= 5; row++) {
            shadowOf(brands).performItemClick(row);
        }
        assertEquals(5, SearchQueryUtil.getBrandList().size());

        // a sixth brand is refused with a message; dropping one makes room again
        shadowOf(brands).performItemClick(6);
        assertEquals("ブランドは5つまで選択できます", shadowOf(dialog()).getTitle().toString());
        assertEquals(5, SearchQueryUtil.getBrandList().size());
        assertFalse(SearchQueryUtil.getBrandList().contains(SearchScreens.adapter(brands).getItem(5)));
        shadowOf(brands).performItemClick(1);
        shadowOf(brands).performItemClick(6);
        assertTrue(SearchQueryUtil.getBrandList().contains(SearchScreens.adapter(brands).getItem(5)));
        assertEquals(5, SearchQueryUtil.getBrandList().size());

        // no large category of this catalogue has six medium ones, so the picker's rule is checked directly
        for (int i = 1; i <= 5; i++) {
            assertTrue(SearchQueryUtil.addCategoryM(categoryM("01", "010" + i)));
        }
        assertFalse(SearchQueryUtil.addCategoryM(categoryM("02", "0201")));
        assertEquals(5, SearchQueryUtil.getMCategoryList().size());
    }

    /** The search part every request of a women's search starts with. */
    private static final String WOMEN_Q = "q=(SEX:1+OR+SEX:3)+AND+SEARCH_LIMIT_FLG:0+AND+INVENTORY_EXIST_FLG:1";

    private static final String FIELDS = "MODEL_CD+SEX+BRAND_CD+BRAND_NAME+PRODUCT_NAME+PRODUCT_COLOR_NAME_TOP+SELLED_PRICE_TOP"
            + "+FIXED_PRICE_TOP+PRODUCT_IMG_PATH_TOP+PRODUCT_SKU+SALE_FLG+DISCOUNT_RATE+PRODUCT_EXP+SIZE_INFO_MB+CATEGORY_L_M_CD_NAME+SEX";

    private static CategoryM categoryM(String l, String m) {
        CategoryM category = new CategoryM();
        category.setCategoryLCd(l);
        category.setCategoryMCd(m);
        return category;
    }

    private static View viewWithText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(text, 1, found.size());
        return found.get(0);
    }
}
