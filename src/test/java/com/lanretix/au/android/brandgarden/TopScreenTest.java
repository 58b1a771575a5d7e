/*
 * Runs Splash, the app's top screen, from launch against the stub catalogue, feeds and point
 * users. The tests check what it stores and what it shows: masters and ranking per sex, the banner
 * strip, ticker and news lines, the point line, ranking errors and the reload. Each test builds
 * Splash through start, startAs or firstRun, and all three drain the main looper and background
 * work through run, so assertions see finished loads. Dialog answers go through click, which also
 * runs the looper. Started intents are read one at a time from the shadow activity, and each read
 * consumes one.
 */
package com.lanretix.au.android.brandgarden;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.lanretix.au.android.brandgarden.api.BannerAPI;
import com.lanretix.au.android.brandgarden.api.MultiBannerAPI;
import com.lanretix.au.android.brandgarden.api.image.BannerImageDownloader;
import com.lanretix.au.android.brandgarden.dao.BannerDao;
import com.lanretix.au.android.brandgarden.dao.BrandDao;
import com.lanretix.au.android.brandgarden.dao.CategoryLDao;
import com.lanretix.au.android.brandgarden.dao.CategoryMDao;
import com.lanretix.au.android.brandgarden.dao.DatabaseOpenHelper;
import com.lanretix.au.android.brandgarden.dao.ItemCommentDao;
import com.lanretix.au.android.brandgarden.dao.ItemDao;
import com.lanretix.au.android.brandgarden.model.Banner;
import com.lanretix.au.android.brandgarden.model.Brand;
import com.lanretix.au.android.brandgarden.model.CategoryL;
import com.lanretix.au.android.brandgarden.model.CategoryM;
import com.lanretix.au.android.brandgarden.model.Item;
import com.lanretix.au.android.brandgarden.model.ItemComment;
import com.lanretix.au.android.brandgarden.model.Query;
import com.lanretix.au.android.brandgarden.model.UserInfo;
import com.lanretix.au.android.brandgarden.utils.Defines;
import com.lanretix.au.android.brandgarden.utils.SearchQueryUtil;
import com.lanretix.au.android.brandgarden.utils.SearchResultCache;
import com.lanretix.au.android.brandgarden.view.CoverFlow;
import com.lanretix.au.android.brandgarden.view.PopupWindowDialog;
import com.lanretix.market.auth.AuthConstants;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The top screen (Splash) from the launch, against the stand-in servers and stubs/catalogue.xml,
 * stubs/feeds and stubs/aupoint-users.txt.
 */
@RunWith(AppTestRunner.class)
public class TopScreenTest {

    /** Solr ranking of women (SEX 1 or 3) by SALES_ACCOUNTS, 15 rows. */
    static final List<String> WOMEN_RANKING = asList("9B2961", "9B2954", "7U4510", "9B2960", "7U4501",
            "9B2957", "7U4509", "9B2962", "7U4502", "9B2970", "9B2966", "9B2967", "9B2953", "9B2959", "9B2951");

    /** Solr ranking of men (SEX 2 or 3). */
    static final List<String> MEN_RANKING = asList("8M3118", "7U4510", "8M3105", "7U4501", "8M3102",
            "7U4509", "7U4502", "8M3106", "8M3116", "8M3109", "8M3113", "8M3108", "7U4505", "8M3104", "8M3101");

    /**
     * The search query and the result cache are static and are filled by taps such as the ranking
     * tap and the brand banner, so they are cleared before each test.
     */
    @Before
    public void setUp() {
        // Without this, a query left by one test would show in the next test's query assertions.
        SearchQueryUtil.clearAll();
        SearchResultCache.clear();
    }

