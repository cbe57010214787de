/*
 * Callback interface for handing a Channel chosen for catch-up to a listener.
 */
package com.pelrenor.iptv;

public interface OnCatchupSelectedListener {
    void onCatchupSelected(Channel channel);
}
