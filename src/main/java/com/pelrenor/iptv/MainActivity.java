/*
 * Routes the user between content sections and players. onCreate sends a user with no cached panel
 * answer back to login; otherwise it parses the cache into TheApp's shared static lists and then
 * shows Live TV. Menu picks swap the section fragment in fragment_holder, and series are fetched
 * from the panel first when TheApp holds none. Selections come back through the listener
 * interfaces: channels and catch-up go to PlayerLauncher after a connectivity check, while movies
 * and series open a detail fragment that back returns from.
 */
package com.pelrenor.iptv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The hub: it loads the cached panel answer into TheApp's lists, hosts the section fragments in
 * fragment_holder and plays what they select.
 */
public class MainActivity extends BaseActivity implements OnChannelSelectedListener, OnMovieSelectedListener,
        OnSeriesSelectedListener, OnCatchupSelectedListener {

    /**
     * Any value other than the four non-live ids falls through to Live TV in showSection.
     */
    private static final int SECTION_LIVE = 0, SECTION_MOVIES = 1, SECTION_SERIES = 2, SECTION_FAVOURITES = 3, SECTION_CATCHUP = 4;
    static final int REQUEST_SETTINGS = 680;

    private SharedPreferences sharedPreferences;
    /**
     * Remembered so the grid/list toggle can rebuild the section already shown; isGrid reaches
     * each new section fragment as its "isGrid" argument.
     */
    private int currentSection = SECTION_LIVE;
    private boolean isGrid = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        boolean sentFromLogin = getIntent().getBooleanExtra("sentFromLogin", false);
        // With no cache and no fresh login there is nothing to parse, so the user goes to
        // LoginActivity; the return keeps the rest of onCreate from running on a finishing
        // activity.
        if (!sentFromLogin && sharedPreferences.getString("dataCache", null) == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // A new login or changed settings parse the cached answer again, so locks and tab order
        // apply.
        boolean fetchFreshList = TheApp.globalChannelList == null || sentFromLogin || SettingsActivity.isModified;
        // Lists are created only when none exist yet, so a later instance reuses those an earlier
        // one built; fetchFreshList is computed before this, so a null list still counts as fresh.
        if (TheApp.globalChannelList == null) {
            TheApp.globalChannelList = new ArrayList<>();
            TheApp.globalCategoryList = new ArrayList<>();
            TheApp.globalCategoryFullList = new ArrayList<>();
            TheApp.globalMovieList = new ArrayList<>();
            TheApp.globalMovieCategoryList = new ArrayList<>();
            TheApp.globalMovieCategoryFullList = new ArrayList<>();
            TheApp.globalUnlockedCategoryIdsList = new ArrayList<>();
        }
        // Cleared right after being read, so one settings change triggers one fresh parse.
        SettingsActivity.isModified = false;

        // Nothing is shown until parsing calls back; the channel list passed to the callback is
        // not used here.
        Utils.getAllChannelListFromCache(this, fetchFreshList, new Utils.ChannelsParsingCallback() {
            @Override
            public void parsingDone(List<Channel> channels) {
                showSection(SECTION_LIVE);
            }
        });
    }

    /**
     * Builds a new fragment on every call, even for the section already shown, which is how a
     * grid/list change takes effect.
     */
    private void showSection(int section) {
        Fragment fragment;
        if (section == SECTION_MOVIES) {
            fragment = new MoviesFragment();
        } else if (section == SECTION_SERIES) {
            fragment = new SeriesFragment();
        } else if (section == SECTION_FAVOURITES) {
            fragment = new FavouriteFragment();
        } else if (section == SECTION_CATCHUP) {
            fragment = new CatchupFragment();
        } else {
            fragment = new MainFragment();
        }
        currentSection = section;
        Bundle args = new Bundle();
        args.putBoolean("isGrid", isGrid);
        fragment.setArguments(args);
        // Popping the whole back stack first drops any detail screen that showDetail added, so
        // back from a section never returns to an old detail.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_holder, fragment)
                .commit();
    }

    /**
     * Fetches the series list from the panel, caches it as "seriesCache" and opens the Series
     * section once it is parsed.
     */
    private void loadSeries() {
        // The one-argument URLEncoder.encode uses the platform default charset;
        // TheApp.globalUserInfo is dereferenced here, so it has to be set before Series is chosen.
        String url = new AppConfig(this).getMainUrl() + "player_api.php?username=" + URLEncoder.encode(TheApp.globalUserInfo.getUsername())
                + "&password=" + URLEncoder.encode(TheApp.globalUserInfo.getPassword()) + "&action=get_series";
        StringRequest request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray seriesArray = new JSONArray(response);
                    // The raw answer is cached only after it parses as a JSON array, so a
                    // malformed body never replaces an earlier cache.
                    sharedPreferences.edit().putString("seriesCache", response).apply();
                    // The section opens only when the task reports that parsing is done.
                    new Utils.SeriesTabSetupTask(seriesArray, new OnParsingDoneListener() {
                        @Override
                        public void onParsingDone() {
                            showSection(SECTION_SERIES);
                        }
                    }).execute();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, "Failed to parse server response", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MainActivity.this, "Could not fetch data. Please check you internet connection and try again", Toast.LENGTH_LONG).show();
            }
        });
        // Volley's response cache is off, so each fetch goes to the panel.
        request.setShouldCache(false);
        TheApp.getVolleyQueue(this).add(request);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Either layout entry sets isGrid and rebuilds the current section, so the user stays
        // where they are.
        if (id == R.id.action_grid || id == R.id.action_list) {
            isGrid = id == R.id.action_grid;
            showSection(currentSection);
        } else if (id == R.id.action_live) {
            showSection(SECTION_LIVE);
        } else if (id == R.id.action_vod) {
            showSection(SECTION_MOVIES);
        } else if (id == R.id.action_series) {
            // Series are fetched from the panel while TheApp holds no series list; once it holds
            // one, the entry opens the section directly.
            if (TheApp.globalSeriesList == null) {
                loadSeries();
            } else {
                showSection(SECTION_SERIES);
            }
        } else if (id == R.id.action_favourites) {
            showSection(SECTION_FAVOURITES);
        } else if (id == R.id.action_catchup) {
            showSection(SECTION_CATCHUP);
        } else if (id == R.id.action_settings) {
            Utils.openSettings(this, REQUEST_SETTINGS);
        } else {
            // Items not handled here are left to BaseActivity, whose answer is returned; every
            // handled item returns true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Plays with the default player; "-1" asks which one each time.
     */
    @Override
    public void onChannelSelected(final Channel channel) {
        // Player ids are stored as strings; with no saved choice "3" is used, the same id that
        // catch-up always passes.
        String defaultPlayerId = sharedPreferences.getString(getString(R.string.key_default_player), "3");
        if (defaultPlayerId.equals("-1")) {
            new StreamManager(this).choosePlayerGrid(new StreamManager.OnPlayerChosenListener() {
                @Override
                public void onPlayerChosen(Player player) {
                    startPlayer(player.getId(), channel, 0);
                }
            });
        } else {
            startPlayer(Integer.parseInt(defaultPlayerId), channel, 0);
        }
    }

    private void startPlayer(int playerId, Channel channel, int catchup) {
        // Checked before every launch, whichever route picked the player, so no player starts
        // without a connected network.
        if (!Connectivity.isConnected(this)) {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        // The last argument is the catch-up flag: 0 for channels, 1 from onCatchupSelected.
        PlayerLauncher.launch(this, playerId, channel, catchup);
    }

    @Override
    public void onMovieSelected(Channel channel) {
        MovieDetailFragment fragment = new MovieDetailFragment();
        Bundle args = new Bundle();
        // A movie goes over whole as a Serializable Channel under "movie", while a series is
        // passed field by field.
        args.putSerializable("movie", channel);
        showDetail(fragment, args);
    }

    @Override
    public void onSeriesSelected(Series series) {
        SeriesDetailFragment2 fragment = new SeriesDetailFragment2();
        Bundle args = new Bundle();
        args.putInt("seriesId", series.getSeriesId());
        args.putString("seriesName", series.getName());
        args.putString("seriesCover", series.getCoverImage());
        args.putString("seriesGenre", series.getGenre());
        args.putString("seriesPlot", series.getPlot());
        showDetail(fragment, args);
    }

    /**
     * Shows a detail screen over the current section; back returns to the section.
     */
    private void showDetail(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        // Unlike showSection, this adds the transaction to the back stack, which lets back restore
        // the section; showSection's pop clears it again.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_holder, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Catch-up plays in the internal player, which then steps through archive channels only.
     */
    @Override
    public void onCatchupSelected(Channel channel) {
        // Always player 3 with catch-up flag 1, whatever the default-player setting says.
        startPlayer(3, channel, 1);
    }
}
