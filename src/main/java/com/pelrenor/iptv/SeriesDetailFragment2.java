/*
 * Shows one series as tabbed pages of seasons. It fetches series info from the player API with the
 * logged-in account and fills the static season list and the season-to-episodes map. It then
 * attaches a pager adapter whose pages read those shared collections. The adapter is set only
 * inside the response callback, so no page is built before the collections are filled. When the
 * response carries season metadata, each tab is a season; otherwise tabs follow the episode keys
 * and pages use the series-level name, cover and genre from the arguments. Tapping an episode
 * picks a player and launches its stream.
 */
package com.pelrenor.iptv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeriesDetailFragment2 extends Fragment {

    /**
     * Maps a season number, parsed from the keys of the episodes object, to that season's
     * episodes. It is static so the nested PlaceholderFragment pages can read it, and it is
     * replaced on every onCreateView.
     */
    private static HashMap<Integer,ArrayList<Episode>> episodeSeasonHashMap;
    /**
     * Season metadata in response order. When it is non-empty it decides the tab count, the tab
     * titles and which episodes each page shows.
     */
    private static ArrayList<Season> seasonArrayList;
    /**
     * Raw episode keys in iteration order, used only for tab titles when no season metadata came
     * back.
     */
    private static ArrayList<String> alternateSeasonList;

    private Context mContext;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    private TabLayout tabLayout;
    private ProgressBar progressBar;
    /**
     * Series fields from the arguments. They are kept static so pages can use them as fallback
     * header data and as the image handed to the player.
     */
    private static String seriesName, seriesCover, seriesGenre, seriesPlot;

    @SuppressLint("UseSparseArrays")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_series_detail, container, false);
        mContext = getActivity();
        mViewPager = rootView.findViewById(R.id.container);
        tabLayout = rootView.findViewById(R.id.tabs);
        progressBar = rootView.findViewById(R.id.progressbar);
        AppConfig appConfig = new AppConfig(mContext);

        // The arguments must be present and carry seriesId plus the four series strings; getInt
        // yields 0 when seriesId is absent.
        int seriesId = getArguments().getInt("seriesId");

        seriesName = getArguments().getString("seriesName");
        seriesCover = getArguments().getString("seriesCover");
        seriesGenre = getArguments().getString("seriesGenre");
        seriesPlot = getArguments().getString("seriesPlot");

        // Builds the get_series_info request for this series, using the credentials held in
        // TheApp.globalUserInfo.
        final String requestUrl = appConfig.getMainUrl()+"player_api.php?username="+URLEncoder.encode(TheApp.globalUserInfo.getUsername())+"&password="+
                URLEncoder.encode(TheApp.globalUserInfo.getPassword())+"&action=get_series_info&series_id="+seriesId;

        // Fresh collections for each view, so the seasons of a series opened earlier do not carry
        // into this one.
        seasonArrayList = new ArrayList<>();
        episodeSeasonHashMap = new HashMap<>();

        StringRequest request = new StringRequest(requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    // Hidden first so the spinner goes away even if the parsing below throws.
                    progressBar.setVisibility(View.GONE);
                    JSONObject jsonObject = new JSONObject(response);

                    // The seasons value may be a JSON array or an object with season values. opt
                    // returns null when the key is absent, which leaves the list empty and
                    // switches pages to the episode-key fallback.
                    Object seasonsObject = jsonObject.opt("seasons");
                    if (seasonsObject != null)
                    {
                        if (seasonsObject instanceof JSONArray){
                            JSONArray seasonsArray = jsonObject.getJSONArray("seasons");
                            for (int i=0; i<seasonsArray.length(); i++)
                            {
                                seasonArrayList.add(new Season(seasonsArray.getJSONObject(i)));
                            }
                        }
                        else if (seasonsObject instanceof JSONObject)
                        {
                            JSONObject seasonsByKey = jsonObject.getJSONObject("seasons");

                            // In the object form every value is a season, taken in the key order
                            // JSONObject yields.
                            Iterator<String> seasonKeys = seasonsByKey.keys();
                            String seasonKey;
                            while (seasonKeys.hasNext())
                            {
                                seasonKey = seasonKeys.next();
                                seasonArrayList.add(new Season(seasonsByKey.getJSONObject(seasonKey)));
                            }
                        }
                    }

                    alternateSeasonList = new ArrayList<>();

                    // Unlike seasons, episodes is required: getJSONObject throws if it is missing,
                    // and the catch below then shows the empty-state text instead of a pager.
                    JSONObject episodeObject =  jsonObject.getJSONObject("episodes");
                    //Iterator to all the season keys
                    Iterator<String> seasonKeys = episodeObject.keys();
                    String seasonKey;
                    //Run loop until key's exist
                    while (seasonKeys.hasNext()) {
                        ArrayList<Episode> episodeArrayList = new ArrayList<>();
                        seasonKey = seasonKeys.next();
                        alternateSeasonList.add(seasonKey);
                        JSONArray jsonArray = episodeObject.getJSONArray(seasonKey);
                        for (int i=0; i<jsonArray.length(); i++)
                        {
                            episodeArrayList.add(new Episode(jsonArray.getJSONObject(i)));
                        }
                        // Keys must parse as integers, here and on the next line. Key "1" stores
                        // its list under 1, while a non-numeric key makes parseInt throw, which
                        // stops parsing with the empty-state text shown.
                        Log.i("mytag","key:"+Integer.parseInt(seasonKey)+", length: "+episodeArrayList.size());
                        episodeSeasonHashMap.put(Integer.parseInt(seasonKey), episodeArrayList);
                    }

                    // The adapter is attached only now that both static collections are filled.
                    // The child fragment manager ties the pages to this fragment.
                    SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
                    mViewPager.setAdapter(mSectionsPagerAdapter);
                    tabLayout.setupWithViewPager(mViewPager);
                    // No tabs means neither seasons nor episode keys were found, so the
                    // empty-state text is shown instead.
                    if (tabLayout.getTabCount()==0)
                        rootView.findViewById(R.id.textview_1).setVisibility(View.VISIBLE);

                } catch (Exception e){
                    e.printStackTrace();
                    rootView.findViewById(R.id.textview_1).setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure only the spinner is hidden; neither tabs nor the
                // empty-state text appear.
                progressBar.setVisibility(View.GONE);
            }
        });

        // Shown before queueing so it covers the whole request; both callbacks hide it.
        progressBar.setVisibility(View.VISIBLE);
        TheApp.getVolleyQueue(mContext).add(request);

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_main, menu);
        // The shared menu layout is reused, but its search item is hidden on this screen.
        menu.findItem(R.id.search).setVisible(false);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        private Context mContext;
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        private RecyclerView rvEpisodes;
        private RVEpisodesAdapter rvEpisodeAdapter;
        /**
         * Episodes this page shows; the click listener also reads it to find the tapped episode.
         */
        private ArrayList<Episode> episodeList;

        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        static PlaceholderFragment newInstance(int sectionNumber) {
            // The page position goes through the arguments, so the framework keeps it when it
            // recreates the fragment.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            mContext = getActivity();
            View rootView = inflater.inflate(R.layout.fragment_placeholder_episodes_2, container, false);

            rvEpisodes = rootView.findViewById(R.id.listview_channels);
            LinearLayout linearSeriesInfo = rootView.findViewById(R.id.linear_seriesinfo);
            ImageView imageViewCover = rootView.findViewById(R.id.imageview_cover);
            ImageView imageViewPoster = rootView.findViewById(R.id.imageview_poster);
            TextView textViewTitle = rootView.findViewById(R.id.textview_title);
            TextView textViewGenre = rootView.findViewById(R.id.textview_genre);
            TextView textViewRelease = rootView.findViewById(R.id.textview_release);
            TextView textViewDescription = rootView.findViewById(R.id.textview_description);
            TextView textViewEpisodeCount = rootView.findViewById(R.id.textview_episode_count);

            // The column count comes from Utils.calculateNoOfColumns for the current screen, and
            // onConfigurationChanged recomputes it.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, Utils.calculateNoOfColumns(mContext));
            rvEpisodes.setLayoutManager(gridLayoutManager);
            rvEpisodes.setHasFixedSize(true);
            rvEpisodes.setNestedScrollingEnabled(false);

            int pagePosition = getArguments().getInt(ARG_SECTION_NUMBER);

            // With season metadata, the position indexes seasonArrayList and the season's own
            // number selects the episodes. For example, position 0 holding a season numbered 2
            // shows the list under key 2.
            if (seasonArrayList.size()>0) {
                linearSeriesInfo.setVisibility(View.VISIBLE);

                Season season = seasonArrayList.get(pagePosition);
                try{
                    // Image load failures are caught here, so the text fields below are still
                    // filled.
                    Picasso.with(getActivity()).load(season.getCover()).placeholder(R.drawable.placeholder).into(imageViewPoster);
                    Picasso.with(getActivity()).load(season.getCoverBig()).placeholder(R.drawable.placeholder).into(imageViewCover);
                } catch (Exception e){
                    e.printStackTrace();
                }
                textViewTitle.setText(season.getName());

                textViewRelease.setText("Air Date: " + season.getAirDate());
                textViewDescription.setText(season.getOverview());
                textViewEpisodeCount.setText("Episodes: " + season.getEpisodeCount());

                int seasonNumber = season.getSeasonNumber();
                Log.i("mytag", "seasonNumber: " + seasonNumber);

                // This is null when no episode key matches the season number; the adapter is then
                // never created and the grid stays empty.
                episodeList = episodeSeasonHashMap.get(seasonNumber);
            } else {
                // The fallback maps each position to the episode key at the same position, the
                // one its tab title shows, so keys such as 0, 2 and 5 each get their page.
                episodeList = episodeSeasonHashMap.get(Integer.parseInt(alternateSeasonList.get(pagePosition)));
                if (episodeList==null)
                {
                    episodeList = new ArrayList<>();
                }
                else
                {
                    linearSeriesInfo.setVisibility(View.VISIBLE);
                    try{
                        Picasso.with(mContext).load(seriesCover).placeholder(R.drawable.placeholder).into(imageViewPoster);
                        Picasso.with(mContext).load(seriesCover).fit().placeholder(R.drawable.placeholder).into(imageViewCover);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    textViewTitle.setText(seriesName);

                    // The first episode supplies the air date and the description, and an empty
                    // release date hides the release line.
                    if (!TextUtils.isEmpty(episodeList.get(0).getReleaseDate()))
                    {
                        textViewRelease.setText("Air Date: "+ episodeList.get(0).getReleaseDate());
                    } else {
                        textViewRelease.setVisibility(View.GONE);
                    }
                    textViewEpisodeCount.setText("Episodes: "+ episodeList.size());

                    textViewDescription.setText(episodeList.get(0).getPlot());
                    textViewGenre.setText(seriesGenre);
                }
            }

            // Null only in the season-metadata branch, when no episodes match the season number.
            if (episodeList!=null)
            {
                rvEpisodeAdapter = new RVEpisodesAdapter(getActivity(), episodeList, seriesCover, new OnRecyclerItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        try{
                            // The position comes from the adapter and indexes the same list that
                            // was handed to it. Any failure while starting playback is printed and
                            // ignored.
                            Episode episode = episodeList.get(position);
                            playStream(episode);
                        } catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                }, null);
                rvEpisodes.setAdapter(rvEpisodeAdapter);

            }

            return rootView;
        }

        public void playStream(Episode selectedEpisode)
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            // The default player is stored as a string id. "3" is used when none is saved, and
            // "-1" means the user is asked each time.
            String defaultPlayerId = preferences.getString(getString(R.string.key_default_player), "3");

            if (defaultPlayerId.equals("-1"))
            {
                StreamManager streamManager = new StreamManager(mContext);
                // Shows a player chooser and starts playback only once the user picks a player.
                streamManager.choosePlayerGrid(new StreamManager.OnPlayerChosenListener() {
                    @Override
                    public void onPlayerChosen(Player player) {
                        startPlayer(getActivity(), player.getId(), selectedEpisode.getTitle(),
                                selectedEpisode.getStreamLink(), seriesCover);
                    }
                });
            }
            else
            {
                // Any other stored value must parse as an int player id; a non-numeric value
                // throws, and the click handler's catch absorbs it.
                startPlayer(getActivity(), Integer.parseInt(defaultPlayerId), selectedEpisode.getTitle(),
                        selectedEpisode.getStreamLink(), seriesCover);
            }
        }

        private void startPlayer(Activity activity, int playerId, String title, String streamLink, String imageUrl)
        {
            // Checks connectivity first, so tapping while offline shows a short toast instead of
            // opening a player.
            if (!Connectivity.isConnected(activity)) {
                Toast.makeText(activity, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                return;
            }
            // The launch is tagged "series" and uses the series cover as the image for every
            // episode.
            PlayerLauncher.launch(activity, playerId, title, streamLink, imageUrl, "series", 0, 0);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);

            // A rotation or resize can change the column count, so a new GridLayoutManager
            // replaces the old one.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, Utils.calculateNoOfColumns(mContext));
            rvEpisodes.setLayoutManager(gridLayoutManager);
        }
    }



    /**
     * The page count and titles are recomputed from the static collections on each call, so this
     * adapter must be created after they are filled.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each page is a new PlaceholderFragment keyed by position. FragmentPagerAdapter keeps
         * pages it has created in the fragment manager and calls this only for a page it does not
         * have yet.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static nested class above).
            return PlaceholderFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Uses the same rule as the pages: season metadata wins, otherwise there is one tab
            // per episode key.
            if (seasonArrayList.size()>0) {
                return seasonArrayList.size();
            }
            else
            {
                return episodeSeasonHashMap.size();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (seasonArrayList.size()>0){
                return seasonArrayList.get(position).getName();
            }
            else {
                // Fallback titles use the raw key, so key "2" gives "Season 2", in the order the
                // pages look their keys up.
                return "Season " + alternateSeasonList.get(position);
            }
        }
    }
}
