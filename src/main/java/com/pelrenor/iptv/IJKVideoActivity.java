/*
 * Plays one IPTV stream in an ijkplayer IjkVideoView, drives it with a custom control view, and
 * handles touch, remote and D-pad input. The stream comes from the launching Intent; later streams
 * come from the channel overlay, next/previous channel switching, archive (timeshift) picks, or
 * automatic retries. Every stream change goes through loadStream, which resets EPG state and
 * cancels pending EPG requests before setting the new URI. Once the player is prepared, onPrepared
 * starts playback and, for live streams that are not timeshift, fetches a short EPG over Volley.
 * Shared fields such as currentChannelId, mVideoPath, mVideoType, archive, playingTimeShift and
 * retryNumber record what is playing, and every one of these paths reads and updates them.
 */
package com.pelrenor.iptv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pelrenor.iptv.playercontrolview.PlayerControlViewIJK;
import com.pelrenor.iptv.playercontrolview.Util;
import com.classic.ijkplayer.widget.IjkVideoView;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Registered in onCreate as the video view's error, completion and info listener, so playback end,
 * failures and info events all come back to this activity.
 */
public class IJKVideoActivity extends AppCompatActivity implements IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener {
    private IjkVideoView mVideoView;
    private String mVideoPath;
    private String mTitle;
    private String posterUrl;
    private String mVideoType;
    /**
     * Archive flag for the current stream; it comes from the Intent at first and from the chosen
     * channel after each switch, and the archive button is shown when it equals 1.
     */
    private int archive;
    private ListView lvChannels;
    private AudioManager audioManager;
    private EditText etSearch;
    private OverlayAdapter overlayAdapter;
    private EpgOverlayAdapter epgOverlayAdapter;
    private ProgressBar pb;
    private TextView mSeekTimeView;
    /**
     * Count of consecutive failed loads of the current link, from 0 to 5. onPrepared and the
     * failure dialog's dismiss reset it to 0.
     */
    private int retryNumber = 0;
    /**
     * Posts the delayed retry reloads and hides the retry label; onDestroy clears its queue.
     */
    private final Handler retryHandler = new Handler();
    private LinearLayout llChannelsOverlay;
    private LinearLayout llEpgOverlay;
    private ListView lvEpg;
    private TextView tvDownloadRate;
    /**
     * Set once the user picks a channel from the overlay or with the next/previous buttons. After
     * the retries run out, it decides whether the failure dialog closes the activity or moves to
     * the next channel.
     */
    private boolean selectedFromOverlay = false;
    private boolean goingForward = false;
    private boolean goingBackward = false;
    /**
     * Set by every back press, even one that only closes an overlay, and never cleared, so onStop
     * then always releases the player instead of entering the background.
     */
    private boolean mBackPressed;
    private PlayerControlViewIJK playerControlView;
    /**
     * True while an archive stream plays. It suppresses the live EPG, blocks D-pad seeking and, in
     * onError, sends a failure back to the live link.
     */
    private boolean playingTimeShift;
    private boolean isEpgLoaded;
    private List<Channel> channelList;
    /**
     * Stream id of the item now playing. It drives both EPG requests, the timeshift URL, and where
     * next/previous channel switching starts.
     */
    private int currentChannelId;
    private static final String PARAMS_VIDEO_PATH = "videoPath";
    private static final String PARAMS_TITLE = "title";
    private static final String PARAMS_TYPE = "type";
    private static final String PARAMS_POSTER_URL = "poster_url";
    private static final String PARAMS_ARCHIVE = "archive";
    private static final String PARAMS_CATCHUP = "catcup";
    private ArrayList<Epg> epgList;
    private ImageView ivPoster;

