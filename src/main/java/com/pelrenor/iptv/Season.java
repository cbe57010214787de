/*
 * Holds one season of a series, built from a JSON object whose keys, such as "air_date",
 * "season_number" and "cover_big", map onto read-only fields. Every field uses an opt getter, so a
 * missing key yields an empty string or 0 instead of an exception.
 */
package com.pelrenor.iptv;

import org.json.JSONException;
import org.json.JSONObject;

public class Season {
    private String airDate;
    private int episodeCount;
    private int seasonId;
    private String name;
    private String overview;
    private int seasonNumber;
    private String cover;
    private String coverBig;

    public Season(JSONObject jsonObject) throws JSONException {
        airDate = jsonObject.optString("air_date");
        // optInt also accepts a number sent as a string, so "12" gives 12; a value it cannot
        // convert becomes 0.
        episodeCount = jsonObject.optInt("episode_count");
        seasonId = jsonObject.optInt("id");
        name = jsonObject.optString("name");
        overview = jsonObject.optString("overview");
        seasonNumber = jsonObject.optInt("season_number");
        cover = jsonObject.optString("cover");
        coverBig = jsonObject.optString("cover_big");
    }

    public String getAirDate() {
        return airDate;
    }

    public int getEpisodeCount() {
        return episodeCount;
    }

    public int getSeasonId() {
        return seasonId;
    }

    public String getName() {
        return name;
    }

    public String getOverview() {
        return overview;
    }

    public int getSeasonNumber() {
        return seasonNumber;
    }

    public String getCover() {
        return cover;
    }

    public String getCoverBig() {
        return coverBig;
    }
}
