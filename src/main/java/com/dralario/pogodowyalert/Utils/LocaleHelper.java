package com.dralario.pogodowyalert.Utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Stores the chosen language (SELECTED_LANGUAGE) in the app's preferences file and applies it to a
 * context's resources. Polish is the default.
 */
public class LocaleHelper {

    public static void setLocale(Context ctx, String language) {
        ctx.getSharedPreferences(Globalne.APPLICATION_ID, Context.MODE_PRIVATE).edit()
                .putString(Globalne.SELECTED_LANGUAGE, language).apply();

        Resources res = ctx.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(new Locale(language));
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static String getLanguage(Context ctx) {
        return ctx.getSharedPreferences(Globalne.APPLICATION_ID, Context.MODE_PRIVATE)
                .getString(Globalne.SELECTED_LANGUAGE, "pl");
    }
}
