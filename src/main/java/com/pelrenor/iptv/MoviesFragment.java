/*
 * Shows the movie catalogue as one tab per entry in TheApp.globalMovieCategoryList. Each tab is a
 * PlaceholderFragment listing the movies in TheApp.globalMovieList whose category id matches, laid
 * out as a grid or a list according to the "isGrid" argument. The search view in the options menu
 * suggests titles that match the typed text. Submitting a query or picking a suggestion opens
 * SearchResultsFragment in fragment_holder. Taps on movies reach the OnMovieSelectedListener host
 * through the static onItemClicked, and long presses go to Utils.addRemoveFavourites. Page count
 * and titles read the global category list directly, so it must be loaded before this fragment
 * builds its views.
 */
package com.pelrenor.iptv;

import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ConstantConditions")
public class MoviesFragment extends Fragment {
    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    private ViewPager mViewPager;
    /**
     * Read from the "isGrid" argument, which defaults to true when absent; the options menu uses
     * it to mark the current layout.
     */
    private boolean isGrid;
    /**
     * Suggestion adapter for the search view; it starts with no cursor and receives one from
     * populateAdapter.
     */
    private SimpleCursorAdapter mAdapter;
    /**
     * Static, so the static nested PlaceholderFragment can reach it through onItemClicked without
     * a reference to this instance.
     */
    private static OnMovieSelectedListener mListener;
    private TabLayout tabLayout;

