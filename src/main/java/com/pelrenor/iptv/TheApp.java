/*
 * Holds app-wide state in static fields: the channel, movie, series and category lists, user and
 * server info, unlocked category ids and one Volley queue. These fields stay null until other code
 * assigns them. At start-up and on each configuration change it calls LocaleManager.setLocale, and
 * start-up also initialises OneSignal notifications.
 */
package com.pelrenor.iptv;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.app.AppCompatDelegate;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.onesignal.OneSignal;

import java.util.List;

public class TheApp extends Application {

    public static List<Channel> globalMovieList;

    public static RequestQueue globalRequestQueue;

    public static List<Category> globalMovieCategoryList;

    public static List<Category> globalMovieCategoryFullList;

    public static List<Series> globalSeriesList;

    public static List<Channel> globalChannelList;

    public static List<Category> globalCategoryList;

    public static List<Category> globalCategoryFullList;

    public static UserInfo globalUserInfo;

    public static ServerInfo globalServerInfo;


    public static List<Integer> globalUnlockedCategoryIdsList;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocaleManager.setLocale(this);

        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
    }

    /**
     * Creates the queue once, on the first call, then clears its cache on every call, so responses
     * cached before the call are dropped.
     */
    public static RequestQueue getVolleyQueue(Context context) {
        if (globalRequestQueue == null) {
            globalRequestQueue = Volley.newRequestQueue(context);
        }

        globalRequestQueue.getCache().clear();

        return globalRequestQueue;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleManager.setLocale(this);
    }
}
