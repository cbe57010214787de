/*
 * Draws and drives the internal player's overlay. It inflates the control layout into the
 * activity's content view, wires the seek bar and skip buttons to the IjkVideoView given to
 * setPlayer, and shows the current and next programme. The video view shows and hides the overlay
 * through the IMediaController wrapper. While the overlay is visible, a main-thread handler
 * refreshes the position and seek bar once a second. setCurrentEpg schedules a callback at the
 * programme's end that reports expiry to the listener, but never reports the same programme twice
 * in a row. Seeking and progress do nothing until setPlayer is called, because each of those paths
 * returns early while the player is null.
 */
package com.pelrenor.iptv.playercontrolview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.classic.ijkplayer.widget.IMediaController;
import com.classic.ijkplayer.widget.IjkVideoView;
import com.pelrenor.iptv.Epg;
import com.pelrenor.iptv.OnEpgExpiredListener;
import com.pelrenor.iptv.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The internal player's control layer: a title bar, the EPG now/next strip, the seek bar and the
 * buttons, laid over the video in the activity's content view. A tap on the video shows or hides
 * it through the controller returned by getMediaControllerWrapper.
 */
public class PlayerControlViewIJK {

    private static final int PROGRESS_INTERVAL_MS = 1000;

    private final Activity activity;
    private final View root;
    private final ViewHolder viewHolder;
    /**
     * Bound to the main looper, so both runnables touch views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IjkVideoView player;
    /**
     * True while a finger is on the seek bar, so the periodic refresh does not pull the thumb back
     * to the playing position during a drag.
     */
    private boolean dragging;
    /**
     * Skip steps in milliseconds, 10 s each until a setter changes them.
     */
    private int fastForwardMs = 10000;
    private int fastRewindMs = 10000;
    private OnEpgExpiredListener onEpgExpiredListener;
    private Epg currentEpg;
    // Identifies the programme whose expiry was last reported, so a guide reload that still
    // returns it does not report it again.
    private String expiredEpgKey;

    /**
     * Keeps posting itself only while the overlay is visible; once it is hidden, the loop ends and
     * show starts it again.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (!dragging)
                updateProgress();
            if (isShowing())
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    /**
     * Runs at the programme's end as scheduled by setCurrentEpg. It records the programme's key
     * before notifying, so handing the same programme back schedules nothing, and it skips the
     * listener once the activity is finishing.
     */
    private final Runnable epgExpiry = new Runnable() {
        @Override
        public void run() {
            if (currentEpg == null)
                return;
            expiredEpgKey = epgKey(currentEpg);
            if (onEpgExpiredListener != null && !activity.isFinishing())
                onEpgExpiredListener.onEpgExpire();
        }
    };

    /**
     * Handed to the video view so that taps on the video show and hide this overlay; each method
     * forwards to the outer class.
     */
    private final IMediaController mediaController = new IMediaController() {
        @Override
        public void show() {
            PlayerControlViewIJK.this.show();
        }

        @Override
        public void hide() {
            PlayerControlViewIJK.this.hide();
        }

        @Override
        public boolean isShowing() {
            return PlayerControlViewIJK.this.isShowing();
        }
    };

    /**
     * Each control is looked up once from the inflated layout; the fields are public so code
     * reached through getViewHolder can fill the views this class leaves alone, such as the poster
     * and the quality icons.
     */
    public static class ViewHolder {
        public final TextView tvTitle;
        public final ImageView ivPoster;
        public final ImageView ivQuality;
        public final ImageView ivQualitySign;
        public final View ivBack;
        public final View ibEpg;
        public final View ibArchive;
        public final View mediaInfoButton;
        public final View mediaListButton;
        public final View epgLayout;
        public final TextView tvCurrentEpg;
        public final TextView tvNextEpg;
        public final View seekLayout;
        public final TextView tvPosition;
        public final SeekBar seekBar;
        public final TextView tvDuration;
        public final View prevButton;
        public final View fastRewindButton;
        public final View fastForwardButton;
        public final View nextButton;

