/*
 * Exercises the movies section on a signed-in MainActivity. The first test opens the VOD menu,
 * checks the category tabs and the names on the first page, and long-presses the first movie to
 * add it to the favourite movie set. It then opens that movie's detail fragment, waits for the
 * Watch button, checks each text field, and checks the intent that Watch fires. The second test
 * opens a movie from the second tab whose detail is empty and expects a toast with Watch kept
 * hidden. Waits for sections and pages reuse SearchTest's static helpers.
 */
package com.pelrenor.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

/** Movies, their tabs, favourites and detail. */
@RunWith(RobolectricTestRunner.class)
public class MoviesTest extends AppTestBase {

    @Test
    public void tabsByCategoryAndDetailWhoseWatchPlaysTheMovie() throws Exception {
        MainActivity main = signIn();
        selectMenu(main, R.id.action_vod);
        SearchTest.waitForSection(main, MoviesFragment.class);
        // The tabs helper yields the tab titles joined by commas, one per category, in the order
        // shown.
        assertEquals("Action,Comedy", tabs(main));
        View action = SearchTest.page(section(main), 0);
        assertEquals(Arrays.asList("The Long Chase", "Night Runner"), SearchTest.names(action));

        RecyclerView grid = grid(action, R.id.gridview_channels);
        // A long press followed by Yes stores the movie's stream id, 201, as the only member of
        // the favourite set, kept as a string.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.main).performLongClick();
        SearchTest.confirm();
        assertEquals(Collections.singleton("201"), prefs().getStringSet("key_favourite_movie_ids", null));

        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.main).performClick();
        final View detail = detail(main);
        // Detail fields load after the fragment appears, so the test waits for the Watch button to
        // become visible before reading them.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.findViewById(R.id.button_watch).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("The Long Chase", text(detail, R.id.tv_name));
        assertEquals("Action", text(detail, R.id.tv_genre));
        assertEquals("Director: Mara Olsen", text(detail, R.id.tv_director));
        assertEquals("Release: 2019-04-12", text(detail, R.id.tv_release));
        assertEquals("Rating: 7.1", text(detail, R.id.tv_rating));
        // Duration is shown as hours:minutes:seconds, here one hour forty-two minutes.
        assertEquals("Duration: 01:42:00", text(detail, R.id.tv_duration));
        assertEquals("A courier crosses three borders in one night.", text(detail, R.id.tv_description));

        // No default player saved: "3", the internal player.
        detail.findViewById(R.id.button_watch).performClick();
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(IJKVideoActivity.class.getName(), player.getComponent().getClassName());
        // The video path ends with movie, user, password and the id with .mp4, and the type extra
        // marks it as vod.
        assertTrue(player.getStringExtra("videoPath").endsWith("/movie/viewer/pass1234/201.mp4"));
        assertEquals("vod", player.getStringExtra("type"));
    }

    @Test
    public void movieWithoutDetailSaysSo() throws Exception {
        MainActivity main = signIn();
        selectMenu(main, R.id.action_vod);
        SearchTest.waitForSection(main, MoviesFragment.class);
        // Page 1 is the Comedy tab; its second movie is the one whose detail is empty.
        RecyclerView grid = grid(SearchTest.page(section(main), 1), R.id.gridview_channels);
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.main).performClick();
        final View detail = detail(main);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the progress bar to be gone, then checks the toast and that Watch was
                // never shown.
                return detail.findViewById(R.id.progressbar).getVisibility() == View.GONE;
            }
        });
        assertEquals("No detail available", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, detail.findViewById(R.id.button_watch).getVisibility());
    }

    private static View detail(MainActivity main) throws Exception {
        // Waits until the current section is a MovieDetailFragment with a view, then returns that
        // view.
        SearchTest.waitForSection(main, MovieDetailFragment.class);
        return section(main).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
