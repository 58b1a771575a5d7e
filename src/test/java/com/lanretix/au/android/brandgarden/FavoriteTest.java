/*
 * Tests the favourites flow on top of ItemDetailTest's helpers, with items coming from item-list
 * searches and detail screens started from tapped list cells. Favourites live in the favorite
 * SQLite table reached through FavoriteDao, and some tests seed that table directly to set counts
 * or timestamps the screens react to. FavoriteActivity lists the favourites of the current sex in
 * FavoriteCell rows of up to three. The helpers at the end read product names back from those
 * rows, answer the latest AlertDialog, and report which drawable resource an ImageView was built
 * from. Looping.settle follows the clicks whose effects are posted.
 */
package com.lanretix.au.android.brandgarden;

import static com.lanretix.au.android.brandgarden.ItemDetailTest.itemList;
import static com.lanretix.au.android.brandgarden.ItemDetailTest.start;
import static com.lanretix.au.android.brandgarden.ItemDetailTest.tapCell;
import static com.lanretix.au.android.brandgarden.ItemDetailTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.au.android.brandgarden.dao.DatabaseOpenHelper;
import com.lanretix.au.android.brandgarden.dao.FavoriteDao;
import com.lanretix.au.android.brandgarden.model.Favorite;
import com.lanretix.au.android.brandgarden.model.Item;
import com.lanretix.au.android.brandgarden.utils.SearchResultCache;
import com.lanretix.au.android.brandgarden.view.FavoriteCell;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** Favourites: added from the item detail, listed, filtered, deleted and checked against Solr. */
@RunWith(AppTestRunner.class)
public class FavoriteTest {

    @Before
    public void setUp() {
        // Every test starts from ItemDetailTest.women(); favorites() calls it again after
        // switching the sex.
        ItemDetailTest.women();
    }

    @Test
    public void addFromDetailAndOpenTheList() {
        // Cell position 2 of row 0 in the Lumiere list is 9B2951, as the check below confirms.
        Activity detail = start(ItemDetailActivity.class, tapCell(itemList("Lumiere"), 0, 2));
        detail.findViewById(R.id.item_detail_favorite).performClick();
        AlertDialog dialog = latestAlert();
        // The dialog's first option toggles with the item's state, from adding to removing, while
        // option 1 opens the favourites list.
        assertEquals("お気に入りに追加", dialog.getListView().getAdapter().getItem(0));
        shadowOf(dialog).clickOnItem(0);
        assertTrue(new FavoriteDao(detail).exists("9B2951"));
        // icon compares the resource the button's drawable was created from.
        assertEquals(R.drawable.btn_favorite_on, icon(detail, R.id.item_detail_favorite));

        detail.findViewById(R.id.item_detail_favorite).performClick();
        dialog = latestAlert();
        assertEquals("お気に入りから削除", dialog.getListView().getAdapter().getItem(0));
        shadowOf(dialog).clickOnItem(1);
        FavoriteActivity favorites = start(FavoriteActivity.class, shadowOf(detail).getNextStartedActivity());
        assertEquals("お気に入り（1件）", text(favorites, R.id.favorite_title));
        assertEquals("[Lace Collar Blouse]", shown(favorites).toString());
    }

