/*
 * Robolectric tests drive the item detail screen and the screens it leads to, reaching each one
 * the way the app does: a cell tapped in a search result list, a ranking cover flow item or news
 * line on the splash screen, or a bare model code in the intent. The helpers build each activity
 * with Robolectric and settle the looper so loads can post back before any assertion. The intent
 * one screen starts is read from its shadow and passed to the next screen's builder. setUp resets
 * preferences, the shared search query and the cached result list before every test, so the tests
 * can run in any order. Assertions check rendered TextViews, view visibility, started intents, the
 * stored session and the favorites database.
 */
package com.lanretix.au.android.brandgarden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanretix.au.android.brandgarden.dao.DatabaseOpenHelper;
import com.lanretix.au.android.brandgarden.dao.FavoriteDao;
import com.lanretix.au.android.brandgarden.facebook.Session;
import com.lanretix.au.android.brandgarden.model.GenericValue;
import com.lanretix.au.android.brandgarden.model.Item;
import com.lanretix.au.android.brandgarden.model.ProductSku;
import com.lanretix.au.android.brandgarden.utils.SearchQueryUtil;
import com.lanretix.au.android.brandgarden.utils.SearchResultCache;
import com.lanretix.au.android.brandgarden.view.GalleryCustom;
import com.lanretix.au.android.brandgarden.view.ItemDetailAdapter;
import com.lanretix.au.android.brandgarden.view.VerticalGallery;
import com.solvania.pusher.PusherNotificationIntentService;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Item detail, tweets, Facebook like and other images, each opened from where the app opens it. */
@RunWith(AppTestRunner.class)
public class ItemDetailTest {

    /** The women's ranking of the catalogue (SALES_ACCOUNTS desc, ranking-excluded tags left out). */
    static final String[] WOMENS_RANKING = {"Tapered Pants", "Chain Shoulder Bag", "Pocket Sweat",
            "Tweed Jacket", "Plain Tee", "Cable Knit Cardigan", "Flannel Shirt", "Short Boots",
            "Mountain Parka"};

    /**
     * Runs women() before every test so each one starts from the same user with an empty query and
     * result cache; a test that needs a search sets it up itself.
     */
    @Before
    public void setUp() {
        women();
    }

    /** A woman who has answered the first-run questions; no search or result kept. */
    static void women() {
        // a missing image file decodes to nothing, as on a device (Robolectric makes one up)
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Sex 1 selects the women's catalogue that WOMENS_RANKING lists, and the c2dm and shake
        // preferences are pinned to 0 so they cannot differ between tests; commit() writes
        // synchronously, so the values are in place before any activity reads them.
        ApplicationBean.getSharedPreferences().edit().putInt("preference_user_info_sex", 1)
                .putInt("preference_c2dm", 0).putInt("preference_shake", 0).commit();
        // Both the query and the cached results are shared state; the detail screens read items
        // from SearchResultCache (expandedImageMissingOnTheImageServer edits it directly), so
        // anything an earlier test left there would change what they show.
        SearchQueryUtil.clearAll();
        SearchResultCache.clear();
    }

