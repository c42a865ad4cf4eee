package de.dorrovia.dailypower.localization;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import de.dorrovia.dailypower.storage.SharedPreferencesManager;

import java.util.Locale;

/**
 * The app speaks the language of the chosen Bible translation: German for a German translation,
 * English for every other one.
 */
public class LocaleManager {

    private static final String LANGUAGE_GERMAN = "de";
    private static final String LANGUAGE_ENGLISH = "en";

    private final Context context;

    public LocaleManager(Context context) {
        this.context = context;
    }

    /**
     * Applies the language to the given context and to the application, so strings loaded later
     * through either use it. Views inflated before this call keep their texts, so activities call
     * it before setContentView.
     */
    public void setNewLocale() {
        Locale locale = new Locale(getLanguage());
        Locale.setDefault(locale);

        updateResources(context.getResources(), locale);
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != null && applicationContext.getResources() != context.getResources()) {
            updateResources(applicationContext.getResources(), locale);
        }
    }

    private String getLanguage() {
        SharedPreferencesManager prefs = new SharedPreferencesManager(context);
        return prefs.isTranslationGermanLanguage() ? LANGUAGE_GERMAN : LANGUAGE_ENGLISH;
    }

    private void updateResources(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        // Deprecated, but changes the resources in place without recreating the activity.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
