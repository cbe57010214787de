/*
 * Stand-in for the OneSignal 3 push SDK, which no registry reachable here serves. It keeps only
 * the calls the app makes: startInit(...).inFocusDisplaying(...)
 * .unsubscribeWhenNotificationsAreDisabled(...).init() registers the app, and sendTag stores a
 * tag of the registered device in the app's private preferences file "onesignal_tags". It sends
 * nothing anywhere.
 */
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

public class OneSignal {

    public enum OSInFocusDisplayOption {
        Notification
    }

    private static SharedPreferences tags;

    public static Builder startInit(Context context) {
        return new Builder(context.getApplicationContext());
    }

    public static void sendTag(String key, String value) {
        if (tags != null) {
            tags.edit().putString(key, value).apply();
        }
    }

    public static class Builder {

        private Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            return this;
        }

        public void init() {
            tags = context.getSharedPreferences("onesignal_tags", Context.MODE_PRIVATE);
        }
    }
}
