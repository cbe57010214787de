/*
 * Callback interface for handing a selected Series to a listener.
 */
package com.pelrenor.iptv;

public interface OnSeriesSelectedListener {
    void onSeriesSelected(Series series);
}
