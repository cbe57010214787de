/*
 * Drives the Catch-up section. After sign-in it waits for the section's view and checks that the
 * grid lists exactly the three archive channels in order. It then taps the first channel to get
 * the player intent, starts the player from that intent, and steps next and previous through the
 * shown titles.
 */
package com.pelrenor.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Menu → Catch-up lists the archive channels; a tap plays in catch-up mode. */
@RunWith(RobolectricTestRunner.class)
public class CatchupTest extends AppTestBase {

    private static String title(IJKVideoActivity player) {
        return ((TextView) player.findViewById(R.id.player_title)).getText().toString();
    }

    @Test
    public void listsArchiveChannelsAndStepsThroughThemOnly() throws Exception {
        final MainActivity main = signIn();
        selectMenu(main, R.id.action_catchup);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The section can be switched before its view exists, so both the type and a
                // non-null view are awaited before the grid is looked up.
                return section(main) instanceof CatchupFragment && section(main).getView() != null;
            }
        });
        RecyclerView grid = grid(section(main).getView(), R.id.gridview_channels);
        assertEquals(3, grid.getAdapter().getItemCount());
        String[] names = {"Harbour News 24", "Stadium One", "Cartoon Corner"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) grid.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.textview_channel_name)).getText().toString());
        }

        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.main).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(IJKVideoActivity.class.getName(), intent.getComponent().getClassName());
        // The catcup extra must be 1 for catch-up mode; the default 0 makes a missing extra fail
        // the check.
        assertEquals(1, intent.getIntExtra("catcup", 0));
        // The stream URL ends in the user, the password and stream id 101 of the first archive
        // channel.
        assertTrue(intent.getStringExtra("videoPath").endsWith("/live/viewer/pass1234/101.ts"));

        // Next and previous stay among the archive channels (102 and 103 have none) and wrap.
        IJKVideoActivity player = Robolectric.buildActivity(IJKVideoActivity.class, intent).setup().get();
        // Next from the first channel gives the second. Two presses of previous go back to the
        // first and then wrap to the last, Cartoon Corner.
        player.findViewById(R.id.player_next).performClick();
        assertEquals("Stadium One", title(player));
        player.findViewById(R.id.player_prev).performClick();
        player.findViewById(R.id.player_prev).performClick();
        assertEquals("Cartoon Corner", title(player));
    }
}
