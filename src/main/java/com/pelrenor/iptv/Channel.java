/*
 * Serializable model of one stream. It is filled from a server JSON entry or field by field, and
 * can build its own playback URL from the global server and user info. The live value chooses
 * between the live URL form and the movie URL form.
 */
package com.pelrenor.iptv;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Channel implements Serializable {

    private String name;
    private int streamId;
    private String streamIcon;
    private int categoryId;
    private String categoryName;
    private int live;
    private int num;
    private String containerExtension;

    private int tvArchive;
    private int tvArchiveDuration;

    /**
     * Holds the result of the most recent getStreamLink call, which rebuilds it on every call.
     */
    private String streamLink;


    /**
     * Leaves every field at its default: strings are null and ints are 0.
     */
    public Channel() {

    }

    public Channel(String name, int num, int streamId, String streamIcon, int categoryId, String categoryName, int live, int tvArchive, int tvArchiveDuration) {
        this.name = name;
        this.num = num;
        this.streamId = streamId;
        this.streamIcon = streamIcon;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.live = live;
        this.tvArchive = tvArchive;
        this.tvArchiveDuration = tvArchiveDuration;
    }

    /**
     * Every key is required, and a missing key or a non-numeric int value throws JSONException. A
     * category_id text that is not a number makes parseInt throw NumberFormatException.
     */
    public Channel(JSONObject jsonObject) throws JSONException {
        this.live = jsonObject.getInt("live");
        this.name = jsonObject.getString("name");
        this.streamId = jsonObject.getInt("stream_id");
        this.num = jsonObject.getInt("num");
        this.streamIcon = jsonObject.getString("stream_icon");
        String catId= jsonObject.getString("category_id");
        // Fallback id for channels without a category
        if (catId == null  ||  catId.equals("null") || catId.isEmpty()){
            this.categoryId=999999;
        }
        else {
            this.categoryId =Integer.parseInt(catId);
        }
        String catName= jsonObject.getString("category_name");
        // A null, "null" or empty category name becomes "No Category".
        if (catName == null  ||  catName.equals("null") || catName.isEmpty()){
            this.categoryName="No Category";
        }
        else {
            this.categoryName =catName;
        }


        this.containerExtension = jsonObject.getString("container_extension");
        this.tvArchive = jsonObject.getInt("tv_archive");
        this.tvArchiveDuration = jsonObject.getInt("tv_archive_duration");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStreamId() {
        return streamId;
    }

    public String getStreamIcon() {
        return streamIcon;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }


    public int getLive() {
        return live;
    }

    public int getNum() {
        return num;
    }

    public int getTvArchive() {
        return tvArchive;
    }

    public int getTvArchiveDuration() {
        return tvArchiveDuration;
    }

    public String getStreamLink(Context context) {
        String serverUrl = TheApp.globalServerInfo.getUrl();
        String urlPrefix;
        if (TheApp.globalServerInfo.getServerProtocol().equals("https")) {
            urlPrefix = "https://";
        } else {
            urlPrefix = "http://";
        }
        String serverPort;
        if (TheApp.globalServerInfo.getServerProtocol().equals("https")) {
            serverPort = TheApp.globalServerInfo.getHttpsPort();
        } else {
            serverPort = TheApp.globalServerInfo.getPort();
        }

        String userName = TheApp.globalUserInfo.getUsername();
        String password = TheApp.globalUserInfo.getPassword();

        // Falls back to the "ts" format when no stream format preference has been saved.
        String streamFormat = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.key_default_stream_format), "ts");
        // Live streams use the chosen format, movies their own container
        this.streamLink = live == 1 ?
                urlPrefix + serverUrl + ":" + serverPort + "/live/" + userName + "/" + password + "/" + streamId + "." + streamFormat :
                urlPrefix + serverUrl + ":" + serverPort + "/movie/" + userName + "/" + password + "/" + streamId + "." + containerExtension;
        // For example, a live channel with stream id 42 and format ts gets a path ending in
        // /live/user/password/42.ts. Any live value other than 1 takes the /movie/ form with
        // containerExtension instead.
        return streamLink;
    }

}
