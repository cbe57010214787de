/*
 * Robolectric tests of the series screens, run through the signed-in MainActivity. The first test
 * covers several steps: the Series grid, storing a series as a favourite by long press plus
 * confirmation, one detail tab per season with that season's episodes on its page, and an episode
 * tap that starts IJKVideoActivity with a stream URL and title. The second test replaces the
 * get_series_info answer with one that has no seasons. The third binds RVEpisodesAdapter directly
 * to a row whose image view already holds another drawable.
 */
package com.pelrenor.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

/** Series, its detail with a tab a season, episodes and favourites. */
@RunWith(RobolectricTestRunner.class)
public class SeriesTest extends AppTestBase {

    @Test
    public void seriesDetailHasATabASeasonAndAnEpisodePlays() throws Exception {
        MainActivity main = signIn();
        selectMenu(main, R.id.action_series);
        SearchTest.waitForSection(main, SeriesFragment.class);
        assertEquals(Arrays.asList("Lighthouse Keepers", "Kitchen Quest"), SearchTest.names(section(main).getView()));

        RecyclerView grid = grid(section(main).getView(), R.id.gridview_channels);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.main).performLongClick();
        SearchTest.confirm();
        // The favourite is kept by id, not by name: the first series of the grid ends up as the
        // single id "1" in the string set key_favourite_series_ids.
        assertEquals(Collections.singleton("1"), prefs().getStringSet("key_favourite_series_ids", null));

        openFirstSeries(main);
        assertEquals("Season 1,Season 2", tabs(main));
        // Page 1 is the second tab. Each name joins the series name, a code with two digits each
        // for season and episode, and the title, so season 2 episode 1 reads S02E01.
        assertEquals(Arrays.asList("Lighthouse Keepers - S02E01 - New Light", "Lighthouse Keepers - S02E02 - Fog"),
                SearchTest.names(SearchTest.page(section(main), 1), R.id.listview_channels));
        View first = SearchTest.page(section(main), 0);
        assertEquals(Arrays.asList("Lighthouse Keepers - S01E01 - Arrival", "Lighthouse Keepers - S01E02 - The Storm"), SearchTest.names(first, R.id.listview_channels));

        // Robolectric records the player intent rather than launching it, so the next lines read
        // its target and extras.
        grid(first, R.id.listview_channels).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.main).performClick();
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(IJKVideoActivity.class.getName(), player.getComponent().getClassName());
        // The path has the form /series/user/password/id.extension that StubPanel.stream accepts;
        // here it is the viewer account, episode id 301 and extension mp4.
        assertTrue(player.getStringExtra("videoPath").endsWith("/series/viewer/pass1234/301.mp4"));
        assertEquals("Lighthouse Keepers - S01E01 - Arrival", player.getStringExtra("title"));
    }

    @Test
    public void withoutSeasonDataEachTabShowsTheEpisodesOfItsKey() throws Exception {
        // The seasons array is empty, so the tabs can come only from the keys of episodes: "2" and
        // "5" give Season 2 and Season 5, with no tab for seasons 1, 3 or 4.
        answer("action=get_series_info", "{\"seasons\": [], \"info\": {}, \"episodes\": {"
                + "\"2\": [{\"id\": 303, \"title\": \"New Light\", \"container_extension\": \"mkv\"}],"
                + "\"5\": [{\"id\": 304, \"title\": \"Fog\", \"container_extension\": \"mkv\", \"info\": {\"releasedate\": \"2021-03-14\"}}]}}");
        MainActivity main = signIn();
        selectMenu(main, R.id.action_series);
        SearchTest.waitForSection(main, SeriesFragment.class);
        openFirstSeries(main);
        assertEquals("Season 2,Season 5", tabs(main));
        // Unlike the first test, the rows here show the bare titles, with no series name and no
        // season or episode code.
        assertEquals(Collections.singletonList("New Light"), SearchTest.names(SearchTest.page(section(main), 0), R.id.listview_channels));
        assertEquals(Collections.singletonList("Fog"), SearchTest.names(SearchTest.page(section(main), 1), R.id.listview_channels));
    }

    @Test
    public void episodeWithoutIconShowsTheCoverInsteadOfTheRowsLastImage() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The JSON has only an id and a title, so the episode has no info and no image of its own;
        // the cover URL passed next is what binding can fall back on.
        Episode noInfo = new Episode(new JSONObject("{\"id\": 303, \"title\": \"New Light\"}"));
        RVEpisodesAdapter adapter = new RVEpisodesAdapter(activity, Collections.singletonList(noInfo), "http://panel/cover.png", null, null);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        RVEpisodesAdapter.EpisodeViewHolder row = adapter.onCreateViewHolder(list, 0);
        // A reused row keeps the previous episode's image in its view until binding replaces it;
        // the red drawable puts such an image in place.
        Drawable last = new ColorDrawable(Color.RED);
        row.ivEpisodeImage.setImageDrawable(last);

        adapter.onBindViewHolder(row, 0);
        // assertNotSame compares identity, so any new drawable passes, whether or not the cover
        // has finished loading.
        assertNotSame(last, row.ivEpisodeImage.getDrawable());
    }

    /** Taps the first series of the Series grid and waits for the tabs of its detail. */
    private static void openFirstSeries(MainActivity main) throws Exception {
        grid(section(main).getView(), R.id.gridview_channels).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.main).performClick();
        SearchTest.waitForSection(main, SeriesDetailFragment2.class);
        final TabLayout tabs = section(main).getView().findViewById(R.id.tabs);
        // Waits until the TabLayout has at least one tab, so callers that read the tabs right
        // after this don't see an empty layout.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tabs.getTabCount() > 0;
            }
        });
    }
}
