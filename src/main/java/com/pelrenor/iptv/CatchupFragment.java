/*
 * Shows a grid of the channels that have an archive, taken from the global channel list, and
 * passes taps to the host activity. A long press opens a menu that toggles a channel's favourite
 * or locked state. Both states are stored as string sets of stream ids in the default preferences.
 * After each change the adapter is refreshed so its badges read the sets again. Locking and
 * unlocking both require the stored password. The host must implement OnCatchupSelectedListener,
 * which is enforced in onAttach.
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

public class CatchupFragment extends Fragment {


    /**
     * Host callback. It is set in onAttach and cleared in onDetach, so taps made while the
     * fragment is detached are dropped.
     */
    private OnCatchupSelectedListener mListener;
    private Context mContext;
    private RecyclerView rvChannels;
    private SharedPreferences sharedPreferences;
    private ChannelsRecyclerAdapter channelsAdapter;
    /**
     * Filtered snapshot built once per onCreateView. Later changes to globalChannelList appear
     * only when the view is created again.
     */
    private List<Channel> channelList;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_favourite, container, false);

        rvChannels = rootView.findViewById(R.id.gridview_channels);
        rvChannels.setHasFixedSize(true);
        // Column count comes from Utils.calculateNoOfColumns, and onConfigurationChanged rebuilds
        // the layout manager with a fresh count.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, Utils.calculateNoOfColumns(mContext));
        rvChannels.setLayoutManager(gridLayoutManager);

        TextView tvEmpty = rootView.findViewById(R.id.textview_1);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        channelList = new ArrayList<>();

        // Only channels with an archive support catch-up
        for (int i = 0; i < TheApp.globalChannelList.size(); i++) {
            Channel channel = TheApp.globalChannelList.get(i);
            // Any tvArchive above zero qualifies. For example, a value of 1 is kept and 0 is
            // skipped.
            if(channel.getTvArchive()>0) channelList.add(channel);
        }
        // With no qualifying channel no adapter is created and channelsAdapter stays null. No item
        // exists to long-press, so the toggle methods cannot run in that case.
        if (channelList.size() == 0) {
            tvEmpty.setText(R.string.no_channels_with_catcup);
            tvEmpty.setVisibility(View.VISIBLE);
        } else {


            OnRecyclerItemClickListener itemClickListener = new OnRecyclerItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    onChannelClicked(channelList.get(position));
                }
            };



            OnRecyclerItemLongClickListener itemLongClickListener = new OnRecyclerItemLongClickListener() {
                @Override
                public void onItemLongClick(int position) {
                    final Channel selectedChannel = channelList.get(position);
                    // Ids are kept as decimal strings, so stream id 42 becomes "42", the same form
                    // in which the sets are written.
                    String channelId = "" + selectedChannel.getStreamId();
                    // The set returned by getStringSet must not be modified, so it is copied into
                    // a new HashSet before being read or edited.
                    Set<String> favourite = new HashSet<>(sharedPreferences.getStringSet(getString(R.string.key_favourite_channel_ids), new HashSet<String>()));
                    Set<String> locked = new HashSet<>(sharedPreferences.getStringSet(getString(R.string.key_locked_channel_ids), new HashSet<String>()));
                    // These flags are captured when the menu opens, and the chosen option acts on
                    // that state, not on the state at the moment of the click.
                    final boolean isFavorite = favourite.contains(channelId);
                    final boolean isLocked = locked.contains(channelId);
                    final String[] options = new String[2];
                    if (isFavorite) {
                        options[0] = "Remove From Favourites";
                    } else {
                        options[0] = "Add To Favourites";
                    }

                    if (isLocked) {
                        options[1] = "Unlock Channel";
                    } else {
                        options[1] = "Lock Channel";
                    }
                    new AlertDialog.Builder(mContext)
                            .setTitle(selectedChannel.getName())
                            .setIcon(R.drawable.ic_tv_black_24dp)
                            .setItems(options, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the index into options: 0 toggles the favourite
                                    // entry and 1 starts the lock or unlock password prompt.
                                    if (which == 0) {
                                        addRemoveFavourites(selectedChannel, isFavorite);
                                    } else if (which == 1) {
                                        lockUnLock(selectedChannel, isLocked);
                                    }
                                }
                            }).show();
                }
            };
            channelsAdapter = new ChannelsRecyclerAdapter(mContext, channelList, R.layout.channel_grid_item_layout, true, true, itemClickListener, itemLongClickListener);
            rvChannels.setAdapter(channelsAdapter);
        }
        return rootView;
    }

    private void lockUnLock(final Channel selectedChannel, final boolean isLocked) {
        // The locked set is read when the password dialog opens, and the whole edited copy later
        // replaces the stored set.
        final Set<String> locked = new HashSet<>(sharedPreferences.getStringSet(getString(R.string.key_locked_channel_ids), new HashSet<String>()));
        new AlertDialog.Builder(mContext).setTitle(isLocked ? "Unlock Channel" : "Lock Channel")
                .setView(R.layout.input_alert_layout)
                .setMessage("Please enter password to " + (isLocked ? "unlock " : "lock ") + selectedChannel.getName())
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // edittext_1 comes from the dialog's custom input layout. The typed text
                        // and the stored password are both trimmed before comparison, so " 1234 "
                        // matches "1234". The stored password falls back to the default_password
                        // resource when none is saved.
                        String pass = ((EditText) ((Dialog) dialogInterface).findViewById(R.id.edittext_1)).getText().toString().trim();
                        if (pass.isEmpty()) {
                            Toast.makeText(getActivity(), R.string.no_password_entered, Toast.LENGTH_SHORT).show();
                        } else if (pass.equals(sharedPreferences.getString(getString(R.string.key_password), getString(R.string.default_password)).trim())) {
                            if (isLocked) {
                                locked.remove("" + selectedChannel.getStreamId());
                                Toast.makeText(getActivity(), "Channel unlocked successfully", Toast.LENGTH_SHORT).show();
                            } else {
                                locked.add("" + selectedChannel.getStreamId());
                                Toast.makeText(getActivity(), "Channel locked successfully", Toast.LENGTH_SHORT).show();
                            }
                            // notifyDataSetChanged rebinds every cell, so each lock badge reads
                            // the preferences again.
                            sharedPreferences.edit().putStringSet(getString(R.string.key_locked_channel_ids), locked).apply();
                            channelsAdapter.notifyDataSetChanged();

                        } else {
                            Toast.makeText(getActivity(), R.string.invalid_password, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Always writes to the channel favourites key. ChannelsRecyclerAdapter reads that key only for
     * channels whose live value is 1.
     */
    private void addRemoveFavourites(final Channel channel, boolean isFavorite) {
        Set<String> favourite = new HashSet<>(sharedPreferences.getStringSet(getString(R.string.key_favourite_channel_ids), new HashSet<String>()));
        if (isFavorite) {
            favourite.remove("" + channel.getStreamId());
            Toast.makeText(getActivity(), "Channel removed successfully from favourites", Toast.LENGTH_SHORT).show();
        } else {
            favourite.add("" + channel.getStreamId());
            Toast.makeText(getActivity(), "Channel added successfully to favourites", Toast.LENGTH_SHORT).show();
        }
        sharedPreferences.edit().putStringSet(getString(R.string.key_favourite_channel_ids), favourite).apply();
        channelsAdapter.notifyDataSetChanged();
    }



    /**
     * Forwards the channel to the host only while the fragment is attached.
     */
    public void onChannelClicked(Channel channel) {
        if (mListener != null) {
            mListener.onCatchupSelected(channel);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing here means mListener is never null between onAttach and onDetach.
        if (context instanceof OnCatchupSelectedListener) {
            mListener = (OnCatchupSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnCatchupSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A new GridLayoutManager recomputes the column count for the new screen configuration.
        // The adapter itself is left unchanged.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, Utils.calculateNoOfColumns(mContext));
        rvChannels.setLayoutManager(gridLayoutManager);
    }
}
