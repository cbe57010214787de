/*
 * Stand-in for the ijkplayer video decoder's media controller interface (no reachable registry
 * serves ijkplayer): what IjkVideoView needs to show and hide the app's controls.
 */
package com.classic.ijkplayer.widget;

public interface IMediaController {
    void show();

    void hide();

    boolean isShowing();
}
