/*
 * Static helpers for an IPTV client: they gate the settings screen behind a stored password,
 * rebuild the shared live, movie and category lists in TheApp from a JSON string cached in
 * preferences, fill the shared series list from a JSON array, size grid layouts and toggle
 * favourites. getAllChannelListFromCache either hands back the existing TheApp.globalChannelList
 * or starts TabSetupTask. That task clears the shared lists in onPreExecute, parses and sorts in
 * doInBackground, and delivers the channel list to the callback in onPostExecute on the UI thread.
 * SeriesTabSetupTask follows the same clear, parse, notify order for TheApp.globalSeriesList. The
 * shared lists are filled from the background thread with no synchronization in this code.
 */
package com.pelrenor.iptv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Utils {

    interface SeriesParsingCallback {
        void parsingDone(ArrayList<Series> series);
    }
    /**
     * Receives the channel list from getAllChannelListFromCache, either synchronously or from
     * TabSetupTask.onPostExecute on the UI thread.
     */
    interface ChannelsParsingCallback {
        void parsingDone(List<Channel> channels);
    }

    /**
     * Starts SettingsActivity for a result with requestCode, so the result comes back to the
     * activity's onActivityResult. It opens at once when the lock preference is false, which is
     * its default. Otherwise it opens only after the dialog's password matches the stored one, or
     * the default_password resource when none is stored.
     */
    static void openSettings(final Activity activity, final int requestCode) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        if (!sharedPreferences.getBoolean(activity.getString(R.string.key_lock_settings), false)) {   // Not locked
            activity.startActivityForResult(new Intent(activity, SettingsActivity.class), requestCode);
        } else {    // locked
            // A failure to build or show the dialog is printed and swallowed, so settings simply
            // do not open.
            try {
                new AlertDialog.Builder(activity)
                        .setTitle("Authentication Required")
                        .setMessage("Enter password to access settings")
                        .setView(R.layout.input_alert_layout)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The EditText belongs to input_alert_layout inflated into the
                                // dialog, so the lookup goes through the dialog rather than the
                                // activity.
                                EditText editText= ((Dialog) dialog).findViewById(R.id.edittext_1);
                                // Trimming makes whitespace-only input count as empty, and
                                // surrounding spaces never take part in the match.
                                String inputPassword = editText.getText().toString().trim();

                                if (inputPassword.isEmpty()) {
                                    Toast.makeText(activity, R.string.no_password_entered, Toast.LENGTH_SHORT).show();
                                } else {    // Not empty
                                    // The comparison is exact and case-sensitive.
                                    if (inputPassword.equals(sharedPreferences.getString(activity.getString(R.string.key_password),
                                            activity.getString(R.string.default_password)))) {
                                        Intent settingsIntent = new Intent(activity, SettingsActivity.class);
                                        activity.startActivityForResult(settingsIntent, requestCode);
                                    } else {    // Invalid password
                                        Toast.makeText(activity, R.string.invalid_password, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        })
                        .setNegativeButton("CANCEL", null)
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When fetchFreshList is false and a list exists, the callback runs before this method
     * returns, even if that list is empty. Otherwise it runs later, after the task finishes.
     */
    static void getAllChannelListFromCache(final Context context, boolean fetchFreshList,
                                           final ChannelsParsingCallback callback) {
        if (fetchFreshList == false && TheApp.globalChannelList != null) {
            Log.i("mytag", "returning old list");
            callback.parsingDone(TheApp.globalChannelList);
        } else {
            Log.i("mytag", "get new list from json");
            // execute hands the context to doInBackground as contextArray[0].
            new TabSetupTask(callback).execute(context);
        }
    }

    /**
     * Rebuilds the live and movie lists and their categories from the "dataCache" preference
     * string.
     */
    private static class TabSetupTask extends AsyncTask<Context, Void, Void> {
        private ChannelsParsingCallback callback;

        private TabSetupTask(ChannelsParsingCallback callback) {
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing runs before parsing. If parsing fails, the lists stay empty or partly
            // filled, and the callback still receives globalChannelList.
            TheApp.globalCategoryList.clear();
            TheApp.globalCategoryFullList.clear();
            TheApp.globalChannelList.clear();
            TheApp.globalMovieCategoryList.clear();
            TheApp.globalMovieCategoryFullList.clear();
            TheApp.globalMovieList.clear();
        }

        @Override
        protected Void doInBackground(Context... contextArray) {
            try {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(contextArray[0]);
                // A missing cache yields "", and new JSONObject then throws. The exception is
                // caught below, so no channels are produced.
                String dataJson = sharedPreferences.getString("dataCache", "");
                
                JSONObject jsonObject = new JSONObject(dataJson);
                JSONObject userInfo = jsonObject.getJSONObject("user_info");
                JSONObject serverInfo = jsonObject.getJSONObject("server_info");

                TheApp.globalUserInfo = new UserInfo(userInfo);
                // The username tag is sent before the channels are parsed, so a later parse
                // failure does not undo it.
                OneSignal.sendTag("user_id", TheApp.globalUserInfo.getUsername());
                TheApp.globalServerInfo = new ServerInfo(serverInfo);

                // available_channels is read either as an object whose values are channel objects
                // or as an array of them. Anything that is not a JSONObject takes the array
                // branch.
                Object availableChannels = jsonObject.get("available_channels");
                // Locked category ids are stored as strings, so ids are compared as "" +
                // categoryId. For example, category 12 is blocked when the set contains "12".
                Set<String> blockedLiveCategoryIds = sharedPreferences.getStringSet(
                        contextArray[0].getString(R.string.key_category_lock), new HashSet<String>());
                Set<String> blockedVodCategoryIds = sharedPreferences.getStringSet(
                        contextArray[0].getString(R.string.key_vod_category_lock), new HashSet<String>());

                if (availableChannels instanceof JSONObject) {
                    JSONObject availableChannelsObject = (JSONObject) availableChannels;
                    Iterator<String> keys = availableChannelsObject.keys();

                    int lastCategoryId = 0;
                    int lastMovieCategoryId = 0;

                    while (keys.hasNext()) {
                        JSONObject channelJsonObject = availableChannelsObject.getJSONObject(keys.next());
                        Channel channel = new Channel(channelJsonObject);

                        int categoryId = channel.getCategoryId();

                        // Any live value other than 1 sends the item to the movie lists.
                        if (channel.getLive() == 1) {     // Live
                            if (!blockedLiveCategoryIds.contains("" + categoryId)) {
                                TheApp.globalChannelList.add(channel);
                            }
                            // lastCategoryId holds the last live category seen, so a run of
                            // channels in one category skips the linear isCategoryAdded scan. It
                            // starts at 0, so category 0 is never registered as a category, though
                            // its channels are still added.
                            if (categoryId != lastCategoryId) {
                                // isCategoryAdded also scans the full list, which keeps blocked
                                // categories, so one that shows up again after another category is
                                // not added a second time.
                                if (!isCategoryAdded(categoryId)) {
                                    if (!blockedLiveCategoryIds.contains("" + categoryId)) {
                                        TheApp.globalCategoryList.add(new Category(categoryId, channel.getCategoryName(), 0));
                                    }
                                    TheApp.globalCategoryFullList.add(new Category(categoryId, channel.getCategoryName(), 0));
                                }
                                lastCategoryId = categoryId;
                            }
                        } else {    // Movie
                            // Mirrors the live branch, using the VOD lock set and the movie lists.
                            if (!blockedVodCategoryIds.contains("" + categoryId)) {
                                TheApp.globalMovieList.add(channel);
                            }
                            // Same shortcut as the live branch, so category 0 is never registered
                            // here either. Unlike isCategoryAdded, there is no -1 exclusion, so -1
                            // can become a movie category.
                            if (categoryId != lastMovieCategoryId) {
                                if (!isMovieCategoryAdded(categoryId)) {
                                    if (!blockedVodCategoryIds.contains("" + categoryId)) {
                                        TheApp.globalMovieCategoryList.add(new Category(categoryId, channel.getCategoryName(), 0));
                                    }
                                    TheApp.globalMovieCategoryFullList.add(new Category(categoryId, channel.getCategoryName(), 0));
                                }
                                lastMovieCategoryId = categoryId;
                            }
                        }
                    }
                } else {    // JSONArray
                    JSONArray availableChannelsArray = (JSONArray) availableChannels;
                    int lastCategoryId = 0;
                    int lastMovieCategoryId = 0;

                    for (int i = 0; i < availableChannelsArray.length(); i++) {
                        JSONObject channelJsonObject = availableChannelsArray.getJSONObject(i);
                        Channel channel = new Channel(channelJsonObject);
                        int categoryId = channel.getCategoryId();
                        

                        // Live items are dropped by the live lock set and movies by the VOD one.
                        // Unlike the object branch, blocked categories are not kept in any full
                        // list.
                        if (!(channel.getLive() == 1 ? blockedLiveCategoryIds : blockedVodCategoryIds)
                                .contains("" + categoryId)) {
                            if (channel.getLive() == 1) {     // Live
                                // In this branch the full lists stay empty after onPreExecute, so
                                // the duplicate check sees only unblocked categories already
                                // added.
                                if (categoryId != lastCategoryId) {
                                    if (!isCategoryAdded(categoryId)) {
                                        TheApp.globalCategoryList.add(new Category(categoryId, channel.getCategoryName(), 0));
                                    }
                                    lastCategoryId = categoryId;
                                }
                                TheApp.globalChannelList.add(channel);
                            } else {    // Movie
                                if (categoryId != lastMovieCategoryId) {
                                    if (!isMovieCategoryAdded(categoryId)) {
                                        TheApp.globalMovieCategoryList.add(new Category(categoryId, channel.getCategoryName(), 0));
                                    }
                                    lastMovieCategoryId = categoryId;
                                }
                                TheApp.globalMovieList.add(channel);
                            }
                        }
                    }
                }

                // sort categories by their respective priorities
                for (int i = 0; i < TheApp.globalCategoryList.size(); i++) {
                    // Each category takes the priority stored under "cat:<id>", or by default its
                    // 1-based position in discovery order. For example, the third category found,
                    // id 7, gets 3 unless "cat:7" is stored. If "cat:7" holds 1, it sorts ahead of
                    // the category that defaulted to 2.
                    Category cat = TheApp.globalCategoryList.get(i);
                    String key = "cat:" + cat.getCategoryId();
                    cat.setCatPriority(sharedPreferences.getInt(key, (i+1)));
                }

                Collections.sort(TheApp.globalCategoryList, new Comparator<Category>() {
                    @Override
                    public int compare(Category o1, Category o2) {
                        // Ascending, so a lower number comes first. Collections.sort is stable, so
                        // equal priorities keep discovery order.
                        return o1.getCatPriority() - o2.getCatPriority();
                    }
                });

                for (int i = 0; i < TheApp.globalMovieCategoryList.size(); i++) {
                    Category cat = TheApp.globalMovieCategoryList.get(i);
                    // The "vod:" prefix keeps a movie category's priority apart from a live
                    // category with the same id.
                    String key = "vod:" + cat.getCategoryId();
                    cat.setCatPriority(sharedPreferences.getInt(key, (i+1)));
                }

                Collections.sort(TheApp.globalMovieCategoryList, new Comparator<Category>() {
                    @Override
                    public int compare(Category o1, Category o2) {
                        return o1.getCatPriority() - o2.getCatPriority();
                    }
                });
            } catch (JSONException e) {
                // A JSON error stops parsing where it happened. Items already added remain, and
                // the priority sort is skipped, leaving categories in discovery order.
                e.printStackTrace();
            }

            return null;
        }

        private boolean isCategoryAdded(int categoryId) {
            // Id -1 counts as already added, so it never becomes a live category, though its
            // channels are still added.
            if (categoryId == -1) {
                return true;
            }
            
            // Checks both lists. The full list holds blocked and unblocked categories in the
            // object branch, and the filtered list covers the array branch, where the full list
            // stays empty.
            return containsCategory(TheApp.globalCategoryFullList, categoryId)
                    || containsCategory(TheApp.globalCategoryList, categoryId);
        }

        private boolean isMovieCategoryAdded(int categoryId) {
            return containsCategory(TheApp.globalMovieCategoryFullList, categoryId)
                    || containsCategory(TheApp.globalMovieCategoryList, categoryId);
        }

        /**
         * Linear scan by id. It runs once per category change in the stream, not once per channel.
         */
        private boolean containsCategory(List<Category> categories, int categoryId) {
            for (int i = 0; i < categories.size(); i++) {
                if (categories.get(i).getCategoryId() == categoryId) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs on the UI thread with the same shared list object the task filled.
            callback.parsingDone(TheApp.globalChannelList);
        }
    }

    /**
     * Replaces the contents of TheApp.globalSeriesList with Series built from the given array,
     * then notifies the listener on the UI thread.
     */
    static class SeriesTabSetupTask extends AsyncTask<Void, Void, Void> {
        private JSONArray jsonArray;
        private OnParsingDoneListener parsingDoneListener;

        SeriesTabSetupTask(JSONArray jsonArray, OnParsingDoneListener parsingDoneListener) {
            this.jsonArray = jsonArray;
            this.parsingDoneListener = parsingDoneListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list is created on the first run. Later runs clear it in place, so code holding
            // the reference sees the new contents.
            if (TheApp.globalSeriesList == null) {
                TheApp.globalSeriesList = new ArrayList<>();
            } else {
                TheApp.globalSeriesList.clear();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A malformed entry is skipped, and the entries after it are still read.
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    TheApp.globalSeriesList.add(new Series(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Called even when every entry failed to parse and the list is empty.
            parsingDoneListener.onParsingDone();
        }
    }

    /**
     * Strips leading characters that are neither a letter, a digit nor '(', and trailing ones that
     * are neither a letter, a digit nor ')'. For example, "** News (HD) |" gives start 3 at 'N'.
     * The end drops '|' and ' ' and stops at ')', giving "News (HD)".
     */
    public static String trim(String s) {
        int start = 0;
        int length = s.length();
        
        while (start < length && (Character.isLetterOrDigit(s.charAt(start)) == false && s.charAt(start) != '(')) {
            start++;
        }
        while (start < length && (Character.isLetterOrDigit(s.charAt(length - 1)) == false && s.charAt(length - 1) != ')')) {
            length--;
        }
        
        if (start >= length) {
            // When every character would be stripped, as with "---", the input is returned
            // unchanged rather than as an empty string.
            return s;
        } else if (start > 0 || length < s.length()) {
            return s.substring(start, length);
        } else {
            return s;
        }
    }
    
    /**
     * The width in dp is divided by a 120 dp column and truncated. For example, 1080 px at density
     * 3.0 is 360 dp, which gives 3 columns.
     */
    public static int calculateNoOfColumns(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        float columnWidthDp = 120;
        return (int) (dpWidth / columnWidthDp);
    }

    /**
     * Lays a section page out in calculateNoOfColumns columns in grid mode, one item per row in
     * list mode.
     */
    public static RecyclerView.LayoutManager createLayoutManager(Context context, boolean isGrid) {
        return isGrid ? new GridLayoutManager(context, calculateNoOfColumns(context)) : new LinearLayoutManager(context);
    }


    /**
     * After a Yes in the confirmation dialog, adds or removes videoId in the string set stored
     * under favouritesPrefKey. The adapter is then refreshed so it can redraw its favourite
     * markers.
     */
    static void addRemoveFavourites(final Context context, final int videoId, final String videoName, final int favouritesPrefKey, final RecyclerView.Adapter adapter) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The stored set is copied into a new HashSet before it is changed and written back, so
        // the instance returned by getStringSet is never edited in place.
        final Set<String> favouriteChannels = new HashSet(sharedPreferences.getStringSet(context.getString(favouritesPrefKey), new HashSet<String>()));
        // Add or remove is decided once, when the dialog is built. A Yes writes back this copy,
        // which replaces any change made to the stored set in the meantime.
        boolean removeFromFav = favouriteChannels.contains("" + videoId);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (removeFromFav) {
            builder.setTitle("Remove From Favourites")
                    .setMessage("Do you want to remove " + videoName + " from your favourites?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            favouriteChannels.remove("" + videoId);
                            // apply updates the in-memory preferences at once and writes to disk
                            // in the background, so the adapter refresh on the next line already
                            // reads the new set.
                            sharedPreferences.edit().putStringSet(context.getString(favouritesPrefKey), favouriteChannels).apply();
                            adapter.notifyDataSetChanged();
                            Toast.makeText(context, "Successfully removed from favourites", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        } else {    // Add to favourite list
            builder.setTitle("Add To Favourites")
                    .setMessage("Do you want to add " + videoName + " to you favourites?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Adding an id the set already holds changes nothing, since it is a
                            // set.
                            favouriteChannels.add("" + videoId);
                            sharedPreferences.edit().putStringSet(context.getString(favouritesPrefKey), favouriteChannels).apply();
                            adapter.notifyDataSetChanged();
                            Toast.makeText(context, "Successfully added to favourites", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        }
    }

}
