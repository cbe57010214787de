/*
 * Feeds an expandable list of program guide entries. Each group row shows an entry's start and
 * stop time and its title, plus a progress bar while the entry is airing. Each group has a single
 * child row with the entry's description. Entry timestamps are seconds since the epoch: they are
 * compared with the current time in seconds and multiplied by 1000 before formatting. The clock
 * format follows the device's 12- or 24-hour setting.
 */
package com.pelrenor.iptv;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class EpgAdapter extends BaseExpandableListAdapter {

    private ArrayList<Epg> epgList;
    private Context context;

    public EpgAdapter(Context context, ArrayList<Epg> epgList) {
        this.context = context;
        this.epgList = epgList;
    }

    @Override
    public int getGroupCount() {
        return epgList.size();
    }

    @Override
    public int getChildrenCount(int groupPos) {
        // Every entry has exactly one child, its description, so expanding a group always reveals
        // one row.
        return 1;
    }

    @Override
    public Epg getGroup(int groupPos) {
        return epgList.get(groupPos);
    }

    @Override
    public String getChild(int groupPos, int childPos) {
        return epgList.get(groupPos).getDescription();
    }

    @Override
    public long getGroupId(int groupPos) {
        return groupPos;
    }

    @Override
    public long getChildId(int groupPos, int childPos) {
        // With one child per group this is always 0.
        return childPos;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which change when the list changes, so they are reported as
        // unstable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Rows are recycled, so every view below is set on each call, including the progress bar
        // visibility in both branches; otherwise a reused row would keep another entry's bar.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.epg_list_group_item_layout, null);
        }
        final TextView textView = convertView.findViewById(R.id.textview1);
        Epg epg = epgList.get(groupPosition);

        long currentTime = Calendar.getInstance().getTimeInMillis()/1000;
        final ProgressBar progressBar = convertView.findViewById(R.id.progressbar);
        // An entry is airing when now is after its start and no later than its stop, so at the
        // exact stop second the bar shows 100.
        if (currentTime > epg.getStartTimestamp() && currentTime <= epg.getStopTimestamp()) {
            // The float cast makes the division fractional; for start 1000, stop 2000 and now 1250
            // this gives 250/1000*100 = 25.
            int progress = Math.round((float) (currentTime - epg.getStartTimestamp())/(epg.getStopTimestamp() - epg.getStartTimestamp()) * 100.0f);
            Log.i("mytag", "progress: " + progress);
            progressBar.setProgress(progress);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }

        try {
            String title = new String(epg.getTitle().getBytes("UTF-8"), "UTF-8");
            SimpleDateFormat fmt = DateFormat.is24HourFormat(context) ? new SimpleDateFormat("HH:mm", Locale.US) : new SimpleDateFormat("hh:mm a", Locale.US);
            textView.setText(fmt.format(epg.getStartTimestamp() * 1000) + " - " +
                    fmt.format(epg.getStopTimestamp() * 1000) + "   " + title);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.epg_list_item_layout, null);
        }
        final TextView textView = convertView.findViewById(R.id.textview1);
        Epg epg = epgList.get(groupPosition);
        try {
            String description = new String(epg.getDescription().getBytes("UTF-8"), "UTF-8");
            textView.setText(description);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPos, int childPos) {
        return false;
    }
}
