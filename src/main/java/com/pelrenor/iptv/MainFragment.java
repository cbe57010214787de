/*
 * Lists live channels in a tabbed ViewPager with one page per category, skipping categories whose
 * ids are in the locked-category preference set. Each page is a PlaceholderFragment that filters
 * TheApp.globalChannelList by its category and lays out grid or list according to the isGrid flag
 * passed down from this fragment's arguments. The options menu adds a SearchView whose suggestions
 * come from a case-insensitive name match over the same global list, and submitting or picking one
 * opens SearchResultsFragment. Taps reach the host activity through a static listener;
 * long-presses offer TV guide, favourites and password-guarded locking.
 */
package com.pelrenor.iptv;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainFragment extends Fragment {

    /**
     * Static and rebuilt on every onCreateView. The pager adapter and every page fragment index
     * into it by position, so page numbers only mean something against the latest build.
     */
    private static List<Category> currentCategoryList;
    /**
     * Static so that the static onItemClicked can reach it from the nested page fragments. It is
     * set in onAttach and cleared in onDetach.
     */
    private static OnChannelSelectedListener mListener;
    private TabLayout tabLayout;
    /**
     * Created in onCreateOptionsMenu; populateAdapter swaps its cursor.
     */
    private SimpleCursorAdapter mAdapter;
    private ViewPager mViewPager;
    /**
     * Mirrors the isGrid argument and drives which layout menu item is shown as checked.
     */
    private boolean isGrid;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        mViewPager = rootView.findViewById(R.id.container);
        tabLayout = rootView.findViewById(R.id.tabs);
        currentCategoryList = new ArrayList<>();
        // The returned set is only read here, never modified.
        final Set<String> lockedCategories = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getStringSet(getString(R.string.key_category_lock), new HashSet<String>());
        for (Category category : TheApp.globalCategoryList) {
            // Ids are stored as strings, so the int id is converted before lookup; e.g. category
            // 12 is hidden when the set contains "12".
            if (!(lockedCategories.contains("" + category.getCategoryId()))) {
                currentCategoryList.add(category);
            }
        }
        // Requires arguments to be set on this fragment. A missing flag defaults to grid.
        isGrid = getArguments().getBoolean("isGrid", true);
        if (isGrid) {
            setUpGrid();
        } else {
            setUpList();
        }
        // Without this call, the menu callbacks below are never invoked for this fragment.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item_list = menu.findItem(R.id.action_list);
        MenuItem item_grid = menu.findItem(R.id.action_grid);
        MenuItem item_layout = menu.findItem(R.id.action_layout);
        if (isGrid) {
            Log.i("mytag", "is grid");
            item_grid.setChecked(true);
            item_layout.setIcon(R.drawable.ic_apps_selector);
        } else {
            Log.i("mytag", "is list");
            item_list.setChecked(true);
            item_layout.setIcon(R.drawable.ic_list_selector);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_main, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        final String[] from = new String[]{"channelName"};
        final int[] to = new int[]{R.id.text1};
        // Maps the channelName column onto R.id.text1 in each suggestion row. It starts with no
        // cursor until the first query fills it.
        mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.search_list_item, null, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        searchView.setSuggestionsAdapter(mAdapter);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                SearchResultsFragment fragment = new SearchResultsFragment();
                Bundle args = new Bundle();
                args.putString("query", query);
                args.putString("source", "live");
                fragment.setArguments(args);
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_holder, fragment)
                        .addToBackStack(null)
                        .commit();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Suggestions refresh only from two characters on; e.g. after typing "b" the
                // previous suggestions stay, while "bb" rebuilds them.
                if (newText.length() > 1) {
                    populateAdapter(newText);
                }
                return false;
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // Column 2 is SUGGEST_COLUMN_INTENT_DATA, which populateAdapter fills with the
                // stream id. The results page therefore receives an id under "cid" rather than a
                // query string.
                MatrixCursor cursor = (MatrixCursor) mAdapter.getItem(position);
                int cid = cursor.getInt(2);
                SearchResultsFragment fragment = new SearchResultsFragment();
                Bundle args = new Bundle();
                args.putInt("cid", cid);
                args.putString("source", "live");
                fragment.setArguments(args);
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_holder, fragment)
                        .addToBackStack(null)
                        .commit();
                return false;
            }
        });
    }

    /**
     * Builds a fresh cursor on every call, with the stream id as both _id and intent data.
     * changeCursor closes the previous cursor. When the global list is null, nothing changes and
     * the old suggestions remain.
     */
    private void populateAdapter(String query) {
        if (TheApp.globalChannelList != null) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "channelName", SearchManager.SUGGEST_COLUMN_INTENT_DATA});
            for (int i = 0; i < TheApp.globalChannelList.size(); i++) {
                Channel channel = TheApp.globalChannelList.get(i);
                String name = channel.getName();
                int streamId = channel.getStreamId();
                // Case-insensitive substring match; e.g. "news" matches "NEWS 24".
                if (name.toUpperCase().contains(query.toUpperCase())) {
                    cursor.addRow(new Object[]{streamId, name, streamId});
                }
            }
            mAdapter.changeCursor(cursor);
        }
    }

    private void setUpGrid() {
        // The child fragment manager makes the page fragments owned by this fragment. setUpList
        // differs only in the flag passed.
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), true);
        // Set up the ViewPager with the sections adapter.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);
    }

    private void setUpList() {
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), false);
        // Set up the ViewPager with the sections adapter.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * Static bridge used by the page fragments. Clicks arriving while no activity is attached are
     * dropped.
     */
    public static void onItemClicked(Channel channel) {
        if (mListener != null) {
            mListener.onChannelSelected(channel);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; otherwise attaching fails immediately
        // with a RuntimeException.
        if (context instanceof OnChannelSelectedListener) {
            mListener = (OnChannelSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnChannelSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Page count and titles come from currentCategoryList. getItem passes only the position, so
     * each page looks up its category by that same index.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        boolean isGrid;

        SectionsPagerAdapter(FragmentManager fm, boolean isGrid) {
            super(fm);
            this.isGrid = isGrid;
        }

        @Override
        public Fragment getItem(int position) {
            return PlaceholderFragment.newInstance(position, isGrid);
        }

        @Override
        public int getCount() {
            return currentCategoryList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return currentCategoryList.get(position).getCategoryName();
        }
    }

    public static class PlaceholderFragment extends Fragment {

        private static final String ARG_SECTION_NUMBER = "section_number";
        private RecyclerView rvChannels;
        private ChannelsRecyclerAdapter channelsAdapter;
        private Context mContext;
        private List<Channel> channelList;
        private SharedPreferences sharedPreferences;

        /**
         * Position and layout flag go into arguments, so a page recreated by the framework still
         * knows its category index and layout.
         */
        static PlaceholderFragment newInstance(int sectionNumber, boolean isGrid) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(ARG_SECTION_NUMBER, sectionNumber);
            bundle.putBoolean("isGrid", isGrid);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_placeholder, container, false);
            mContext = getActivity();
            rvChannels = rootView.findViewById(R.id.gridview_channels);
            rvChannels.setHasFixedSize(true);
            // The layout manager is chosen by the isGrid argument, defaulting to grid.
            rvChannels.setLayoutManager(Utils.createLayoutManager(mContext, getArguments().getBoolean("isGrid", true)));
            channelList = new ArrayList<>();
            setUpChannels();
            // Also assigned inside setUpChannels, which runs first, so the adapter callbacks
            // already have a preference store.
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            return rootView;
        }

        /**
         * Asks for the settings password and then adds or removes the channel's stream id in the
         * locked set. The set is copied before the dialog opens, so the saved result is based on
         * the set as it was at that moment.
         */
        private void lockUnLock(final Channel selectedChannel, final boolean isLocked) {
            final Set<String> lockedChannels = new HashSet<>(sharedPreferences.getStringSet(getString(R.string.key_locked_channel_ids), new HashSet<String>()));
            new AlertDialog.Builder(getActivity())
                    .setTitle(isLocked ? "Unlock Channel" : "Lock Channel")
                    .setView(R.layout.input_alert_layout)
                    .setMessage("Please enter password to " + (isLocked ? "unlock " : "lock ") + selectedChannel.getName())
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reads the dialog's custom edittext_1, trimmed; an empty entry only
                            // shows a toast.
                            String inputPassword = ((EditText) ((Dialog) dialog).findViewById(R.id.edittext_1)).getText().toString().trim();
                            if (inputPassword.isEmpty()) {
                                Toast.makeText(getActivity(), R.string.no_password_entered, Toast.LENGTH_SHORT).show();
                            } else {
                                // The stored password, or the default resource when none is
                                // stored, is trimmed before comparison.
                                String settingsPassword = sharedPreferences.getString(getString(R.string.key_password), getString(R.string.default_password)).trim();
                                if (inputPassword.equals(settingsPassword)) {
                                    if (isLocked) {
                                        // Stream ids are stored as strings, matching the lookups
                                        // in onItemLongClick.
                                        lockedChannels.remove(selectedChannel.getStreamId() + "");
                                        Toast.makeText(getActivity(), "Channel unlocked successfully", Toast.LENGTH_SHORT).show();
                                    } else {
                                        lockedChannels.add(selectedChannel.getStreamId() + "");
                                        Toast.makeText(getActivity(), "Channel locked successfully", Toast.LENGTH_SHORT).show();
                                    }
                                    sharedPreferences.edit().putStringSet(getString(R.string.key_locked_channel_ids), lockedChannels).apply();
                                    // Redraws rows so that lock icons reflect the new set.
                                    channelsAdapter.notifyDataSetChanged();
                                } else {
                                    Toast.makeText(getActivity(), R.string.invalid_password, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // Rebuilds the layout manager with the same flag after a configuration change.
            rvChannels.setLayoutManager(Utils.createLayoutManager(mContext, getArguments().getBoolean("isGrid", true)));
        }

        private void setUpChannels() {
            // The section number indexes the parent's static currentCategoryList, which must
            // already be filled.
            int catIndex = getArguments().getInt(ARG_SECTION_NUMBER);
            // Cleared first, so repeated calls do not duplicate channels.
            channelList.clear();
            int categoryId = currentCategoryList.get(catIndex).getCategoryId();
            if (TheApp.globalChannelList != null) {
                for (int i = 0; i < TheApp.globalChannelList.size(); i++) {
                    final Channel channel = TheApp.globalChannelList.get(i);
                    if (channel.getCategoryId() == categoryId) {
                        channelList.add(channel);
                    }
                }
            }
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            rvChannels.setVisibility(View.VISIBLE);
            channelsAdapter = new ChannelsRecyclerAdapter(mContext, channelList, R.layout.channel_grid_item_layout, true, true, new OnRecyclerItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Negative positions, e.g. RecyclerView.NO_POSITION (-1), are ignored.
                    if (position < 0) {
                        return;
                    }
                    final Channel selectedChannel = channelList.get(position);
                    // The visibility of the row's lock icon decides whether a password is asked. A
                    // correct password removes the channel from the locked set and refreshes the
                    // list, but does not start playback. Here the stored password is compared
                    // untrimmed, unlike in lockUnLock.
                    if (view.findViewById(R.id.imageview_lock).isShown()) {
                        try {
                            new AlertDialog.Builder(mContext)
                                    .setTitle("Authentication Required")
                                    .setMessage("Please enter password to watch this channel")
                                    .setView(R.layout.input_alert_layout)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, int which) {
                                            String inputPassword = ((EditText) ((Dialog) dialog).findViewById(R.id.edittext_1)).getText().toString().trim();
                                            if (inputPassword.isEmpty()) {
                                                Toast.makeText(getActivity(), R.string.no_password_entered, Toast.LENGTH_SHORT).show();
                                            } else {
                                                String settingsPassword = sharedPreferences.getString(getString(R.string.key_password), getActivity().getString(R.string.default_password));
                                                if (inputPassword.equals(settingsPassword)) {
                                                    Set<String> lockedSet = new HashSet<>(sharedPreferences.getStringSet(getString(R.string.key_locked_channel_ids), new HashSet<String>()));
                                                    lockedSet.remove(selectedChannel.getStreamId() + "");
                                                    sharedPreferences.edit().putStringSet(getString(R.string.key_locked_channel_ids), lockedSet).apply();
                                                    Toast.makeText(getActivity(), R.string.channel_unlocked_successfully, Toast.LENGTH_SHORT).show();
                                                    channelsAdapter.notifyDataSetChanged();
                                                } else {
                                                    Toast.makeText(getActivity(), R.string.invalid_password, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                    })
                                    .setNegativeButton("Cancel", null)
                                    .show();
                        } catch (Exception e) {
                            // Any exception while building or showing the dialog is only logged.
                            e.printStackTrace();
                        }
                    } else {
                        // Unlocked channels go straight to the host activity's listener.
                        onItemClicked(selectedChannel);
                    }
                }
            }, new OnRecyclerItemLongClickListener() {
                @Override
                public void onItemLongClick(int position) {
                    // Builds a three-entry menu whose labels reflect the channel's current
                    // favourite and lock state, read from copies of both preference sets.
                    final Channel selectedChannel = channelList.get(position);
                    String streamId = selectedChannel.getStreamId() + "";
                    Set<String> favouritesSet = new HashSet<>(sharedPreferences.getStringSet(getString(R.string.key_favourite_channel_ids), new HashSet<String>()));
                    Set<String> lockedSet = new HashSet<>(sharedPreferences.getStringSet(getString(R.string.key_locked_channel_ids), new HashSet<String>()));
                    String[] items = new String[3];
                    boolean isFavourite = favouritesSet.contains(streamId);
                    items[0] = "TV Guide";
                    if (isFavourite) {
                        items[1] = "Remove From Favourites";
                    } else {
                        items[1] = "Add To Favourites";
                    }
                    // Captured when the menu is built, so the lock action toggles relative to this
                    // snapshot.
                    final boolean isLocked = lockedSet.contains(streamId);
                    if (isLocked) {
                        items[2] = "Unlock Channel";
                    } else {
                        items[2] = "Lock Channel";
                    }
                    new AlertDialog.Builder(mContext)
                            .setTitle(selectedChannel.getName())
                            .setIcon(R.drawable.ic_tv_black_24dp)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Here which is the index into items: 0 opens the guide, 1
                                    // toggles favourite, 2 toggles lock.
                                    if (which == 0) {
                                        EpgViewFragment fragment = new EpgViewFragment();
                                        Bundle bundle = new Bundle();
                                        // Passes the stream id as channelId. The activity's
                                        // fragment manager replaces the whole fragment_holder, and
                                        // the back stack returns here.
                                        bundle.putInt("channelId", selectedChannel.getStreamId());
                                        fragment.setArguments(bundle);
                                        getActivity().getSupportFragmentManager().beginTransaction()
                                                .replace(R.id.fragment_holder, fragment)
                                                .addToBackStack(null)
                                                .commit();

                                    } else if (which == 1) {
                                        Utils.addRemoveFavourites(mContext, selectedChannel.getStreamId(), selectedChannel.getName(), R.string.key_favourite_channel_ids, channelsAdapter);
                                    } else if (which == 2) {
                                        lockUnLock(selectedChannel, isLocked);
                                    }
                                }
                            })
                            .show();
                }
            }
            );
            // Attaching the adapter last ensures that channelList is already filtered when the
            // first layout pass runs.
            rvChannels.setAdapter(channelsAdapter);
        }
    }
}