    @Test
    public void firstRunStoresMastersOfBothSexesAndAsksSexShortcutAndPush() {
        // On a new sandbox, start leads to a first run, so the sex dialog is up.
        Splash splash = start();
        Dialog sexDialog = ShadowDialog.getLatestDialog();
        assertTrue(sexDialog.isShowing());

        // Loaded behind the sex dialog, for women and for men
        assertEquals(asList("1203_Lumiere", "1310_Fleurette", "1425_Celeste", "1530_Petal", "3105_Commonwear",
                "3210_Fieldnote"), brands("1"));
        // Codes 3105 and 3210 appear for both sexes, so brands shared by both are stored under
        // each.
        assertEquals(asList("2101_Ironwood", "2250_Northgate", "2388_Harborline", "3105_Commonwear",
                "3210_Fieldnote"), brands("2"));
        // Category 03 exists only for women, and the middle categories under 02 differ by sex.
        assertEquals(asList("01_Tops", "02_Bottoms", "03_Dresses", "04_Outer", "05_Bags", "06_Shoes"), categoriesL("1"));
        assertEquals(asList("01_Tops", "02_Bottoms", "04_Outer", "05_Bags", "06_Shoes"), categoriesL("2"));
        assertEquals(asList("0201_Pants", "0202_Skirts"), categoriesM("1", "02"));
        assertEquals(asList("0201_Pants", "0203_Denim"), categoriesM("2", "02"));

        sexDialog.findViewById(R.id.dialog_mens).performClick();
        // run(0) lets the follow-up of the choice, the shortcut question, appear.
        run(0);
        assertEquals(UserInfo.SEX_MEN, ApplicationBean.getUserInfoSex());
        AlertDialog shortcut = latestAlert();
        assertEquals(splash.getString(R.string.short_cut_create_meg), shadowOf(shortcut).getMessage());

        // click runs the looper after the press, so the install broadcast and the push question
        // are in place.
        click(shortcut, DialogInterface.BUTTON_POSITIVE);
        List<Intent> broadcasts = shadowOf(splash.getApplication()).getBroadcastIntents();
        // The install request is the last broadcast; its shortcut intent must open Splash.
        Intent install = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        Intent shortcutIntent = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Splash.class.getName(), shortcutIntent.getComponent().getClassName());