    public MoviesFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_movies, container, false);
        // Set up the ViewPager with the sections adapter.
        mViewPager = rootView.findViewById(R.id.container);

        tabLayout = rootView.findViewById(R.id.tabs);
        // Arguments must be set on this fragment, because the bundle is read without a null check.
        Bundle bundle = getArguments();
        isGrid = bundle.getBoolean("isGrid", true);

        // setUpGrid and setUpList differ only in the flag they pass to SectionsPagerAdapter.
        if (isGrid) {
            setUpGrid();
        } else {
            setUpList();
        }


        // setupWithViewPager makes one tab per adapter page, so zero tabs means the category list
        // is empty; a text view is shown in its place.
        if (tabLayout.getTabCount() == 0){
            rootView.findViewById(R.id.textview_1).setVisibility(View.VISIBLE);
        }
        // Without this, the two options-menu callbacks below are not called for this fragment.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item_list = menu.findItem(R.id.action_list);
        MenuItem item_grid = menu.findItem(R.id.action_grid);
        MenuItem item_layout = menu.findItem(R.id.action_layout);
        // The checked menu item and the layout icon both follow the current mode.
        if (isGrid){
            Log.i("mytag", "is grid");
            item_grid.setChecked(true);
            item_layout.setIcon(R.drawable.ic_apps_selector);
        }else {
            Log.i("mytag", "is list");
            item_list.setChecked(true);
            item_layout.setIcon(R.drawable.ic_list_selector);
        }

        MenuItem item_vod = menu.findItem(R.id.action_vod);
        item_vod.setVisible(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_main,menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        String[] from = {"channelName"};
        int[] to = {R.id.text1};
        // Each suggestion row maps the cursor's "channelName" column to text1 in search_list_item.
        mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.search_list_item, null, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        searchView.setSuggestionsAdapter(mAdapter);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // A submitted query is passed as raw text with source "movie". The transaction is
                // put on the back stack so Back returns to this fragment.
                SearchResultsFragment searchResultsFragment = new SearchResultsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("query", s);
                bundle.putString("source","movie");
                searchResultsFragment.setArguments(bundle);
                getFragmentManager().beginTransaction().replace(R.id.fragment_holder,searchResultsFragment).addToBackStack(null).commit();
                return true;
            }
            @Override
            public boolean onQueryTextChange(String s) {
                // Only queries of two or more characters rebuild the suggestions. Returning false
                // keeps the SearchView's default handling.
                if (s.length() > 1){
                    populateAdapter(s);
                }
                return false;
            }
        });

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int i) {
                return false;
            }
            @Override
            public boolean onSuggestionClick(int i) {
                // Column 2 is the intent-data column, which populateAdapter fills with the stream
                // id. For example, a row {42, "Name", 42} gives cid 42.
                MatrixCursor selectedRowAtPosition = (MatrixCursor) mAdapter.getItem(i);
                int cid = selectedRowAtPosition.getInt(2);
                SearchResultsFragment searchResultsFragment = new SearchResultsFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("cid",cid);
                bundle.putString("source","movie");
                searchResultsFragment.setArguments(bundle);
                getFragmentManager().beginTransaction().replace(R.id.fragment_holder,searchResultsFragment).addToBackStack(null).commit();
                return false;
            }
        });
    }

    /**
     * Matching is a case-insensitive substring test made by upper-casing both sides. For example,
     * "ma" matches "The Matrix" because "THE MATRIX" contains "MA". Each row stores the stream id
     * as both _ID and intent data. A null global list leaves the current cursor in place.
     */
    private void populateAdapter(String query) {
        if (TheApp.globalMovieList != null){
            MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID, "channelName", SearchManager.SUGGEST_COLUMN_INTENT_DATA});
            for (int i = 0; i < TheApp.globalMovieList.size(); i++) {
                Channel channel = TheApp.globalMovieList.get(i);
                String channelName = channel.getName();
                int streamId = channel.getStreamId();
                if (channelName.toUpperCase().contains(query.toUpperCase())){
                    cursor.addRow(new Object[]{streamId,channelName,streamId});
                }
            }
            // changeCursor also closes the cursor it replaces.
            mAdapter.changeCursor(cursor);
        }
    }

    private void setUpGrid(){
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(),true);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);
    }

    private void setUpList(){
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), false);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * Static entry point for the pages' tap handlers; taps are dropped while no host is attached.
     */
    public static void onItemClicked(Channel channel) {
        if (mListener != null) {
            mListener.onMovieSelected(channel);
        }
    }
    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        private SharedPreferences sharedPreferences;
        private Context mContext;
        private RecyclerView rvChannels;
        private ChannelsRecyclerAdapter channelsAdapter;


        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        static PlaceholderFragment newInstance(int sectionNumber, boolean isGrid) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            args.putBoolean("isGrid", isGrid);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View rootView = inflater.inflate(R.layout.fragment_placeholder, container, false);

            mContext = getActivity();
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            rvChannels = rootView.findViewById(R.id.gridview_channels);
            rvChannels.setHasFixedSize(true);
            // The layout manager comes from Utils according to the same "isGrid" flag the pager
            // passed in.
            rvChannels.setLayoutManager(Utils.createLayoutManager(mContext, getArguments().getBoolean("isGrid", true)));

            Bundle bundle = getArguments();
            int sectionNumber = bundle.getInt(ARG_SECTION_NUMBER);

            final List<Channel> channelList = new ArrayList<>();
            // The section number is the pager position, which indexes the same category list the
            // pager adapter counts and titles. A null movie list leaves this page empty.
            int categoryId = TheApp.globalMovieCategoryList.get(sectionNumber).getCategoryId();
            if (TheApp.globalMovieList != null){
                for (int i = 0; i < TheApp.globalMovieList.size(); i++) {
                    Channel channel = TheApp.globalMovieList.get(i);
                    if (channel.getCategoryId() == categoryId){
                        channelList.add(channel);
                    }
                }
            }

            channelsAdapter = new ChannelsRecyclerAdapter(getActivity(), channelList, R.layout.series_grid_item_layout_2, true, false, new OnRecyclerItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // The position indexes channelList, the same list the adapter was built from.
                    onItemClicked(channelList.get(position));
                }
            }, new OnRecyclerItemLongClickListener() {
                @Override
                public void onItemLongClick(int position) {
                    // A long press uses the same position-to-channel mapping as a tap and passes
                    // the movie-favourites preference key together with this adapter.
                    final Channel channel = channelList.get(position);
                    Utils.addRemoveFavourites(mContext, channel.getStreamId(), channel.getName(), R.string.key_favourite_movie_ids, channelsAdapter);

                }
            });
            rvChannels.setAdapter(channelsAdapter);

            return rootView;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // A new layout manager is built from the same flag whenever the configuration changes,
            // for example on rotation.
            rvChannels.setLayoutManager(Utils.createLayoutManager(mContext, getArguments().getBoolean("isGrid", true)));
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Passed unchanged to every page this adapter creates.
         */
        boolean isGrid;

        SectionsPagerAdapter(FragmentManager fragmentManager, boolean isGrid) {
            super(fragmentManager);
            this.isGrid = isGrid;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it holds no fragment for a position yet;
            // the position doubles as the section number.
            return PlaceholderFragment.newInstance(position, isGrid);
        }

        @Override
        public int getCount() {
            // The page count is the size of the global category list, which must not be null here.
            return TheApp.globalMovieCategoryList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TheApp.globalMovieCategoryList.get(position).getCategoryName();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnMovieSelectedListener) {
            mListener = (OnMovieSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnMovieSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("mytag","movie frag on resume");
        // Makes the pager read the page count from the global category list again each time the
        // fragment resumes. onCreateView has already set the adapter by this point.
        mSectionsPagerAdapter.notifyDataSetChanged();
    }
}
