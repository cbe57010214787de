/*
 * Callback interface that is called once parsing has finished.
 */
package com.pelrenor.iptv;

public interface OnParsingDoneListener {
    void onParsingDone();
}
