/*
 * Walks the app's screens the way a user reaches them. launch stores preferences and builds
 * Splash; each later step clicks a view, a list row or a menu item, and open builds the activity
 * that the previous screen recorded as started, after checking its class. shown, text and rows
 * then check that headers, lists and footers are visible and carry the expected catalogue values.
 * Every build is followed by Looping.settle, so loading that is posted back to the main looper has
 * finished before the checks run.
 */
package com.lanretix.au.android.brandgarden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.au.android.brandgarden.model.UserInfo;
import com.lanretix.au.android.brandgarden.utils.SearchQueryUtil;
import com.lanretix.au.android.brandgarden.utils.SearchResultCache;
import com.lanretix.au.android.brandgarden.view.ItemListCell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

/**
 * Every screen opens from the screen or menu that starts it in the app, with its views in place
 * and the catalogue's data on them. Starts at the launcher (Splash) with a sex already chosen.
 */
@RunWith(AppTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() {
        // Both caches are cleared through static calls, so their state outlives each activity.
        // Clearing them before every test keeps titles and counts from depending on which test ran
        // first.
        SearchQueryUtil.clearAll();
        SearchResultCache.clear();
    }

    @Test
    public void brandListLeadsToItemDetailAndItsOtherImages() {
        Activity top = launch(UserInfo.SEX_WOMEN, UserInfo.SHAKE_FLG_OFF);
        // The ticker text is only there once launch has settled.
        assertEquals("Spring sale: up to 30% off selected items.", text(top, R.id.top_ticker_textview));

        top.findViewById(R.id.top_brand_cell).performClick();
        Activity brands = open(top, BrandListActivity.class);
        shown(brands, R.id.brand_list_header, R.id.brand_list_view, R.id.brand_list_footer);
        assertEquals(Arrays.asList("Celeste", "Commonwear", "Fieldnote", "Fleurette", "Lumiere", "Petal"),
                rows(brands, R.id.brand_name));

        // Row 4 of the alphabetical brand list is Lumiere, which gives the " WOMENS/Lumiere" title
        // and the count of 4 on the item list.
        tapRow(brands, 4);
        Activity list = open(brands, ItemListActivity.class);
        shown(list, R.id.item_list_header, R.id.item_list_view, R.id.item_list_footer);
        assertEquals(" WOMENS/Lumiere", text(list, R.id.item_list_title));
        assertEquals("4件", text(list, R.id.item_list_count));

        // The first ItemListCell found depth-first is the top row. Its left image is item position
        // 0, and the intent must carry that position together with the affiliate id sapp10002.
        find(list.getWindow().getDecorView(), ItemListCell.class).getLeftImageView().performClick();
        Intent toDetail = shadowOf(list).peekNextStartedActivity();
        assertEquals(0, toDetail.getIntExtra("item_list_position", -1));
        assertEquals("sapp10002", toDetail.getStringExtra("AFFID_KEY"));
        Activity detail = open(list, ItemDetailActivity.class);
        shown(detail, R.id.item_detail_header, R.id.item_detail_content, R.id.detail_btn_info,
                R.id.detail_btn_buy, R.id.item_detail_favorite);
        // newest Lumiere item first
        assertEquals("Lumiere", text(detail, R.id.item_detail_header_brand_name));
        assertEquals("Wool Chester Coat", text(detail, R.id.item_detail_header_product_name));

        detail.findViewById(R.id.detail_btn_info).performClick();
        // Settles after the info tap so the info content is in place before the other-pictures
        // view is clicked.
        Looping.settle();
        detail.findViewById(R.id.item_info_other_pic).performClick();
        Activity images = open(detail, OtherImageActivity.class);
        shown(images, R.id.other_image_header, R.id.other_image_list_view, R.id.other_image_footer);
        assertEquals("Wool Chester Coat", text(images, R.id.other_image_product_name));

        // First row of the image list; find returns the first ImageView inside it.
        ViewGroup firstRow = (ViewGroup) ((ListView) images.findViewById(R.id.other_image_list_view)).getChildAt(0);
        find(firstRow, android.widget.ImageView.class).performClick();
        Activity expansion = open(images, OtherImageExpansionActivity.class);
        shown(expansion, R.id.other_image_ex_header, R.id.other_image_ex_content, R.id.other_image_ex_footer);
    }

    @Test
    public void categoryListsLeadToTheShakeView() {
        // Shake mode ON is stored here; it decides which screen a category result opens in.
        Activity top = launch(UserInfo.SEX_MEN, UserInfo.SHAKE_FLG_ON);
        top.findViewById(R.id.top_item_cell).performClick();
        Activity lList = open(top, LCategoryListActivity.class);
        shown(lList, R.id.category_l_header, R.id.category_l_list, R.id.category_l_footer);
        // Large category rows read as "Name  ( n )". In the medium list, the first row, "Tops (9)
        // ", uses another format and is checked exactly as shown.
        assertEquals(Arrays.asList("Tops  ( 9 )", "Outer  ( 6 )", "Bottoms  ( 4 )", "Bags  ( 4 )", "Shoes  ( 4 )"),
                rows(lList, R.id.category_name));

        tapRow(lList, 0);
        Activity mList = open(lList, MCategoryListActivity.class);
        shown(mList, R.id.category_m_header, R.id.category_m_list_view, R.id.category_m_footer);
        assertEquals("Tops", text(mList, R.id.category_m_title_name));
        assertEquals(Arrays.asList("Tops (9) ", "Tees   ( 4 )", "Shirts   ( 3 )", "Knits   ( 2 )"),
                rows(mList, R.id.category_name));

        // shake ON: the result opens as the shake view
        tapRow(mList, 1);
        Activity shake = open(mList, ItemAnimationActivity.class);
        shown(shake, R.id.item_list_animation_header, R.id.item_list_animation_content,
                R.id.item_list_animation_footer);
        assertEquals(" MENS/Tops/Tees", text(shake, R.id.item_list_ani_title));
        assertEquals("4件", text(shake, R.id.item_list_ani_count));
    }

    @Test
    public void advancedSearchOpensItsPickersAndMySearch() {
        Activity top = launch(UserInfo.SEX_MEN, UserInfo.SHAKE_FLG_OFF);
        top.findViewById(R.id.top_advanced_search_cell).performClick();
        Activity search = open(top, AdvancedSearchActivity.class);
        shown(search, R.id.advanced_search_header, R.id.advanced_search_list_view, R.id.advanced_search_footer);

        // Rows 3 and 4 of the search list open the brand picker and the large category picker.
        // Each open takes the intent it builds from, so the search activity can start the next
        // picker.
        tapRow(search, 3);
        Activity brands = open(search, AdvancedSearchBrandActivity.class);
        shown(brands, R.id.brand_list_decision, R.id.brand_list_view);
        // Each picker's first row is 指定なし, placed ahead of the values.
        assertEquals(Arrays.asList("指定なし", "Commonwear", "Fieldnote", "Harborline", "Ironwood", "Northgate"),
                rows(brands, R.id.brand_name));

        tapRow(search, 4);
        Activity lPicker = open(search, AdvancedSearchCategoryLActivity.class);
        shown(lPicker, R.id.category_l_decision, R.id.category_l_list);
        assertEquals(Arrays.asList("指定なし", "Tops", "Outer", "Bottoms", "Bags", "Shoes"),
                rows(lPicker, R.id.category_name));

        // Row 1 of the large picker is Tops, so the medium picker lists Tops and its
        // subcategories.
        tapRow(lPicker, 1);
        Activity mPicker = open(lPicker, AdvancedSearchCategoryMActivity.class);
        shown(mPicker, R.id.advanced_search_decision, R.id.category_m_list_view);
        assertEquals(Arrays.asList("Tops", "Tees", "Shirts", "Knits"), rows(mPicker, R.id.category_name));

        search.findViewById(R.id.advanced_search_btn_my_search).performClick();
        Activity mySearch = open(search, MySearchActivity.class);
        shown(mySearch, R.id.my_search_header, R.id.my_search_list_view, R.id.my_search_footer);
    }

    @Test
    public void topCellsAndMenuOpenFavoritesNewsSaleBrandsAndSettings() {
        Activity top = launch(UserInfo.SEX_WOMEN, UserInfo.SHAKE_FLG_OFF);
        top.findViewById(R.id.top_favorite_cell).performClick();
        Activity favorites = open(top, FavoriteActivity.class);
        // No favorites are stored, so the not-found view shows and the title count is 0.
        shown(favorites, R.id.favorite_list_header, R.id.favorite_not_found, R.id.favorite_list_footer);
        assertEquals("お気に入り（0件）", text(favorites, R.id.favorite_title));

        top.findViewById(R.id.top_news_cell).performClick();
        Activity news = open(top, LandingPageActivity.class);
        WebView page = (WebView) news.findViewById(R.id.landing_page_view);
        assertTrue(page.isShown());
        assertEquals("http://lp.example/r/sappnewsw", shadowOf(page).getLastLoadedUrl());

        // a link of the news page
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "brandgarden://saleBrandList");
        Activity saleBrands = open(news, SaleBrandListActivity.class);
        shown(saleBrands, R.id.brand_list_header, R.id.brand_list_view, R.id.sale_icon);
        assertEquals("セールブランド（A-Z順）", text(saleBrands, R.id.brand_list_title));
        assertEquals(Arrays.asList("Commonwear", "Fieldnote", "Fleurette", "Lumiere"), rows(saleBrands, R.id.brand_name));

        // sale results: Lumiere's two sale items; their detail gets the sale affiliate id
        tapRow(saleBrands, 3);
        Activity saleList = open(saleBrands, ItemListActivity.class);
        assertEquals("2件", text(saleList, R.id.item_list_count));
        find(saleList.getWindow().getDecorView(), ItemListCell.class).getLeftImageView().performClick();
        // The detail is not built; the test only checks that a sale result passes sappssrch as its
        // affiliate id, not the sapp10002 used for ordinary lists.
        assertEquals("sappssrch", shadowOf(saleList).getNextStartedActivity().getStringExtra("AFFID_KEY"));

        // A RoboMenu is filled by onCreateOptionsMenu, and its settings item is passed straight to
        // onOptionsItemSelected.
        Menu menu = new RoboMenu(top);
        top.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.menu_reload));
        top.onOptionsItemSelected(menu.findItem(R.id.menu_settings));
        Activity settings = open(top, SettingActivity.class);
        shown(settings, R.id.setting_header, R.id.setting_list);
        // The settings values include the label for the women's sex chosen at launch.
        assertTrue(rows(settings, R.id.setting_menu_value).contains("レディース"));

        // Row 8 of settings opens the help page in WebViewActivity, with an affiliate parameter in
        // its URL.
        tapRow(settings, 8);
        Activity help = open(settings, WebViewActivity.class);
        WebView helpPage = (WebView) help.findViewById(R.id.web_view);
        assertTrue(helpPage.isShown());
        assertEquals("http://info.example/apphelpa01?affid3=sapp10003", shadowOf(helpPage).getLastLoadedUrl());
    }

    /** The launcher with a sex chosen and the push question answered (no first-run dialogs). */
    private static Activity launch(Integer sex, Integer shake) {
        // Sex, push mode OFF and shake mode are committed before Splash is built, so it starts in
        // the requested mode.
        ApplicationBean.getSharedPreferences().edit().putInt("preference_user_info_sex", sex)
                .putInt("preference_c2dm", UserInfo.PUSH_C2DM_FLG_OFF).putInt("preference_shake", shake).commit();
        Activity top = Robolectric.buildActivity(Splash.class).setup().get();
        Looping.settle();
        shown(top, R.id.top_header, R.id.top_coverflow, R.id.banner_scroll_view, R.id.top_item_cell,
                R.id.top_brand_cell, R.id.top_advanced_search_cell, R.id.top_favorite_cell, R.id.top_news_cell);
        return top;
    }

    /** Builds the activity that `from` started last, as Android would, after checking its class. */
    private static <T extends Activity> T open(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent it returns, so a later open from the same
        // activity sees the next start. A null means the click started nothing.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Built from the recorded intent so its extras reach the new activity.
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        Looping.settle();
        return activity;
    }

    private static void tapRow(Activity activity, int position) {
        ListView list = ((BaseListViewActivity<?>) activity).getListView();
        // The adapter position is turned into a child index by subtracting the first visible
        // position, so only rows on screen yield a real view.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private static void shown(Activity activity, int... ids) {
        for (int id : ids) {
            View view = activity.findViewById(id);
            // The id's resource name labels the failure when the view is missing or hidden.
            String name = activity.getResources().getResourceEntryName(id);
            assertNotNull(name, view);
            assertTrue(name + " not shown", view.isShown());
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Texts of the views with this id in the rows on screen. */
    private static List<String> rows(Activity activity, int textId) {
        ListView list = ((BaseListViewActivity<?>) activity).getListView();
        List<String> texts = new ArrayList<String>();
        // Only the rows currently laid out are read. Rows where the view is missing or hidden are
        // skipped, which keeps rows without the text out of the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(textId);
            if (view != null && view.isShown()) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth-first search in pre-order: returns the first view of the given type, or null if
        // there is none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
