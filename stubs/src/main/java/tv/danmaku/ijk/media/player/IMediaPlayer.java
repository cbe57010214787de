/*
 * Stand-in for the ijkplayer video decoder's player interface (no reachable registry serves
 * ijkplayer). It holds only what the app calls: the four listener interfaces and the video size.
 */
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {

    /** Width of the decoded picture in pixels; 0 while unknown. */
    int getVideoWidth();

    /** Height of the decoded picture in pixels; 0 while unknown. */
    int getVideoHeight();

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }
}
