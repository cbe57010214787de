/*
 * Shows search or lookup results for one source type (live channels, movies or series) in a grid
 * by filtering the app-wide lists in TheApp against the arguments bundle. onCreateView fills only
 * the list for the requested source and picks the matching adapter. It wires one click listener
 * and one long-click listener that both index into that same list. A tap is forwarded to the host
 * activity, which onAttach requires to implement all three selection listeners. A long press on a
 * channel or movie opens a menu that edits the favourite and locked id sets in default
 * SharedPreferences and then refreshes the channel adapter.
 */
package com.pelrenor.iptv;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchResultsFragment extends Fragment {
    /**
     * Set from getActivity() in onCreateView and used for the layout manager, adapters and
     * dialogs.
     */
    private Context mContext;

    /**
     * All three listeners point at the host activity between onAttach and onDetach, and are null
     * at any other time.
     */
    private OnChannelSelectedListener mListener;
    private OnMovieSelectedListener mMovieListener;
    private OnSeriesSelectedListener mSeriesListener;

    private RecyclerView rvChannels;

    private SeriesAdapter seriesAdapter;
    private ChannelsRecyclerAdapter channelsAdapter;

    /**
     * Read from the arguments as "live", "movie" or "series". It decides which list is filled,
     * which adapter is used and what a click or long press does.
     */
    private String sourceType;

    /**
     * Only the list for sourceType is created; the other two stay null, which the empty check
     * below treats the same as empty.
     */
    private List<Channel> channelList;
    private List<Channel> movieList;
    private List<Series> seriesList;

    private SharedPreferences sharedPreferences;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContext = getActivity();

        View view = inflater.inflate(R.layout.fragment_favourite, container, false);

        rvChannels = view.findViewById(R.id.gridview_channels);
        rvChannels.setHasFixedSize(true);
        // The column count comes from Utils.calculateNoOfColumns and is computed again in
        // onConfigurationChanged.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext,
                Utils.calculateNoOfColumns(mContext));
        rvChannels.setLayoutManager(gridLayoutManager);

        TextView textViewEmpty = view.findViewById(R.id.textview_1);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // "source" picks the list, "query" is a name fragment to search for, and a non-zero "cid"
        // asks for an exact id instead of a search.
        Bundle bundle = getArguments();
        sourceType = bundle.getString("source", "");
        final String query = bundle.getString("query");
        int cid = bundle.getInt("cid", 0);

        if (sourceType.equals("live")) {
            channelList = new ArrayList<>();
            for (int i = 0; i < TheApp.globalChannelList.size(); i++) {
                Channel channel = TheApp.globalChannelList.get(i);

                int streamId = channel.getStreamId();

                // The name search runs only when cid is 0 and a query is given. Both sides are
                // upper-cased and the query is trimmed, so " news " matches "Evening News HD".
                // Otherwise the item's id must equal cid, so cid 0 with no query keeps only items
                // whose id is 0.
                if (cid == 0 && query != null) {
                    if (channel.getName().toUpperCase().contains(query.trim().toUpperCase())) {
                        channelList.add(channel);
                    }
                } else {
                    if (cid == streamId) {
                        channelList.add(channel);
                    }
                }
            }
        } else if (sourceType.equals("movie")) {
            movieList = new ArrayList<>();
            for (int i = 0; i < TheApp.globalMovieList.size(); i++) {
                Channel movie = TheApp.globalMovieList.get(i);

                int streamId = movie.getStreamId();

                // Runs the same search or id lookup as for live channels, over the movie list.
                if (cid == 0 && query != null) {
                    if (movie.getName().toUpperCase().contains(query.trim().toUpperCase())) {
                        movieList.add(movie);
                    }
                } else {
                    if (cid == streamId) {
                        movieList.add(movie);
                    }
                }
            }
        } else if (sourceType.equals("series")) {
            seriesList = new ArrayList<>();
            for (int i = 0; i < TheApp.globalSeriesList.size(); i++) {
                Series series = TheApp.globalSeriesList.get(i);

                int seriesId = series.getSeriesId();

                // Series are matched on getSeriesId rather than on a stream id.
                if (cid == 0 && query != null) {
                    if (series.getName().toUpperCase().contains(query.trim().toUpperCase())) {
                        seriesList.add(series);
                    }
                } else {
                    if (cid == seriesId) {
                        seriesList.add(series);
                    }
                }
            }
        }

        // Null counts as empty because only one of the three lists is ever created.
        if ((channelList == null || channelList.isEmpty())
                && (movieList == null || movieList.isEmpty())
                && (seriesList == null || seriesList.isEmpty())) {
            // Clears any drawables on the empty-state view so that only the message shows.
            textViewEmpty.setCompoundDrawables(null, null, null, null);
            textViewEmpty.setText("No results found for \"" + query + "\"");
            textViewEmpty.setVisibility(View.VISIBLE);
        } else {
            textViewEmpty.setVisibility(View.GONE);
        }

        // position indexes the same list instance that is handed to the adapter below, so it lines
        // up with the bound item.
        OnRecyclerItemClickListener onItemClickListener = new OnRecyclerItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Log.i("mytag", "onitemclick: " + sourceType);
                if (sourceType.equals("live")) {
                    onChannelClicked(channelList.get(position));
                } else if (sourceType.equals("movie")) {
                    onMovieClicked(movieList.get(position));
                } else if (sourceType.equals("series")) {
                    onSeriesClicked(seriesList.get(position));
                }
            }
        };

        OnRecyclerItemLongClickListener onItemLongClickListener =
                new OnRecyclerItemLongClickListener() {
            @Override
            public void onItemLongClick(int position) {
                // A series toggles its favourite as SeriesFragment does; other sources read their
                // own list.
                if (sourceType.equals("series")) {
                    Series series = seriesList.get(position);
                    Utils.addRemoveFavourites(mContext, series.getSeriesId(), series.getName(), R.string.key_favourite_series_ids, seriesAdapter);
                    return;
                }
                // Movies and live channels share this menu. The list is chosen by sourceType,
                // while the favourite key comes from the item's own getLive value.
                final Channel selectedChannel = (sourceType.equals("movie") ? movieList : channelList)
                        .get(position);

                String streamId = "" + selectedChannel.getStreamId();

                // Both sets are copied because the set returned by getStringSet must not be
                // modified; here they are only read to label the menu.
                Set<String> favouritesSet = new HashSet<>(
                        sharedPreferences.getStringSet(getString(favouriteKey(selectedChannel)),
                                new HashSet<String>()));

                Set<String> lockedChannelsIds = new HashSet<>(
                        sharedPreferences.getStringSet(getString(R.string.key_locked_channel_ids),
                                new HashSet<String>()));

                // Live channels get a third TV Guide entry, so the menu has 3 items for live and 2
                // for movies. The which index in the click handler maps to these slots.
                int size;
                if (sourceType.equals("live")) {
                    size = 3;
                } else {
                    size = 2;
                }
                String[] alertOptions = new String[size];

                // isFavourite and isLocked are captured here and passed on, so the action taken
                // matches the label the user saw.
                final boolean isFavourite = favouritesSet.contains(streamId);
                if (isFavourite) {
                    alertOptions[0] = "Remove From Favourites";
                } else {
                    alertOptions[0] = "Add To Favourites";
                }

                final boolean isLocked = lockedChannelsIds.contains(streamId);
                if (isLocked) {
                    alertOptions[1] = "Unlock Channel";
                } else {
                    alertOptions[1] = "Lock Channel";
                }

                if (sourceType.equals("live")) {
                    alertOptions[2] = "TV Guide";
                }

                new AlertDialog.Builder(getActivity())
                        .setTitle(selectedChannel.getName())
                        .setIcon(R.drawable.ic_tv_black_24dp)
                        .setItems(alertOptions, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    addRemoveFavourites(selectedChannel, isFavourite);
                                } else if (which == 1) {
                                    lockUnLock(selectedChannel, isLocked);
                                } else if (which == 2) {
                                    // Opens the guide for this channel's stream id. Adding the
                                    // transaction to the back stack lets Back return to these
                                    // results.
                                    EpgViewFragment epgViewFragment = new EpgViewFragment();

                                    Bundle bundle = new Bundle();
                                    bundle.putInt("channelId", selectedChannel.getStreamId());
                                    epgViewFragment.setArguments(bundle);

                                    getActivity().getSupportFragmentManager()
                                            .beginTransaction()
                                            .replace(R.id.fragment_holder, epgViewFragment)
                                            .addToBackStack(null)
                                            .commit();
                                }
                            }
                        }).show();
            }
        };

        // Live and movie results share ChannelsRecyclerAdapter with different item layouts; any
        // other source goes to SeriesAdapter.
        if (sourceType.equals("live")) {
            channelsAdapter = new ChannelsRecyclerAdapter(mContext, channelList,
                    R.layout.channel_grid_item_layout, true, true, onItemClickListener,
                    onItemLongClickListener);

            rvChannels.setAdapter(channelsAdapter);
        } else if (sourceType.equals("movie")) {
            channelsAdapter = new ChannelsRecyclerAdapter(mContext, movieList,
                    R.layout.series_grid_item_layout_2, true, true,
                    onItemClickListener, onItemLongClickListener);

            rvChannels.setAdapter(channelsAdapter);
        } else {
            seriesAdapter = new SeriesAdapter(mContext, seriesList, true, onItemClickListener,
                    onItemLongClickListener);

            rvChannels.setAdapter(seriesAdapter);
        }

        return view;
    }

    /**
     * Asks for the password and, if it matches, toggles this channel's stream id in the locked
     * set. The set is read when the dialog opens and written with apply on success. An empty entry
     * or a mismatch only shows a toast and changes nothing.
     */
    private void lockUnLock(@NonNull final Channel selectedChannel, final boolean isLocked) {
        final Set<String> lockedChannels = new HashSet<>(
                sharedPreferences.getStringSet(getString(R.string.key_locked_channel_ids),
                        new HashSet<String>()));

        new AlertDialog.Builder(mContext)
                .setTitle(isLocked ? "Unlock Channel" : "Lock Channel")
                .setView(R.layout.input_alert_layout)
                .setMessage("Please enter password to " + (isLocked ? "unlock " : "lock ")
                        + selectedChannel.getName())
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Dialog alertDialog = (Dialog) dialog;

                        // The EditText belongs to input_alert_layout, so it is looked up through
                        // the shown dialog rather than through the fragment's view.
                        EditText editText = alertDialog.findViewById(R.id.edittext_1);
                        String password = editText.getText().toString().trim();

                        // The check below trims both the entry and the stored password before
                        // comparing them; default_password is used when no password is saved.
                        if (password.isEmpty()) {
                            Toast.makeText(getActivity(), R.string.no_password_entered,
                                    Toast.LENGTH_SHORT).show();
                        } else if (password.equals(sharedPreferences
                                .getString(getString(R.string.key_password),
                                getString(R.string.default_password)).trim())) {
                            if (isLocked) {
                                lockedChannels.remove("" + selectedChannel.getStreamId());

                                Toast.makeText(getActivity(),
                                        "Channel unlocked successfully",
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                lockedChannels.add("" + selectedChannel.getStreamId());

                                Toast.makeText(getActivity(),
                                        "Channel locked successfully",
                                        Toast.LENGTH_SHORT).show();
                            }

                            // Saving the modified copy under the same key replaces the stored set,
                            // and apply writes it in the background.
                            sharedPreferences.edit()
                                    .putStringSet(getString(R.string.key_locked_channel_ids),
                                            lockedChannels)
                                    .apply();

                            // Rebinds every channel item after the change.
                            channelsAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(getActivity(), R.string.invalid_password,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Toggles the channel's stream id in the favourites set chosen by favouriteKey: true removes
     * it and false adds it. The id is stored as its decimal string, so stream 42 becomes "42",
     * matching how the menu checked membership.
     */
    private void addRemoveFavourites(@NonNull Channel channel, boolean isFavourite) {
        Set<String> favouritesSet = new HashSet<>(
                sharedPreferences.getStringSet(getString(favouriteKey(channel)),
                        new HashSet<String>()));

        if (isFavourite) {
            favouritesSet.remove("" + channel.getStreamId());

            Toast.makeText(getActivity(), "Channel removed successfully from favourites",
                    Toast.LENGTH_SHORT).show();
        } else {
            favouritesSet.add("" + channel.getStreamId());

            Toast.makeText(getActivity(), "Channel added successfully to favourites",
                    Toast.LENGTH_SHORT).show();
        }

        // The set is written back under the same key it was read from, so a movie never lands in
        // the channel favourites.
        sharedPreferences.edit()
                .putStringSet(getString(favouriteKey(channel)), favouritesSet)
                .apply();

        // Rebinds the grid so that the items reflect the updated favourites.
        channelsAdapter.notifyDataSetChanged();
    }

    /**
     * Live channels and movies keep their favourites under separate keys, as
     * ChannelsRecyclerAdapter reads them.
     */
    private int favouriteKey(Channel channel) {
        // A getLive value of 1 selects the channel key; any other value selects the movie key.
        return channel.getLive() == 1 ? R.string.key_favourite_channel_ids : R.string.key_favourite_movie_ids;
    }

    /**
     * The null check covers clicks that arrive after onDetach has cleared the listener.
     */
    public void onChannelClicked(Channel channel) {
        if (mListener != null) {
            mListener.onChannelSelected(channel);
        }
    }

    public void onMovieClicked(Channel movie) {
        if (mMovieListener != null) {
            mMovieListener.onMovieSelected(movie);
        }
    }

    public void onSeriesClicked(Series series) {
        if (mSeriesListener != null) {
            mSeriesListener.onSeriesSelected(series);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement all three selection interfaces; otherwise attaching fails with a
        // RuntimeException that names the context.
        if (context instanceof OnChannelSelectedListener
                && context instanceof OnMovieSelectedListener
                && context instanceof OnSeriesSelectedListener) {
            mListener = (OnChannelSelectedListener) context;
            mMovieListener = (OnMovieSelectedListener) context;
            mSeriesListener = (OnSeriesSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnChannelSelectedListener, OnMovieSelectedListener and " +
                    "OnSeriesSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the references to the activity once the fragment is detached.
        mListener = null;
        mMovieListener = null;
        mSeriesListener = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Builds a new layout manager so that the column count is computed for the new
        // configuration; rvChannels must already exist from onCreateView.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext,
                Utils.calculateNoOfColumns(mContext));
        rvChannels.setLayoutManager(gridLayoutManager);
    }
}
