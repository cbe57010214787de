/*
 * Shows the user's favourite live channels, movies and TV series in three swipeable tabs. Each tab
 * is a PlaceholderFragment that filters a global list in TheApp against IDs saved in the default
 * SharedPreferences. The host activity must implement three selection listeners. onAttach keeps
 * the host in static fields, which the page fragments call when an item is clicked, and onDetach
 * clears them. The "isGrid" argument picks grid or list layout; it passes through
 * SectionsPagerAdapter to every page and is shown in the options menu.
 */
package com.pelrenor.iptv;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class FavouriteFragment extends Fragment
{
    /**
     * Defaults to grid, then is replaced from the arguments in onCreateView; onPrepareOptionsMenu
     * reads it to tick the matching menu item.
     */
    private boolean isGrid = true;
    /**
     * Static so the static nested PlaceholderFragment can reach the host activity without a
     * FavouriteFragment reference; set in onAttach and nulled in onDetach.
     */
    private static OnChannelSelectedListener mListener;
    private static OnSeriesSelectedListener mSeriesListener;
    private static OnMovieSelectedListener mMovieListener;
    private ViewPager mViewPager;
    private TabLayout tabLayout;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        // Set up the ViewPager with the sections adapter.
        mViewPager = view.findViewById(R.id.container);
        tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // Requires an arguments Bundle; only a missing "isGrid" key falls back to grid.
        isGrid = getArguments().getBoolean("isGrid", true);
        if (isGrid)
            setUpGrid();
        else
            setUpList();
        // Without this, onPrepareOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // Expects the host's menu to contain action_list, action_grid and action_layout; a missing
        // item gives null here.
        MenuItem listItem = menu.findItem(R.id.action_list);
        MenuItem gridItem = menu.findItem(R.id.action_grid);
        MenuItem item = menu.findItem(R.id.action_layout);
        if (isGrid)
        {
            gridItem.setChecked(true);
            item.setIcon(R.drawable.ic_apps_selector);
        }
        else
        {
            listItem.setChecked(true);
            item.setIcon(R.drawable.ic_list_selector);
        }
    }

    /**
     * Forwards to the host's listener, and does nothing while the fragment is detached.
     */
    public void onChannelClicked(Channel channel)
    {
        if (mListener != null)
            mListener.onChannelSelected(channel);
    }

    public void onMovieClicked(Channel channel)
    {
        if (mMovieListener != null)
            mMovieListener.onMovieSelected(channel);
    }

    public void onSeriesClicked(Series series)
    {
        if (mSeriesListener != null)
            mSeriesListener.onSeriesSelected(series);
    }

    /**
     * Static twin of onSeriesClicked so the static page fragment, which has no FavouriteFragment
     * instance, can forward series clicks.
     */
    public static void onSeriesItemClicked(Series series)
    {
        if (mSeriesListener != null)
            mSeriesListener.onSeriesSelected(series);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host must implement all three interfaces; if any is missing, none of the fields is
        // set and attaching fails.
        if (context instanceof OnChannelSelectedListener && context instanceof OnMovieSelectedListener && context instanceof OnSeriesSelectedListener)
        {
            mListener = (OnChannelSelectedListener) context;
            mMovieListener = (OnMovieSelectedListener) context;
            mSeriesListener = (OnSeriesSelectedListener) context;
        }
        else
            throw new RuntimeException(context.toString()
                    + " must implement OnChannelSelectedListener, OnMovieSelectedListener and OnSeriesSelectedListener");
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // All three are cleared, so none keeps pointing at the detached host.
        mListener = null;
        mMovieListener = null;
        mSeriesListener = null;
    }

    /**
     * Pages live in the child fragment manager, so they belong to this fragment rather than the
     * activity.
     */
    private void setUpGrid()
    {
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), true);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Builds one tab per page, with its label taken from getPageTitle.
        tabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * Same as setUpGrid except that the pages get the list layout flag.
     */
    private void setUpList()
    {
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), false);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter
    {
        /**
         * Copied into every page's arguments by getItem.
         */
        boolean isGrid;

        SectionsPagerAdapter(FragmentManager fm, boolean isGrid)
        {
            super(fm);
            this.isGrid = isGrid;
        }

        @Override
        public Fragment getItem(int position)
        {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class below).
            return PlaceholderFragment.newInstance(position, isGrid);
        }

        @Override
        public int getCount()
        {
            // Show 3 total pages.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Titles must match the page numbers PlaceholderFragment.onCreateView uses: 0 live, 1
            // movies, 2 series. getCount is 3, so the null fallback is not reached.
            switch (position)
            {
                case 0:
                    return "Live";
                case 1:
                    return "Movies";
                case 2:
                    return "TV Series";
            }
            return null;
        }
    }

    /**
     * One tab's page: it builds a filtered list of favourites and shows it in a RecyclerView, or
     * shows an empty message.
     */
    public static class PlaceholderFragment extends Fragment
    {
        private SharedPreferences sharedPreferences;
        private static final String ARG_SECTION_NUMBER = "section_number";
        private RecyclerView rvChannels;
        SeriesAdapter seriesAdapter;
        private TextView tvError;
        ChannelsRecyclerAdapter channelsAdapter;
        /**
         * sourceChannelList is the unfiltered global list; currentChannelList holds the favourites
         * the adapter shows, and the click handlers index into it by adapter position.
         */
        private List<Channel> currentChannelList = null, sourceChannelList;
        private List<Series> currentSeriesList = null;
        private Context mContext;
        /**
         * Public no-argument constructor so the framework can re-create the page; state is passed
         * through newInstance arguments instead.
         */
        public PlaceholderFragment()
        {
        }

        static PlaceholderFragment newInstance(int sectionNumber, boolean isGrid)
        {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            args.putBoolean("isGrid", isGrid);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mContext = getActivity();
            View rootView = inflater.inflate(R.layout.fragment_placeholder, container, false);
            rvChannels = rootView.findViewById(R.id.gridview_channels);
            rvChannels.setLayoutManager(Utils.createLayoutManager(mContext, getArguments().getBoolean("isGrid", true)));
            tvError = rootView.findViewById(R.id.textview_1);
            // 0 is live channels, 1 movies, 2 TV series, matching
            // SectionsPagerAdapter.getPageTitle.
            int tabPosition = getArguments().getInt(ARG_SECTION_NUMBER);
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Log.i("mytag","tabPosition: "+tabPosition);
            if (tabPosition == 2)
            {
                // Null means the series list has not been parsed yet in this process, so it is
                // rebuilt from the cached JSON in the background.
                if (TheApp.globalSeriesList == null)
                {
                    Log.i("mytag","global series is null");
                    // An empty cache gives "", which JSONArray rejects. The exception is caught,
                    // and the page shows the empty message.
                    String seriesJsonString = sharedPreferences.getString("seriesCache", "");
                    try
                    {
                        // setupSeries reads TheApp.globalSeriesList, so the task must have filled
                        // it before calling onParsingDone.
                        new Utils.SeriesTabSetupTask(new JSONArray(seriesJsonString), new OnParsingDoneListener() {
                            @Override
                            public void onParsingDone() {
                                Log.i("mytag", "parsing is done");
                                // A page left while parsing has no host to fill.
                                if (isAdded())
                                    setupSeries();
                            }
                        }).execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                        tvError.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    Log.i("mytag","global series is not null");
                    setupSeries();
                }
                // Set on every path; visibility alone decides whether the message is shown.
                tvError.setText("No tv series here!\nLong click on a tv show to add it to favourites");
            }
            else
            {
                currentChannelList = new ArrayList<>();
                // Final so the long-click handler writes removals back to the same preference key
                // this page read from.
                final int key;
                if (tabPosition == 0)
                {
                    sourceChannelList = TheApp.globalChannelList;
                    tvError.setText("No channels here!\nLong click on a channel to add it to favourites");
                    key = R.string.key_favourite_channel_ids;
                }
                else
                {
                    sourceChannelList = TheApp.globalMovieList;
                    tvError.setText("No movies here!\nLong click on a movie to add it to favourites");
                    key = R.string.key_favourite_movie_ids;
                }
                // Copied because a Set returned by getStringSet must not be changed in place; the
                // long-click handler later edits this copy and saves it.
                final Set<String> favouriteChannels = new HashSet<>(sharedPreferences.getStringSet(getString(key), new HashSet<String>()));
                // Keeps the source list's order. For example, favourites {"12","40"} against
                // streams 12, 25, 40 gives [12, 40].
                for (int i = 0; i < sourceChannelList.size(); i++)
                {
                    Channel channel = sourceChannelList.get(i);
                    // IDs are saved as strings, so the int stream ID is turned into text before
                    // lookup.
                    if (favouriteChannels.contains("" + channel.getStreamId()))
                        currentChannelList.add(channel);
                }
                // With no favourites, the page shows the message and gets no adapter.
                if (currentChannelList.size() == 0)
                {
                    tvError.setVisibility(View.VISIBLE);
                    return rootView;
                }
                // Live channels use the channel grid item and movies the series item layout; the
                // click listener opens the item, and the long-click listener offers removal.
                channelsAdapter = new ChannelsRecyclerAdapter(mContext, currentChannelList, tabPosition == 0 ? R.layout.channel_grid_item_layout : R.layout.series_grid_item_layout_2, false, true, new OnRecyclerItemClickListener()
                {
                    @Override
                    public void onItemClick(View v, int position)
                    {
                        final Channel channel = currentChannelList.get(position);
                        // Whether a channel is locked is read from the lock icon's visibility in
                        // the clicked item, not from preferences.
                        boolean isLockIconOn = v.findViewById(R.id.imageview_lock).isShown();
                        if (isLockIconOn)
                        {
                            try
                            {
                                new AlertDialog.Builder(mContext)
                                        .setTitle("Authentication Required")
                                        .setMessage("Please enter password to watch this channel")
                                        .setView(R.layout.input_alert_layout)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                // Trimmed, so a password typed with spaces around it
                                                // still matches; it is compared with the saved
                                                // password, or with the default if none is saved.
                                                String password = ((EditText) ((Dialog) dialog).findViewById(R.id.edittext_1)).getText().toString().trim();
                                                if (password.isEmpty())
                                                    Toast.makeText(getActivity(), R.string.no_password_entered, Toast.LENGTH_SHORT).show();
                                                else if (password.equals(sharedPreferences.getString(getString(R.string.key_password), getString(R.string.default_password))))
                                                {
                                                    // Copies the locked IDs, drops this channel and
                                                    // saves the set, so the channel stays unlocked after
                                                    // a restart.
                                                    HashSet<String> lockedChannelIds = new HashSet<>(sharedPreferences.getStringSet(getString(R.string.key_locked_channel_ids), new HashSet<String>()));
                                                    lockedChannelIds.remove("" + channel.getStreamId());
                                                    sharedPreferences.edit().putStringSet(getString(R.string.key_locked_channel_ids), lockedChannelIds).apply();
                                                    // Also records the category as unlocked in the
                                                    // global list kept for this session.
                                                    TheApp.globalUnlockedCategoryIdsList.add(channel.getCategoryId());
                                                    Toast.makeText(getActivity(), R.string.channel_unlocked_successfully, Toast.LENGTH_SHORT).show();
                                                    // Rebinds the items so the lock icon is redrawn.
                                                    channelsAdapter.notifyDataSetChanged();
                                                } else
                                                    Toast.makeText(getActivity(), R.string.invalid_password, Toast.LENGTH_SHORT).show();
                                            }
                                        })
                                        .setNegativeButton("Cancel", null)
                                        .show();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            // A locked channel is never opened from this click; it opens on a
                            // later click once it is unlocked.
                            return;
                        }
                        // Live streams go to the channel listener, everything else to the movie
                        // listener.
                        if (channel.getLive() == 1)
                            mListener.onChannelSelected(channel);
                        else
                            mMovieListener.onMovieSelected(channel);
                    }
                }, new OnRecyclerItemLongClickListener() {
                    @Override
                    public void onItemLongClick(int position) {
                        final Channel channel = currentChannelList.get(position);
                        new AlertDialog.Builder(mContext)
                                .setTitle("Remove From Favourites")
                                .setMessage("Do you want to remove " + channel.getName() + " from your favourite channels list?")
                                .setPositiveButton("Yes",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Removes the ID from the set read in onCreateView,
                                                // so later removals on this page build on the
                                                // earlier ones before the set is saved.
                                                favouriteChannels.remove("" + channel.getStreamId());
                                                // Removes by object, not by index, so the right item
                                                // goes even if positions have shifted since the
                                                // dialog opened.
                                                currentChannelList.remove(channel);
                                                sharedPreferences
                                                        .edit()
                                                        .putStringSet(getString(key), favouriteChannels)
                                                        .apply();
                                                channelsAdapter.notifyDataSetChanged();
                                                Toast.makeText(getActivity(), "Channel removed successfully from favourites", Toast.LENGTH_SHORT).show();
                                                // The last removal leaves the empty message in place
                                                // of the list.
                                                if (currentChannelList.size() == 0)
                                                    tvError.setVisibility(View.VISIBLE);
                                            }
                                        })
                                .setNegativeButton("No", null)
                                .show();
                    }
                });
                rvChannels.setAdapter(channelsAdapter);
            }
            return rootView;
        }

        /**
         * Runs either straight from onCreateView or later from the parsing callback; both need
         * TheApp.globalSeriesList to be non-null.
         */
        private void setupSeries()
        {
            currentSeriesList = new ArrayList<>();
            final Set<String> favouriteSeries = new HashSet<>(sharedPreferences.getStringSet(getString(R.string.key_favourite_series_ids), new HashSet<String>()));
            for (int i = 0; i < TheApp.globalSeriesList.size(); i++)
            {
                Series series = TheApp.globalSeriesList.get(i);
                if (favouriteSeries.contains("" + series.getSeriesId()))
                    currentSeriesList.add(series);
            }
            if (currentSeriesList.size() == 0)
                tvError.setVisibility(View.VISIBLE);
            else
            {
                seriesAdapter = new SeriesAdapter(mContext, currentSeriesList, false, new OnRecyclerItemClickListener()
                {
                    @Override
                    public void onItemClick(View v, int position)
                    {
                        // Uses the static forwarder because this page has no FavouriteFragment
                        // instance.
                        onSeriesItemClicked(currentSeriesList.get(position));
                    }
                }, new OnRecyclerItemLongClickListener()
                {
                    @Override
                    public void onItemLongClick(int position)
                    {
                        final Series series = currentSeriesList.get(position);
                        // Reread on each long click, so a removal starts from the saved favourites
                        // and keeps any earlier removals.
                        final Set<String> favouriteSeries = new HashSet<>(sharedPreferences.getStringSet(getString(R.string.key_favourite_series_ids), new HashSet<String>()));
                        new AlertDialog.Builder(mContext)
                                .setTitle("Remove From Favourites")
                                .setMessage("Do you want to remove " + series.getName() + " from your favourites?")
                                .setPositiveButton("Yes",
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                favouriteSeries.remove("" + series.getSeriesId());
                                                currentSeriesList.remove(series);
                                                sharedPreferences
                                                        .edit()
                                                        .putStringSet(getString(R.string.key_favourite_series_ids), favouriteSeries)
                                                        .apply();
                                                seriesAdapter.notifyDataSetChanged();
                                                Toast.makeText(getActivity(), "Successfully removed from favourites", Toast.LENGTH_SHORT).show();
                                                if (currentSeriesList.size() == 0)
                                                    tvError.setVisibility(View.VISIBLE);
                                            }
                                        })
                                .setNegativeButton("No", null)
                                .show();
                    }
                });
                rvChannels.setAdapter(seriesAdapter);
            }
        }
    }
}
