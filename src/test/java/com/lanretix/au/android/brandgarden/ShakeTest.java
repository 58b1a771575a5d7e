/*
 * Exercises ItemAnimationActivity, a grid of up to nine items that a shake of the phone turns to
 * the next page. The tests reach it from an advanced search with no conditions while the shake
 * preference is 1. The @Before method selects women's data, turns shake mode on and adds an
 * accelerometer to the shadow SensorManager. The shake helper then hands readings straight to the
 * registered listeners. Every page change goes through turned, which waits, draws a frame so the
 * grid fills, and waits again. page reads the item names and first asserts that each item has a
 * child view.
 */
package com.lanretix.au.android.brandgarden;

import static com.lanretix.au.android.brandgarden.ItemDetailTest.run;
import static com.lanretix.au.android.brandgarden.ItemDetailTest.start;
import static com.lanretix.au.android.brandgarden.ItemDetailTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanretix.au.android.brandgarden.api.image.ItemAnimationImageDownLoader;
import com.lanretix.au.android.brandgarden.model.Item;
import com.lanretix.au.android.brandgarden.view.ItemAnimationView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The shake view (ItemAnimationActivity): pages of nine turned by shaking the phone. */
@RunWith(AppTestRunner.class)
public class ShakeTest {

    /** All women's hits (28), newest first, as the advanced search without conditions finds them. */
    private static final String PAGE_1 = "[Plain Tee, Tulle Skirt, Wool Chester Coat, Court Sneakers, Hooded Coat, "
            + "Cable Knit Cardigan, Easy Pants, Border Tee, Pleated Midi Dress]";
    /**
     * The second and third pages of nine; with 28 hits, the fourth page holds only the last item,
     * since 9 + 9 + 9 + 1 = 28.
     */
    private static final String PAGE_2 = "[Tweed Jacket, Silk Wrap Dress, Frill Blouse, Flannel Shirt, Tapered Pants, "
            + "Mini Tote, Easy Knit Vest, Fleece Pullover, Short Boots]";
    private static final String PAGE_3 = "[Logo Tee, Mohair Knit, Canvas Sneakers, Sacoche, Pocket Sweat, "
            + "Lace Collar Blouse, Chain Shoulder Bag, Flare Skirt, Market Tote]";

    /**
     * The shadow sensor manager and the accelerometer added to it in setUp; shake sends its
     * readings through both.
     */
    private SensorManager sensors;
    private Sensor accelerometer;

    /**
     * Shake preference 1 is what makes the advanced search open the shake view, which
     * openFromAdvancedSearch checks.
     */
    @Before
    public void setUp() {
        ItemDetailTest.women();
        ApplicationBean.getSharedPreferences().edit().putInt("preference_shake", 1).commit();
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // newInstance only creates the sensor object; addSensor is what lets the activity find an
        // accelerometer to listen to.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
    }

    @Test
    public void shakeTurnsThePageAndATapOpensTheDetail() {
        Activity shake = openFromAdvancedSearch().get();
        assertEquals(PAGE_1, page(shake));
        // The count shows all 28 hits, not only the nine on the page.
        assertEquals("28件", text(shake, R.id.item_list_ani_count));

        // Two strong readings in a row turn one page; the next test traces the threshold.
        shake(12f, 9.8f, 3f);
        shake(12f, 9.8f, 3f);
        turned(shake);
        assertEquals(PAGE_2, page(shake));

        ViewGroup grid = view(shake);
        grid.getChildAt(0).performClick();
        Intent intent = shadowOf(shake).getNextStartedActivity();
        // Page two holds positions 9 to 17, so position minus 9 indexes the grid's own list of
        // nine.
        int position = intent.getIntExtra("item_list_position", -1);
        assertTrue(position >= 9 && position < 18);
        Activity detail = start(ItemDetailActivity.class, intent);
        assertEquals(view(shake).getItemList().get(position - 9).getProductName(),
                text(detail, R.id.item_detail_header_product_name));
    }

    @Test
    public void onlyASecondReadingPast17ShakesAndPagesWrapAround() {
        Activity shake = openFromAdvancedSearch().get();
        // at rest (gravity alone) and exactly 17 do not count; one jolt is not a shake
        shake(0f, 0f, 9.8f);
        shake(8f, 8f, 1f);
        shake(8f, 8f, 1.1f);
        run(3000);
        assertEquals(PAGE_1, page(shake));
        shake(-8f, 8f, 1.1f);
        turned(shake);
        assertEquals(PAGE_2, page(shake));

        // Each later pair turns one page: PAGE_3, then the lone 28th item, then back to PAGE_1, so
        // the short last page wraps to the first.
        shake(12f, 9.8f, 3f);
        shake(12f, 9.8f, 3f);
        turned(shake);
        assertEquals(PAGE_3, page(shake));
        shake(12f, 9.8f, 3f);
        shake(12f, 9.8f, 3f);
        turned(shake);
        assertEquals("[Mountain Parka]", page(shake));
        shake(12f, 9.8f, 3f);
        shake(12f, 9.8f, 3f);
        turned(shake);
        assertEquals(PAGE_1, page(shake));
    }

