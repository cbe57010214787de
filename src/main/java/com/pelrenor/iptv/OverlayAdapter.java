/*
 * A ListView adapter for the channel overlay that shows each channel's icon and name and supports
 * filtering by name. The row whose stream id equals nowPlayingId gets " (NOW PLAYING)" added to
 * its name. filteredChannelList holds the visible rows. It starts as the same list object as
 * channelList, and each published filter result replaces it with a new list of matches.
 * nowPlayingPosition is recomputed against the visible list on every notifyDataSetChanged, so it
 * always refers to the current rows, or is -1.
 */
package com.pelrenor.iptv;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class OverlayAdapter extends BaseAdapter implements Filterable{

    private ItemFilter mFilter = new ItemFilter();
    /**
     * Stays 0 until setNowPlayingChannelId is called.
     */
    private int nowPlayingId;
    private List<Channel> filteredChannelList;
    private List<Channel> channelList;
    /**
     * Index of the playing channel in filteredChannelList, or -1 when it is filtered out or
     * absent.
     */
    private int nowPlayingPosition;
    private Context context;

    public OverlayAdapter(Context context, List<Channel> channelList) {
        this.context = context;
        this.channelList = channelList;
        this.filteredChannelList = channelList;
    }

    @Override
    public int getCount() {
        return filteredChannelList.size();
    }

    @Override
    public Channel getItem(int position) {
        return filteredChannelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so the same channel gets a different id after filtering.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused and only its icon and text are updated.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.player_overlay_item_layout, null);
        }

        ImageView imageViewChannel = convertView.findViewById(R.id.imageview_1);
        TextView textView = convertView.findViewById(R.id.textview_2);

        Channel channel = getItem(position);

        try {
            // Cancels any load still pending for a recycled view, so an earlier channel's icon
            // cannot land on this row.
            Picasso.with(context).cancelRequest(imageViewChannel);
            Picasso.with(context).load(channel.getStreamIcon())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(imageViewChannel);
        }catch (Exception e){
            imageViewChannel.setImageResource(R.drawable.placeholder);
        }

        textView.setText(channel.getName());
        Log.i("mytag", "current stream id: "+channel.getStreamId()+", np id:"+nowPlayingId);
        // For example, with nowPlayingId 42, a channel "News" with stream id 42 shows "News (NOW
        // PLAYING)".
        if (channel.getStreamId() == nowPlayingId){
            textView.setText(channel.getName()+ " (NOW PLAYING)");
        }else {
            textView.setText(channel.getName());
        }


        return convertView;
    }

    public void setNowPlayingChannelId(int id) {
        this.nowPlayingId = id;
        // notifyDataSetChanged below recomputes the position again, so the order of these two
        // calls does not change the result.
        calculateNowPlayingPosition();
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public int getNowPlayingPosition() {
        return nowPlayingPosition;
    }

    public int getNowPlayingId() {
        return nowPlayingId;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Recomputed after the base notification, which includes the call from publishResults once
        // the visible list has been swapped.
        calculateNowPlayingPosition();
    }

    /**
     * The first match wins. For example, visible ids [7, 42, 9] with nowPlayingId 42 give 1, and
     * if 42 is filtered out the result is -1.
     */
    private void calculateNowPlayingPosition() {
        nowPlayingPosition = -1;
        for (int i = 0; i < filteredChannelList.size(); i++) {
            if (filteredChannelList.get(i).getStreamId() == nowPlayingId){
                nowPlayingPosition = i;
                break;
            }
        }
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Filtering runs on a background thread. It always scans the full channelList rather
            // than the previous result, and an empty constraint matches every channel.
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();

            final List<Channel> list = channelList;

            int count = list.size();
            final ArrayList<Channel> nlist = new ArrayList<Channel>(count);

            for (int i = 0; i < count; i++) {
                if (list.get(i).getName().toLowerCase().contains(filterString)){
                    nlist.add(list.get(i));
                }
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread and swaps in the new list before the position is recalculated.
            filteredChannelList = (ArrayList<Channel>) results.values;
            notifyDataSetChanged();
        }

    }
}
