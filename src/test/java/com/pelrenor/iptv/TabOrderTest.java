/*
 * Tests that a tab order dragged in TabOrderingActivity is saved and then followed after the
 * relaunch. drag opens the ordering screen from a Settings entry, calls DragListView's drag-end
 * callback through its private listener, and hands the ordering screen's result back to
 * SettingsActivity. The test reorders the live categories and then the movie categories, checks
 * the position stored for each category id, and after back and the relaunch reads the tabs in
 * their new order.
 */
package com.pelrenor.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Settings → tab order → a drag → back; the relaunched tabs follow the new order. */
@RunWith(RobolectricTestRunner.class)
public class TabOrderTest extends AppTestBase {

    /** Opens the ordering screen from its Settings entry and drags the row from one place to another. */
    private static void drag(SettingsActivity settings, int key, int live, int from, int to) throws Exception {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference preference = fragment.findPreference(settings.getString(key));
        ListView rows = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemAtPosition(i) == preference) {
                rows.performItemClick(null, i, 0);
            }
        }
        // The entry starts TabOrderingActivity for a result; its extra live is 1 for the live
        // order and 0 for the movie order, as the two calls in the test pass.
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(TabOrderingActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(live, request.intent.getIntExtra("live", -1));
        TabOrderingActivity ordering = Robolectric.buildActivity(TabOrderingActivity.class, request.intent).setup().get();
        // Its parent in the manifest gives it the up arrow.
        assertTrue((ordering.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // The row moves as DragListView moves it while dragging; then the drag ends.
        DragListView list = ordering.findViewById(R.id.listview_categories);
        // The listener is read from DragListView's private field mDragListListener so the drag-end
        // callback can run without touch events; if the library renames that field,
        // getDeclaredField throws NoSuchFieldException.
        Field field = DragListView.class.getDeclaredField("mDragListListener");
        field.setAccessible(true);
        DragListView.DragListListener listener = (DragListView.DragListListener) field.get(list);
        // A drag that ends where it began leaves the result at RESULT_CANCELED.
        listener.onItemDragEnded(from, from);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ordering).getResultCode());
        list.getAdapter().changeItemPosition(from, to);
        listener.onItemDragEnded(from, to);
        assertEquals(Activity.RESULT_OK, shadowOf(ordering).getResultCode());

        ordering.finish();
        // finish() alone delivers nothing under Robolectric; receiveResult calls
        // SettingsActivity's onActivityResult with the ordering screen's result code and data.
        shadowOf(settings).receiveResult(request.intent, shadowOf(ordering).getResultCode(), shadowOf(ordering).getResultIntent());
    }

    @Test
    public void draggedOrderIsStoredAndTheTabsFollowIt() throws Exception {
        MainActivity main = signIn();
        selectMenu(main, R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // Moving live row 2 to the top turns News, Sports, Kids into Kids, News, Sports. Positions
        // are stored 1-based under cat:<category id>, so Kids (3) gets 1, News (1) gets 2 and
        // Sports (2) gets 3.
        drag(settings, R.string.key_tab_order, 1, 2, 0);
        // The RESULT_OK of the live ordering alone marks the settings changed.
        assertTrue(SettingsActivity.isModified);
        // The movie order stays unstored until its own drag.
        assertFalse(prefs().contains("vod:4"));
        assertEquals(1, prefs().getInt("cat:3", 0));
        assertEquals(2, prefs().getInt("cat:1", 0));
        assertEquals(3, prefs().getInt("cat:2", 0));
        // Moving movie row 1 to the top gives category 5 position 1 and category 4 position 2,
        // which read back as the tabs Comedy, Action.
        drag(settings, R.string.key_vod_tab_order, 0, 1, 0);
        assertEquals(1, prefs().getInt("vod:5", 0));
        assertEquals(2, prefs().getInt("vod:4", 0));

        settings.onBackPressed();
        // 1500 ms covers the relaunch delay after back, so the next started activity is the new
        // MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        MainActivity relaunched = startMain(shadowOf(settings).getNextStartedActivity());
        assertEquals("Kids,News,Sports", tabs(relaunched));
        selectMenu(relaunched, R.id.action_vod);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return section(relaunched) instanceof MoviesFragment;
            }
        });
        assertEquals("Comedy,Action", tabs(relaunched));
    }
}
