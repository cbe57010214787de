/*
 * Callback interface for handing a selected Channel to a listener.
 */
package com.pelrenor.iptv;

public interface OnChannelSelectedListener {
    void onChannelSelected(Channel channel);
}
