/*
 * Lets the user drag the live or VOD category list into a new order and saves that order as
 * preferences. The int extra "live" (1 by default) picks both the list and the key prefix. The
 * activity result stays RESULT_CANCELED unless a drag actually moves an item, so a caller can tell
 * whether anything changed.
 */
package com.pelrenor.iptv;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MenuItem;

import com.woxthebox.draglistview.DragListView;

import java.util.List;

public class TabOrderingActivity extends AppCompatActivity {

    private DragListView mDragListView;
    private List<Category> mItemArray;
    private SharedPreferences sharedPreferences;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_ordering);

        setResult(RESULT_CANCELED);

        int live = getIntent().getIntExtra("live",1);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        mDragListView = findViewById(R.id.listview_categories);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        mDragListView.setDragListListener(new DragListView.DragListListener() {

            @Override
            public void onItemDragStarted(int position) {
            }

            @Override
            public void onItemDragging(int itemPosition, float x, float y) {
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // A drag dropped back on its start position changes nothing, so no result is set
                // and nothing is written. Otherwise every category is rewritten, not just the
                // moved one: for live with ids 7 then 3, the keys become "cat:7"=1 and "cat:3"=2.
                if (fromPosition != toPosition) {
                    setResult(RESULT_OK);
                    // Store the 1-based position of every category under its prefixed id
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    for(int i =0;i<mItemArray.size();i++){
                        String key = (live==1)?"cat:":"vod:";
                        key += mItemArray.get(i).getCategoryId();
                        editor.putInt(key,i+1);
                    }
                    editor.apply();
                }
            }
        });


        // Assigned after the listener is set but before the adapter exists, so no drag can end
        // while it is null; it is the TheApp list itself, not a copy.
        mItemArray = (live==1)?TheApp.globalCategoryList:TheApp.globalMovieCategoryList;

        mDragListView.setLayoutManager(new LinearLayoutManager(this));
        ItemAdapter listAdapter = new ItemAdapter(mItemArray, R.layout.list_item, R.id.root_layout, true);
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(false);
        mDragListView.setDragEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
