/*
 * Checks two things against the panel the tests query: how the models parse its answers, and how
 * the player chooser dialog behaves. The first test fetches the short EPG and series answers over
 * HTTP. It builds an Epg or Series from each entry and compares the fields with the
 * panel-data.json resource that sits next to StubPanel. The second test stores "-1" as the default
 * player, signs in, and opens the chooser from the first Live channel. It then drives the chooser
 * through three paths: tapping twice on one player, cancelling, and pressing the positive button.
 * After each path it checks the started activity and the saved preferences.
 */
package com.pelrenor.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import panel.StubPanel;

/** Epg and Series read the panel's answers; the player chooser's two-tap rule. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest extends AppTestBase {

    /**
     * Reads the whole response body as one string: the \A delimiter matches only at the start of
     * input, so next() returns everything, and an empty body makes Scanner throw
     * NoSuchElementException.
     */
    private static String get(String url) throws Exception {
        return new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /**
     * Expected values come from this resource file rather than from literals in the test, so the
     * test follows any edit to the data.
     */
    private static JSONObject panelData() throws Exception {
        return new JSONObject(new Scanner(StubPanel.class.getResourceAsStream("panel-data.json"), "UTF-8")
                .useDelimiter("\\A").next());
    }

    @Test
    public void epgAndSeriesReadThePanelAnswers() throws Exception {
        String api = "http://panel.example/player_api.php?username=viewer&password=pass1234&action=";
        // Asks for four listings of stream 101, which arrive in the epg_listings array of the
        // answer object.
        JSONArray listings = new JSONObject(get(api + "get_short_epg&limit=4&stream_id=101")).getJSONArray("epg_listings");
        JSONArray programmes = panelData().getJSONArray("programmes");
        // Maps each programme title to its description so that a listing can be checked by its
        // title alone; if a title repeats, the last description wins.
        Map<String, String> descriptions = new HashMap<>();
        for (int i = 0; i < programmes.length(); i++) {
            descriptions.put(programmes.getJSONObject(i).getString("title"), programmes.getJSONObject(i).getString("description"));
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals(4, listings.length());
        for (int i = 0; i < listings.length(); i++) {
            JSONObject listing = listings.getJSONObject(i);
            Epg epg = new Epg(listing);
            // The title is the assertion message, so a failure names the programme whose
            // description differs.
            assertEquals(epg.getTitle(), descriptions.get(epg.getTitle()), epg.getDescription());
            assertEquals(listing.getString("start"), epg.getStart());
            // The start string is parsed in the default time zone and reduced to whole seconds;
            // for example, a parse giving 1,700,000,000,000 ms must match a start timestamp of
            // 1,700,000,000.
            assertEquals(format.parse(epg.getStart()).getTime() / 1000, epg.getStartTimestamp());
            // Each listing is expected to stop exactly 3600 seconds after it starts.
            assertEquals(epg.getStartTimestamp() + 3600, epg.getStopTimestamp());
        }

        JSONArray answer = new JSONArray(get(api + "get_series"));
        JSONArray data = panelData().getJSONArray("series");
        // The answer and the data file are compared position by position, so both must list the
        // series in the same order.
        assertEquals(data.length(), answer.length());
        for (int i = 0; i < answer.length(); i++) {
            Series series = new Series(answer.getJSONObject(i));
            JSONObject expected = data.getJSONObject(i);
            assertEquals(expected.getInt("series_id"), series.getSeriesId());
            assertEquals(expected.getString("name"), series.getName());
            assertEquals(expected.getString("genre"), series.getGenre());
            assertEquals(expected.getString("plot"), series.getPlot());
            // The cover is checked against the raw answer entry, not against panel-data.json.
            assertEquals(answer.getJSONObject(i).getString("cover"), series.getCoverImage());
        }
    }

    /** Taps the first channel of the Live grid; with the "ask" setting the chooser shows. */
    private static GridView chooser(MainActivity main, RecyclerView grid) {
        // Clicks the main view of the grid's first laid-out child; idling the main looper runs the
        // posted work so the dialog exists before it is looked up.
        grid.getChildAt(0).findViewById(R.id.main).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog().findViewById(R.id.gridview_players);
    }

    @Test
    public void chooserTakesTheSecondTapOnTheMarkedPlayer() throws Exception {
        String key = RuntimeEnvironment.getApplication().getString(R.string.key_default_player);
        prefs().edit().putString(key, "-1").apply();
        MainActivity main = signIn();
        RecyclerView grid = grid(section(main).getView(), R.id.gridview_channels);

        // The first tap on another player only moves the mark; a tap on the marked one plays it.
        GridView players = chooser(main, grid);
        AlertDialog dialog = (AlertDialog) dialog();
        // The chooser opens with position 0 marked.
        assertEquals(0, ((PlayerAdapter) players.getAdapter()).getCheckedPosition());
        // Tapping 1 and then 0 only moves the mark twice: the dialog stays open and no activity
        // starts.
        players.performItemClick(null, 1, 1);
        players.performItemClick(null, 0, 0);
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
        // A second tap on the already marked position 0 is what launches the player.
        players.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(IJKVideoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Position 0 is recorded as player id 3 in lastSelectedPlayerId, while the default-player
        // key keeps "-1".
        assertEquals(3, prefs().getInt("lastSelectedPlayerId", -1));
        assertEquals("-1", prefs().getString(key, null));

        // Dismissed without a choice: nothing plays.
        chooser(main, grid);
        dialog = (AlertDialog) dialog();
        // Cancelling starts nothing, and the same dialog is still the latest one, so no further
        // dialog was raised.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // "Always" plays the marked player and makes it the default.
        players = chooser(main, grid);
        // Marks position 2, which the saved value below shows to be player "6".
        players.performItemClick(null, 2, 2);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button stores "6" as the default, and a new dialog then confirms the choice
        // by the player's name.
        assertEquals("6", prefs().getString(key, null));
        TextView message = dialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("VLC Player is selected as the default player"));
    }
}
