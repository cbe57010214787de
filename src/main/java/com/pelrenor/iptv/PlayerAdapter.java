/*
 * Supplies the player chooser's grid cells from a list of players, each showing its icon and name.
 * The cell at the checked position is tinted light grey and all others transparent. setItemChecked
 * moves the mark and refreshes the visible cells. The checked position starts at 0, so the first
 * player is marked before any call.
 */
package com.pelrenor.iptv;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Grid of players for the chooser; one cell at a time is marked as checked.
 */
public class PlayerAdapter extends BaseAdapter {

    private Context context;
    private List<Player> playerList;
    private int checkedPosition;

    public PlayerAdapter(Context context, List<Player> playerList) {
        this.context = context;
        this.playerList = playerList;
    }

    public void setItemChecked(int position) {
        checkedPosition = position;
        notifyDataSetChanged();
    }

    public int getCheckedPosition() {
        return checkedPosition;
    }

    @Override
    public int getCount() {
        return playerList.size();
    }

    @Override
    public Player getItem(int position) {
        return playerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells are reused as they come, so the icon, the name and the background are all
        // set on every call to overwrite what the previous player left.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.player_grid_item_layout, null);
        }
        Player player = playerList.get(position);
        ((ImageView) convertView.findViewById(R.id.imageview_1)).setImageResource(player.getIconRes());
        ((TextView) convertView.findViewById(R.id.textview_1)).setText(player.getName());
        convertView.setBackgroundColor(position == checkedPosition ? Color.LTGRAY : Color.TRANSPARENT);
        return convertView;
    }
}
