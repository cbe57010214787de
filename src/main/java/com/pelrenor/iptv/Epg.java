/*
 * Builds one programme from a JSON guide entry by decoding its Base64 title and description and
 * keeping its start text and second-based timestamps. The player overlay uses those timestamps to
 * display times and to schedule the end of the programme.
 */
package com.pelrenor.iptv;

import android.util.Base64;

import org.json.JSONObject;

/**
 * One programme of the panel's epg_listings. The panel sends title and description
 * Base64-encoded; timestamps are in seconds.
 */
public class Epg {

    private String title, description, start;
    private long startTimestamp, stopTimestamp;

    public Epg(JSONObject json) {
        title = decode(json.optString("title"));
        description = decode(json.optString("description"));
        start = json.optString("start");
        // optLong yields 0 for a missing or non-numeric timestamp, so such a programme appears to
        // start at the epoch.
        startTimestamp = json.optLong("start_timestamp");
        stopTimestamp = json.optLong("stop_timestamp");
    }

    /**
     * Any exception from decoding returns the text unchanged, so a field the Base64 decoder
     * rejects is shown as the panel sent it.
     */
    private static String decode(String text) {
        try {
            return new String(Base64.decode(text, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getStart() {
        return start;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public long getStopTimestamp() {
        return stopTimestamp;
    }
}
