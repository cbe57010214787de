package com.pelrenor.iptv;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Applies the language saved in the settings; with none saved the current one stays.
 */
class LocaleManager {

    static void setLocale(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.key_default_language), Locale.getDefault().getLanguage());
        LocaleHelper.setLocale(context, language);
    }
}
