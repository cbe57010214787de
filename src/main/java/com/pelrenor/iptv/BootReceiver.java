/*
 * Starts the app's launcher activity when a broadcast arrives, but only if the user turned on the
 * auto-start preference, which defaults to off.
 */
package com.pelrenor.iptv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean autoStart = sharedPreferences.getBoolean(context.getString(R.string.key_auto_start), false);
            if (autoStart) {
                // Starting an activity from a receiver needs FLAG_ACTIVITY_NEW_TASK.
                // getLaunchIntentForPackage may return null, and the catch-all logs that or any
                // other failure instead of crashing the receiver.
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
