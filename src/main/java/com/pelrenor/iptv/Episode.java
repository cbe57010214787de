/*
 * Holds one series episode parsed from a JSON object, with details from its nested info object,
 * and builds the playback link from the global server and user settings.
 */
package com.pelrenor.iptv;

import org.json.JSONObject;

public class Episode {

    private int id, seasonId, episodeCount;
    private String title, containerExtension, streamLink, streamIcon, plot, releaseDate, genre;

    public Episode(JSONObject json) {
        // The opt getters never throw: a missing number becomes 0 and a missing string an empty
        // string.
        id = json.optInt("id");
        title = json.optString("title");
        containerExtension = json.optString("container_extension");
        seasonId = json.optInt("season");
        episodeCount = json.optInt("episode_count");

        JSONObject tmpJson = json.optJSONObject("info");
        // Without info, the icon, plot, release date and genre stay null.
        if (tmpJson != null) {
            streamIcon = tmpJson.optString("movie_image");
            plot = tmpJson.optString("plot");
            releaseDate = tmpJson.optString("releasedate");
            genre = tmpJson.optString("genre");
        }
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContainerExtension() {
        return containerExtension;
    }

    public int getSeasonId() {
        return seasonId;
    }

    public int getEpisodeCount() {
        return episodeCount;
    }

    public String getStreamLink() {
        // Built on the first call and kept; for id 42 and extension mkv it ends in
        // /series/<username>/<password>/42.mkv. Later changes to the global settings are not
        // picked up.
        if (streamLink == null || streamLink.isEmpty()) {
            streamLink = "http://" + TheApp.globalServerInfo.getUrl() + ":" + TheApp.globalServerInfo.getPort() + "/series/"
                    + TheApp.globalUserInfo.getUsername() + "/" + TheApp.globalUserInfo.getPassword() + "/" + id + "." + containerExtension;
        }
        return streamLink;
    }

    public String getStreamIcon() {
        return streamIcon;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public String getPlot() {
        return plot;
    }

    public String getGenre() {
        return genre;
    }
}
