/*
 * BaseAdapter for ListView or GridView channel cells, reusing each cell view through a holder kept
 * in its tag. Every bind reads the favourite and lock id sets from the default preferences, so
 * badges follow the current preferences after notifyDataSetChanged. The icon is loaded with
 * Picasso into the reused image view. showFav and showLock decide whether each badge is updated at
 * all.
 */
package com.pelrenor.iptv;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ChannelsAdapter extends BaseAdapter {

    private Context context;
    private List<Channel> channelList;
    /**
     * Layout used when new cells are inflated. After setLayout, only cells inflated from then on
     * use it, because a recycled view keeps the layout it was created with.
     */
    private int layout;
    private boolean showFav;
    private boolean showLock;
    private SharedPreferences sharedPreferences;

    ChannelsAdapter(Context context, List<Channel> channelList, int layout, boolean showFav, boolean showLock) {
        this.context = context;
        this.channelList = channelList;
        this.layout = layout;
        this.showFav = showFav;
        this.showLock = showLock;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public int getCount() {
        return channelList.size();
    }

    @Override
    public Channel getItem(int i) {
        return channelList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so ids change whenever items shift in the list.
        return i;
    }



    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        MyViewHolder holder;
        // A new cell is inflated and its views are looked up once. Recycled cells take the stored
        // holder from their tag instead.
        if (view == null) {
            view = View.inflate(context, layout, null);
            holder = new MyViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (MyViewHolder) view.getTag();
        }

        Channel channel = getItem(i);
        holder.tvChannelName.setText(channel.getName());
        if (showFav){
            // Always the channel favourites key, whatever the channel's live value is.
            Set<String> favourite= sharedPreferences.getStringSet(context.getString(R.string.key_favourite_channel_ids), new HashSet<String>());
            if (favourite.contains(""+channel.getStreamId()))holder.ivFavourite.setVisibility(View.VISIBLE);
            else holder.ivFavourite.setVisibility(View.INVISIBLE);
        }if (showLock){
            Set<String> lockedCategoriesId = PreferenceManager.getDefaultSharedPreferences(context)
                    .getStringSet(context.getString(R.string.key_category_lock), new HashSet<String>());
            Set<String> lockedChannelsId = PreferenceManager.getDefaultSharedPreferences(context)
                    .getStringSet(context.getString(R.string.key_locked_channel_ids), new HashSet<String>());

            // The lock badge shows when the channel's category is locked and not in
            // TheApp.globalUnlockedCategoryIdsList, or when the stream id itself is locked. For
            // example, with category 5 locked and listed as unlocked, and stream 42 not locked,
            // the badge is hidden. Preferences hold the ids as strings, while the global list is
            // checked with the int id.
            if ((lockedCategoriesId.contains(""+channel.getCategoryId())&&!TheApp.globalUnlockedCategoryIdsList.contains(channel.getCategoryId()))||lockedChannelsId.contains(""+channel.getStreamId())){
                // The lock badge uses GONE, while the favourite badge uses INVISIBLE and so keeps
                // its space.
                holder.ivLock.setVisibility(View.VISIBLE);
            }else holder.ivLock.setVisibility(View.GONE);

        }
        try {
            // Cancelling first stops a load still pending for this recycled view from replacing
            // the new icon.
            Picasso.with(context)
                    .cancelRequest(holder.ivChannel);
            Picasso.with(context)
                    .load(channel.getStreamIcon())
                    .placeholder(R.drawable.placeholder)
                    .error(channel.getLive()==1?R.drawable.placeholder:R.drawable.noposter)
                    .into(holder.ivChannel);
        } catch (Exception e) {
            // If setting up the Picasso request throws, the placeholder is shown directly.
            holder.ivChannel.setImageResource(R.drawable.placeholder);
        }
        return view;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    /**
     * Caches the cell's child views so getView does not search for them on every bind.
     */
    private class MyViewHolder {

        ImageView ivChannel;
        ImageView ivFavourite;
        ImageView ivLock;
        TextView tvChannelName;
        RelativeLayout relativeLayout;


        MyViewHolder(View convertView) {
            ivChannel = convertView.findViewById(R.id.imageview_channel);
            ivFavourite = convertView.findViewById(R.id.imageview_favourite);
            ivLock = convertView.findViewById(R.id.imageview_lock);
            tvChannelName = convertView.findViewById(R.id.textview_channel_name);
            relativeLayout=convertView.findViewById(R.id.main);
        }
    }
}
