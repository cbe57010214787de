/*
 * Stores remote configuration values in the default shared preferences and supplies fixed
 * endpoints for the rest of the app. The JSON constructor copies seven fields into preferences
 * under short keys. The getters shown return constants and never read those stored values.
 */
package com.pelrenor.iptv;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {


    private SharedPreferences sharedPreferences;

    AppConfig(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Every getString runs before apply, so a missing key throws JSONException mid-chain and
     * nothing from this object is written.
     */
    AppConfig(JSONObject jsonObject, Context context) throws JSONException {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit()
                .putString("mainUrl", jsonObject.getString("MainURL"))
                .putString("userAgent", jsonObject.getString("UserAgent"))
                .putString("version", jsonObject.getString("Version"))
                .putString("message", jsonObject.getString("Message"))
                .putString("updateUrl", jsonObject.getString("UrlUpdate"))
                .putString("facebook", jsonObject.getString("Facebook"))
                .putString("btnName", jsonObject.getString("BtName"))
                .apply();
    }


    /**
     * Decodes a fixed Base64 constant with the platform default charset; it ignores the mainUrl
     * value saved by the JSON constructor. The result ends with "/", so callers can append a path.
     */
    String getMainUrl() {
        byte[] data = Base64.decode("aHR0cDovL21hZ290dC5uZXQ6ODA=", Base64.DEFAULT);
        String mainUrl = new String(data);
        return mainUrl.endsWith("/") ? mainUrl : mainUrl + "/";
    }


    public String getRequestPath() {
        return "http://requests.example/app/request.php";
    }


    String getFbPath() {
        return "https://www.facebook.com/groups/ExampleGroup/";
    }


}
