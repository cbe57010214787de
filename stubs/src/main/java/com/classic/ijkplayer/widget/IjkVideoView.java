/*
 * Stand-in for the ijkplayer video decoder's IjkVideoView (no reachable registry serves
 * ijkplayer). It decodes nothing and draws nothing: setVideoURI opens the stream URL with a GET
 * on a background thread (the JVM's proxy settings apply as usual). A 2xx answer prepares the
 * view, anything else reports an error; both are posted on the main looper, and only the result
 * of the latest setVideoURI counts. Once prepared, start() plays: the position advances with the
 * elapsed time. As nothing is read from the stream, its kind comes from the URL's extension:
 * MPEG-TS and HLS (.ts, .m3u8) are taken as open-ended live streams with no duration that cannot
 * be seeked; any other container as a file lasting STAND_IN_DURATION_MS.
 */
package com.classic.ijkplayer.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.net.HttpURLConnection;
import java.net.URL;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class IjkVideoView extends FrameLayout {

    private static final long STAND_IN_DURATION_MS = 60 * 60 * 1000;
    // Error codes passed to OnErrorListener: "unknown" with the HTTP status, or "I/O" when the
    // URL could not be read at all.
    private static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int MEDIA_ERROR_IO = -1004;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IMediaPlayer mediaPlayer = new IMediaPlayer() {
        @Override
        public int getVideoWidth() {
            return 0; // nothing is decoded, so the picture size stays unknown
        }

        @Override
        public int getVideoHeight() {
            return 0;
        }
    };

    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnErrorListener onErrorListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private IMediaController mediaController;

    private Uri uri;
    private int generation;
    private boolean prepared;
    private boolean playing;
    private long duration;
    private long basePosition;
    private long playingSince;

    private final Runnable completionCheck = new Runnable() {
        @Override
        public void run() {
            if (playing && duration > 0 && getCurrentPosition() >= duration) {
                basePosition = duration;
                playing = false;
                if (onCompletionListener != null)
                    onCompletionListener.onCompletion(mediaPlayer);
            } else if (playing) {
                scheduleCompletion();
            }
        }
    };

    public IjkVideoView(Context context) {
        super(context);
        init();
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundColor(Color.BLACK);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setVideoURI(Uri uri) {
        reset();
        this.uri = uri;
        final int myGeneration = generation;
        final String url = uri.toString();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    try {
                        code = connection.getResponseCode();
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    code = -1;
                }
                final int status = code;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (myGeneration != generation)
                            return;
                        if (status >= 200 && status < 300)
                            onOpened();
                        else if (onErrorListener != null)
                            onErrorListener.onError(mediaPlayer, MEDIA_ERROR_UNKNOWN, status == -1 ? MEDIA_ERROR_IO : status);
                    }
                });
            }
        }, "IjkVideoView-open");
        thread.setDaemon(true);
        thread.start();
    }

    private void onOpened() {
        String name = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment().toLowerCase();
        prepared = true;
        duration = name.endsWith(".ts") || name.endsWith(".m3u8") ? 0 : STAND_IN_DURATION_MS;
        if (onPreparedListener != null)
            onPreparedListener.onPrepared(mediaPlayer);
    }

    private void reset() {
        generation++;
        handler.removeCallbacks(completionCheck);
        prepared = false;
        playing = false;
        duration = 0;
        basePosition = 0;
    }

    public void start() {
        if (!isInPlaybackState() || playing)
            return;
        if (duration > 0 && basePosition >= duration)
            basePosition = 0;
        playing = true;
        playingSince = SystemClock.elapsedRealtime();
        scheduleCompletion();
    }

    public void pause() {
        if (!playing)
            return;
        basePosition = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(completionCheck);
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getCurrentPosition() {
        long position = basePosition;
        if (playing)
            position += SystemClock.elapsedRealtime() - playingSince;
        if (duration > 0 && position > duration)
            position = duration;
        return (int) position;
    }

    public int getDuration() {
        return (int) duration;
    }

    public void seekTo(int msec) {
        if (!isInPlaybackState() || duration <= 0)
            return;
        basePosition = Math.max(0, Math.min(msec, duration));
        if (playing) {
            playingSince = SystemClock.elapsedRealtime();
            scheduleCompletion();
        }
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completionCheck);
        if (duration > 0)
            handler.postDelayed(completionCheck, duration - getCurrentPosition());
    }

    public boolean canSeekForward() {
        return duration > 0;
    }

    public boolean canSeekBackward() {
        return duration > 0;
    }

    public boolean isInPlaybackState() {
        return prepared;
    }

    public void setMediaController(IMediaController controller) {
        if (mediaController != null)
            mediaController.hide();
        mediaController = controller;
    }

    public void toggleMediaControlsVisiblity() {
        if (mediaController == null)
            return;
        if (mediaController.isShowing())
            mediaController.hide();
        else
            mediaController.show();
    }

    public void showMediaInfo() {
        String message = "URL: " + uri
                + "\nState: " + (!prepared ? "not prepared" : playing ? "playing" : "paused")
                + "\nPosition: " + getCurrentPosition() / 1000 + " s"
                + "\nDuration: " + (duration > 0 ? duration / 1000 + " s" : "unknown (live)")
                + "\nVideo: not decoded (stand-in player)";
        new AlertDialog.Builder(getContext())
                .setTitle("Media Info")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public void stopPlayback() {
        reset();
        uri = null;
    }

    public void release(boolean clearTargetState) {
        reset();
        if (clearTargetState)
            uri = null;
    }

    // The stand-in has no background playback service: playback always stops with the activity.
    public boolean isBackgroundPlayEnabled() {
        return false;
    }

    public void enterBackground() {
        // Nothing is drawn, so there is no surface to hand over; playback simply goes on.
    }

    public void stopBackgroundPlay() {
        // No background playback is ever started, so there is nothing to stop.
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        onErrorListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        onCompletionListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        // Nothing is decoded, so the stand-in has no info events to report to it.
    }
}
