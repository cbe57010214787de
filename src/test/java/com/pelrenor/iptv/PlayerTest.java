/*
 * Drives IJKVideoActivity through the intent that a tap on a Live grid channel sends. The play
 * helper signs in once per test and hooks a listener on the app's Volley queue that records the
 * URL of each queued and each finished request. It then taps the first channel and builds the
 * player from the started intent, keeping the controller for later lifecycle calls. Tests read
 * what the player shows (title, now/next strip, archive list, retry text and dialogs) and compare
 * it with the panel's own answers. The opened stream URL is read back from the media info dialog.
 * passwordChanged swaps the stored password so the fallback, retry and report paths can be
 * reached.
 */
package com.pelrenor.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/** The internal player, started by a tap on Harbour News 24 (stream 101) in the Live grid. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends AppTestBase {

    /**
     * URLs of requests reported as queued and as finished; writes to finished are made under its
     * lock, and count reads either list under that list's lock.
     */
    private final List<String> queued = new ArrayList<>();
    private final List<String> finished = new ArrayList<>();

    /**
     * Set on the first play() call; main is reused by later calls in the same test, while
     * controller is replaced on each call.
     */
    private MainActivity main;
    private ActivityController<IJKVideoActivity> controller;

    /** Signs in once, taps the first channel of the Live grid and starts the player it asks for. */
    private IJKVideoActivity play() throws Exception {
        // Only the first call signs in and registers the listener, so a second play() in one test
        // shares the activity and the recorded URLs.
        if (main == null) {
            main = signIn();
            TheApp.getVolleyQueue(main).addRequestEventListener(new RequestQueue.RequestEventListener() {
                @Override
                public void onRequestEvent(Request<?> request, int event) {
                    if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                        queued.add(request.getUrl());
                    } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                        synchronized (finished) {
                            finished.add(request.getUrl());
                        }
                    }
                }
            });
        }
        // With no default player saved, the tap is expected to start the player directly; its
        // intent is taken as the next started activity.
        grid(section(main).getView(), R.id.gridview_channels).getChildAt(0).findViewById(R.id.main).performClick();
        // setup() drives create, start and resume and makes the activity visible, so the player's
        // views can be found on return.
        controller = Robolectric.buildActivity(IJKVideoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        return controller.get();
    }

    private static int count(List<String> urls, String part) {
        synchronized (urls) {
            // Counts URLs that contain part as a substring; for example, "stream_id=10" would also
            // match "stream_id=101", so callers pass the full query piece.
            int n = 0;
            for (String url : urls) {
                n += url.contains(part) ? 1 : 0;
            }
            return n;
        }
    }

    private static void waitPrepared(final IJKVideoActivity player) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The player is taken as prepared once probar is gone.
                return player.findViewById(R.id.probar).getVisibility() == View.GONE;
            }
        });
    }

    private static int visibility(IJKVideoActivity player, int id) {
        return player.findViewById(id).getVisibility();
    }

    private static String text(IJKVideoActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /** The URL the video view opened, as its media info dialog shows it. */
    private static String streamUrl(IJKVideoActivity player) {
        // Opens the info dialog, dismisses it at once and keeps its message; if the first line
        // lacks the prefix, substring still drops its first five characters.
        player.findViewById(R.id.player_info).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        info.dismiss();
        // For example, a first line of "URL: x/101.ts" yields "x/101.ts".
        return shadowOf(info).getMessage().toString().split("\n")[0].substring("URL: ".length());
    }

    private static void expectChannel(IJKVideoActivity player, int streamId, String name) throws Exception {
        // Waits for preparation first, so both the title and the URL belong to the new channel.
        waitPrepared(player);
        assertEquals(name, text(player, R.id.player_title));
        String url = streamUrl(player);
        assertTrue(url, url.endsWith("/live/viewer/pass1234/" + streamId + ".ts"));
    }

    /** The panel's guide for the stream from the current hour, titles decoded. */
    private static JSONArray panelGuide(int streamId) throws Exception {
        // Asks the panel for two listings, the now and next programmes that the strip shows.
        URL url = new URL("http://panel/player_api.php?username=viewer&password=pass1234"
                + "&action=get_short_epg&limit=2&stream_id=" + streamId);
        JSONArray guide = new JSONObject(new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A").next())
                .getJSONArray("epg_listings");
        for (int i = 0; i < guide.length(); i++) {
            JSONObject p = guide.getJSONObject(i);
            // Titles arrive Base64-encoded; each is replaced in place by its UTF-8 text so that
            // stripLine can compare it with the screen.
            p.put("title", new String(Base64.getDecoder().decode(p.getString("title")), StandardCharsets.UTF_8));
        }
        return guide;
    }

    private static String stripLine(String label, JSONObject programme) throws Exception {
        // Formats in the default time zone from seconds times 1000; for example, "Now" with 09:00
        // and 10:00 gives "Now  09:00 - 10:00  " followed by the title.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        return label + "  " + format.format(programme.getLong("start_timestamp") * 1000) + " - "
                + format.format(programme.getLong("stop_timestamp") * 1000) + "  " + programme.getString("title");
    }

    /** The login the app holds no longer matches the panel's, as after a password change. */
    private static void passwordChanged() throws Exception {
        // Copies the stored data through its string form and changes only the password there, so
        // the old UserInfo's JSON is not touched and a new UserInfo replaces the global one.
        TheApp.globalUserInfo = new UserInfo(new JSONObject(TheApp.globalUserInfo.getData().toString())
                .put("password", "changed"));
    }

    private static ListView openArchive(IJKVideoActivity player) throws Exception {
        // Taps the archive button and waits until listview_epg has an adapter before returning it.
        player.findViewById(R.id.player_archive).performClick();
        final ListView list = player.findViewById(R.id.listview_epg);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        return list;
    }

    @Test
    public void playsTheChannelWithTitleAndNowNextStrip() throws Exception {
        final IJKVideoActivity player = play();
        expectChannel(player, 101, "Harbour News 24");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.findViewById(R.id.player_epg_layout).getVisibility() == View.VISIBLE;
            }
        });

        // By the time the strip is visible, exactly one guide request for stream 101 has been
        // queued.
        assertEquals(1, count(queued, "action=get_short_epg&stream_id=101"));
        JSONArray guide = panelGuide(101);
        // The strip lines must match the panel's first and second programmes.
        assertEquals(stripLine("Now", guide.getJSONObject(0)), text(player, R.id.player_epg_now));
        assertEquals(stripLine("Next", guide.getJSONObject(1)), text(player, R.id.player_epg_next));
    }

    @Test
    public void nextAndPreviousStepThroughTheLiveListAndWrap() throws Exception {
        IJKVideoActivity player = play();
        expectChannel(player, 101, "Harbour News 24");
        assertEquals(View.VISIBLE, visibility(player, R.id.player_archive));

        // Previous from the first channel wraps to the last Live channel, stream 107.
        player.findViewById(R.id.player_prev).performClick();
        expectChannel(player, 107, "Story Time");
        // The channel overlay marks the channel now playing.
        ListView overlay = player.findViewById(R.id.listview_channels);
        assertEquals(107, ((OverlayAdapter) overlay.getAdapter()).getNowPlayingId());
        // Next from the last channel wraps back to the first.
        player.findViewById(R.id.player_next).performClick();
        expectChannel(player, 101, "Harbour News 24");
        player.findViewById(R.id.player_next).performClick();
        expectChannel(player, 102, "World Report");
        // World Report keeps no archive.
        assertEquals(View.GONE, visibility(player, R.id.player_archive));

        // Up and down on the remote step too.
        View video = player.findViewById(R.id.video_view);
        // Up steps forward like next (102 to 103), and down steps back.
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        expectChannel(player, 103, "City Weather");
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        expectChannel(player, 102, "World Report");
    }

    @Test
    public void zappingBeforeTheGuideAnswersShowsTheNewChannelsProgramme() throws Exception {
        // Harbour News 24's guide request is held on its way to the panel until World Report's
        // strip is shown.
        final CountDownLatch hold = new CountDownLatch(1);
        route("action=get_short_epg&stream_id=101", hold, null);
        try {
            final IJKVideoActivity player = play();
            expectChannel(player, 101, "Harbour News 24");
            player.findViewById(R.id.player_next).performClick();
            expectChannel(player, 102, "World Report");
            // Waits for World Report's now line while Harbour News 24's guide answer is still
            // held.
            final String now = stripLine("Now", panelGuide(102).getJSONObject(0));
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return now.equals(text(player, R.id.player_epg_now));
                }
            });

            // Releasing the latch lets the late 101 answer finish; the strip must still show 102's
            // programme afterwards.
            hold.countDown();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return count(finished, "action=get_short_epg&stream_id=101") == 1;
                }
            });
            assertEquals(now, text(player, R.id.player_epg_now));
        } finally {
            // A second countDown is harmless; it frees the held request if an assertion threw
            // before the release above.
            hold.countDown();
        }
    }

    @Test
    public void expiredProgrammeReloadsTheGuide() throws Exception {
        final IJKVideoActivity player = play();
        // Waits until the first guide request for 101 has finished before moving the clock.
        waitPrepared(player);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count(finished, "action=get_short_epg&stream_id=101") == 1;
            }
        });

        // The running programme ends within the hour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3602));
        // The expiry shows this toast and sends a second guide request.
        assertEquals("Refreshing EPG", ShadowToast.getTextOfLatestToast());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count(finished, "action=get_short_epg&stream_id=101") == 2;
            }
        });
        // After the second answer finishes, idling lets it reach the views; two queued requests in
        // all means the guide reloaded exactly once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, count(queued, "action=get_short_epg&stream_id=101"));
        assertEquals(View.VISIBLE, visibility(player, R.id.player_epg_layout));
        assertTrue(text(player, R.id.player_epg_now).startsWith("Now  "));
    }

    @Test
    public void archiveListsFinishedProgrammesAndPlaysTimeshift() throws Exception {
        IJKVideoActivity player = play();
        waitPrepared(player);
        ListView list = openArchive(player);

        // Opening the archive queued exactly one data-table request for stream 101.
        assertEquals(1, count(queued, "action=get_simple_data_table&stream_id=101"));
        // Harbour News 24 keeps 3 days: finished programmes from 3 days back up to the last hour.
        long now = System.currentTimeMillis() / 1000;
        // The window opens 259,200 seconds (72 hours) back; for example, now = 1,000,000 gives
        // from = 740,800.
        long from = now - 3 * 24 * 3600;
        int n = list.getAdapter().getCount();
        assertTrue(n > 0);
        for (int i = 0; i < n; i++) {
            Epg epg = (Epg) list.getAdapter().getItem(i);
            // Every entry lies strictly inside the window and has already stopped.
            assertTrue(epg.getStart(), epg.getStopTimestamp() < now && epg.getStartTimestamp() > from);
        }
        // The oldest entry starts within the window's first hour and the newest stops within the
        // last hour, so the list covers the whole window.
        assertTrue(((Epg) list.getAdapter().getItem(0)).getStartTimestamp() <= from + 3600);
        Epg last = (Epg) list.getAdapter().getItem(n - 1);
        assertTrue(last.getStopTimestamp() > now - 3600);

        // Tapping the newest finished programme plays it, and the title switches to that
        // programme.
        list.performItemClick(null, n - 1, 0);
        waitPrepared(player);
        assertEquals(last.getTitle(), text(player, R.id.player_title));
        assertEquals(View.VISIBLE, visibility(player, R.id.player_seek_layout));
        String url = streamUrl(player);
        // The timeshift URL carries user, password and 60 after /timeshift/, and ends with the
        // stream id as .m3u8.
        assertTrue(url, url.contains("/timeshift/viewer/pass1234/60/") && url.endsWith("/101.m3u8"));
    }

    @Test
    public void failingStreamsFallBackOrRetryThenReport() throws Exception {
        // A timeshift the panel refuses falls back to the live stream.
        IJKVideoActivity player = play();
        waitPrepared(player);
        ListView list = openArchive(player);
        // With the password changed, tapping the oldest archive entry is refused.
        passwordChanged();
        list.performItemClick(null, 0, 0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Unable To Play Selected Archive".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The player falls back to the live channel and hides the seek bar.
        expectChannel(player, 101, "Harbour News 24");
        assertEquals(View.GONE, visibility(player, R.id.player_seek_layout));

        // A live stream the panel refuses is retried 5 times, 3 s apart, then reported.
        IJKVideoActivity failing = play();
        reportAfterRetries(failing).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failing.isFinishing());
    }

    @Test
    public void nextChannelAfterTheReportGetsItsOwnRetriesAndLeavingStopsThem() throws Exception {
        IJKVideoActivity player = play();
        waitPrepared(player);
        // The password is changed after the first channel has prepared, so only the channel
        // reached with next fails.
        passwordChanged();
        player.findViewById(R.id.player_next).performClick();
        // Picked with next, the refused channel moves on to the one after it once reported.
        reportAfterRetries(player).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the report is accepted, the player moves on to City Weather, which counts its
        // retries again from 1.
        waitRetrying(player, 1);
        assertEquals("Now Playing: City Weather", ShadowToast.getTextOfLatestToast());

        // Closed while a retry is pending, the player opens nothing more.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("null", streamUrl(player));
    }

    private static void waitRetrying(final IJKVideoActivity player, int attempt) throws Exception {
        // For example, attempt 2 expects "Retrying (2/5)", which must also be visible.
        final String retrying = "Retrying (" + attempt + "/5)";
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return retrying.equals(text(player, R.id.download_rate))
                        && visibility(player, R.id.download_rate) == View.VISIBLE;
            }
        });
    }

    /** Waits through the 5 retries of a refused stream and returns the report that follows. */
    private static android.support.v7.app.AlertDialog reportAfterRetries(IJKVideoActivity player) throws Exception {
        // Each attempt's text is awaited, then the clock moves 3 seconds, the gap before the next
        // try.
        for (int i = 1; i <= 5; i++) {
            waitRetrying(player, i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for a showing support AlertDialog, which is a different type from the
                // framework AlertDialog that the info dialog uses.
                return ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                        && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        android.support.v7.app.AlertDialog report = (android.support.v7.app.AlertDialog) dialog();
        assertEquals("Unable To Play This Link", ((TextView) report.findViewById(android.R.id.message)).getText().toString());
        return report;
    }
}
