/*
 * Checks the Favourites section after seeding the favourite and locked id sets in the preferences
 * before sign-in. Live favourites play, a locked one asks for the password, and a long press
 * removes an item after confirmation. Movies and series are removed the same way, and a movie
 * opens its detail. Another test holds back the parse of cached series until the user has left the
 * section and then runs it. The helpers find a grid item's clickable view and read the names once
 * the grid has laid out every item.
 */
package com.pelrenor.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/** Favourites, with the ids stored under the keys the app's menus write. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest extends AppTestBase {

    @Test
    public void liveFavouritesPlayAndALockedOneAsksForThePassword() throws Exception {
        // 101 and 104 are favourites and only 104 is locked; the tests later read the ids back
        // under the same keys.
        prefs().edit().putStringSet("key_favourite_channel_ids", new HashSet<>(Arrays.asList("101", "104")))
                .putStringSet("key_locked_channel_ids", Collections.singleton("104")).apply();
        MainActivity main = signIn();
        selectMenu(main, R.id.action_favourites);
        SearchTest.waitForSection(main, FavouriteFragment.class);
        // There are three tabs, and page 0 lists the live favourites.
        assertEquals("Live,Movies,TV Series", tabs(main));
        View live = SearchTest.page(section(main), 0);
        assertEquals(Arrays.asList("Harbour News 24", "Stadium One"), SearchTest.names(live));

        RecyclerView grid = grid(live, R.id.gridview_channels);
        item(grid, 0).performClick();
        // A tap on the unlocked channel 101 starts the player with its stream URL.
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("videoPath").endsWith("/live/viewer/pass1234/101.ts"));

        item(grid, 1).performClick();
        // A blank entry is refused and the lock stays.
        answerPassword("");
        assertEquals("Please enter the password", ShadowToast.getTextOfLatestToast());
        item(grid, 1).performClick();
        // The right password removes 104 from the locked set but does not start playback.
        answerPassword("0000");
        assertEquals("Channel unlocked successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getStringSet("key_locked_channel_ids", null).isEmpty());
        assertNull(shadowOf(main).getNextStartedActivity());

        // In Favourites a long press goes straight to a remove confirmation. Removing 101 leaves
        // 104, shown as Stadium One.
        item(grid, 0).performLongClick();
        SearchTest.confirm();
        assertEquals(Collections.singleton("104"), prefs().getStringSet("key_favourite_channel_ids", null));
        assertEquals(Collections.singletonList("Stadium One"), shown(grid));
    }

    @Test
    public void movieOpensItsDetailAndLongPressesRemoveMoviesAndSeries() throws Exception {
        prefs().edit().putStringSet("key_favourite_movie_ids", new HashSet<>(Arrays.asList("201", "203")))
                .putStringSet("key_favourite_series_ids", Collections.singleton("1")).apply();
        MainActivity main = signIn();
        selectMenu(main, R.id.action_series);
        SearchTest.waitForSection(main, SeriesFragment.class);
        // As after a restart: the series list is gone, Favourites parses the cached answer.
        TheApp.globalSeriesList = null;
        selectMenu(main, R.id.action_favourites);
        SearchTest.waitForSection(main, FavouriteFragment.class);

        View series = SearchTest.page(section(main), 2);
        assertEquals(Collections.singletonList("Lighthouse Keepers"), SearchTest.names(series));
        item(grid(series, R.id.gridview_channels), 0).performLongClick();
        SearchTest.confirm();
        // Removing the only series leaves an empty set and makes the page's textview_1 visible.
        assertTrue(prefs().getStringSet("key_favourite_series_ids", null).isEmpty());
        assertEquals(View.VISIBLE, series.findViewById(R.id.textview_1).getVisibility());

        View movies = SearchTest.page(section(main), 1);
        RecyclerView grid = grid(movies, R.id.gridview_channels);
        // Ids 201 and 203 appear as The Long Chase and Laugh Lines, in that order.
        assertEquals(Arrays.asList("The Long Chase", "Laugh Lines"), SearchTest.names(movies));
        item(grid, 0).performLongClick();
        SearchTest.confirm();
        assertEquals(Collections.singleton("203"), prefs().getStringSet("key_favourite_movie_ids", null));
        assertEquals(Collections.singletonList("Laugh Lines"), shown(grid));

        item(grid, 0).performClick();
        SearchTest.waitForSection(main, MovieDetailFragment.class);
        // The detail fragment receives the Channel under the movie argument, and its stream id is
        // the remaining 203.
        assertEquals(203, ((Channel) section(main).getArguments().getSerializable("movie")).getStreamId());
    }

    @Test
    public void seriesTabLeftBeforeTheCacheIsParsedKeepsTheAppRunning() throws Exception {
        MainActivity main = signIn();
        // The cache holds one series, so a finished parse leaves a list of size 1.
        prefs().edit().putString("seriesCache", "[{\"series_id\": 1, \"name\": \"Lighthouse Keepers\"}]").apply();
        // The parse of the cached series waits until the user has gone back to Live TV.
        final List<Runnable> parses = new ArrayList<>();
        // The executor stores each AsyncTask runnable instead of running it, so the parse waits
        // until the test runs it.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable parse) {
                parses.add(parse);
            }
        });
        selectMenu(main, R.id.action_favourites);
        SearchTest.waitForSection(main, FavouriteFragment.class);
        // Opening page 2 starts the parse of the cached series.
        SearchTest.page(section(main), 2);
        selectMenu(main, R.id.action_live);
        SearchTest.waitForSection(main, MainFragment.class);

        assertEquals(1, parses.size());
        // The test runs the parse on its own thread and then idles the main looper, which delivers
        // the result after the fragment has been replaced.
        parses.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, TheApp.globalSeriesList.size());
        assertTrue(section(main) instanceof MainFragment);
    }

    private static View item(RecyclerView grid, int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.main);
    }

    /** The names in the grid once it has laid out its adapter's items. */
    private static List<String> shown(final RecyclerView grid) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Item views are laid out after the adapter changes, so the test waits until the
                // child count equals the item count.
                return grid.getChildCount() == grid.getAdapter().getItemCount();
            }
        });
        // SearchTest.names reads names under a view, so it is given the grid's parent.
        return SearchTest.names((View) grid.getParent());
    }
}
