/*
 * RecyclerView counterpart of ChannelsAdapter. It binds names, favourite and lock badges from the
 * default preferences and Picasso icons. Clicks and long clicks on each cell's root layout go to
 * listeners supplied by the owner, together with the adapter position. Favourites come from the
 * channel key or the movie key depending on live, so one adapter serves both kinds of item. Owners
 * such as CatchupFragment call notifyDataSetChanged after editing preferences so the badges
 * refresh.
 */
package com.pelrenor.iptv;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ChannelsRecyclerAdapter extends RecyclerView.Adapter<ChannelsRecyclerAdapter.ChannelViewHolder> {

    private Context context;
    private List<Channel> channelList;
    private int layout;
    private boolean showFav;
    private boolean showLock;
    private SharedPreferences sharedPreferences;
   /**
    * Both listeners are handed to every holder and called without a null check, so they must be
    * non-null.
    */
   private  OnRecyclerItemClickListener itemClickListener;
   private OnRecyclerItemLongClickListener itemLongClickListener;

    ChannelsRecyclerAdapter(Context context, List<Channel> channelList, int layout, boolean showFav, boolean showLock, OnRecyclerItemClickListener itemClickListener,OnRecyclerItemLongClickListener itemLongClickListener) {
        this.context = context;
        this.channelList = channelList;
        this.layout = layout;
        this.showFav = showFav;
        this.showLock = showLock;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.itemClickListener = itemClickListener;
        this.itemLongClickListener = itemLongClickListener;
    }

    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflated without a parent using the layout fixed at construction. Every holder gets the
        // same two listeners.
        View view = View.inflate(context, layout, null);
        return new ChannelViewHolder(view, itemClickListener, itemLongClickListener);
    }


    @Override
    public void onBindViewHolder(@NonNull ChannelViewHolder holder, int i) {

        Channel channel = channelList.get(i);
        holder.tvChannelName.setText(channel.getName());
        if (showFav){
            Set<String> favourite= sharedPreferences
                    .getStringSet(context.getString(channel.getLive()==1? R.string.key_favourite_channel_ids: R.string.key_favourite_movie_ids), new HashSet<String>());
            if (favourite.contains(""+channel.getStreamId()))holder.ivFavourite.setVisibility(View.VISIBLE);
            else holder.ivFavourite.setVisibility(View.INVISIBLE);
        }
        if (showLock){
            // Both sets are read on every bind, applying the same category-or-channel rule as
            // ChannelsAdapter.
            Set<String> lockedCategoriesId = PreferenceManager.getDefaultSharedPreferences(context)
                    .getStringSet(context.getString(R.string.key_category_lock), new HashSet<String>());
            Set<String> lockedChannelsId = PreferenceManager.getDefaultSharedPreferences(context)
                    .getStringSet(context.getString(R.string.key_locked_channel_ids), new HashSet<String>());

            if ((lockedCategoriesId.contains(""+channel.getCategoryId())&&!TheApp.globalUnlockedCategoryIdsList.contains(channel.getCategoryId()))||lockedChannelsId.contains(""+channel.getStreamId())){
                holder.ivLock.setVisibility(View.VISIBLE);
            }else holder.ivLock.setVisibility(View.GONE);
        }
        try {
            // Cancels any load still pending for this recycled image view before a new one starts.
            Picasso.with(context)
                    .cancelRequest(holder.ivChannel);
            Picasso.with(context)
                    .load(channel.getStreamIcon())
                    .placeholder(R.drawable.placeholder)
                    .error(channel.getLive()==1?R.drawable.defaultlogo:R.drawable.noposter)
                    .into(holder.ivChannel);
        } catch (Exception e) {
            holder.ivChannel.setImageResource(channel.getLive()==1?R.drawable.defaultlogo:R.drawable.noposter);
        }
    }

    @Override
    public int getItemCount() {
        return channelList.size();
    }

    /**
     * The position is used as the id, so ids change when items move.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }



    /**
     * Holds the cell's views and wires clicks on the root layout named main.
     */
    class ChannelViewHolder extends RecyclerView.ViewHolder {

        ImageView ivChannel;
        ImageView ivFavourite;
        ImageView ivLock;
        TextView tvChannelName;
        RelativeLayout relativeLayout;


        ChannelViewHolder(View convertView,OnRecyclerItemClickListener onItemClickListener ,OnRecyclerItemLongClickListener onItemLongClickListener) {
            super(convertView);
            ivChannel = convertView.findViewById(R.id.imageview_channel);
            ivFavourite = convertView.findViewById(R.id.imageview_favourite);
            ivLock = convertView.findViewById(R.id.imageview_lock);
            tvChannelName = convertView.findViewById(R.id.textview_channel_name);
            relativeLayout = convertView.findViewById(R.id.main);
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is looked up at click time rather than at bind time, so it
                    // follows items that have moved since they were bound.
                    onItemClickListener.onItemClick(relativeLayout,getAdapterPosition());
                }
            });
            relativeLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onItemLongClickListener.onItemLongClick(getAdapterPosition());
                    // Returning true consumes the long press, so no normal click is delivered
                    // after it.
                    return true;
                }
            });
        }
    }
}
