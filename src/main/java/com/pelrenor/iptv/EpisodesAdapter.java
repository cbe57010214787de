/*
 * Fills a list or grid of episodes, each cell showing the title and a poster loaded by Picasso,
 * using a row layout chosen by the caller. Views are recycled through a holder stored in each
 * view's tag.
 */
package com.pelrenor.iptv;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

class EpisodesAdapter extends BaseAdapter {
    private Context context;
    private List<Episode> episodeList;
    /**
     * Any layout given must contain imageview_channel and textview_channel_name, which the holder
     * looks up.
     */
    private int layout;

    EpisodesAdapter(Context context, List<Episode> episodeList, int layout) {
        this.context = context;
        this.episodeList = episodeList;
        this.layout = layout;
    }

    @Override
    public int getCount() {
        return episodeList.size();
    }

    @Override
    public Episode getItem(int position) {
        return episodeList.get(position);
    }

    /**
     * Rows inflated afterwards use the new layout; recycled rows keep the layout they were
     * inflated with.
     */
    public void setLayout(int layout) {
        this.layout = layout;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyViewHolder holder;

        if (convertView == null) {
            convertView = View.inflate(context, layout, null);
            // The holder does the findViewById lookups once per inflated view.
            holder = new MyViewHolder(convertView);
            convertView.setTag(holder);
        } else
            holder = (MyViewHolder) convertView.getTag();

        Episode item = getItem(position);
        holder.tvChannelName.setText(item.getTitle());
        try {
            Log.i("mytag", "" + item.getStreamIcon());
            // An empty or null icon URL shows the no-poster image at once. Otherwise the
            // placeholder shows while the poster loads, and the same no-poster image shows on
            // failure.
            if (!TextUtils.isEmpty(item.getStreamIcon()))
                Picasso.with(context).load(item.getStreamIcon()).placeholder(R.drawable.placeholder).error(R.drawable.noposter).into(holder.ivChannel);
            else
                holder.ivChannel.setImageResource(R.drawable.noposter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private class MyViewHolder {
        ImageView ivChannel;
        TextView tvChannelName;

        MyViewHolder(View v) {
            ivChannel = v.findViewById(R.id.imageview_channel);
            tvChannelName = v.findViewById(R.id.textview_channel_name);
        }
    }
}
