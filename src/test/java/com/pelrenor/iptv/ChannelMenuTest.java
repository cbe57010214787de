/*
 * Exercises the long-press menu of a Live TV channel, using helpers inherited from the test base
 * and shared with SearchTest. The tests cover the TV Guide with its day tabs and expandable
 * programmes, leaving the guide while its data request is still pending, adding and removing a
 * favourite, and locking and unlocking a channel with a password. The private helpers open the
 * menu and pick an entry by its label, tap a channel, read an alert's title, and wait until a
 * channel's badge shows or hides. Menu and tap steps idle the main looper, so dialogs and posted
 * work are in place before the checks run.
 */
package com.pelrenor.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import panel.StubPanel;

/** The menu of a long press on a live channel. */
@RunWith(RobolectricTestRunner.class)
public class ChannelMenuTest extends AppTestBase {

    @Test
    public void tvGuideShowsADayPerTabWithExpandableProgrammes() throws Exception {
        // The guide is built around today: start clear of midnight, so that the panel, the app and
        // this check see the same day.
        while (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 23 && Calendar.getInstance().get(Calendar.MINUTE) >= 58) {
            Thread.sleep(1000);
        }
        MainActivity main = signIn();
        // Harbour News 24 keeps 3 days of archive: the table runs from 3 days ago to tomorrow.
        choose(grid(section(main).getView(), R.id.gridview_channels), 0, "TV Guide");
        SearchTest.waitForSection(main, EpgViewFragment.class);
        final TabLayout tabs = section(main).getView().findViewById(R.id.tabs);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tabs.getTabCount() > 0;
            }
        });
        // Three days back, today and tomorrow give five tabs, with today selected at index 3.
        assertEquals(5, tabs.getTabCount());
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -3);
        assertEquals(new SimpleDateFormat("EEE, dd MMM", Locale.US).format(day.getTime()), tabs.getTabAt(0).getText());
        assertEquals(3, tabs.getSelectedTabPosition());

        // Page 3 is today's tab; its list fills later, so the test waits for its first row.
        final ExpandableListView guide = SearchTest.page(section(main), 3).findViewById(R.id.listview_1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return guide.getChildCount() > 0;
            }
        });
        // One-hour programmes from midnight to midnight (23 or 25 on a clock change).
        day.add(Calendar.DAY_OF_MONTH, 3);
        // %tF formats the calendar as yyyy-MM-dd, and parsing that back gives local midnight. The
        // next day's midnight minus this, divided by 3,600,000 ms, is the number of hour slots,
        // for example 24 on an ordinary day.
        long midnight = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(String.format(Locale.US, "%tF", day)).getTime();
        day.add(Calendar.DAY_OF_MONTH, 1);
        long next = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(String.format(Locale.US, "%tF", day)).getTime();
        assertEquals((next - midnight) / 3600000, guide.getExpandableListAdapter().getGroupCount());
        String group = ((TextView) guide.getChildAt(0).findViewById(R.id.textview1)).getText().toString();
        // A group row reads a prefix, three spaces, then the title, so everything after the first
        // three spaces is taken as the title.
        String title = group.substring(group.indexOf("   ") + 3);
        // Clicking the first group expands it, and its description becomes the next visible row at
        // index 1.
        guide.performItemClick(guide.getChildAt(0), guide.getFirstVisiblePosition(), 0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return guide.getChildCount() > 1 && guide.getChildAt(1).findViewById(R.id.textview1) != null;
            }
        });
        String description = ((TextView) guide.getChildAt(1).findViewById(R.id.textview1)).getText().toString();
        // The panel sends both Base64-encoded; the guide shows the pair as the panel's data has it.
        JSONArray programmes = new JSONObject(new Scanner(StubPanel.class.getResourceAsStream("panel-data.json"), "UTF-8")
                .useDelimiter("\\A").next()).getJSONArray("programmes");
        boolean found = false;
        for (int i = 0; i < programmes.length(); i++) {
            JSONObject programme = programmes.getJSONObject(i);
            // A programme counts only if both its title and its description match; on failure the
            // message shows the pair that was seen.
            found |= programme.getString("title").equals(title) && programme.getString("description").equals(description);
        }
        assertTrue(group + " / " + description, found);
    }

    @Test
    public void guideLeftBeforeThePanelAnswersKeepsTheAppRunning() throws Exception {
        final MainActivity main = signIn();
        // A synchronized list, since the listener writes to it while waitFor's check reads it.
        // Only finished TV-guide data requests are counted.
        final List<String> finished = Collections.synchronizedList(new ArrayList<String>());
        TheApp.getVolleyQueue(main).addRequestEventListener(new RequestQueue.RequestEventListener() {
            @Override
            public void onRequestEvent(Request<?> request, int event) {
                if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().contains("get_simple_data_table")) {
                    finished.add(request.getUrl());
                }
            }
        });
        // First the panel answers after the user went back, then it cannot be reached.
        for (final int requests : new int[] {1, 2}) {
            CountDownLatch release = new CountDownLatch(1);
            // The latch handed to route is counted down only after the user is back on Live TV.
            route("get_simple_data_table", release, null);
            choose(grid(section(main).getView(), R.id.gridview_channels), 0, "TV Guide");
            SearchTest.waitForSection(main, EpgViewFragment.class);
            main.onBackPressed();
            SearchTest.waitForSection(main, MainFragment.class);
            if (requests == 2) {
                System.setProperty("http.proxyPort", "1");
            }
            release.countDown();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return finished.size() == requests;
                }
            });
            // Idling the main looper runs the callbacks that carry the late result to the guide
            // that is no longer shown; the test fails if that stops the app.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(section(main) instanceof MainFragment);
    }

    @Test
    public void favouriteIsAddedAndRemovedAfterAConfirmation() throws Exception {
        MainActivity main = signIn();
        RecyclerView grid = grid(section(main).getView(), R.id.gridview_channels);
        // Position 1 is channel 102, and adding it writes that id into the favourite set.
        choose(grid, 1, "Add To Favourites");
        assertEquals("Add To Favourites", title(dialog()));
        SearchTest.confirm();
        assertEquals(Collections.singleton("102"), prefs().getStringSet("key_favourite_channel_ids", null));
        assertEquals("Successfully added to favourites", ShadowToast.getTextOfLatestToast());
        // The badge on the grid item updates after the change, so the test waits for it.
        assertBadge(grid, 1, R.id.imageview_favourite, true);

        choose(grid, 1, "Remove From Favourites");
        assertEquals("Remove From Favourites", title(dialog()));
        SearchTest.confirm();
        // Removing the last id leaves an empty set under the key rather than no key.
        assertTrue(prefs().getStringSet("key_favourite_channel_ids", null).isEmpty());
        assertBadge(grid, 1, R.id.imageview_favourite, false);
    }

    @Test
    public void lockedChannelAsksForThePasswordBeforeItPlays() throws Exception {
        MainActivity main = signIn();
        RecyclerView grid = grid(section(main).getView(), R.id.gridview_channels);
        // Each pair is an entry and its expected toast. The empty entry and the wrong one are
        // refused, and nothing is stored.
        String[][] refused = {{"", "Please enter the password"}, {"1234", "Invalid password"}};
        for (String[] answer : refused) {
            choose(grid, 0, "Lock Channel");
            answerPassword(answer[0]);
            assertEquals(answer[1], ShadowToast.getTextOfLatestToast());
        }
        assertFalse(prefs().contains("key_locked_channel_ids"));
        choose(grid, 0, "Lock Channel");
        // The test expects spaces around the right password to be ignored; position 0 is channel
        // 101.
        answerPassword(" 0000 ");
        assertEquals(Collections.singleton("101"), prefs().getStringSet("key_locked_channel_ids", null));
        assertBadge(grid, 0, R.id.imageview_lock, true);

        // A tap asks for the password; a wrong one keeps the lock, the right one lifts it.
        tap(grid, 0);
        assertEquals("Authentication Required", title(dialog()));
        answerPassword("9999");
        assertEquals("Invalid password", ShadowToast.getTextOfLatestToast());
        tap(grid, 0);
        answerPassword("0000");
        assertEquals("Channel unlocked successfully", ShadowToast.getTextOfLatestToast());
        // Unlocking by tap only lifts the lock; the channel plays on the next tap.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertBadge(grid, 0, R.id.imageview_lock, false);
        tap(grid, 0);
        assertEquals(IJKVideoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The menu unlocks a locked channel the same way.
        choose(grid, 0, "Lock Channel");
        answerPassword("0000");
        choose(grid, 0, "Unlock Channel");
        answerPassword("0000");
        // Unlocking through the menu also leaves an empty set rather than removing the key.
        assertTrue(prefs().getStringSet("key_locked_channel_ids", null).isEmpty());
    }

    /** Long-presses the channel and picks the menu entry, which must read label. */
    private static void choose(RecyclerView grid, int position, String label) {
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.main).performLongClick();
        // The long press opens an AlertDialog whose list adapter holds the menu labels as items.
        ListView items = ((AlertDialog) dialog()).getListView();
        int index = 0;
        // Each item is compared with equals in order, and the first match is used.
        while (!label.equals(items.getAdapter().getItem(index))) {
            index++;
        }
        // The view argument is null here; position and id are both the found index.
        items.performItemClick(null, index, index);
        // Idling lets the dialog or the action that the entry starts appear before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(RecyclerView grid, int position) {
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.main).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(Dialog dialog) {
        // Support-library alert titles sit in the appcompat alertTitle view.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static void assertBadge(final RecyclerView grid, final int position, final int badge, final boolean shown) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View item = grid.findViewHolderForAdapterPosition(position).itemView;
                // This parses as (visibility == VISIBLE) == shown, so the wait ends once the
                // badge's visibility matches the expected state.
                return item.findViewById(badge).getVisibility() == View.VISIBLE == shown;
            }
        });
    }
}