    @Test
    public void limitOf1000Favorites() {
        // 999 rows are inserted in one transaction, so the first add from the detail makes 1000
        // and the next one is refused.
        SQLiteDatabase db = new DatabaseOpenHelper(ApplicationBean.getAppContext()).getWritableDatabase();
        db.beginTransaction();
        for (int i = 0; i < 999; i++) {
            ContentValues row = new ContentValues();
            row.put("model_cd", "X" + i);
            row.put("sex", "1");
            db.insert("favorite", null, row);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        Activity detail = start(ItemDetailActivity.class, tapCell(itemList("Lumiere"), 0, 1));
        addFavorite(detail);
        assertTrue(new FavoriteDao(detail).exists("9B2952"));

        // A leftward drag across the detail's first page moves to another item, which the check
        // below shows is 9B2951.
        ItemDetailTest.drag(((ViewGroup) detail.findViewById(R.id.item_detail_content)).getChildAt(0),
                250, 150, 30, 150);
        addFavorite(detail);
        // At the limit the dialog's title carries the refusal, nothing is stored and the icon
        // stays off.
        assertEquals("お気に入りは1000件まで登録できます", shadowOf(latestAlert()).getTitle());
        assertFalse(new FavoriteDao(detail).exists("9B2951"));
        assertEquals(R.drawable.btn_favorite_off, icon(detail, R.id.item_detail_favorite));
    }

    @Test
    public void listOfTheCurrentSexFilteredAndEdited() throws Exception {
        // One men's favourite and five women's; the list shows only the five of the current sex.
        favorites(2, "Oxford", "8M3101");
        favorites(1, null, "7U4501", "9B2953", "9B2951", "9B2957", "9B2955");
        FavoriteActivity favorites = start(FavoriteActivity.class, null);
        assertEquals("お気に入り（5件）", text(favorites, R.id.favorite_title));
        ListView list = (ListView) favorites.findViewById(R.id.favorite_list_view);
        // Five favourites at three per row make 2 rows, with footer views left out of the count.
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
        // shown returns a TreeSet, so names come out in alphabetical order whatever the row
        // layout.
        assertEquals("[Border Tee, Cable Knit Cardigan, Lace Collar Blouse, Plain Tee, Wool Chester Coat]",
                shown(favorites).toString());

        favorites.findViewById(R.id.favorite_list_btn_brand).performClick();
        choose(latestAlert(), "Fleurette");
        assertEquals("[Border Tee, Cable Knit Cardigan]", shown(favorites).toString());
        favorites.findViewById(R.id.favorite_list_btn_brand).performClick();
        // Plain Tee is not a Fleurette item, so the Tees result below shows that this choice
        // clears the brand filter.
        choose(latestAlert(), "指定なし");

        favorites.findViewById(R.id.favorite_list_btn_item).performClick();
        // Filtering by item category takes two dialogs, the large category first and then the
        // medium one.
        choose(latestAlert(), "Tops");
        choose(latestAlert(), "Tees");
        assertEquals("[Border Tee, Plain Tee]", shown(favorites).toString());

        favorites.findViewById(R.id.favorite_btn_edit).performClick();
        View delete = favorites.findViewById(R.id.favorite_list_btn_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // In edit mode the delete button appears but stays disabled until a favourite is picked.
        assertFalse(delete.isEnabled());
        FavoriteCell row = (FavoriteCell) list.getChildAt(0);
        // The name is captured before deletion so it can be looked for afterwards.
        String picked = row.getItemList().get(0).getProductName();
        row.getLeftImageView().performClick();
        Looping.settle();
        assertTrue(delete.isEnabled());
        delete.performClick();
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Looping.settle();
        TreeSet<String> left = shown(favorites);
        // Four names remain, more than the two Tees shown before, so after a delete the list shows
        // every remaining women's favourite.
        assertEquals(4, left.size());
        assertFalse(left.contains(picked));

        favorites.findViewById(R.id.favorite_list_btn_all_delete).performClick();
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Looping.settle();
        assertEquals("お気に入り（0件）", text(favorites, R.id.favorite_title));
        assertTrue(shown(favorites).isEmpty());
        // the men's favourite stays
        assertEquals(1, new FavoriteDao(favorites).findAll().size());
    }

    @Test
    public void soldOutConfirmedThroughSolr() throws Exception {
        List<Item> items = favorites(1, "Lumiere", "9B2953", "9B2952");
        Item withdrawn = items.get(0);
        // The copy is renamed to a model code absent from the search results, which gives a
        // favourite that can no longer be found.
        withdrawn.setModelCd("9B2949");
        withdrawn.setProductName("Linen Smock");
        withdrawn.setProductImgPathTop("9B2949_01.jpg");
        new FavoriteDao(ApplicationBean.getAppContext()).create(withdrawn);
        // added and checked days ago, a minute apart: opening the list confirms them against the shop
        SQLiteDatabase db = new DatabaseOpenHelper(ApplicationBean.getAppContext()).getWritableDatabase();
        // id || ' minutes' builds a modifier such as '3 minutes', so each row's created_at is
        // three days ago plus its id in minutes, making the creation times distinct.
        db.execSQL("update favorite set confirmed_at = datetime('now', 'localtime', '-2 days'),"
                + " created_at = datetime('now', 'localtime', '-3 days', id || ' minutes')");
        db.close();

        FavoriteActivity favorites = start(FavoriteActivity.class, null);
        ListView list = (ListView) favorites.findViewById(R.id.favorite_list_view);
        FavoriteCell row = (FavoriteCell) list.getChildAt(0);
        List<Favorite> shown = row.getItemList();
        assertEquals(3, shown.size());
        int soldOut = 0;
        for (int i = 0; i < 3; i++) {
            boolean deleted = "9B2949".equals(shown.get(i).getModelCd());
            assertEquals(deleted, shown.get(i).isDeleted());
            if (deleted) {
                soldOut = i;
            }
        }
        ImageView[] images = {row.getLeftImageView(), row.getCenterImageView(), row.getRightImageView()};
        // The sold-out slot hides its image, yet texts, which joins visible TextViews with '|',
        // still shows its brand and name.
        assertEquals(View.GONE, images[soldOut].getVisibility());
        assertTrue(texts(row).contains("Lumiere|Linen Smock"));
        images[soldOut].performClick();
        // Tapping the sold-out slot starts nothing.
        assertNull(shadowOf(favorites).getNextStartedActivity());

        // Picks a slot other than the sold-out one; with three items one of slots 0 and 1 is
        // always available.
        int other = soldOut == 0 ? 1 : 0;
        images[other].performClick();
        Intent intent = shadowOf(favorites).getNextStartedActivity();
        Activity detail = start(ItemDetailActivity.class, intent);
        assertEquals(shown.get(other).getProductName(), text(detail, R.id.item_detail_header_product_name));
        assertEquals(R.drawable.btn_favorite_on, icon(detail, R.id.item_detail_favorite));
        // removed there: the detail closes and the list is read again
        detail.findViewById(R.id.item_detail_favorite).performClick();
        shadowOf(latestAlert()).clickOnItem(0);
        assertEquals(FavoriteActivity.RESULT_DELETE_CODE, shadowOf(detail).getResultCode());
        assertTrue(detail.isFinishing());
        // The result is handed to the list by hand because the two activities are driven
        // separately.
        shadowOf(favorites).receiveResult(intent, FavoriteActivity.RESULT_DELETE_CODE, null);
        Looping.settle();
        // Of the three favourites one was removed in the detail, leaving two.
        assertEquals("お気に入り（2件）", text(favorites, R.id.favorite_title));
        assertFalse(shown(favorites).contains(shown.get(other).getProductName()));
    }

    // ------------------------------------------------------------------ helpers

    static AlertDialog latestAlert() {
        // Casts the most recently shown dialog, so callers must just have opened an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Adds the detail's current item through its favourite dialog. */
    private static void addFavorite(Activity detail) {
        detail.findViewById(R.id.item_detail_favorite).performClick();
        shadowOf(latestAlert()).clickOnItem(0);
    }

    /** Stores the given items of a search (for the sex) as favourites, as the detail's dialog does. */
    private static List<Item> favorites(int sex, String word, String... modelCds) throws Exception {
        // The sex preference is switched for the search and the inserts below.
        ApplicationBean.getSharedPreferences().edit().putInt("preference_user_info_sex", sex).commit();
        itemList(word);
        List<Item> added = new ArrayList<Item>();
        FavoriteDao dao = new FavoriteDao(ApplicationBean.getAppContext());
        for (String modelCd : modelCds) {
            // Codes missing from the search results add nothing to the table or to the returned
            // list.
            for (Item item : SearchResultCache.getResult()) {
                if (item.getModelCd().equals(modelCd)) {
                    dao.create(item);
                    added.add(item);
                }
            }
        }
        ItemDetailTest.women();
        return added;
    }

    private static void choose(AlertDialog dialog, String label) {
        ListAdapter choices = dialog.getListView().getAdapter();
        for (int i = 0; i < choices.getCount(); i++) {
            // Only an exact label match is clicked, followed by a settle so the filtering
            // finishes; an absent label fails the test.
            if (label.equals(choices.getItem(i))) {
                shadowOf(dialog).clickOnItem(i);
                Looping.settle();
                return;
            }
        }
        throw new AssertionError(label + " not offered");
    }

    /** Product names of the favourites on the list's rows. */
    private static TreeSet<String> shown(FavoriteActivity favorites) {
        ListView list = (ListView) favorites.findViewById(R.id.favorite_list_view);
        TreeSet<String> names = new TreeSet<String>();
        // Only on-screen FavoriteCell children are read, which skips footers; the TreeSet also
        // folds duplicate names into one.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof FavoriteCell) {
                for (Favorite f : ((FavoriteCell) list.getChildAt(i)).getItemList()) {
                    names.add(f.getProductName());
                }
            }
        }
        return names;
    }

    private static String texts(View view) {
        // Views that are invisible or gone contribute nothing, and nested groups are walked
        // recursively.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                all.append(texts(group.getChildAt(i)));
            }
        }
        return all.toString();
    }

    private static int icon(Activity activity, int id) {
        // getCreatedFromResId gives the R.drawable id the drawable was loaded from, which can be
        // compared with resource constants.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void deletingIdsOfWhichOneIsAlreadyGoneDeletesTheRest() throws Exception {
        favorites(1, "Lumiere", "9B2953", "9B2952");
        FavoriteDao dao = new FavoriteDao(ApplicationBean.getAppContext());
        List<String> ids = new ArrayList<String>();
        for (Favorite f : dao.findAll()) {
            ids.add(f.getId().toString());
        }
        assertEquals(2, ids.size());
        dao.delete("9B2952");
        // One of the two ids was already deleted by model code, and the call still removes the
        // other, leaving none.
        dao.delete(ids);
        assertEquals(0, dao.findAll().size());
    }

    @Test
    public void cancelledMediumCategoryKeepsTheFilter() throws Exception {
        favorites(1, null, "7U4501", "9B2953", "9B2951", "9B2957", "9B2955");
        FavoriteActivity favorites = start(FavoriteActivity.class, null);
        View item = favorites.findViewById(R.id.favorite_list_btn_item);
        item.performClick();
        choose(latestAlert(), "Tops");
        choose(latestAlert(), "Knits");
        assertEquals("[Cable Knit Cardigan]", shown(favorites).toString());

        // another large category, its medium dialog cancelled, then closed with back
        item.performClick();
        choose(latestAlert(), "Outer");
        // The medium dialog is dismissed with its negative button the first time and with back the
        // second time; neither may replace the Knits filter.
        latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Looping.settle();
        item.performClick();
        choose(latestAlert(), "Outer");
        latestAlert().onBackPressed();
        Looping.settle();
        favorites.findViewById(R.id.favorite_list_btn_brand).performClick();
        // The brand reset refreshes the list, which still shows only the knit.
        choose(latestAlert(), "指定なし");
        assertEquals("[Cable Knit Cardigan]", shown(favorites).toString());
    }

    @Test
    public void reloadGoesOnPastAnImageThatCannotBeFetched() throws Exception {
        Item withdrawn = favorites(1, "Lumiere", "9B2953").get(0);
        withdrawn.setModelCd("9B2949");
        withdrawn.setProductName("Linen Smock");
        withdrawn.setProductImgPathTop("9B2949_01.jpg");
        new FavoriteDao(ApplicationBean.getAppContext()).create(withdrawn);

        FavoriteActivity favorites = start(FavoriteActivity.class, null);
        final ListView list = (ListView) favorites.findViewById(R.id.favorite_list_view);
        // The reload fetches images, and the withdrawn item has none to fetch.
        shadowOf(favorites).clickMenuItem(R.id.menu_reload);
        // the withdrawn item has no image; once the images are through, the list is read again
        BooleanSupplier soldOutShown = () -> {
            View row = list.getChildAt(0);
            if (row instanceof FavoriteCell) {
                for (Favorite f : ((FavoriteCell) row).getItemList()) {
                    if (f.isDeleted()) {
                        return "9B2949".equals(f.getModelCd());
                    }
                }
            }
            return false;
        };
        // PushTest.until waits for the condition, and the assertion then fails the test if it
        // never became true.
        PushTest.until(soldOutShown);
        assertTrue(soldOutShown.getAsBoolean());
    }
}
