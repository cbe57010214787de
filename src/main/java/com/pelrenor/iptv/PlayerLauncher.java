/*
 * Opens a player for a stream. The Channel overload takes the name, stream link, icon, live-or-vod
 * type and archive flag from the channel and passes them to the second overload, which dispatches
 * on playerType.
 */
package com.pelrenor.iptv;

import android.app.Activity;

class PlayerLauncher {

    static void launch(final Activity activity, int playerType, Channel channel, int nowPlayingPosition) {
        String name = channel.getName();
        final String url = channel.getStreamLink(activity);
        String icon = channel.getStreamIcon();
        String type;
        // A live value of 1 gives "live"; any other value gives "vod".
        if (channel.getLive() == 1) {
            type = "live";
        } else {
            type = "vod";
        }
        int tvArchive = channel.getTvArchive();
        launch(activity, playerType, name, url, icon, type, tvArchive, nowPlayingPosition);
    }

    // playerType: 0 = MX Player, 3 = internal player, 4 = VideoAll, 5 = XMTV, 6 = VLC
    static void launch(final Activity activity, int playerType, String name, final String url, final String icon, String type, int tvArchive, int nowPlayingPosition) {
        // Any playerType other than 0, 3, 4, 5 or 6 launches nothing. Only the internal player
        // receives the icon, type, archive flag and position; the others get just the name and
        // URL.
        if (playerType == 0) {
            PlayerManager.MXPlayerPlayUri(activity, name, url);
        } else if (playerType == 3) {
            IJKVideoActivity.start(activity, name, url, icon, type, tvArchive, nowPlayingPosition);
        } else if (playerType == 4) {
            PlayerManager.VideoAllPlayerPlayUri(activity, name, url);
        } else if (playerType == 5) {
            PlayerManager.XMTVPlayerPlayUri(activity, name, url);
        } else if (playerType == 6) {
            PlayerManager.VLCPlayerPlayUri(activity, name, url);
        }
    }
}
