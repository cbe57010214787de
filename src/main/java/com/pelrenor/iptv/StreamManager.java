/*
 * Shows a dialog grid of three players and reports the pick to an OnPlayerChosenListener.
 * choosePlayerGrid fills playerList and pre-checks the player whose id was last saved under
 * "lastSelectedPlayerId". It offers three ways to choose: a second tap on the checked cell,
 * "Always", which also saves the id as the default-player preference string, and "Just Once". Each
 * way records the choice in shared one-element holders and then dismisses the dialog. Only the
 * dismiss listener calls back, and it passes Player(-1) when the dialog closed without a choice.
 */
package com.pelrenor.iptv;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class StreamManager {

    /**
     * Filled afresh by each choosePlayerGrid call; getPlayerPosition and the click handlers index
     * into it, so it must be built before either runs.
     */
    private List<Player> playerList;
    private Context context;
    private AlertDialog alertDialog;

    public StreamManager(Context context) {
        this.context = context;
    }

    public void choosePlayerGrid(final OnPlayerChosenListener listener){
        // One-element arrays let the anonymous listeners below change these values, since captured
        // locals must be final; the dismiss listener reads them to decide what to report.
        final boolean[] isChosen = {false};
        final Player[] selectedPlayer = new Player[1];
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Choose Player");

        View layout = View.inflate(context, R.layout.player_selector_grid_layout, null);
        GridView gridView = layout.findViewById(R.id.gridview_players);

        playerList = new ArrayList<>();
        try {
            playerList.add(new Player(3, "Built-in Player(internal)", R.drawable.ic_android));
            playerList.add(new Player(0, "MX Player", R.drawable.ic_mx));
            playerList.add(new Player(6, "VLC Player", R.drawable.ic_vlc));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        final PlayerAdapter playerAdapter = new PlayerAdapter(context, playerList);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        gridView.setAdapter(playerAdapter);
        gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        // Runs after playerList is built because getPlayerPosition searches it; a saved id of 6
        // gives index 2, while -1 (nothing saved) or an id not in the list gives 0.
        int position = getPlayerPosition(sharedPreferences.getInt("lastSelectedPlayerId", -1));
        gridView.setSelection(position);
        playerAdapter.setItemChecked(position);

        // A second tap on the already checked player picks it right away
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int checked = playerAdapter.getCheckedPosition();
                if (checked == position) {
                    selectedPlayer[0] = playerList.get(checked);
                    isChosen[0] = true;
                    sharedPreferences.edit().putInt("lastSelectedPlayerId", selectedPlayer[0].getId()).apply();
                    alertDialog.dismiss();
                } else {
                    playerAdapter.setItemChecked(position);
                }
            }
        });
        builder.setView(layout)
                .setPositiveButton("Always", null)
                .setNegativeButton("Just Once", null);

        alertDialog = builder.create();

        // The button handlers are replaced in onShow, once getButton can return them, so a tap no
        // longer closes the dialog by itself; each handler records the choice first and then calls
        // dismiss.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button alwaysButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button justOnceButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                alwaysButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int checked = playerAdapter.getCheckedPosition();
                        selectedPlayer[0] = playerList.get(checked);
                        // Stores the id both as the default-player string preference and as the
                        // int used to pre-check next time; Just Once writes only the int.
                        sharedPreferences.edit().putString(context.getString(R.string.key_default_player), String.valueOf(selectedPlayer[0].getId())).putInt("lastSelectedPlayerId", selectedPlayer[0].getId()).apply();
                        Toast.makeText(context, "Video player can be changed in the app settings", Toast.LENGTH_LONG).show();
                        isChosen[0] = true;
                        alertDialog.dismiss();
                    }
                });
                justOnceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int checked = playerAdapter.getCheckedPosition();
                        selectedPlayer[0] = playerList.get(checked);
                        isChosen[0] = true;
                        sharedPreferences.edit().putInt("lastSelectedPlayerId", selectedPlayer[0].getId()).apply();
                        alertDialog.dismiss();
                    }
                });
            }


        });

        // Every close path ends here, including back or a tap outside, in which case isChosen is
        // still false and the listener gets a player with id -1.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (isChosen[0])
                    listener.onPlayerChosen(selectedPlayer[0]);
                else
                    listener.onPlayerChosen(new Player(-1));
            }
        });

        try {
            alertDialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private int getPlayerPosition(int lastSelectedId){

        if (lastSelectedId == -1){
            return 0;
        }else{

            for (int i = 0; i < playerList.size(); i++){
                if (playerList.get(i).getId() == lastSelectedId){
                    return i;
                }
            }

            return 0;
        }

    }

    public interface OnPlayerChosenListener {
        void onPlayerChosen(Player player);
    }

}
