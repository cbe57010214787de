/*
 * Callback interface with a single method that takes no arguments.
 */
package com.pelrenor.iptv;

public interface OnEpgExpiredListener {
    void onEpgExpire();
}
