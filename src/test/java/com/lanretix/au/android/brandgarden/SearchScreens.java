package com.lanretix.au.android.brandgarden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.au.android.brandgarden.model.Item;
import com.lanretix.au.android.brandgarden.utils.SearchQueryUtil;
import com.lanretix.au.android.brandgarden.utils.SearchResultCache;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Walks the app's screens as Android does: a screen opens from the intent the current one
 * started (the current one is paused, the new one created, then the current one stopped), and
 * going back hands the result to the screen below, which restarts.
 */
final class SearchScreens {

    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Holds the intent that opened each screen above the first, so it always has one entry fewer
     * than screens. back() pops both together, so calling it on the first screen alone throws
     * NoSuchElementException here.
     */
    private final Deque<IntentForResult> starts = new ArrayDeque<>();

    /**
     * The top screen for a user who chose this sex (1 women, 2 men) and nothing else; the app's
     * static search state of earlier tests is dropped.
     */
    static SearchScreens top(int sex) {
        // commit() writes synchronously, so the sex is stored before the first screen is built.
        ApplicationBean.getSharedPreferences().edit().putInt("preference_user_info_sex", sex).commit();
        // Static search state outlives a test. Clearing it keeps one test's conditions and results
        // out of the next.
        SearchQueryUtil.clearAll();
        SearchResultCache.clear();
        SearchScreens s = new SearchScreens();
        s.screens.push(Robolectric.buildActivity(Splash.class).setup());
        return s;
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T current() {
        return (T) screens.peek().get();
    }

    /** Clicks a view of the current screen and opens the screen it starts. */
    <T extends Activity> T click(int viewId, Class<T> expected) {
        current().findViewById(viewId).performClick();
        return open(expected);
    }

    /** Taps a row of a list of the current screen and opens the screen it starts. */
    <T extends Activity> T tapRow(int listId, int position, Class<T> expected) {
        shadowOf((ListView) current().findViewById(listId)).performItemClick(position);
        return open(expected);
    }

    /** Opens the screen the current one started. */
    <T extends Activity> T open(Class<T> expected) {
        ActivityController<? extends Activity> from = screens.peek();
        // Taking the started intent consumes it, so a second open() without a new start fails
        // here.
        IntentForResult started = shadowOf(from.get()).getNextStartedActivityForResult();
        assertNotNull("no screen started", started);
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        // This is Android's order: the current screen pauses, the new one is created and resumed,
        // and only then is the current one stopped.
        from.pause();
        ActivityController<T> to = Robolectric.buildActivity(expected, started.intent).setup();
        from.stop();
        screens.push(to);
        starts.push(started);
        Looping.settle();
        return to.get();
    }

    /** Leaves the current screen (already finished by the app, or closed by the back key) for the one below. */
    <T extends Activity> T back() {
        ActivityController<? extends Activity> from = screens.pop();
        IntentForResult started = starts.pop();
        ActivityController<? extends Activity> to = screens.peek();
        from.pause();
        // A negative request code means no result was asked for, and Android then delivers none.
        if (started.requestCode >= 0) {
            shadowOf(to.get()).receiveResult(started.intent, shadowOf(from.get()).getResultCode(),
                    shadowOf(from.get()).getResultIntent());
        }
        // The screen below was stopped in open(), so it restarts before it resumes. The closing
        // screen is stopped and destroyed only after that.
        to.restart().resume();
        from.stop().destroy();
        Looping.settle();
        return current();
    }

    /** The back key: the current screen closes and the one below comes back. */
    <T extends Activity> T pressBack() {
        current().onBackPressed();
        return back();
    }

    /** As another screen opens over the current one and is closed again. */
    void awayAndBack() {
        ActivityController<? extends Activity> screen = screens.peek();
        // Stop and restart run on the same screen, so anything a screen does on coming back runs
        // again.
        screen.pause().stop().restart().resume();
        Looping.settle();
    }

    /** Presses a button of the dialog on screen. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Looping.settle();
    }

    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    static String text(Activity activity, int textViewId) {
        return ((TextView) activity.findViewById(textViewId)).getText().toString();
    }

    /** Texts of the visible text views under a view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden view's whole subtree is skipped, even children marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The list's own adapter (without its header and footer rows). */
    static Adapter adapter(ListView list) {
        Adapter adapter = list.getAdapter();
        // With header or footer views the ListView wraps its adapter. Unwrapping gives positions
        // that leave those rows out.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /**
     * Records the Solr searches the app sends while open: the query part of each request line, as
     * httpclient's header log writes it.
     */
    static final class SolrRequests extends Handler implements AutoCloseable {
        private final Logger headers = Logger.getLogger("org.apache.http.headers");
        /**
         * Synchronized because records may be published from the app's request threads while the
         * test reads the list.
         */
        private final List<String> queries = Collections.synchronizedList(new ArrayList<String>());

        SolrRequests() {
            headers.setLevel(Level.FINE);
            headers.addHandler(this);
        }

        @Override
        public void publish(LogRecord record) {
            String line = record.getMessage();
            int at = line.indexOf(">> GET /solr/brandgarden/select?");
            if (at >= 0) {
                // The query lies between '?' and the last " HTTP/". For ">> GET
                // /solr/brandgarden/select?q=a&rows=99 HTTP/1.1" it is "q=a&rows=99".
                queries.add(line.substring(line.indexOf('?', at) + 1, line.lastIndexOf(" HTTP/")));
            }
        }

        List<String> queries() {
            // A copy, so requests logged later do not change a list the caller holds.
            return new ArrayList<>(queries);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
            headers.removeHandler(this);
            // A null level makes the logger inherit its parent's level again.
            headers.setLevel(null);
        }
    }

    /** Model codes of the items an item list or shake view holds, in order. */
    static List<String> modelCds(List<Item> items) {
        List<String> out = new ArrayList<>();
        for (Item item : items) {
            out.add(item.getModelCd());
        }
        return out;
    }
}
