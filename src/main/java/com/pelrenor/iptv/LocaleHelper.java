/*
 * Sets a language code as the JVM's default locale and writes it into the context's resource
 * configuration. Strings that resources of that context load afterwards then resolve in that
 * language.
 */
package com.pelrenor.iptv;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies a language to the given context's resources.
 */
class LocaleHelper {

    static void setLocale(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
