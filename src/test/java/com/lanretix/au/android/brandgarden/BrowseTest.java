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

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.au.android.brandgarden.model.Brand;
import com.lanretix.au.android.brandgarden.utils.SearchResultCache;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Brands, sale brands, categories and the item list, each run from the top screen against the stand-in Solr. */
@RunWith(AppTestRunner.class)
public class BrowseTest {

    private static final int WOMEN = 1;

    @Test
    public void brandListSortsIndexesAndOpensTheBrandsItems() {
        SearchScreens app = SearchScreens.top(WOMEN);
        BrandListActivity brands = app.click(R.id.top_brand_cell, BrandListActivity.class);

        // women's and unisex brands with stock, A-Z, and the side index of their first letters
        assertEquals("ブランド一覧（A-Z順）", text(brands, R.id.brand_list_title));
        assertEquals(asList("Celeste", "Commonwear", "Fieldnote", "Fleurette", "Lumiere", "Petal"), brandNames(brands));
        TextView letterL = indexLetter(brands, "L");
        View index = (View) letterL.getParent().getParent();
        assertEquals(asList("C", "F", "L", "P"), texts((View) letterL.getParent()));

        // touching "L" on the side index shows the letter popup and moves the list to Lumiere
        touch(letterL);
        TextView popup = indexPopup(brands);
        assertEquals("L", popup.getText().toString());
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals(Color.RED, letterL.getCurrentTextColor());

        // sort by item count: counts shown, index hidden
        brands.findViewById(R.id.brand_btn_sort).performClick();
        shadowOf(dialog()).clickOnItem(1);
        Looping.settle();
        assertEquals("ブランド一覧（商品数順）", text(brands, R.id.brand_list_title));
        List<String> rows = texts(brands.findViewById(R.id.brand_list_view));
        assertEquals(asList("Commonwear", "(6)", "Fieldnote", "(6)", "Lumiere", "(5)", "Petal", "(5)", "Fleurette", "(4)", "Celeste", "(4)"), rows);
        assertEquals(View.GONE, index.getVisibility());

        // Lumiere opens the item list with Lumiere's searchable items
        ItemListActivity list = app.tapRow(R.id.brand_list_view, 2, ItemListActivity.class);
        assertEquals(" WOMENS/Lumiere", text(list, R.id.item_list_title));
        assertEquals(asList("9B2953", "9B2952", "9B2951", "9B2954"), modelCds(SearchResultCache.getResult()));
    }

    private static List<String> brandNames(BrandListActivity brands) {
        List<String> names = new ArrayList<>();
        ListView list = (ListView) brands.findViewById(R.id.brand_list_view);
        for (int i = 0; i < adapter(list).getCount(); i++) {
            names.add(((Brand) adapter(list).getItem(i)).getBrandName());
        }
        return names;
    }

    private static TextView indexLetter(BrandListActivity brands, String letter) {
        ArrayList<View> found = new ArrayList<>();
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
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getLeft() + view.getWidth() / 2f,
                view.getTop() + view.getHeight() / 2f, 0);
        parent.dispatchTouchEvent(down);
        Looping.settle();
    }
}