    @Test
    public void withShakeModeOffItHandsOverToTheItemList() {
        ActivityController<ItemAnimationActivity> controller = openFromAdvancedSearch();
        Activity shake = controller.get();
        shadowOf(shake).clickMenuItem(R.id.menu_settings);
        Activity setting = start(SettingActivity.class, shadowOf(shake).getNextStartedActivity());
        ListView menu = (ListView) setting.findViewById(R.id.setting_list);
        // Row 2 of the settings list is the shake mode; item 0 of its choice list switches it off
        // while the shake view is in the background.
        menu.performItemClick(null, 2, 2);
        shadowOf(FavoriteTest.latestAlert()).clickOnItem(0);

        // pause, stop, restart and start is the path of returning from settings; on it the view
        // starts ItemListActivity and finishes itself, as the assertions show.
        controller.pause().stop().restart().start();
        Intent next = shadowOf(shake).getNextStartedActivity();
        assertEquals(ItemListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(shake.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    /** Advanced search with no condition, searched while shake mode is on. */
    private ActivityController<ItemAnimationActivity> openFromAdvancedSearch() {
        Activity search = start(AdvancedSearchActivity.class, null);
        search.findViewById(R.id.advanced_search_btn).performClick();
        Intent intent = shadowOf(search).getNextStartedActivity();
        // Fails early if the search did not send the user to the shake view.
        assertEquals(ItemAnimationActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ItemAnimationActivity> controller =
                Robolectric.buildActivity(ItemAnimationActivity.class, intent).setup();
        // Runs the activity's search and loading work before the first page is awaited.
        Looping.settle();
        // The first page must drop in like any turned page before a test reads it.
        turned(controller.get());
        return controller;
    }

    /** One accelerometer reading delivered to the registered listeners. */
    private void shake(float x, float y, float z) {
        // Builds one SensorEvent for the added accelerometer with the three axis values and
        // delivers it at once to every registered listener.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).build());
    }

    /**
     * Lets the old page fall away, then draws a frame (the grid fills itself on its first draw) and
     * waits until every item has dropped in and the app has forgotten the readings taken meanwhile.
     */
    private static void turned(Activity shake) {
        run(3000);
        View screen = shake.getWindow().getDecorView();
        // The bitmap serves only as a drawing target and is discarded; its size comes from the
        // laid-out decor view.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        // Checks every 500 ms, at most 40 times (20 s of looper time), until the grid has one
        // child per item; if it gives up, the shortfall is reported by page's assertion.
        for (int i = 0; i < 40 && view(shake).getChildCount() < view(shake).getItemList().size(); i++) {
            run(500);
        }
        run(3000);
    }

    private static ItemAnimationView view(Activity shake) {
        // The grid is the first child of the animation container; the cast fails if another view
        // sits there.
        return (ItemAnimationView) ((ViewGroup) shake.findViewById(R.id.item_list_animation_content)).getChildAt(0);
    }

    /** Names of the items on the grid, once all of them have dropped in. */
    private static String page(Activity shake) {
        ItemAnimationView grid = view(shake);
        // Comparing the child count with the list stops a half-dropped page from passing.
        assertEquals(grid.getItemList().size(), grid.getChildCount());
        List<String> names = new ArrayList<String>();
        for (Item item : grid.getItemList()) {
            names.add(item.getProductName());
        }
        // List.toString gives the "[a, b, c]" form that the PAGE constants are written in.
        return names.toString();
    }

    @Test
    public void cancelBeforeAnyDownloadDoesNothing() {
        // Passes as long as cancel on a downloader that never started lets no exception escape.
        new ItemAnimationImageDownLoader(null).cancel();
    }

    @Test
    public void aClearedGridGivenANewListShowsJustThoseItems() {
        Activity shake = openFromAdvancedSearch().get();
        ItemAnimationView grid = view(shake);
        // Copied, because subList is a view over the grid's list and would change if clearItemList
        // clears that list in place.
        List<Item> three = new ArrayList<Item>(grid.getItemList().subList(0, 3));
        grid.removeAllViews();
        grid.clearItemList();
        grid.setItemList(three);
        // setContent is called directly since no frame is drawn; the loop then allows up to 20 s
        // of looper time for three children.
        grid.setContent();
        for (int i = 0; i < 40 && grid.getChildCount() < 3; i++) {
            run(500);
        }
        run(3000);
        assertEquals(3, grid.getChildCount());
        for (int i = 0; i < 3; i++) {
            // Each tile is an ImageView whose image must have loaded.
            assertNotNull(((ImageView) grid.getChildAt(i)).getDrawable());
        }
    }

    @Test
    public void aStoppedShakeViewStopsListeningToTheSensorUntilItComesBack() {
        ActivityController<ItemAnimationActivity> controller = openFromAdvancedSearch();
        ItemAnimationActivity shake = controller.get();
        // hasListener looks up the listener object itself, so the activity is its own
        // SensorEventListener.
        assertTrue(shadowOf(sensors).hasListener(shake));

        controller.pause().stop();
        // Once stopped the listener is gone, and after restart and resume it is registered again.
        assertFalse(shadowOf(sensors).hasListener(shake));

        controller.restart().resume();
        assertTrue(shadowOf(sensors).hasListener(shake));
    }
}