        ViewHolder(View root) {
            tvTitle = root.findViewById(R.id.player_title);
            ivPoster = root.findViewById(R.id.player_poster);
            ivQuality = root.findViewById(R.id.player_quality);
            ivQualitySign = root.findViewById(R.id.player_quality2);
            ivBack = root.findViewById(R.id.player_back);
            ibEpg = root.findViewById(R.id.player_epg);
            ibArchive = root.findViewById(R.id.player_archive);
            mediaInfoButton = root.findViewById(R.id.player_info);
            mediaListButton = root.findViewById(R.id.player_list);
            epgLayout = root.findViewById(R.id.player_epg_layout);
            tvCurrentEpg = root.findViewById(R.id.player_epg_now);
            tvNextEpg = root.findViewById(R.id.player_epg_next);
            seekLayout = root.findViewById(R.id.player_seek_layout);
            tvPosition = root.findViewById(R.id.player_position);
            seekBar = root.findViewById(R.id.player_seek_bar);
            tvDuration = root.findViewById(R.id.player_duration);
            prevButton = root.findViewById(R.id.player_prev);
            fastRewindButton = root.findViewById(R.id.player_rew);
            fastForwardButton = root.findViewById(R.id.player_ff);
            nextButton = root.findViewById(R.id.player_next);
        }
    }

