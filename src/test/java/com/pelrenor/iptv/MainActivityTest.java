/*
 * Covers the app's start and the main screen. It checks the splash screen's delayed hand-off to
 * MainActivity, which sends a user who has not signed in to LoginActivity, and the splash being
 * left before its delay. It also checks live tabs ordered by stored priority without locked
 * categories, each menu entry opening its section with the right grid flag, list and grid item
 * placement, and which player a tap starts. Time is advanced on the paused main looper instead of
 * being waited for.
 */
package com.pelrenor.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void startWithoutLoginGoesFromSplashToLogin() {
        SplashTVActivity splash = Robolectric.buildActivity(SplashTVActivity.class).setup().get();
        // After 1500 ms of looper time the splash has started MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // MainActivity is built from the splash's own intent; without a login it starts
        // LoginActivity and finishes.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void splashLeftEarlyOpensNothingAndOnReturnOpensMainOnce() {
        ActivityController<SplashTVActivity> splash = Robolectric.buildActivity(SplashTVActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The splash is left at 1000 ms, before its delay ends, and a further 1500 ms (2500 in
        // all) must still start nothing.
        splash.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        // Returning restarts the wait. 1500 ms later MainActivity starts once, and the second read
        // is null, so no earlier pending start fires as well.
        splash.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(MainActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void liveTabsFollowPriorityAndLeaveOutLockedCategories() throws Exception {
        // Category 2 is locked, cat:3 gets priority 1 and cat:1 gets priority 2.
        prefs().edit().putStringSet(RuntimeEnvironment.getApplication().getString(R.string.key_category_lock), Collections.singleton("2"))
                .putInt("cat:3", 1).putInt("cat:1", 2).apply();
        MainActivity main = signIn();

        // Only two tabs remain, in the order the priorities give.
        assertEquals("Kids,News", tabs(main));
        RecyclerView grid = grid(section(main).getView(), R.id.gridview_channels);
        // The first tab's first channel is Cartoon Corner.
        assertEquals("Cartoon Corner", ((TextView) grid.getChildAt(0).findViewById(R.id.textview_channel_name)).getText().toString());
    }

    @Test
    public void menuEntriesOpenTheirSections() throws Exception {
        final MainActivity main = signIn();
        // The list layout applies to the section shown and to those opened after it.
        Object[][] entries = {
                {R.id.action_vod, MoviesFragment.class, true},
                {R.id.action_series, SeriesFragment.class, true},
                {R.id.action_favourites, FavouriteFragment.class, true},
                {R.id.action_catchup, CatchupFragment.class, true},
                {R.id.action_list, CatchupFragment.class, false},
                {R.id.action_live, MainFragment.class, false},
        };
        for (final Object[] entry : entries) {
            selectMenu(main, (Integer) entry[0]);
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The wait ends only when the section is of that class and carries that isGrid
                    // flag.
                    return ((Class<?>) entry[1]).isInstance(section(main))
                            && section(main).getArguments().getBoolean("isGrid") == (Boolean) entry[2];
                }
            });
        }
        // Opening Series on the way stores its answer under seriesCache.
        assertTrue(prefs().getString("seriesCache", "").contains("Lighthouse Keepers"));

        selectMenu(main, R.id.action_settings);
        // Settings opens a separate activity rather than a section.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listLayoutShowsOneItemPerRowAndGridSideBySide() throws Exception {
        final MainActivity main = signIn();
        // Live TV, then Movies.
        for (int section : new int[] {R.id.action_live, R.id.action_vod}) {
            selectMenu(main, section);
            // Each section is switched to list and then back to grid.
            for (final boolean list : new boolean[] {true, false}) {
                selectMenu(main, list ? R.id.action_list : R.id.action_grid);
                waitFor(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        // isGrid is the opposite of list once the switch has applied, and the
                        // rebuilt view must exist.
                        return section(main).getArguments().getBoolean("isGrid") != list && section(main).getView() != null;
                    }
                });
                RecyclerView grid = grid(SearchTest.page(section(main), 0), R.id.gridview_channels);
                View first = grid.getChildAt(0), second = grid.getChildAt(1);
                // In a list the second item sits below the first at the same left edge. In a grid
                // both checks are false, with the two items side by side in one row.
                assertEquals(list, second.getTop() > first.getTop());
                assertEquals(list, second.getLeft() == first.getLeft());
            }
        }
    }

    @Test
    public void tapOnChannelPlaysWithTheDefaultPlayer() throws Exception {
        MainActivity main = signIn();
        RecyclerView grid = grid(section(main).getView(), R.id.gridview_channels);

        grid.getChildAt(0).findViewById(R.id.main).performClick();
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(IJKVideoActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getStringExtra("videoPath").endsWith("/live/viewer/pass1234/101.ts"));

        // MX Player is not installed: its install dialog shows instead.
        prefs().edit().putString(main.getString(R.string.key_default_player), "0").apply();
        grid.getChildAt(0).findViewById(R.id.main).performClick();
        // No activity starts, and the dialog's message is checked by its opening words only.
        assertNull(shadowOf(main).getNextStartedActivity());
        TextView message = dialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("MX Player is selected as the default player"));
    }
}
