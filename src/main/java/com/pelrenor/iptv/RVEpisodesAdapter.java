/*
 * Binds a list of episodes to grid cells in a RecyclerView, showing each episode's title and
 * image. Rows without their own image show the series cover. Taps and long presses report the
 * adapter position to the listeners given at construction, and the caller maps that position back
 * to an episode.
 */
package com.pelrenor.iptv;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Reads the list on every bind and count, so the list must not change without the owner notifying
 * the adapter.
 */
public class RVEpisodesAdapter extends RecyclerView.Adapter<RVEpisodesAdapter.EpisodeViewHolder> {


    /**
     * Stored as given, not copied, so changes the caller makes to the list show up here.
     */
    private List<Episode> episodeList;
    private Context context;
    private OnRecyclerItemClickListener itemClickListener;
    private OnRecyclerItemLongClickListener itemLongClickListener;
    /**
     * The image address used for any episode whose own icon is null or empty.
     */
    private String seriesCover;

    RVEpisodesAdapter(Context context, List<Episode> episodeList, String seriesCover, OnRecyclerItemClickListener itemClickListener, OnRecyclerItemLongClickListener itemLongClickListener) {
        this.context = context;
        this.episodeList = episodeList;
        this.seriesCover = seriesCover;
        this.itemClickListener = itemClickListener;
        this.itemLongClickListener = itemLongClickListener;
    }

    @NonNull
    @Override
    public EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets the RecyclerView attach the view itself while still
        // using the parent's layout parameters.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.series_grid_item_layout_2, parent, false);
        return new EpisodeViewHolder(v, itemClickListener, itemLongClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodeViewHolder holder, int position) {
        Episode episode = episodeList.get(position);
        holder.tvEpisodeName.setText(episode.getTitle());

        // Any exception while loading images is only printed, so one bad row does not stop the
        // list from binding.
        try {
            // An episode with no icon, null or empty, shows the series cover, so a recycled row
            // does not keep the image it showed last.
            Log.i("mytag", "" + episode.getStreamIcon());
            if (!TextUtils.isEmpty(episode.getStreamIcon())) {

                // If the episode's own image fails to load, a no-poster drawable is shown; the
                // series-cover branch below sets no error drawable.
                Picasso.with(context)
                        .load(episode.getStreamIcon())
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.noposter)
                        .into(holder.ivEpisodeImage);
            }
            else
                Picasso.with(context)
                    .load(seriesCover)
                    .placeholder(R.drawable.placeholder)
                    .into(holder.ivEpisodeImage);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return episodeList.size();
    }

    @Override
    public long getItemId(int position) {
        // Each ID equals the row's position, so the ID of an episode changes whenever rows are
        // inserted or removed above it.
        return position;
    }

    class EpisodeViewHolder extends RecyclerView.ViewHolder {

        ImageView ivEpisodeImage;
        TextView tvEpisodeName;
        private RelativeLayout rlMain;

        /**
         * Listeners are attached only when they are non-null, so a row built with a null listener
         * does not react to that gesture.
         */
        EpisodeViewHolder(View itemView, final OnRecyclerItemClickListener clickListener, final OnRecyclerItemLongClickListener longClickListener) {
            super(itemView);
            ivEpisodeImage = itemView.findViewById(R.id.imageview_channel);
            tvEpisodeName = itemView.findViewById(R.id.textview_channel_name);
            rlMain = itemView.findViewById(R.id.main);
            if (clickListener != null) {
                rlMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time rather than bind time, so it reflects
                        // any later moves; it can be RecyclerView.NO_POSITION while the row is
                        // being removed.
                        clickListener.onItemClick(rlMain, getAdapterPosition());
                    }
                });
            }
            if(longClickListener!=null)
            {
                rlMain.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        longClickListener.onItemLongClick(getAdapterPosition());
                        // Returning true consumes the long press, so a normal click does not also
                        // fire for the same touch.
                        return true;
                    }
                });
            }
        }
    }


}
