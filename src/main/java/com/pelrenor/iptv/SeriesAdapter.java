/*
 * Shows a list of Series as grid cells, each with the series name, a cover image loaded through
 * Picasso and, when showFav is set, a favourite marker. Favourite state is read from default
 * SharedPreferences on every bind, so calling notifyDataSetChanged after a preference change is
 * enough to refresh the markers. Taps and long presses on a cell's main layout are passed to the
 * optional listeners with the holder's adapter position, which the caller uses to index the list
 * it supplied.
 */
package com.pelrenor.iptv;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class SeriesAdapter extends RecyclerView.Adapter<SeriesAdapter.SeriesViewHolder> {
    private Context context;
    /**
     * This is the caller's list itself rather than a copy, and the positions reported to the
     * listeners refer to it.
     */
    private List<Series> seriesList;
    /**
     * When this is false, binding never touches the favourite marker, so it stays as the layout
     * inflated it.
     */
    private boolean showFav;
    private OnRecyclerItemClickListener itemClickListener;
    private OnRecyclerItemLongClickListener itemLongClickListener;
    private SharedPreferences sharedPreferences;

    SeriesAdapter(@NonNull Context context,
                  @NonNull List<Series> seriesList,
                  boolean showFav,
                  @Nullable OnRecyclerItemClickListener itemClickListener,
                  @Nullable OnRecyclerItemLongClickListener itemLongClickListener) {
        this.context = context;
        this.seriesList = seriesList;
        this.showFav = showFav;
        this.itemClickListener = itemClickListener;
        this.itemLongClickListener = itemLongClickListener;

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @NonNull
    @Override
    public SeriesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.series_grid_item_layout_2, parent, false);

        return new SeriesViewHolder(view, itemClickListener, itemLongClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull SeriesViewHolder holder, int position) {
        Series series = seriesList.get(position);

        holder.tvChannelName.setText(series.getName());

        // The set is checked with the series id as a string, so id 1234 is looked up as "1234".
        // INVISIBLE rather than GONE keeps the cell layout the same whether or not the marker
        // shows.
        if (showFav) {
            Set<String> favouritesSet = sharedPreferences.getStringSet(
                    context.getString(R.string.key_favourite_series_ids),
                    new HashSet<String>());

            String seriesId = String.valueOf(series.getSeriesId());

            boolean isFavourite = favouritesSet.contains(seriesId);
            if (isFavourite) {
                holder.ivFavourite.setVisibility(View.VISIBLE);
            } else {
                holder.ivFavourite.setVisibility(View.INVISIBLE);
            }
        }

        try {
            // Cancelling first stops an earlier load for a recycled cell from finishing into it
            // after the new cover is requested.
            Picasso.with(context).cancelRequest(holder.ivChannel);
            Picasso.with(context).load(series.getCoverImage())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.noposter).into(holder.ivChannel);
        } catch (Exception e) {
            // If building the Picasso request throws, the cell shows the no-poster image instead.
            holder.ivChannel.setImageResource(R.drawable.noposter);
        }
    }

    @Override
    public int getItemCount() {
        return seriesList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class SeriesViewHolder extends RecyclerView.ViewHolder {
        ImageView ivChannel;
        TextView tvChannelName;

        ImageView ivFavourite;
        ImageView ivLock;

        /**
         * Clicks are taken on this main layout rather than on the whole item view.
         */
        private RelativeLayout rlMain;

        SeriesViewHolder(View itemView, @Nullable final OnRecyclerItemClickListener itemClickListener,
                         @Nullable final OnRecyclerItemLongClickListener itemLongClickListener) {
            super(itemView);
            ivChannel = itemView.findViewById(R.id.imageview_channel);
            tvChannelName = itemView.findViewById(R.id.textview_channel_name);

            ivFavourite = itemView.findViewById(R.id.imageview_favourite);
            ivLock = itemView.findViewById(R.id.imageview_lock);

            rlMain = itemView.findViewById(R.id.main);

            // A listener is attached only when one is supplied; with null, that gesture gets no
            // handler on the cell.
            if (itemClickListener != null) {
                rlMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition is read at click time, so the position stays current
                        // after the holder has been rebound to another item.
                        itemClickListener.onItemClick(rlMain, getAdapterPosition());
                    }
                });
            }

            if (itemLongClickListener != null) {
                rlMain.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        itemLongClickListener.onItemLongClick(getAdapterPosition());

                        // Returning true consumes the long press, so no ordinary click fires after
                        // it.
                        return true;
                    }
                });
            }
        }
    }
}
