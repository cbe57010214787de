/*
 * Shows a list of categories in a draggable list from the draglistview library, with each
 * category's name and its 1-based position. Item IDs come from category IDs, so the library can
 * track rows as they move. Dragging starts from the given grab handle, on long press or not as the
 * flag says. Plain clicks do nothing and long clicks are consumed.
 */
package com.pelrenor.iptv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.woxthebox.draglistview.DragItemAdapter;

import java.util.List;

class ItemAdapter extends DragItemAdapter<Category, ItemAdapter.ViewHolder> {

    private int mLayoutId;
    private int mGrabHandleId;
    private boolean mDragOnLongPress;

    ItemAdapter(List<Category> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        // Stable IDs come from getUniqueItemId, so each category ID must be unique in the list.
        setHasStableIds(true);
        setItemList(list);
    }

    @Override
    public ItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemAdapter.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        String text = mItemList.get(position).getCategoryName();
        holder.mText.setText(text);
        // Shows a 1-based number: the first row reads "1".
        holder.mTextPosition.setText("" + (position + 1));
        // Keeps the bound Category on the row view so code holding only the view can get its data.
        holder.itemView.setTag(mItemList.get(position));
    }

    @Override
    public long getUniqueItemId(int position) {
        return mItemList.get(position).getCategoryId();
    }

    class ViewHolder extends DragItemAdapter.ViewHolder {
        TextView mText, mTextPosition;

        ViewHolder(final View itemView) {
            // The grab handle ID and the long-press flag come from the adapter and decide how a
            // drag starts.
            super(itemView, mGrabHandleId, mDragOnLongPress);
            mText = itemView.findViewById(R.id.text);
            mTextPosition = itemView.findViewById(R.id.textview_position);
        }

        @Override
        public void onItemClicked(View view) {
        }

        @Override
        public boolean onItemLongClicked(View view) {
            // Returning true consumes the long click, so nothing else reacts to it.
            return true;
        }
    }

}
