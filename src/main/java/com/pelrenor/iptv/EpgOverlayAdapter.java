/*
 * Feeds a flat list of program guide entries. Each row shows the title, then the air time as day,
 * month name and start time, followed by the stop time alone. Times are always in 24-hour form
 * with English month names, whatever the device settings. The second-based timestamps are
 * multiplied by 1000 for formatting.
 */
package com.pelrenor.iptv;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class EpgOverlayAdapter extends BaseAdapter {

    private ArrayList<Epg> epgList;
    private Context context;

    public EpgOverlayAdapter(Context context, ArrayList<Epg> epgList) {
        this.context = context;
        this.epgList = epgList;
    }

    @Override
    public int getCount() {
        return epgList.size();
    }

    @Override
    public Epg getItem(int i) {
        return epgList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.epg_overlay_list_item_layout, null);
        }
        final TextView textViewTitle = convertView.findViewById(R.id.textview1);
        final TextView textViewDuration = convertView.findViewById(R.id.textview2);
        Epg epg = epgList.get(position);

        try {
            textViewTitle.setText(new String(epg.getTitle().getBytes("UTF-8"), "UTF-8"));
            // Two formats are used so the day and month appear once, before the start, and the
            // stop shows only its clock time.
            SimpleDateFormat fmt = new SimpleDateFormat("dd MMMM HH:mm", Locale.US);
            String startTime = fmt.format(epg.getStartTimestamp() * 1000) + " - ";
            fmt = new SimpleDateFormat("HH:mm", Locale.US);
            String stopTime = fmt.format(epg.getStopTimestamp() * 1000);
            textViewDuration.setText( startTime + stopTime );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return convertView;
    }
}