    /**
     * Packs the launch parameters into extras under the PARAMS_ keys read back in onCreate. A
     * catchup value of 1 limits live channel switching to channels that have an archive.
     */
    public static void start(Context context, String title, String videoPath, String posterUrl, String type,
                             int archive, int catchup) {
        Intent intent = new Intent(context, IJKVideoActivity.class);
        intent.putExtra(PARAMS_VIDEO_PATH, videoPath);
        intent.putExtra(PARAMS_TITLE, title);
        intent.putExtra(PARAMS_TYPE, type);
        intent.putExtra(PARAMS_POSTER_URL, posterUrl);
        intent.putExtra(PARAMS_ARCHIVE, archive);
        intent.putExtra(PARAMS_CATCHUP, catchup);
        context.startActivity(intent);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: views are looked up first, then the prepared listener is set,
        // then the first stream is requested, and only after that is the control view built.
        // loadStream therefore has to tolerate a null playerControlView.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ijk_player);
        // Makes the hardware volume keys adjust the music stream that the player uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mVideoView = findViewById(R.id.video_view);
        mSeekTimeView =  findViewById(R.id.seek_time_text);
        pb =  findViewById(R.id.probar);
        llChannelsOverlay =  findViewById(R.id.channels_overlay);
        lvChannels =  findViewById(R.id.listview_channels);
        etSearch =  findViewById(R.id.edittext_search);
        tvDownloadRate = findViewById(R.id.download_rate);
        llEpgOverlay =  findViewById(R.id.epg_overlay);
        lvEpg =  findViewById(R.id.listview_epg);
        // All launch data hangs on the video path extra; if it is absent, the activity is asked to
        // close.
        if (getIntent().hasExtra(PARAMS_VIDEO_PATH)) {
            mVideoPath = getIntent().getStringExtra(PARAMS_VIDEO_PATH);
            Log.i("mytag", mVideoPath);
            mTitle = getIntent().getStringExtra(PARAMS_TITLE);
            mVideoType = getIntent().getStringExtra(PARAMS_TYPE);
            posterUrl = getIntent().getStringExtra(PARAMS_POSTER_URL);
            archive = getIntent().getIntExtra(PARAMS_ARCHIVE, 0);
        }
        else
            finish();

        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                // A stream that reaches the prepared state ends the retry sequence, so the next
                // failure starts counting from 1 again.
                retryNumber = 0;
                int videoWidth = iMediaPlayer.getVideoWidth();
                int videoHeight = iMediaPlayer.getVideoHeight();
                // A throwaway Channel is built around the current archive value and passed to
                // updateArchiveIcon. That method shows the archive button and wires it to the
                // archive list only when the channel's getTvArchive returns 1.
                updateArchiveIcon(new Channel("",0,0,"",0, "",0,archive,
                        0));
                Log.i("mytag", "width: " + videoWidth + ", height: " + videoHeight);
                // Wider-than-tall video forces landscape; square or portrait video leaves the
                // orientation unchanged.
                if (videoWidth > videoHeight)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);


