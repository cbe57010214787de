/*
 * Callback interface for handing a selected movie, held as a Channel, to a listener.
 */
package com.pelrenor.iptv;

public interface OnMovieSelectedListener {
    void onMovieSelected(Channel channel);
}
