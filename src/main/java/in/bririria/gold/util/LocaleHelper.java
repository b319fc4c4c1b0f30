package in.bririria.gold.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Keeps the app language ("en" or "hi") in the default shared preferences and applies it to
 * contexts. Activities wrap their base context with onAttach in attachBaseContext, so their
 * resources resolve in the saved language.
 */
public class LocaleHelper {

    /**
     * Same name as the user's languagePreference on the server. Removing it (flush) makes
     * isLanguageSet false, so the language screen shows again on the next start.
     */
    private static final String SELECTED_LANGUAGE = "languagePreference";
    private static final String DEFAULT_LANGUAGE = "en";

    /**
     * Returns a context whose configuration carries the saved language's locale ("en" when none
     * is saved). It also makes that locale the JVM default, which is all a caller that ignores the
     * return value gets.
     */
    public static Context onAttach(Context context) {
        String language = getLanguage(context);
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        return context.createConfigurationContext(configuration);
    }

    public static boolean isLanguageSet(Context context) {
        return getPreferences(context).contains(SELECTED_LANGUAGE);
    }

    /**
     * Saves the language; activities created afterwards pick it up in attachBaseContext.
     */
    public static void persist(Context context, String language) {
        getPreferences(context).edit().putString(SELECTED_LANGUAGE, language).apply();
    }

    /**
     * Forgets the saved language (on logout).
     */
    public static void flush(Context context) {
        getPreferences(context).edit().remove(SELECTED_LANGUAGE).apply();
    }

    private static String getLanguage(Context context) {
        String language = getPreferences(context).getString(SELECTED_LANGUAGE, DEFAULT_LANGUAGE);
        if (language == null || language.isEmpty()) {
            return DEFAULT_LANGUAGE;
        }
        return language;
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