                // Heights below 540 show no quality icons.
                if (videoHeight >= 1080) {
                    // The icon is picked by the first height bound the video meets. For example,
                    // height 720 gives the 720 icon with the HD sign, and height 600 gives the 576
                    // icon with the SD sign.
                    playerControlView.getViewHolder().ivQuality.setImageResource(R.drawable.vd_1080);
                    playerControlView.getViewHolder().ivQualitySign.setImageDrawable(AppCompatResources.getDrawable(IJKVideoActivity.this, R.drawable.ic_hd_sign));
                }
                else if (videoHeight >= 720) {
                    playerControlView.getViewHolder().ivQuality.setImageResource(R.drawable.vd_720);
                    playerControlView.getViewHolder().ivQualitySign.setImageDrawable(AppCompatResources.getDrawable(IJKVideoActivity.this, R.drawable.ic_hd_sign));
                }
                else if (videoHeight >= 576) {
                    playerControlView.getViewHolder().ivQuality.setImageResource(R.drawable.vd_576);
                    playerControlView.getViewHolder().ivQualitySign.setImageDrawable(AppCompatResources.getDrawable(IJKVideoActivity.this, R.drawable.ic_sd_card));
                }
                else if (videoHeight >= 540) {
                    playerControlView.getViewHolder().ivQuality.setImageResource(R.drawable.vd_540);
                    playerControlView.getViewHolder().ivQualitySign.setImageDrawable(AppCompatResources.getDrawable(IJKVideoActivity.this, R.drawable.ic_sd_card));
                }
                else {
                    playerControlView.getViewHolder().ivQuality.setImageDrawable(null);
                    playerControlView.getViewHolder().ivQualitySign.setImageDrawable(null);
                }
                // The spinner shown by loadStream is hidden only here, or stays visible until a
                // later load succeeds.
                pb.setVisibility(View.GONE);
                mVideoView.start();
                // Timeshift playback skips the EPG fetch, because the short EPG describes what is
                // on air now and not the archived programme.
                if (mVideoType.equals("live") && !playingTimeShift) {
                    loadEpg();
                }
            }
        });

        // The id is taken from the file name of the launch path. The EPG requests and
        // next/previous switching need it before any channel has been picked.
        currentChannelId = guessChannelId();
        loadStream(mVideoPath);

        // Created after the first loadStream call; onPrepared uses it, and preparation finishes
        // after the URI has been set.
        playerControlView = new PlayerControlViewIJK(IJKVideoActivity.this);
        if (archive == 1)
            playerControlView.getViewHolder().ibArchive.setVisibility(View.VISIBLE);
        ivPoster = playerControlView.getViewHolder().ivPoster;
        setPoster(posterUrl);
        playerControlView.setPlayer(mVideoView);
        playerControlView.setFileName(mTitle);
        // Hands the control view to the player as its media controller, so that
        // toggleMediaControlsVisiblity and the player's own show/hide calls go through it.
        mVideoView.setMediaController(playerControlView.getMediaControllerWrapper());
        // The skip buttons jump 10000 ms (10 s), and they are visible only for content that is not
        // live.
        playerControlView.setFastForwardMs(10000);
        playerControlView.setFastRewindMs(10000);
        if (!mVideoType.equals("live")) {
            playerControlView.getViewHolder().fastForwardButton.setVisibility(View.VISIBLE);
            playerControlView.getViewHolder().fastRewindButton.setVisibility(View.VISIBLE);
        }
        else {
            playerControlView.getViewHolder().fastForwardButton.setVisibility(View.GONE);
            playerControlView.getViewHolder().fastRewindButton.setVisibility(View.GONE);
        }
        // Next and previous handlers exist only for live content; for other types a null listener
        // is passed instead.
        playerControlView.setNextListener(!mVideoType.equals("live") ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedFromOverlay = true;
                goingForward = true;
                goingBackward = false;
                playNextChannel();
            }
        });
        playerControlView.setPrevListener(!mVideoType.equals("live") ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedFromOverlay = true;
                goingBackward = true;
                goingForward = false;
                playPreviousChannel();

            }
        });
        // Opens the player's built-in media info display.
        playerControlView.setMediaInfoListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mVideoView.showMediaInfo();
            }
        });
        // Series have no channel overlay, because loadChannelsOverlay is not called for them, so
        // the list button gets no handler.
        playerControlView.setMediaListListener(
                mVideoType.equals("series") ? null :
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                playerControlView.hide();
                                llChannelsOverlay.setVisibility(View.VISIBLE);
                                // Scrolls the overlay to the row of the item now playing and
                                // focuses the search box, so typing filters at once.
                                lvChannels.setSelection(overlayAdapter.getNowPlayingPosition());
                                etSearch.requestFocus();
                            }
                        });
        // With the seek bar focused, each left/right key press moves progress by one step while
        // the control view is in dragging mode. Key-down returns true so that focus does not leave
        // the bar, and key-up ends the drag without consuming the event.
        playerControlView.getViewHolder().seekBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    playerControlView.setDragging(true);
                    playerControlView.getViewHolder().seekBar.incrementProgressBy(1);
                    playerControlView.updateProgressCode(playerControlView.getViewHolder().seekBar.getProgress());
                    return true;
                }
                else if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    playerControlView.setDragging(false);
                }
                else if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    playerControlView.setDragging(true);
                    playerControlView.getViewHolder().seekBar.incrementProgressBy(-1);
                    playerControlView.updateProgressCode(playerControlView.getViewHolder().seekBar.getProgress());
                    return true;
                }
                else if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    playerControlView.setDragging(false);
                }
                return false;
            }
        });
        // Playback is stopped before finishing; any exception from stopping is printed, and finish
        // still runs because it sits in finally.
        playerControlView.getViewHolder().ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mVideoView.stopPlayback();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    finish();
                }
            }
        });
        playerControlView.getViewHolder().ibEpg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The EPG button does nothing during timeshift. Otherwise, a tap hides a visible
                // EPG, shows one already loaded, or starts a load that shows it when the response
                // arrives.
                if (playingTimeShift)
                    return;
                if (playerControlView.getViewHolder().epgLayout.isShown())
                    playerControlView.getViewHolder().epgLayout.setVisibility(View.GONE);
                else if (isEpgLoaded)
                    playerControlView.getViewHolder().epgLayout.setVisibility(View.VISIBLE);
                else {
                    Toast.makeText(IJKVideoActivity.this, "Loading EPG", Toast.LENGTH_SHORT)
                            .show();
                    loadEpg();
                }
            }
        });
        // Remote keys reaching the video view. Most actions fire on key-up, and the matching
        // key-down is consumed so that each press acts once.
        mVideoView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int action = event.getAction();
                Log.i("mytag", "action: " + action + ", key pressed: " + keyCode);
                // The menu key toggles the channel overlay only for live and vod content, but it
                // is consumed for every type.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU) {
                    if (mVideoType.equals("live") ||
                            mVideoType.equals("vod")) {
                        if (llChannelsOverlay.isShown()) {
                            llChannelsOverlay.setVisibility(View.GONE);
                            mVideoView.requestFocus();
                        }
                        else {
                            llChannelsOverlay.setVisibility(View.VISIBLE);
                            lvChannels.setSelection(overlayAdapter.getNowPlayingPosition());
                            etSearch.requestFocus();
                        }
                    }
                    return true;
                } else if (action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    // Swallowing key-down leaves the play/pause toggle to key-up alone, so one
                    // press never toggles twice.
                    return true;
                } else if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                     if (!mVideoView.isPlaying())
                        mVideoView.start();
                     else
                        mVideoView.pause();
                    return true;
                } else if (action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                    return true;
                } else if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                    if (!mVideoView.isPlaying())
                        mVideoView.start();
                } else if (action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                    return true;
                } else if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                    if (mVideoView.isPlaying())
                        mVideoView.pause();
                } else if (action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)) {
                    // D-pad seeking works only for non-live, non-timeshift content that the player
                    // reports as seekable. updateProgress syncs the bar with the playback position
                    // before the one-step move, and the time label shows the position while the
                    // key is held.
                    if (!playingTimeShift && !mVideoType.equals("live") && mVideoView.canSeekForward()) {
                        playerControlView.setDragging(true);
                        playerControlView.updateProgress();
                        playerControlView.getViewHolder().seekBar.incrementProgressBy(1);
                        playerControlView.updateProgressCode(playerControlView.getViewHolder().seekBar.getProgress());
                        mSeekTimeView.setText(Util.formatTime(mVideoView.getCurrentPosition()));
                        mSeekTimeView.setVisibility(View.VISIBLE);
                    }
                    return true;
                } else if (action == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)) {
                    if (!playingTimeShift && !mVideoType.equals("live") && mVideoView.canSeekForward()) {
                        playerControlView.setDragging(false);
                        mSeekTimeView.setVisibility(View.GONE);
                    }
                    return true;
                } else if (action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND)) {
                    if (!playingTimeShift && !mVideoType.equals("live") && mVideoView.canSeekBackward()) {
                        playerControlView.setDragging(true);
                        playerControlView.updateProgress();
                        playerControlView.getViewHolder().seekBar.incrementProgressBy(-1);
                        playerControlView.updateProgressCode(playerControlView.getViewHolder().seekBar.getProgress());
                        mSeekTimeView.setText(Util.formatTime(mVideoView.getCurrentPosition()));
                        mSeekTimeView.setVisibility(View.VISIBLE);
                    }
                    return true;
                } else if (action == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND)) {
                    if (!playingTimeShift && !mVideoType.equals("live") && mVideoView.canSeekBackward()) {
                        playerControlView.setDragging(false);
                        mSeekTimeView.setVisibility(View.GONE);
                    }
                }
                else if (action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    // For live content, D-pad up switches to the next channel and D-pad down to
                    // the previous one. Both keys are consumed for every type, so they never move
                    // focus off the video.
                    if (mVideoType.equals("live")) {
                        playNextChannel();
                    }
                    return true;
                }
                else if (action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (mVideoType.equals("live")) {
                        playPreviousChannel();
                    }
                    return true;
                }
                return false;
            }
        });
        mVideoView.requestFocus();
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnInfoListener(this);
        // A tap does only the first applicable thing, in this order: hide the soft keyboard, close
        // the channel overlay, close the EPG overlay, or toggle the controls once playback has
        // started.
        mVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("mytag", "videoview click in activity");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && imm.isAcceptingText())
                    imm.hideSoftInputFromWindow(llChannelsOverlay.getWindowToken(),0);
                else if (llChannelsOverlay.isShown())
                    llChannelsOverlay.setVisibility(View.GONE);
                else if (llEpgOverlay.isShown())
                    llEpgOverlay.setVisibility(View.GONE);
                else if (mVideoView.isInPlaybackState())
                    mVideoView.toggleMediaControlsVisiblity();
            }
        });

        if (mVideoType.equals("live")) {
            // In catchup mode, a new list keeps only channels whose archive value is above 0, so
            // switching and the overlay skip channels without an archive. Otherwise, channelList
            // refers to the shared global list itself.
            if (getIntent().getIntExtra(PARAMS_CATCHUP, 0) == 1) {
                channelList = new ArrayList<>();
                for (int i = 0; i < TheApp.globalChannelList.size(); i++) {
                    if (TheApp.globalChannelList.get(i).getTvArchive() > 0)
                        channelList.add(TheApp.globalChannelList.get(i));
                }
            } else
                channelList = TheApp.globalChannelList;
            // Live streams have no seek bar; it is shown again only for timeshift playback.
            playerControlView.getViewHolder().seekLayout.setVisibility(View.GONE);
            playerControlView.getViewHolder().ibEpg.setVisibility(View.VISIBLE);
            // The control view reports when the shown EPG is out of date. The flag is cleared
            // first so that the EPG button does not show the stale data while the refresh runs.
            playerControlView.setOnEpgExpiredListener(new OnEpgExpiredListener() {
                @Override
                public void onEpgExpire() {
                    isEpgLoaded = false;
                    Toast.makeText(IJKVideoActivity.this, "Refreshing EPG", Toast.LENGTH_SHORT).show();
                    loadEpg();
                }
            });
        }
        else  {
            // Every type other than live, series included, uses the movie list.
            channelList = TheApp.globalMovieList;
            playerControlView.getViewHolder().ibEpg.setVisibility(View.GONE);
        }

        // The overlay adapter is created only for types other than series; for series,
        // overlayAdapter stays null.
        if (!mVideoType.equals("series")) {
            loadChannelsOverlay();
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each keystroke in the search box re-filters the overlay list through the
                    // adapter's filter.
                    overlayAdapter.getFilter().filter(s);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }
    }

    /**
     * Loads the poster asynchronously, with a placeholder while it loads and an error image if
     * loading fails. An exception thrown while the request is being built also falls back to the
     * error image.
     */
    private void setPoster(String posterUrl) {
        Log.i("mytag", "poster: " + posterUrl);
        try {
            Picasso.with(this)
                    .load(posterUrl)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.bilo_error)
                    .into(ivPoster);
        }
        catch (Exception e) {
            ivPoster.setImageResource(R.drawable.bilo_error);
        }
    }

    /**
     * Takes the last path segment and parses the part before its first dot; for example,
     * a/b/1234.ts gives 1234. A segment that does not begin with an integer makes parseInt throw
     * NumberFormatException.
     */
    private int guessChannelId() {
        String[] parts = mVideoPath.split("/");
        return Integer.parseInt(parts[parts.length - 1].split("\\.")[0]);
    }

    /**
     * Requests up to 8 short EPG entries for currentChannelId. It marks the EPG as loaded only
     * when the listings parse and are non-empty.
     */
    private void loadEpg() {
        String url = new AppConfig(this).getMainUrl() +
                "player_api.php?username=" + URLEncoder.encode(TheApp.globalUserInfo.getUsername()) +"&password=" + URLEncoder.encode(TheApp.globalUserInfo.getPassword()) +
                "&limit=8&&action=get_short_epg&stream_id=" + currentChannelId;
        StringRequest request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.i("mytag", "response: " + response);
                    // Server timestamps are compared in seconds, so the clock is divided down from
                    // milliseconds.
                    long current = System.currentTimeMillis() / 1000;
                    JSONObject mainObject = new JSONObject(response);
                    JSONArray epgListings = mainObject.getJSONArray("epg_listings");
                    ArrayList<Epg> epgs = new ArrayList<>(epgListings.length());
                    // An empty listing shows a notice and leaves isEpgLoaded false, so the next
                    // EPG button press tries again.
                    if (epgListings.length() == 0) {
                        Toast.makeText(IJKVideoActivity.this, "No EPG Available For This Channel", Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    for (int i = 0; i < epgListings.length(); i++) {
                        Epg epg = new Epg(epgListings.getJSONObject(i));
                        epgs.add(epg);
                    }
                    // Sorting by start time lets the scan below treat the first entry that starts
                    // after now as the next programme.
                    Collections.sort(epgs, new Comparator<Epg>() {
                        @Override
                        public int compare(Epg epg, Epg t1) {
                            return (int)(epg.getStartTimestamp() - t1.getStartTimestamp());
                        }
                    });
                    Epg currentEpg = null;
                    Epg nextEpg = null;
                    // The current entry is the one whose start-to-stop range contains now, and the
                    // scan stops at the first later start. For example, with now=1000 and sorted
                    // entries 900–1100, 1100–1200 and 1200–1300, current is 900–1100 and next is
                    // 1100–1200. Either value stays null when nothing matches.
                    for (int i = 0; i < epgs.size(); i++) {
                        Epg epg = epgs.get(i);
                        Log.i("mytag", "start: " + epg.getStartTimestamp() + "," + "end: " + epg.getStopTimestamp() + ", current: " + current);
                        if (epg.getStartTimestamp() <= current &&
                                epg.getStopTimestamp() >= current) //currently running
                            currentEpg = epg;
                        else if (epg.getStartTimestamp() > current) {
                            nextEpg = epg;
                            break;
                        }
                    }
                    playerControlView.setCurrentEpg(currentEpg);
                    playerControlView.setNextEpg(nextEpg);
                    playerControlView.getViewHolder().epgLayout.setVisibility(View.VISIBLE);
                    // A JSONException skips this line, so the flag stays false after a malformed
                    // reply.
                    isEpgLoaded = true;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isEpgLoaded = false;
                Toast.makeText(IJKVideoActivity.this, "Failed to receive epg", Toast.LENGTH_SHORT)
                        .show();
            }
        });
        request.setShouldCache(false);
        // The tag lets loadStream cancel a pending EPG request when the stream changes, so a late
        // reply cannot display the previous channel's programme.
        request.setTag("EPGREQUEST");
        TheApp.getVolleyQueue(this).add(request);
    }

    /**
     * Binds the overlay to channelList and marks the item now playing. Clicking a row switches
     * playback to that row's channel.
     */
    private void loadChannelsOverlay() {
        overlayAdapter = new OverlayAdapter(IJKVideoActivity.this, channelList);
        overlayAdapter.setNowPlayingChannelId(currentChannelId);
        lvChannels.setAdapter(overlayAdapter);
        lvChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int position, long id) {
                // Positions refer to the adapter's current, possibly filtered, contents, so the
                // row is read through the adapter and not straight from channelList.
                Channel selectedChannel = overlayAdapter.getItem(position);
                llChannelsOverlay.setVisibility(View.GONE);
                pb.setVisibility(View.VISIBLE);
                selectedFromOverlay = true;

                currentChannelId = selectedChannel.getStreamId();
                overlayAdapter.setNowPlayingChannelId(currentChannelId);
                playerControlView.setFileName(selectedChannel.getName());
                // A pick always returns to normal playback, and the stream type is taken again
                // from the channel's live flag.
                playingTimeShift = false;
                archive = selectedChannel.getTvArchive();
                mVideoPath = selectedChannel.getStreamLink(IJKVideoActivity.this);
                mVideoType = selectedChannel.getLive() == 1 ? "live" : "vod";
                currentChannelId = selectedChannel.getStreamId();
                overlayAdapter.setNowPlayingChannelId(currentChannelId);
                playerControlView.getViewHolder().seekLayout.setVisibility(View.GONE);
                loadStream(mVideoPath);
                setPoster(selectedChannel.getStreamIcon());
                // Closes the keyboard left open by the search box; a failure here is only printed.
                try {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                            view.getWindowToken(), 0);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * The timeshift URL is loaded without overwriting mVideoPath, so onError can fall back to the
     * live link if the archive will not play.
     */
    private void loadTimeshiftStream(String url) {
        // Set before loadStream so that onPrepared skips the live EPG fetch for this stream.
        playingTimeShift = true;
        playerControlView.getViewHolder().seekLayout.setVisibility(View.VISIBLE);
        playerControlView.getViewHolder().epgLayout.setVisibility(View.GONE);
        loadStream(url);
    }

    /**
     * Every stream change passes through here. It shows the spinner and clears the EPG flag, view
     * and pending requests before handing the URI to the player.
     */
    private void loadStream(String path) {
        pb.setVisibility(View.VISIBLE);
        isEpgLoaded = false;
        TheApp.getVolleyQueue(this).cancelAll("EPGREQUEST");
        // Null on the first call from onCreate, which runs before the control view is built.
        if (playerControlView != null)
            playerControlView.getViewHolder().epgLayout.setVisibility(View.GONE);
        mVideoView.setVideoURI(Uri.parse(path));
    }

    /**
     * Back closes whichever overlays are open and stays in the activity; only when none is shown
     * does the default handling run.
     */
    @Override
    public void onBackPressed() {
        mBackPressed = true;
        if (llChannelsOverlay.isShown() && llEpgOverlay.isShown()) {
            llChannelsOverlay.setVisibility(View.GONE);
            llEpgOverlay.setVisibility(View.GONE);
        }
        else if (llChannelsOverlay.isShown())
            llChannelsOverlay.setVisibility(View.GONE);
        else if (llEpgOverlay.isShown())
            llEpgOverlay.setVisibility(View.GONE);
        else
            super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The player is fully released unless background play is enabled and back has never been
        // pressed; in that case it moves to the background instead.
        if (mBackPressed || !mVideoView.isBackgroundPlayEnabled()) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
        } else {
            mVideoView.enterBackground();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the retry label and stream-reload runnables still queued on retryHandler.
        retryHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The toolbar home button closes the player.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Playback reaching the end closes the activity.
     */
    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        finish();
    }

    /**
     * Returning true tells the video view that the error is handled here.
     */
    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        // A failed archive stream is not retried. The seek bar is hidden, the launch title is
        // restored and the live link in mVideoPath is reloaded.
        if (playingTimeShift) {
            playingTimeShift = false;
            Toast.makeText(this, "Unable To Play Selected Archive", Toast.LENGTH_SHORT)
                    .show();
            playerControlView.getViewHolder().seekLayout.setVisibility(View.GONE);
            playerControlView.setFileName(mTitle);
            loadStream(mVideoPath);
        }
        else {
            // Up to 5 reloads are attempted, each 3000 ms after its error, and each shows a label
            // such as Retrying (1/5) that disappears after 4500 ms. A sixth consecutive error
            // shows the failure dialog instead.
            if (retryNumber < 5) {
                retryNumber++;
                tvDownloadRate.setText("Retrying (" + retryNumber + "/5)");
                tvDownloadRate.setVisibility(View.VISIBLE);
                // Both are cancelled in onDestroy, so no reload opens a player after the activity
                // is gone.
                retryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvDownloadRate.setVisibility(View.GONE);
                    }
                }, 4500);
                retryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadStream(mVideoPath);
                    }
                }, 3000);
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Unable To Play This Link");
                builder.setPositiveButton("OK", null);
                builder.setCancelable(false);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // After retries run out, a stream started from the launcher closes the
                        // activity. A channel picked in the overlay or with next/prev skips to the
                        // next channel instead, which gets retries of its own.
                        retryNumber = 0;
                        if (!selectedFromOverlay)
                            finish();
                        else
                            playNextChannel();
                    }
                });
                builder.show();
            }
        }

        return true;
    }

    /**
     * Every info event is reported as handled and ignored.
     */
    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
        return true;
    }

    /**
     * Shows a short message in the seek time view for 1500 ms.
     */
    private void showVideoLayoutMessage(String message) {
        mSeekTimeView.setText(message);
        mSeekTimeView.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSeekTimeView.setVisibility(View.GONE);
            }
        }, 1500);
    }

    /**
     * Moves to the channel after the one whose id matches currentChannelId, wrapping at the end.
     * For example, with 10 channels, index 4 moves to 5 and index 9 moves to 0. If the id is
     * missing from the list, it starts at index 0.
     */
    private void playNextChannel() {
        int currentIndex = -1;
        // The loop does not break, so if an id appears more than once, the last match sets the
        // index.
        for (int i = 0; i < channelList.size(); i++) {
            if (channelList.get(i).getStreamId() == currentChannelId)
                currentIndex = i + 1;
        }
        // An index equal to the size means the current channel was the last one, and -1 means it
        // was not found; both restart at 0.
        if (currentIndex == -1 || currentIndex == channelList.size())
            currentIndex = 0;
        Channel new_channel = channelList.get(currentIndex);
        currentChannelId = new_channel.getStreamId();
        overlayAdapter.setNowPlayingChannelId(currentChannelId);
        overlayAdapter.notifyDataSetChanged();
        Toast.makeText(this, "Now Playing: " + new_channel.getName(), Toast.LENGTH_SHORT).show();
        playerControlView.setFileName(new_channel.getName());
        playingTimeShift = false;
        archive = new_channel.getTvArchive();
        mVideoPath = new_channel.getStreamLink(this);
        loadStream(mVideoPath);
        playerControlView.getViewHolder().seekLayout.setVisibility(View.GONE);
        setPoster(new_channel.getStreamIcon());
    }

    /**
     * The button is shown only for an archive value of exactly 1, and its click toggles the
     * archive overlay, fetching the list each time the overlay opens.
     */
    private void updateArchiveIcon(Channel channel) {
        if (channel.getTvArchive() == 1) {
            playerControlView.getViewHolder().ibArchive.setVisibility(View.VISIBLE);
            playerControlView.getViewHolder().ibArchive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (llEpgOverlay.isShown()) {
                        llEpgOverlay.setVisibility(View.GONE);
                    }
                    else
                        fetchAndLoadEpg();
                }
            });
        }
        else
            playerControlView.getViewHolder().ibArchive.setVisibility(View.GONE);
    }

    /**
     * Fetches the full EPG table for currentChannelId and lists only programmes that have finished
     * and fall inside the channel's archive window. Picking one plays its timeshift URL.
     */
    private void fetchAndLoadEpg() {
        String url = new AppConfig(IJKVideoActivity.this).getMainUrl() +
                "player_api.php?username=" + URLEncoder.encode(TheApp.globalUserInfo.getUsername()) + "&password=" + URLEncoder.encode(TheApp.globalUserInfo.getPassword()) +
                "&action=get_simple_data_table&stream_id=" + currentChannelId;
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject mainObject = new JSONObject(response);
                    JSONArray epgListings = mainObject.getJSONArray("epg_listings");
                    if (epgListings.length() == 0) {
                        Toast.makeText(IJKVideoActivity.this, "No EPG Found", Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    // The archive length in days is looked up in the global channel list. If the
                    // id is not found, the value stays 0.
                    int playableDays = 0;
                    for (int i = 0; i < TheApp.globalChannelList.size(); i++) {
                        if (TheApp.globalChannelList.get(i).getStreamId() == currentChannelId) {
                            playableDays = TheApp.globalChannelList.get(i).getTvArchiveDuration();
                            break;
                        }
                    }

                    long currentTimeStamp = System.currentTimeMillis() / 1000;
                    epgList = new ArrayList<>();
                    for (int i = 0; i < epgListings.length(); i++) {
                        Epg currentEpg = new Epg(epgListings.getJSONObject(i));
                        // An entry is kept when it has already ended and started within the last
                        // playableDays days. For example, with playableDays=3 and now=1,000,000,
                        // the start must be after 1,000,000 − 259,200 = 740,800. With 0 days, no
                        // entry that starts before it stops can pass.
                        if (currentEpg.getStopTimestamp() < currentTimeStamp && currentEpg.getStartTimestamp() > (currentTimeStamp - playableDays * 24*60*60))
                            epgList.add(currentEpg);
                    }
                    epgOverlayAdapter = new EpgOverlayAdapter(IJKVideoActivity.this, epgList);
                    lvEpg.setAdapter(epgOverlayAdapter);
                    lvEpg.requestFocus();
                    llEpgOverlay.setVisibility(View.VISIBLE);
                    playerControlView.hide();
                    // The click handler reads epgList, which every fetch replaces, so positions
                    // always refer to the list shown in the overlay.
                    lvEpg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            playerControlView.hide();
                            llEpgOverlay.setVisibility(View.GONE);
                            Epg selectedEpg = epgList.get(position);
                            // For example, a programme with stop − start = 3600 s gives a duration
                            // of 60.
                            long duration = (selectedEpg.getStopTimestamp() - selectedEpg.getStartTimestamp()) / 60; //in minutes
                            // Colons become dashes first, then the space becomes a colon, so a
                            // start of the form YYYY-MM-DD hh:mm:ss becomes YYYY-MM-DD:hh-mm-ss.
                            String formattedDate = selectedEpg.getStart().replace(":", "-").replace(" ", ":");
                            // The path is built from the server info, the user's credentials, the
                            // duration in minutes, the formatted start and the stream id, and ends
                            // in .m3u8.
                            String url = TheApp.globalServerInfo.getServerProtocol() + "://" + TheApp.globalServerInfo.getUrl() + ":" +
                                    TheApp.globalServerInfo.getPort() + "/timeshift/" + TheApp.globalUserInfo.getUsername() + "/" +
                                    TheApp.globalUserInfo.getPassword() + "/" + duration + "/" + formattedDate + "/" + currentChannelId + ".m3u8";
                            loadTimeshiftStream(url);
                            playerControlView.setFileName(selectedEpg.getTitle());
                        }
                    });


                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(IJKVideoActivity.this, "Error Fetching Data", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("mytag", "volley error", error);
                Toast.makeText(IJKVideoActivity.this, "Error Fetching Data", Toast.LENGTH_SHORT)
                        .show();
            }
        });
        // Allows 12500 ms per attempt, with Volley's default retry count and backoff.
        request.setRetryPolicy(new DefaultRetryPolicy(12500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setShouldCache(false);
        Toast.makeText(this, "Loading Archive", Toast.LENGTH_SHORT)
                .show();
        TheApp.getVolleyQueue(getApplicationContext()).add(request);
    }

    /**
     * Moves to the channel before the current one, wrapping from the first to the last. For
     * example, with 10 channels, index 0 moves to 9 and index 5 moves to 4.
     */
    private void playPreviousChannel() {
        // The value -5 marks not found, because -1 is a real result here: the current channel sat
        // at index 0.
        int currentIndex = -5;
        for (int i = 0; i < channelList.size(); i++) {
            if (channelList.get(i).getStreamId() == currentChannelId)
                currentIndex = i - 1;
        }
        // A channel not found in the list starts playback at index 0.
        if (currentIndex == -5)
            currentIndex = 0;
        else if (currentIndex == -1) {
            currentIndex = channelList.size() - 1;
        }
        Channel new_channel = channelList.get(currentIndex);
        currentChannelId = new_channel.getStreamId();
        overlayAdapter.setNowPlayingChannelId(currentChannelId);
        overlayAdapter.notifyDataSetChanged();
        Toast.makeText(this, "Now Playing: " + new_channel.getName(), Toast.LENGTH_SHORT).show();
        playerControlView.setFileName(new_channel.getName());
        mVideoPath = new_channel.getStreamLink(this);
        currentChannelId = new_channel.getStreamId();
        playingTimeShift = false;
        archive = new_channel.getTvArchive();
        loadStream(mVideoPath);
        setPoster(new_channel.getStreamIcon());
        playerControlView.getViewHolder().seekLayout.setVisibility(View.GONE);
    }
}