    @Test
    public void detailFromItemList() {
        // A search for the brand word fills the list, and column 1 of row 0 is the middle of its
        // three items, which the detail screen shows as Pleated Midi Dress.
        ItemListActivity list = itemList("Lumiere");
        // row 0 holds 9B2953, 9B2952, 9B2951 (newest first)
        Activity detail = start(ItemDetailActivity.class, tapCell(list, 0, 1));
        assertEquals("Lumiere", text(detail, R.id.item_detail_header_brand_name));
        assertEquals("Pleated Midi Dress", text(detail, R.id.item_detail_header_product_name));
        assertEquals("¥20,412", text(detail, R.id.item_detail_header_product_price));
        assertEquals(View.GONE, detail.findViewById(R.id.item_detail_header_product_sale_price).getVisibility());
        assertEquals("Navy", text(detail, R.id.item_detail_header_product_color_name_top));
        // The content area's first child is the horizontal Gallery of item pages; the selected
        // view is the current item's page, and the test expects two children on it, matching the
        // two colours Navy and Beige listed further down.
        Gallery gallery = (Gallery) ((ViewGroup) detail.findViewById(R.id.item_detail_content)).getChildAt(0);
        assertEquals(2, ((ViewGroup) gallery.getSelectedView()).getChildCount());

        // An upward drag of 200 px on the page moves the vertical colour gallery to the next
        // colour, so the header's colour name switches from Navy to Beige.
        drag(gallery, 160, 250, 160, 50);
        assertEquals("Beige", text(detail, R.id.item_detail_header_product_color_name_top));

        // The info button opens the info panel here, and the second click further down closes it
        // again before the gallery is dragged sideways.
        detail.findViewById(R.id.detail_btn_info).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.item_info_view).getVisibility());
        assertEquals("S: length 56cm\nM: length 60cm\nL: length 64cm", text(detail, R.id.item_info_size_content));
        // There is one stock line per SKU, written as colour/size/availability with a trailing
        // newline; Beige L is the only SKU marked out of stock (在庫なし), and every other SKU is in
        // stock (在庫あり).
        assertEquals("Navy/S/在庫あり\nNavy/M/在庫あり\nNavy/L/在庫あり\nBeige/S/在庫あり\nBeige/M/在庫あり\nBeige/L/在庫なし\n",
                text(detail, R.id.item_info_color));
        assertEquals("Pleated Midi Dress by Lumiere. Dresses in Navy, Beige. Sample item of the stand-in catalogue.",
                text(detail, R.id.item_info_ex));
        detail.findViewById(R.id.detail_btn_info).performClick();

        // A leftward drag of 220 px moves to the next page, the older item 9B2951 (its model code
        // appears in the buy URL below), which is on sale.
        drag(gallery, 250, 150, 30, 150);
        assertEquals("Lace Collar Blouse", text(detail, R.id.item_detail_header_product_name));
        assertEquals("¥7,452", text(detail, R.id.item_detail_header_product_price));
        // The sale line is the sale price followed by the discount in brackets: 5,292 against
        // 7,452 is a ratio of about 0.71, so it shows 29% off.
        assertEquals("¥5,292(29%OFF)", text(detail, R.id.item_detail_header_product_sale_price));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.item_detail_header_product_sale_price).getVisibility());

        detail.findViewById(R.id.detail_btn_buy).performClick();
        Intent browser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The buy link must hold the model code of the item now shown, the default affiliate id
        // and an empty ptp, followed by a ptu made of base64 characters; (?s) and the trailing \s*
        // accept whitespace such as a line break after the encoded value.
        assertTrue(browser.getDataString(), browser.getDataString()
                .matches("(?s)http://shop\\.example/item\\?model_cd=9B2951&affid=sapp10002&ptp=&ptu=[A-Za-z0-9+/=]+\\s*"));

        // Back must finish the detail screen with ItemDetailActivity.RESULT_CODE, which is the
        // result its caller receives.
        detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ItemDetailActivity.RESULT_CODE, shadowOf(detail).getResultCode());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void detailFromRankingAndNews() {
        // splash() settles the looper longer than start() does, so that the ranking gallery and
        // the news lines are filled before they are read.
        Activity splash = splash();
        Gallery ranking = (Gallery) splash.findViewById(R.id.top_coverflow);
        // Position and id 3 pick the fourth ranked item, so the detail screen must show
        // WOMENS_RANKING[3].
        ranking.performItemClick(null, 3, 3);
        Activity detail = start(ItemDetailActivity.class, shadowOf(splash).getNextStartedActivity());
        assertEquals(WOMENS_RANKING[3], text(detail, R.id.item_detail_header_product_name));

        // the news line "... back in stock #9B2951#": the item is fetched by its model code
        Intent intent = tapNews(splash, "Lumiere Lace Collar Blouse is back in stock ");
        // The news intent carries only the model code under MODEL_KEY, so the header values below
        // come from the detail screen's own lookup and not from a list tap.
        assertEquals("9B2951", intent.getStringExtra(ItemDetailActivity.MODEL_KEY));
        detail = start(ItemDetailActivity.class, intent);
        assertEquals("Lumiere", text(detail, R.id.item_detail_header_brand_name));
        assertEquals("Lace Collar Blouse", text(detail, R.id.item_detail_header_product_name));
        assertEquals("White", text(detail, R.id.item_detail_header_product_color_name_top));
        assertEquals("¥5,292(29%OFF)", text(detail, R.id.item_detail_header_product_sale_price));
    }

    @Test
    public void buyUrlCarriesAffiliateIdAndLastPushBeacon() {
        // a tap on a Pusher notification stores its push id
        Intent push = new Intent().putExtra("push_id", "4711");
        // Running the intent service's handler directly records push id 4711, and the buy URL
        // below must carry that id as ptp.
        Robolectric.buildIntentService(PusherNotificationIntentService.class, push).create().handleIntent();
        // a sale search gives its own affiliate id
        SearchQueryUtil.setUserInfoSex(1);
        // Sale status index 1 turns the query into a sale search, and with it the expected affid
        // changes from sapp10002 to sappssrch.
        SearchQueryUtil.addSaleStatusIndex(1);
        ItemListActivity list = itemList("Lumiere");
        // Column 0 of row 0 is the newest item, 9B2953, whose code must appear in the buy URL.
        Activity detail = start(ItemDetailActivity.class, tapCell(list, 0, 0));
        assertEquals("Wool Chester Coat", text(detail, R.id.item_detail_header_product_name));
        detail.findViewById(R.id.detail_btn_buy).performClick();
        String url = shadowOf(detail).getNextStartedActivity().getDataString();
        assertTrue(url, url.matches("(?s)http://shop\\.example/item\\?model_cd=9B2953&affid=sappssrch&ptp=4711&ptu=[A-Za-z0-9+/=]+\\s*"));
    }

    @Test
    public void tweetsOrStoredComments() {
        Activity splash = splash();
        Activity detail = start(ItemDetailActivity.class, tapNews(splash, "Lumiere Lace Collar Blouse is back in stock "));
        // only the shop's accounts with the item's hashtag, the tag cut from the text
        assertEquals(View.VISIBLE, ((View) detail.findViewById(R.id.item_detail_tweet_flipper).getParent()).getVisibility());
        // rows() appends a '|' after each flipper child's text, so two matching tweets give
        // exactly two segments.
        assertEquals("The Lace Collar Blouse is back in White and Black.|Styling tip: pair it with a beige cardigan|",
                rows(detail));
        ViewGroup flipper = (ViewGroup) detail.findViewById(R.id.item_detail_tweet_flipper);
        assertNotNull(((ImageView) flipper.getChildAt(1).findViewById(R.id.tweet_view_row_img)).getDrawable());
        // The flipper is expected to be cycling through its rows on its own.
        assertTrue(((ViewFlipper) flipper).isFlipping());

        // Mountain Parka has no tweet: the comments stored from the comment feed show instead
        ((Gallery) splash.findViewById(R.id.top_coverflow)).performItemClick(null, 8, 8);
        // The ranking gallery's item 8 is the last entry, Mountain Parka, which has no matching
        // tweets, so the rows must come from the stored comments.
        detail = start(ItemDetailActivity.class, shadowOf(splash).getNextStartedActivity());
        assertEquals(WOMENS_RANKING[8], text(detail, R.id.item_detail_header_product_name));
        assertEquals("Light and warm, perfect for spring hikes.|Sized a little large: take one size down.|",
                rows(detail));
    }

    @Test
    public void tweetQueryTakesAccountsAndHashtagsFromGenericValues() {
        DatabaseOpenHelper helper = new DatabaseOpenHelper(ApplicationBean.getAppContext());
        // An extra account row is written to the generic_value table before any screen opens, so
        // the tweet query built from that table is expected to add this account's tweet as a third
        // row.
        helper.getWritableDatabase().execSQL("insert into generic_value (type, value) values (?, ?)",
                new Object[] {GenericValue.TYPE_ITEM_DETAIL_TWITTER_ACCOUNT, "someoneelse"});
        helper.close();
        Activity detail = start(ItemDetailActivity.class, tapNews(splash(), "Lumiere Lace Collar Blouse is back in stock "));
        assertEquals("The Lace Collar Blouse is back in White and Black.|Styling tip: pair it with a beige cardigan|"
                + "I love my new blouse|", rows(detail));
    }

    @Test
    public void facebookLike() {
        Activity detail = start(ItemDetailActivity.class, tapCell(itemList("Lumiere"), 0, 2));
        WebView like = (WebView) detail.findViewById(R.id.item_detail_fblike);
        ShadowWebView shadow = shadowOf(like);
        // The like button is a local asset page; only after its onPageFinished is called by hand
        // does the screen load a javascript: URL passing the item's shop URL, percent-encoded,
        // with its own affiliate id fac1000002.
        assertEquals("file:///android_asset/fblike_ics.html", shadow.getLastLoadedUrl());
        shadow.getWebViewClient().onPageFinished(like, shadow.getLastLoadedUrl());
        assertEquals("javascript:lu('http%3A%2F%2Fshop.example%2Fitem%3Fmodel_cd%3D9B2951%26affid%3Dfac1000002')",
                shadow.getLastLoadedUrl());

        View dummy = detail.findViewById(R.id.item_detail_fblike_dummy);
        assertEquals(View.VISIBLE, dummy.getVisibility());
        // No session is stored before the first tap; tapping the dummy cover signs in and stores a
        // session, and the test accepts any access token that begins with "local-".
        assertNull(Session.restore(detail));
        dummy.performClick();
        Session session = Session.restore(detail);
        assertNotNull(session);
        assertTrue(session.getFb().getAccessToken().startsWith("local-"));
        // signed in: the next tap uncovers the like button
        dummy.performClick();
        assertEquals(View.INVISIBLE, dummy.getVisibility());
    }

    @Test
    public void otherImagesAndExpansion() {
        // The first cell of the word search for Plain Tee is item 7U4501 of the brand Commonwear,
        // as the brand name and the buy links below show.
        Activity detail = start(ItemDetailActivity.class, tapCell(itemList("Plain Tee"), 0, 0));
        assertEquals("Plain Tee", text(detail, R.id.item_detail_header_product_name));
        detail.findViewById(R.id.detail_btn_info).performClick();
        detail.findViewById(R.id.item_info_other_pic).performClick();
        Activity other = start(OtherImageActivity.class, shadowOf(detail).getNextStartedActivity());
        assertEquals("Commonwear", text(other, R.id.other_image_brand_name));
        ListView images = (ListView) other.findViewById(R.id.other_image_list_view);
        // four colour pictures, two per row
        assertEquals(2, images.getAdapter().getCount());
        // Row index 1 holds the third and fourth pictures; its second cell, clicked below, is the
        // fourth picture, so the expansion intent must carry colour index 3.
        ViewGroup row = (ViewGroup) images.getChildAt(1);
        assertEquals(View.VISIBLE, row.getChildAt(0).findViewById(R.id.item_detail_img).getVisibility());

        other.findViewById(R.id.other_image_btn_buy).performClick();
        assertTrue(shadowOf(other).getNextStartedActivity().getDataString()
                .startsWith("http://shop.example/item?model_cd=7U4501&affid=sapp10002&ptp="));
        other.findViewById(R.id.other_image_btn_search).performClick();
        assertEquals(AdvancedSearchActivity.class.getName(),
                shadowOf(other).getNextStartedActivity().getComponent().getClassName());

        row.getChildAt(1).findViewById(R.id.item_detail_img).performClick();
        Intent intent = shadowOf(other).getNextStartedActivity();
        assertEquals(3, intent.getIntExtra("exp_other_image_color", -1));
        Activity expansion = start(OtherImageExpansionActivity.class, intent);
        // Window focus is reported by hand before the looper is settled; after that the progress
        // view must be gone and the image must have a drawable.
        expansion.onWindowFocusChanged(true);
        Looping.settle();
        assertEquals(View.GONE, expansion.findViewById(R.id.other_image_ex_progress).getVisibility());
        assertNotNull(((ImageView) expansion.findViewById(R.id.other_image_ex_img)).getDrawable());

        expansion.findViewById(R.id.other_image_ex_btn_buy).performClick();
        // The expansion screen's buy link is expected on a different host from the one the list
        // screen uses, with the same model code and affiliate id.
        assertTrue(shadowOf(expansion).getNextStartedActivity().getDataString()
                .startsWith("http://brandshop.example/item?model_cd=7U4501&affid=sapp10002&ptp="));
        expansion.findViewById(R.id.other_image_ex_btn_search).performClick();
        assertEquals(AdvancedSearchActivity.class.getName(),
                shadowOf(expansion).getNextStartedActivity().getComponent().getClassName());
        expansion.findViewById(R.id.other_image_ex_favorite).performClick();
        // The favorite button opens a list alert; choosing its first entry must store the item,
        // which is then looked up in FavoriteDao by model code.
        shadowOf(FavoriteTest.latestAlert()).clickOnItem(0);
        assertTrue(new FavoriteDao(expansion).exists("7U4501"));

        // back to the detail: the expansion and the list both close
        expansion.findViewById(R.id.other_image_ex_btn_item_img).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(expansion).getResultCode());
        // The list screen receives RESULT_OK for the same intent that started the expansion, and
        // that must make it finish as well.
        shadowOf(other).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(other.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    static ItemListActivity itemList(String word) {
        // The sex and search word go into the shared query before the list screen is started with
        // no intent, so it builds its search from SearchQueryUtil; start() then settles the looper
        // so its rows exist.
        SearchQueryUtil.setUserInfoSex(1);
        SearchQueryUtil.setSearchWord(word);
        return start(ItemListActivity.class, null);
    }

    /**
     * Clicks a child view by row and column among the rows already laid out and returns the next
     * started intent, or null when the click started nothing.
     */
    static Intent tapCell(ItemListActivity list, int row, int column) {
        ListView rows = (ListView) list.findViewById(R.id.item_list_view);
        ((ViewGroup) rows.getChildAt(row)).getChildAt(column).performClick();
        return shadowOf(list).getNextStartedActivity();
    }

    static Activity splash() {
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        Looping.settle(3000, 60000);
        return splash;
    }

    /**
     * Every news line whose shown text equals line exactly is clicked (the model-code tag is not
     * part of the shown text); the return value is the first intent started, or null if no line
     * matched.
     */
    static Intent tapNews(Activity splash, String line) {
        ViewGroup news = (ViewGroup) splash.findViewById(R.id.top_tweet);
        for (int i = 0; i < news.getChildCount(); i++) {
            if (line.equals(((TextView) news.getChildAt(i)).getText().toString())) {
                news.getChildAt(i).performClick();
            }
        }
        return shadowOf(splash).getNextStartedActivity();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start and resume, and settling the looper afterwards lets posted
        // work and loaded results reach the views before the caller asserts.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Looping.settle();
        return activity;
    }

    static String text(Activity activity, int id) {
        // The id must name a TextView that is present in the activity; any other view fails the
        // cast, and a missing id gives a NullPointerException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the tweet view's rows. */
    static String rows(Activity detail) {
        ViewGroup flipper = (ViewGroup) detail.findViewById(R.id.item_detail_tweet_flipper);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < flipper.getChildCount(); i++) {
            texts.append(((TextView) flipper.getChildAt(i).findViewById(R.id.tweet_view_row_text)).getText()).append('|');
        }
        return texts.toString();
    }

    /** Runs the main looper's clock on by ms, then lets background work post back. */
    static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Looping.settle();
    }

    /** A finger dragged slowly from (x0, y0) to (x1, y1), held still and lifted: no fling. */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Ten moves 20 ms apart cover the distance in equal steps; from y 250 to y 50, for
        // example, each step moves 20 px.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        // Five more moves at the end point, 100 ms apart, keep the finger still, so the speed at
        // lift is near zero and the gallery settles instead of flinging.
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 + i * 100, MotionEvent.ACTION_MOVE, x1, y1, 0));
        }
        // The finger lifts at 800 ms, and run(500) then lets the gallery's scroll finish before
        // any assertion.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, x1, y1, 0));
        run(500);
    }

    @Test
    public void expandedImageMissingOnTheImageServer() {
        itemList("Plain Tee");
        // no such picture on the image server: it answers 404
        SearchResultCache.getResult().get(0).getOtherImageItems().get(0).setImagePath("7U4501_09.jpg");
        // Colour index 0 selects that changed image; the expected outcome is a hidden progress
        // view and the API failure toast.
        Intent intent = new Intent().putExtra("other_image_color", 0L).putExtra("exp_other_image_color", 0);
        Activity expansion = start(OtherImageExpansionActivity.class, intent);
        expansion.onWindowFocusChanged(true);
        Looping.settle();
        assertEquals(View.GONE, expansion.findViewById(R.id.other_image_ex_progress).getVisibility());
        assertEquals(expansion.getString(R.string.msg_failed_api), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonsOfAnItemTheModelCodeSearchDidNotFind() {
        // a news line's item that is no longer sold: the search finds nothing
        Activity detail = start(ItemDetailActivity.class,
                new Intent().putExtra(ItemDetailActivity.MODEL_KEY, "9B2969"));
        // When the model code finds no item, none of the three buttons may start a screen, and
        // clicking them must not throw.
        detail.findViewById(R.id.detail_btn_buy).performClick();
        detail.findViewById(R.id.detail_btn_info).performClick();
        detail.findViewById(R.id.item_detail_favorite).performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void favoriteDialogLeftWithBackAsksAgain() throws Exception {
        Activity detail = start(ItemDetailActivity.class, tapCell(itemList("Plain Tee"), 0, 0));
        detail.findViewById(R.id.detail_btn_info).performClick();
        detail.findViewById(R.id.item_info_other_pic).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        Activity other = start(OtherImageActivity.class, intent);
        // The expansion screen is started from a copy of the other-image intent, retargeted to
        // OtherImageExpansionActivity, with colour index 0.
        Activity expansion = start(OtherImageExpansionActivity.class,
                new Intent(intent).setClass(detail, OtherImageExpansionActivity.class).putExtra("exp_other_image_color", 0));
        Item item = SearchResultCache.getResult().get(0);
        FavoriteDao dao = new FavoriteDao(detail);
        View[] buttons = {detail.findViewById(R.id.item_detail_favorite), other.findViewById(R.id.other_image_favorite),
                expansion.findViewById(R.id.other_image_ex_favorite)};
        // The favorite buttons of all three screens get the same check: after the dialog is left
        // with back and the item is added from elsewhere, the next tap must offer removal.
        for (View button : buttons) {
            button.performClick();
            // Back closes the alert, and idling the main looper runs what the dismissal posts
            // before the DAO is changed.
            FavoriteTest.latestAlert().onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            // meanwhile added on another screen
            dao.create(item);
            button.performClick();
            // The first option must now be removal (お気に入りから削除), which shows that the dialog reads
            // the stored state again on each tap.
            assertEquals("お気に入りから削除", FavoriteTest.latestAlert().getListView().getAdapter().getItem(0));
            FavoriteTest.latestAlert().onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            // Deleting the favorite puts the state back as it was for the next button in the loop.
            dao.delete(item.getModelCd());
        }
    }

    @Test
    public void likeConfirmWindowShowsEachPageItLoads() {
        Activity detail = start(ItemDetailActivity.class, tapCell(itemList("Lumiere"), 0, 2));
        WebView like = (WebView) detail.findViewById(R.id.item_detail_fblike);
        // the like page opens its confirm window
        WebView.WebViewTransport transport = like.new WebViewTransport();
        // Calling onCreateWindow by hand, with a Message whose obj is the transport, acts out the
        // page opening a popup; the screen puts its new WebView into the transport and shows it in
        // a dialog.
        shadowOf(like).getWebChromeClient().onCreateWindow(like, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        Dialog confirm = ShadowDialog.getLatestDialog();
        WebView window = transport.getWebView();
        WebViewClient client = shadowOf(window).getWebViewClient();
        // its first page, then the page it goes on to
        client.onPageStarted(window, "https://facebook.example/plugins/like/connect", null);
        client.onPageFinished(window, "https://facebook.example/plugins/like/connect");
        client.onPageStarted(window, "https://facebook.example/plugins/like/done", null);
        client.onPageFinished(window, "https://facebook.example/plugins/like/done");
        // After a second page loads in the same window, the dialog and its WebView must both still
        // be showing.
        assertTrue(confirm.isShowing());
        assertEquals(View.VISIBLE, window.getVisibility());
    }

    @Test
    public void verticalFlingOnAGalleryWithoutPages() {
        ItemDetailActivity detail = start(ItemDetailActivity.class, tapCell(itemList("Lumiere"), 0, 0));
        // A new GalleryCustom with an empty item list is put into a bare activity, so it has no
        // pages at all.
        GalleryCustom gallery = new GalleryCustom(detail);
        gallery.setAdapter(new ItemDetailAdapter(detail, new ArrayList<Item>(), detail));
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(gallery);
        shadowOf(Looper.getMainLooper()).idle();
        // a quick swipe up where there is no page
        long t = SystemClock.uptimeMillis();
        // Three events 10 ms apart move 200 px upward, fast enough to count as a fling; the
        // gallery must handle this without throwing and must still have no selected view.
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 400, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 160, 300, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 160, 200, 0));
        assertNull(gallery.getSelectedView());
    }

    @Test
    public void aPageHandedBackForAnotherItemShowsThatItem() {
        Activity detail = start(ItemDetailActivity.class, tapCell(itemList("Lumiere"), 0, 0));
        Gallery gallery = (Gallery) ((ViewGroup) detail.findViewById(R.id.item_detail_content)).getChildAt(0);
        SpinnerAdapter pages = gallery.getAdapter();
        // the Wool Chester Coat's page (Beige, Gray), handed back for the Pleated Midi Dress
        View page = pages.getView(1, pages.getView(0, null, gallery), gallery);
        BaseAdapter colours = ((VerticalGallery) page).getAdapter();
        assertEquals(2, colours.getCount());
        assertEquals("Navy", ((ProductSku) colours.getItem(0)).getProductColorName());
        assertEquals("Beige", ((ProductSku) colours.getItem(1)).getProductColorName());
    }
}
