/*
 * Searches Live, Movies and Series through the toolbar search action on a signed-in MainActivity.
 * Typing a query fills the suggestions adapter's cursor once the query has two letters.
 * Submitting, or tapping a suggestion, switches the section to SearchResultsFragment, whose grid
 * names are then read. Long presses on results add favourites, which are kept as id sets in
 * preferences and shown on the matching FavouriteFragment page. The package-visible helpers wait
 * for a section or pager page to have a view and read the names in a grid.
 */
package com.pelrenor.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Search of Live, Movies and Series, and favourites from search results. Its static
 * steps (waitForSection, page, names, confirm) serve the other section tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestBase {

    @Test
    public void liveSuggestsFromTwoLettersAndSubmitListsTheMatches() throws Exception {
        MainActivity main = signIn();
        SearchView search = search(main);

        // A single letter leaves the cursor null.
        search.setQuery("o", false);
        assertNull(search.getSuggestionsAdapter().getCursor());
        // "oR" matches without regard to case and anywhere in the name, so World Report, Cartoon
        // Corner and Story Time all qualify.
        search.setQuery("oR", false);
        assertEquals(Arrays.asList("World Report", "Cartoon Corner", "Story Time"), suggestions(search));

        // The padded query lists the same three channels, so the surrounding spaces do not count.
        search.setQuery(" or ", true);
        assertEquals(Arrays.asList("World Report", "Cartoon Corner", "Story Time"), results(main));
    }

    @Test
    public void movieSuggestionOpensItsResultWhoseFavouriteShowsInFavouriteMovies() throws Exception {
        MainActivity main = signIn();
        selectMenu(main, R.id.action_vod);
        waitForSection(main, MoviesFragment.class);
        SearchView search = search(main);
        search.setQuery("N", false);
        assertNull(search.getSuggestionsAdapter().getCursor());
        search.setQuery("ni", false);
        assertEquals(Collections.singletonList("Night Runner"), suggestions(search));

        // A tap on the suggestion, as its drop-down delivers it.
        AutoCompleteTextView field = search.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        // Calls the field's item click listener directly with position 0, as a tap in the
        // drop-down would.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals(Collections.singletonList("Night Runner"), results(main));

        RecyclerView grid = grid(section(main).getView(), R.id.gridview_channels);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.main).performLongClick();
        // The long press opens a list dialog whose first item adds the result to favourites.
        ListView items = ((AlertDialog) dialog()).getListView();
        assertEquals("Add To Favourites", items.getAdapter().getItem(0));
        items.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Channel added successfully to favourites", ShadowToast.getTextOfLatestToast());
        // The movie id 202 goes into the movie set only; the channel favourites key is never
        // written.
        assertEquals(Collections.singleton("202"), prefs().getStringSet("key_favourite_movie_ids", null));
        assertFalse(prefs().contains("key_favourite_channel_ids"));

        selectMenu(main, R.id.action_favourites);
        waitForSection(main, FavouriteFragment.class);
        // Page 1 of the favourites pager holds movies.
        assertEquals(Collections.singletonList("Night Runner"), names(page(section(main), 1)));
    }

    @Test
    public void seriesResultLongPressAddsItToFavouriteSeries() throws Exception {
        MainActivity main = signIn();
        selectMenu(main, R.id.action_series);
        waitForSection(main, SeriesFragment.class);
        SearchView search = search(main);
        search.setQuery("K", false);
        assertNull(search.getSuggestionsAdapter().getCursor());
        search.setQuery("ke", false);
        assertEquals(Collections.singletonList("Lighthouse Keepers"), suggestions(search));

        // The submitted query differs from the one that was only suggested.
        search.setQuery("kitchen", true);
        assertEquals(Collections.singletonList("Kitchen Quest"), results(main));
        RecyclerView grid = grid(section(main).getView(), R.id.gridview_channels);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.main).performLongClick();
        confirm();
        // Series favourites store the series id, here "2".
        assertEquals(Collections.singleton("2"), prefs().getStringSet("key_favourite_series_ids", null));

        selectMenu(main, R.id.action_favourites);
        waitForSection(main, FavouriteFragment.class);
        // Page 2 of the favourites pager holds series.
        assertEquals(Collections.singletonList("Kitchen Quest"), names(page(section(main), 2)));
    }

    /** Presses Yes in the latest dialog. */
    static void confirm() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the click's work is done before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The expanded search field of the section's menu. */
    private static SearchView search(MainActivity main) {
        // Idles first so the section's menu is on the toolbar before the search item is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar bar = main.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem item = bar.getMenu().findItem(R.id.search);
        // Expanding the item brings up its SearchView action view, which is then returned.
        item.expandActionView();
        return (SearchView) item.getActionView();
    }

    private static List<String> suggestions(SearchView search) {
        List<String> names = new ArrayList<>();
        Cursor cursor = search.getSuggestionsAdapter().getCursor();
        // Reads column 1 of each row until moveToPosition fails past the last row.
        for (int i = 0; cursor.moveToPosition(i); i++) {
            names.add(cursor.getString(1));
        }
        return names;
    }

    private static List<String> results(MainActivity main) throws Exception {
        waitForSection(main, SearchResultsFragment.class);
        return names(section(main).getView());
    }

    static void waitForSection(final MainActivity main, final Class<? extends Fragment> type) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the type and a created view are required, because a fragment can be current
                // before its view exists.
                return type.isInstance(section(main)) && section(main).getView() != null;
            }
        });
    }

    /** Shows page index of the fragment's view pager and returns its view. */
    static View page(final Fragment parent, int index) throws Exception {
        ((ViewPager) parent.getView().findViewById(R.id.container)).setCurrentItem(index);
        // FragmentPagerAdapter tags each page "android:switcher:" followed by the pager id, a
        // colon and the index, which is how the page is found below.
        final String tag = "android:switcher:" + R.id.container + ":" + index;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment page = parent.getChildFragmentManager().findFragmentByTag(tag);
                return page != null && page.getView() != null;
            }
        });
        return parent.getChildFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The names shown by the grid below the view. */
    static List<String> names(View root) throws Exception {
        return names(root, R.id.gridview_channels);
    }

    static List<String> names(View root, int id) throws Exception {
        RecyclerView grid = grid(root, id);
        List<String> names = new ArrayList<>();
        // Only laid-out children are read, so names scrolled off screen are not returned.
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.textview_channel_name)).getText().toString());
        }
        return names;
    }
}
