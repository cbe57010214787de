/*
 * Callback interface that passes a clicked recycler row's view and position.
 */
package com.pelrenor.iptv;

import android.view.View;

public interface OnRecyclerItemClickListener {
    void onItemClick(View view, int position);
}