        AlertDialog push = latestAlert();
        // The push question is a new dialog shown after the shortcut one.
        assertTrue(push != shortcut && push.isShowing());
        click(push, DialogInterface.BUTTON_NEGATIVE);
        // The negative answer is stored as the off flag; the read default 9 only comes back if
        // nothing was written.
        assertEquals(UserInfo.PUSH_C2DM_FLG_OFF,
                Integer.valueOf(ApplicationBean.getSharedPreferences().getInt("preference_c2dm", 9)));
    }

    @Test
    public void rankingShowsTopSellersOfChosenSexAndTapOpensTheirDetail() throws Exception {
        Splash splash = firstRun(R.id.dialog_mens);
        CoverFlow coverFlow = (CoverFlow) splash.findViewById(R.id.top_coverflow);
        assertEquals(View.VISIBLE, coverFlow.getVisibility());
        // Only the first 15 adapter items are read, which is one copy of the list.
        assertEquals(MEN_RANKING, modelCds(coverFlow.getAdapter(), 15));
        // Shown twice over so the flow can wrap
        assertEquals(30, coverFlow.getCount());
        // Only the chosen sex's ranking is stored, so no women's items are present.
        assertTrue(new ItemDao(splash).findBySex(UserInfo.SEX_WOMEN).isEmpty());

        // Starts on position 7 (8M3106, Northgate), its image loaded through the resizer
        View selected = coverFlow.getSelectedView();
        assertEquals(7, coverFlow.getSelectedItemPosition());
        assertEquals("Northgate", ((TextView) selected.findViewById(R.id.top_coverflow_row_name)).getText());
        assertNotNull(((ImageView) selected.findViewById(R.id.top_coverflow_row_img)).getDrawable());
        assertEquals(View.GONE, selected.findViewById(R.id.top_coverflow_row_progress).getVisibility());

        // The intent carries position 7, and the result cache now holds the whole ranking that
        // this position indexes.
        coverFlow.performItemClick(selected, 7, 7);
        Intent detail = shadowOf(splash).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(7, detail.getIntExtra("item_list_position", -1));
        assertEquals(MEN_RANKING, modelCds(SearchResultCache.getResult()));

        // A tap in the second copy opens the same item
        coverFlow.performItemClick(selected, 22, 22);
        // Position 22 is 15 + 7, and the extra is 7 again, so a position in the second copy maps
        // back by the 15 items.
        assertEquals(7, shadowOf(splash).getNextStartedActivity().getIntExtra("item_list_position", -1));
    }

    @Test
    public void bannersOpenBrowserSaleBrandsDetailOrSearch() {
        Splash splash = firstRun(R.id.dialog_womens);
        // Three more seconds let the banner images load and the strip make its first scroll.
        run(3000);
        ViewGroup strip = (ViewGroup) splash.findViewById(R.id.banner_scroll_view);
        ViewGroup content = (ViewGroup) strip.getChildAt(0);
        // Women's 4 banners of the feed, newest first, between copies of the last and first
        assertEquals(6, content.getChildCount());
        // Side by side, the first real banner at the left edge after the first scroll
        int width = content.getChildAt(0).getWidth();
        // The strip's scroll equals child 1's left edge, so the copy at 0 lies out of view; child
        // 2 starts two widths in because every banner is as wide as child 0.
        assertEquals(strip.getScrollX(), content.getChildAt(1).getLeft());
        assertEquals(2 * width, content.getChildAt(2).getLeft());
        assertNotNull(bannerImage(content, 1).getDrawable());

        // A browser banner opens ACTION_VIEW with its link as the data.
        bannerImage(content, 1).performClick();
        Intent browser = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://banners.example/r/bn05/"), browser.getData());

        // The next three banners start the sale brand list, the detail of 9B2951 and a brand
        // search, in that order.
        bannerImage(content, 2).performClick();
        assertEquals(SaleBrandListActivity.class.getName(), startedClass(splash));

        bannerImage(content, 3).performClick();
        Intent detail = shadowOf(splash).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("9B2951", detail.getStringExtra(ItemDetailActivity.MODEL_KEY));

        // m_brand_cd 1203, m_sale_flg 1, m_sort 1
        bannerImage(content, 4).performClick();
        // The brand banner builds a query for brand 1203 with sale status only, 99 rows, sorted by
        // sales and then by model code, both descending.
        assertEquals(ItemListActivity.class.getName(), startedClass(splash));
        Query query = SearchQueryUtil.getQuery();
        assertEquals(Integer.valueOf(1203), query.getBrandList().get(0).getBrandCd());
        assertEquals(asList(Query.SELL_STATUS_SALE_ID), query.getSaleStatusIdList());
        assertTrue(query.getRequestURL(), query.getRequestURL().contains(
                "+AND+(BRAND_CD:1203)+AND+SALE_FLG:1&rows=99"));
        assertTrue(query.getRequestURL().endsWith("&sort=SALES_ACCOUNTS+desc,MODEL_CD+desc"));
    }

    @Test
    public void bannersStoredForModelOrDefaultWithinTheirDates() {
        // The delegate's methods do nothing, because the test reads the rows that the fetch
        // stores.
        new MultiBannerAPI(RuntimeEnvironment.getApplication(), new BannerAPI.BannerAPIDelegate() {
            public void onSuccess(List<Banner> result) {
            }

            public void onFaild() {
            }
        }).execute();
        // run(0) lets the background fetch and save finish.
        run(0);
        BannerDao dao = new BannerDao(RuntimeEnvironment.getApplication());
        // Each banner of the feed for "default" and "robolectric"; newest first, the ended bn06 and
        // the other sex's banner left out
        assertEquals(12, dao.getCount());
        // findBanner takes the model name and the sex as a string, "1" for women and "2" for men,
        // as in the brand checks.
        assertEquals(asList("bn05", "bn04", "bn03", "bn01"), bannerUrls(dao.findBanner(Build.MODEL, "1")));
        assertEquals(asList("bn05", "bn04", "bn03", "bn02"), bannerUrls(dao.findBanner(Build.MODEL, "2")));

        // Rows named Build.MODEL win over "default"; no "from" is always, "from" without "to" never
        Banner always = new Banner("browser", "http://banners.example/library/spapp/bn_01.jpg",
                "http://banners.example/r/always/");
        always.setName(Build.MODEL);
        Banner never = new Banner("browser", "http://banners.example/library/spapp/bn_01.jpg",
                "http://banners.example/r/never/");
        never.setName(Build.MODEL);
        never.setStartAt("2012-01-01 00:00:00");
        Banner other = new Banner("browser", "http://banners.example/library/spapp/bn_02.jpg",
                "http://banners.example/r/default/");
        other.setName("default");
        // After this save only "always" is listed for this model and sex, so none of the feed's
        // earlier rows show any more.
        dao.save(asList(other, always, never));
        assertEquals(asList("always"), bannerUrls(dao.findBanner(Build.MODEL, "1")));
        // A model with no rows of its own falls back to the "default" row.
        assertEquals(asList("default"), bannerUrls(dao.findBanner("other-model", "1")));
    }

    @Test
    public void tickerAndNewsLinesShownAndCodeLineOpensItemAndCommentsStored() {
        Splash splash = startAs(UserInfo.SEX_WOMEN);
        assertEquals("Spring sale: up to 30% off selected items.",
                ((TextView) splash.findViewById(R.id.top_ticker_textview)).getText().toString());

        ViewGroup news = (ViewGroup) splash.findViewById(R.id.top_tweet);
        // Three news lines; the first holds no item code, so tapping it starts nothing.
        assertEquals(3, news.getChildCount());
        assertEquals("New arrivals from Northgate and Harborline.", ((TextView) news.getChildAt(0)).getText());
        // The trailing #9B2951# is taken off the line and opens that item
        assertEquals("Lumiere Lace Collar Blouse is back in stock ", ((TextView) news.getChildAt(2)).getText());
        news.getChildAt(0).performClick();
        assertNull(shadowOf(splash).getNextStartedActivity());
        news.getChildAt(2).performClick();
        Intent detail = shadowOf(splash).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("9B2951", detail.getStringExtra(ItemDetailActivity.MODEL_KEY));

        // The comments of the item named in the news are stored: two, the first with icon 1.
        List<ItemComment.Comment> comments = new ItemCommentDao(splash).getItemComment("9B2951").getComments();
        assertEquals(2, comments.size());
        assertEquals("The lace collar looks lovely with a cardigan.", comments.get(0).getValue());
        assertEquals(Integer.valueOf(1), comments.get(0).getIcon());
    }

    @Test
    public void reloadFromMenuFetchesRankingAgain() throws Exception {
        Splash splash = startAs(UserInfo.SEX_WOMEN);
        assertEquals(WOMEN_RANKING, modelCds(new ItemDao(splash).findBySex(UserInfo.SEX_WOMEN)));
        // Emptying the item table shows that the reload fetches again rather than reusing stored
        // rows.
        new DatabaseOpenHelper(splash).getWritableDatabase().delete("item", null, null);

        // Called directly with a RoboMenuItem that carries the reload id, the same as choosing it
        // from the menu.
        splash.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reload));
        run(0);
        assertEquals(WOMEN_RANKING, modelCds(new ItemDao(splash).findBySex(UserInfo.SEX_WOMEN)));
        CoverFlow coverFlow = (CoverFlow) splash.findViewById(R.id.top_coverflow);
        assertEquals(View.VISIBLE, coverFlow.getVisibility());
        assertEquals(WOMEN_RANKING, modelCds(coverFlow.getAdapter(), 15));
    }

    @Test
    public void auPointLineShowsPointsOrLoginButton() {
        // No au ID account: the login button, which opens the au ID login page
        Splash splash = startAs(UserInfo.SEX_WOMEN);
        assertEquals(View.GONE, splash.findViewById(R.id.aupoint_textview).getVisibility());
        View login = splash.findViewById(R.id.aupoint_login_button);
        assertEquals(View.VISIBLE, login.getVisibility());
        login.performClick();
        // The login button opens a PopupWindowDialog whose WebView loads the login address.
        PopupWindowDialog page = (PopupWindowDialog) ShadowDialog.getLatestDialog();
        assertEquals(Defines.AUID_LOGIN_URL, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        // An account whose token the au point server knows: its points
        addAuAccount("test-token");
        // A new Splash is started so that the account added just now is read.
        splash = start();
        TextView point = (TextView) splash.findViewById(R.id.aupoint_textview);
        assertEquals(View.VISIBLE, point.getVisibility());
        // The known token gives 1200 points, and the login button is hidden.
        assertEquals("auポイント 1200 pt", point.getText().toString());
        assertEquals(View.GONE, splash.findViewById(R.id.aupoint_login_button).getVisibility());
    }

    @Test
    public void expiredAuTokenAsksAgainThenOpensLoginPage() {
        // A token the point server answers as expired.
        addAuAccount("expired-token");
        Splash splash = startAs(UserInfo.SEX_WOMEN);
        // result=2 HNY14005 twice (the second time with refresh): the au ID login page
        assertTrue(ShadowDialog.getLatestDialog() instanceof PopupWindowDialog);
        // With no points, the line shows a dash in place of the number.
        assertEquals("auポイント - pt", ((TextView) splash.findViewById(R.id.aupoint_textview)).getText().toString());
    }

    @Test
    public void rankingErrorShowsRetryDialogAndRetryLoads() {
        // A bad word that Solr cannot parse: the ranking request is answered 400
        long badWord = addBadWord("x)");
        Splash splash = startAs(UserInfo.SEX_WOMEN);
        AlertDialog dialog = latestAlert();
        // A failure with no stored ranking shows the API failure message and the error view, and
        // hides the cover flow.
        assertEquals(splash.getString(R.string.msg_failed_api), shadowOf(dialog).getMessage());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.top_coverflow_error).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.top_coverflow).getVisibility());

        // Deletes the bad word by the row id it was given, so the retry's request succeeds.
        new DatabaseOpenHelper(splash).getWritableDatabase().delete("generic_value", "id = ?",
                new String[] { String.valueOf(badWord) });
        // The positive button retries the ranking load.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        CoverFlow coverFlow = (CoverFlow) splash.findViewById(R.id.top_coverflow);
        assertEquals(View.VISIBLE, coverFlow.getVisibility());
        assertEquals(WOMEN_RANKING, modelCds(coverFlow.getAdapter(), 15));
    }

    @Test
    public void rankingErrorAfterStoredRankingKeepsItAndSaysSo() {
        Splash splash = firstRun(R.id.dialog_womens);
        // The bad word is added only after the first run has stored a ranking.
        addBadWord("x)");
        splash.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reload));
        run(0);
        AlertDialog dialog = latestAlert();
        // The message says the stored data is kept, and the flow still shows the women's ranking.
        assertEquals(splash.getString(R.string.base_msg_faild_hold_cache), shadowOf(dialog).getMessage());
        CoverFlow coverFlow = (CoverFlow) splash.findViewById(R.id.top_coverflow);
        assertEquals(WOMEN_RANKING, modelCds(coverFlow.getAdapter(), 15));
    }

    // ---------------------------------------------------------------- //

    /** Main looper: runs what is due within ms, then until the background work has settled. */
    static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Looping.settle(3000, 30000);
    }

    /**
     * Default preferences, so on a new sandbox this is a first run with the sex dialog.
     */
    private static Splash start() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        run(0);
        return splash;
    }

    /** A returning user of the sex who said no to push. */
    private static Splash startAs(Integer sex) {
        // With the sex and push flag stored, the screen starts without the first-run questions and
        // goes straight to loading, as the tests using it show.
        ApplicationBean.getSharedPreferences().edit().putInt("preference_user_info_sex", sex)
                .putInt("preference_c2dm", UserInfo.PUSH_C2DM_FLG_OFF).commit();
        return start();
    }

    /** First launch: the sex is chosen on the dialog; the ranking and banners follow 1.5 s later. */
    private static Splash firstRun(int sexButton) {
        Splash splash = start();
        ShadowDialog.getLatestDialog().findViewById(sexButton).performClick();
        // 2000 ms covers the 1.5 s delay, and run then drains the background work.
        run(2000);
        return splash;
    }

    private static AlertDialog latestAlert() {
        // Throws ClassCastException if the latest dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        // The looper runs after the press, so whatever the press starts has finished when click
        // returns.
        dialog.getButton(button).performClick();
        run(0);
    }

    private static String startedClass(Splash splash) {
        // Consumes the next started intent; if nothing was started, getComponent throws
        // NullPointerException.
        ComponentName component = shadowOf(splash).getNextStartedActivity().getComponent();
        return component.getClassName();
    }

    private static ImageView bannerImage(ViewGroup content, int index) {
        // Each banner frame holds its image as the second child.
        return (ImageView) ((ViewGroup) content.getChildAt(index)).getChildAt(1);
    }

    private static void addAuAccount(String token) {
        // An account of the type the app reads, with its token set for the auth type, so
        // AccountManager returns that token for it.
        Account account = new Account("user", AuthConstants.ACCOUNT_TYPE_AST_AUONEID);
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accountManager).addAccount(account);
        accountManager.setAuthToken(account, AuthConstants.AUTH_TYPE_AUONE_TOKEN, token);
    }

    /** A bad word (generic_value type 3) that the ranking query excludes. */
    private static long addBadWord(String word) {
        ContentValues values = new ContentValues();
        // Type 3 marks the value as a bad word; the returned row id lets a test delete it later.
        values.put("type", 3);
        values.put("value", word);
        return new DatabaseOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .insert("generic_value", null, values);
    }

    /** The last path part of each banner's link, e.g. "bn05". */
    private static List<String> bannerUrls(List<Banner> banners) {
        List<String> result = new ArrayList<String>();
        for (Banner banner : banners) {
            // getLastPathSegment ignores the trailing slash, so a link ending in "/r/bn05/" gives
            // "bn05".
            result.add(Uri.parse(banner.getUrl()).getLastPathSegment());
        }
        return result;
    }

    /**
     * Reads the first count items; the cover flow repeats its list, so a count of 15 reads one
     * copy.
     */
    private static List<String> modelCds(SpinnerAdapter adapter, int count) {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            result.add(((Item) adapter.getItem(i)).getModelCd());
        }
        return result;
    }

    /**
     * The same codes for a plain list, in list order.
     */
    private static List<String> modelCds(List<Item> items) {
        List<String> result = new ArrayList<String>();
        for (Item item : items) {
            result.add(item.getModelCd());
        }
        return result;
    }

    /**
     * Each brand as code_name, in the order the DAO returns for brand_cd.
     */
    private static List<String> brands(String sex) {
        List<String> result = new ArrayList<String>();
        for (Brand brand : new BrandDao(RuntimeEnvironment.getApplication()).findBySex(sex, "brand_cd")) {
            result.add(brand.getBrandCd() + "_" + brand.getBrandName());
        }
        return result;
    }

    /**
     * Sorted here rather than relying on the DAO's order; the code prefix makes the sort follow
     * the codes.
     */
    private static List<String> categoriesL(String sex) {
        List<String> result = new ArrayList<String>();
        for (CategoryL category : new CategoryLDao(RuntimeEnvironment.getApplication()).findBySex(sex)) {
            result.add(category.getCategoryLCd() + "_" + category.getCategoryLName());
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Middle categories of one large category for one sex, sorted the same way.
     */
    private static List<String> categoriesM(String sex, String categoryLCd) {
        List<String> result = new ArrayList<String>();
        for (CategoryM category : new CategoryMDao(RuntimeEnvironment.getApplication()).findBySex(sex,
                categoryLCd)) {
            result.add(category.getCategoryMCd() + "_" + category.getCategoryMName());
        }
        Collections.sort(result);
        return result;
    }

    @Test
    public void bannerViewGivenANewUrlReportsTheNewImage() {
        final List<String> calls = new ArrayList<String>();
        BannerImageDownloader.BannerImageDownloaderCallBack callback = new BannerImageDownloader.BannerImageDownloaderCallBack() {
            // Records only the file name of each successful URL, or "error" on failure.
            public void onDownLoadSuccess(Bitmap bitmap, String url, ImageView imageView) { calls.add(url.replaceAll(".*/", "")); }
            public void onDonwLoadError() { calls.add("error"); }
        };
        BannerImageDownloader downloader = new BannerImageDownloader(RuntimeEnvironment.getApplication());
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.setId(1);
        downloader.download("http://banners.example/library/spapp/bn_01.jpg", view, callback);
        PushTest.until(() -> calls.size() == 1);
        // the same banner again (from the memory cache), then at once another one in its place
        downloader.download("http://banners.example/library/spapp/bn_01.jpg", view, callback);
        downloader.download("http://banners.example/library/spapp/bn_02.jpg", view, callback);
        // The list must read bn_01 then bn_02, so the repeated bn_01 request for the same view
        // gave no second report.
        PushTest.until(() -> calls.size() == 2);
        assertEquals("[bn_01.jpg, bn_02.jpg]", calls.toString());
    }

    @Test
    public void bannersSetAgainWhileScrollingStepOncePerInterval() {
        Splash splash = startAs(UserInfo.SEX_WOMEN);
        run(3000);
        ViewGroup strip = (ViewGroup) splash.findViewById(R.id.banner_scroll_view);
        ViewGroup content = (ViewGroup) strip.getChildAt(0);
        // Kept so the loop below can tell when the reload has replaced the banner views.
        View banner = content.getChildAt(1);
        // The reload sets the banners again while the strip scrolls on its own
        splash.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reload));
        // Settles for up to 100 rounds until child 1 is a new view, meaning the banners were set
        // again.
        for (int i = 0; i < 100 && content.getChildAt(1) == banner; i++) {
            Looping.settle(100, 1000);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        int width = content.getChildAt(0).getWidth();
        View screen = splash.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Two intervals of 5.5 s, drawn every 100 ms so each smooth scroll runs on: two steps
        int steps = 0;
        // A step counts when the scroll rests on a whole banner width that differs from the last
        // resting place; 110 rounds of 100 ms are 11 s, two intervals, so exactly two steps means
        // one step per interval.
        int settled = strip.getScrollX();
        for (int i = 0; i < 110; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            screen.draw(canvas);
            if (strip.getScrollX() % width == 0 && strip.getScrollX() != settled) {
                settled = strip.getScrollX();
                steps++;
            }
        }
        assertEquals(2, steps);
    }

    @Test
    public void bannersLeftBeforeTheirFirstScrollShowOnReturn() {
        ApplicationBean.getSharedPreferences().edit().putInt("preference_user_info_sex", UserInfo.SEX_WOMEN)
                .putInt("preference_c2dm", UserInfo.PUSH_C2DM_FLG_OFF).commit();
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
        run(0);
        View content = ((ViewGroup) controller.get().findViewById(R.id.banner_scroll_view)).getChildAt(0);
        // The banners are set and wait for their first scroll when the user leaves
        assertEquals(View.INVISIBLE, content.getVisibility());
        // Leaving and coming back through the whole lifecycle; run(2000) then lets the pending
        // first scroll happen and show the banners.
        controller.pause().stop().restart().start().resume();
        run(2000);
        assertEquals(View.VISIBLE, content.getVisibility());
    }

    @Test
    public void rankingOfEightStaysWhereItIsScrolledToAtEitherEnd() {
        Splash first = startAs(UserInfo.SEX_WOMEN);
        // Keeps only ranks 1 to 8; the next Splash shows these eight, doubled to 16.
        new DatabaseOpenHelper(first).getWritableDatabase().delete("item", "rank > 8", null);
        Splash splash = start();
        CoverFlow coverFlow = (CoverFlow) splash.findViewById(R.id.top_coverflow);
        assertEquals(WOMEN_RANKING.subList(0, 8), modelCds(coverFlow.getAdapter(), 8));
        assertEquals(16, coverFlow.getCount());

        // Positions 4 and 12 are the same item in the two copies; the selection must stay at each
        // without the flow moving it.
        coverFlow.setSelection(4);
        settleSelection();
        assertEquals(4, coverFlow.getSelectedItemPosition());
        coverFlow.setSelection(12);
        settleSelection();
        assertEquals(12, coverFlow.getSelectedItemPosition());
    }

    /** Runs the main looper's tasks one by one until it is idle; a selection that keeps jumping never lets it be. */
    private static void settleSelection() {
        // Runs at most 200 tasks; if the flow keeps reposting its selection, the looper never goes
        // idle and the assertion fails.
        for (int i = 0; i < 200 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue("the selection keeps jumping", shadowOf(Looper.getMainLooper()).isIdle());
    }
}