    public PlayerControlViewIJK(Activity activity) {
        this.activity = activity;
        ViewGroup content = activity.findViewById(android.R.id.content);
        // With attachToRoot false, the layout gets the content view's layout params without being
        // added; addView then places it as the last child.
        root = LayoutInflater.from(activity).inflate(R.layout.player_control_view, content, false);
        // Added last, so it lies over the video and the activity's own views.
        content.addView(root);
        viewHolder = new ViewHolder(root);

        // Skips are clamped to the media's bounds: at 5 s with a 10 s step, rewind goes to 0
        // rather than -5 s, and fast forward stops at the duration.
        viewHolder.fastForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null && player.canSeekForward()) {
                    player.seekTo(Math.min(player.getCurrentPosition() + fastForwardMs, player.getDuration()));
                    updateProgress();
                }
            }
        });
        viewHolder.fastRewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null && player.canSeekBackward()) {
                    player.seekTo(Math.max(player.getCurrentPosition() - fastRewindMs, 0));
                    updateProgress();
                }
            }
        });
        viewHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; the setProgress calls in updateProgress would otherwise
                // seek the player to where it already is on every tick.
                if (fromUser)
                    updateProgressCode(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                dragging = false;
            }
        });
    }

    public ViewHolder getViewHolder() {
        return viewHolder;
    }

    public void setPlayer(IjkVideoView player) {
        this.player = player;
    }

    public IMediaController getMediaControllerWrapper() {
        return mediaController;
    }

    /**
     * Refreshes at once and then restarts the tick; removing first keeps repeated show calls from
     * running several loops in parallel.
     */
    private void show() {
        root.setVisibility(View.VISIBLE);
        updateProgress();
        handler.removeCallbacks(progressTick);
        handler.postDelayed(progressTick, PROGRESS_INTERVAL_MS);
    }

    public void hide() {
        root.setVisibility(View.GONE);
        handler.removeCallbacks(progressTick);
    }

    private boolean isShowing() {
        return root.getVisibility() == View.VISIBLE;
    }

    public void setFileName(String name) {
        viewHolder.tvTitle.setText(name);
    }

    public void setFastForwardMs(int ms) {
        fastForwardMs = ms;
    }

    public void setFastRewindMs(int ms) {
        fastRewindMs = ms;
    }

    public void setNextListener(View.OnClickListener listener) {
        setButtonListener(viewHolder.nextButton, listener);
    }

    public void setPrevListener(View.OnClickListener listener) {
        setButtonListener(viewHolder.prevButton, listener);
    }

    public void setMediaInfoListener(View.OnClickListener listener) {
        setButtonListener(viewHolder.mediaInfoButton, listener);
    }

    public void setMediaListListener(View.OnClickListener listener) {
        setButtonListener(viewHolder.mediaListButton, listener);
    }

    /**
     * A null listener hides the button, so a caller turns a control off by passing null.
     */
    private void setButtonListener(View button, View.OnClickListener listener) {
        button.setOnClickListener(listener);
        button.setVisibility(listener == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Sets the same flag the seek bar's touch callbacks set; while it is true the tick skips
     * updateProgress.
     */
    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    /**
     * Moves the seek bar and the time texts to the player's position.
     */
    public void updateProgress() {
        if (player == null)
            return;
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        viewHolder.tvPosition.setText(Util.formatTime(position));
        // A duration of zero or less shows "--:--" and an empty bar instead of dividing by it.
        if (duration > 0) {
            // Computed in long so that position times max cannot overflow int; 90 000 ms into a 3
            // 600 000 ms video with max 1000 gives progress 25.
            viewHolder.seekBar.setProgress((int) ((long) position * viewHolder.seekBar.getMax() / duration));
            viewHolder.tvDuration.setText(Util.formatTime(duration));
        } else {
            viewHolder.seekBar.setProgress(0);
            viewHolder.tvDuration.setText("--:--");
        }
    }

    /**
     * Seeks the player to the point the seek bar's progress stands for and shows that time.
     */
    public void updateProgressCode(int progress) {
        // Without a positive duration a drag cannot be mapped to a time, so it is ignored.
        if (player == null || player.getDuration() <= 0)
            return;
        // Inverse of updateProgress, again in long: progress 250 of 1000 on a 3 600 000 ms video
        // seeks to 900 000 ms, shown as "15:00".
        long position = (long) player.getDuration() * progress / viewHolder.seekBar.getMax();
        player.seekTo((int) position);
        viewHolder.tvPosition.setText(Util.formatTime(position));
    }

    public void setOnEpgExpiredListener(OnEpgExpiredListener listener) {
        onEpgExpiredListener = listener;
    }

    public void setCurrentEpg(Epg epg) {
        currentEpg = epg;
        // A pending expiry for the previous programme is cancelled first; null then clears the Now
        // line and schedules nothing.
        handler.removeCallbacks(epgExpiry);
        showEpg(viewHolder.tvCurrentEpg, "Now", epg);
        // No timer is set for a programme whose expiry was already reported, so a reload that
        // returns the same entry does not fire the listener again.
        if (epg != null && !epgKey(epg).equals(expiredEpgKey)) {
            // One second past the stop time, so the reloaded guide no longer counts it as running.
            long delay = (epg.getStopTimestamp() + 1) * 1000 - System.currentTimeMillis();
            // A stop time already past gives a negative delay, which is clamped to 0 so expiry
            // runs at once: stop 1000 s with the clock at 1 002 000 ms gives -1000 ms.
            handler.postDelayed(epgExpiry, Math.max(0, delay));
        }
    }

    public void setNextEpg(Epg epg) {
        showEpg(viewHolder.tvNextEpg, "Next", epg);
    }

    private void showEpg(TextView textView, String label, Epg epg) {
        if (epg == null) {
            textView.setText("");
            textView.setVisibility(View.GONE);
            return;
        }
        // Read from the settings on every call, so a changed time format applies at the next guide
        // update.
        String pattern = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(activity.getString(R.string.key_time_format), "HH:mm");
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // Timestamps are in seconds while SimpleDateFormat takes milliseconds, hence the factor
        // 1000.
        textView.setText(label + "  " + format.format(epg.getStartTimestamp() * 1000) + " - "
                + format.format(epg.getStopTimestamp() * 1000) + "  " + epg.getTitle());
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Start, stop and title together identify a programme for expiry tracking, so two entries
     * equal in all three count as the same programme.
     */
    private static String epgKey(Epg epg) {
        return epg.getStartTimestamp() + "-" + epg.getStopTimestamp() + "-" + epg.getTitle();
    }
}
