package com.pelrenor.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

/** Job 9: Series, its detail with a tab a season, episodes and favourites. */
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
        assertEquals(Collections.singleton("1"), prefs().getStringSet("key_favourite_series_ids", null));

        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.main).performClick();
        SearchTest.waitForSection(main, SeriesDetailFragment2.class);
        final TabLayout tabs = section(main).getView().findViewById(R.id.tabs);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tabs.getTabCount() > 0;
            }
        });
        assertEquals("Season 1,Season 2", tabs(main));
        assertEquals(Arrays.asList("Lighthouse Keepers - S02E01 - New Light", "Lighthouse Keepers - S02E02 - Fog"),
                SearchTest.names(SearchTest.page(section(main), 1), R.id.listview_channels));
        View first = SearchTest.page(section(main), 0);
        assertEquals(Arrays.asList("Lighthouse Keepers - S01E01 - Arrival", "Lighthouse Keepers - S01E02 - The Storm"), SearchTest.names(first, R.id.listview_channels));

        grid(first, R.id.listview_channels).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.main).performClick();
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(IJKVideoActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getStringExtra("videoPath").endsWith("/series/viewer/pass1234/301.mp4"));
        assertEquals("Lighthouse Keepers - S01E01 - Arrival", player.getStringExtra("title"));
    }
}
