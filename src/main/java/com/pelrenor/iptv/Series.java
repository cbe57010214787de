/*
 * Reads one series from a JSON entry of the panel's answer, keeping the fields MainActivity hands
 * to the series detail screen.
 */
package com.pelrenor.iptv;

import org.json.JSONObject;

/**
 * One entry of the panel's get_series answer.
 */
public class Series {

    private int seriesId;
    private String name, coverImage, plot, genre;

    public Series(JSONObject json) {
        // optInt gives 0 when series_id is missing or not numeric, so such entries all share id 0.
        seriesId = json.optInt("series_id");
        name = json.optString("name");
        coverImage = json.optString("cover");
        plot = json.optString("plot");
        genre = json.optString("genre");
    }

    public int getSeriesId() {
        return seriesId;
    }

    public String getName() {
        return name;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public String getPlot() {
        return plot;
    }

    public String getGenre() {
        return genre;
    }
}
