/*
 * Callback interface that passes the position of a long-pressed recycler row.
 */
package com.pelrenor.iptv;

public interface OnRecyclerItemLongClickListener {
    void onItemLongClick(int position);
}
