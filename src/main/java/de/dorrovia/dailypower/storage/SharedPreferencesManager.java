/*
 * Reads and writes the app's persistent settings in four private SharedPreferences files, one per
 * Preferences constant: notification state, general settings with the saved user, a verse draft
 * waiting to be submitted, and widget colors. Each method that touches a key first calls setPrefs
 * to point the prefs field at its file, then reads or writes one or more keys. Writes use apply,
 * so they are queued and written to disk asynchronously. Because the field is reassigned on every
 * call, methods that call other accessors, such as displayVerseNotification and saveUser, rely on
 * each callee selecting its own file. Missing keys fall back to defaults taken from the device
 * language, resources or fixed values.
 */
package de.dorrovia.dailypower.storage;

import android.content.Context;
import android.content.SharedPreferences;

import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.appinfo.AppInfo;
import de.dorrovia.dailypower.dates.DateManager;
import de.dorrovia.dailypower.fragments.settings.ThemeSelectorDialog;
import de.dorrovia.dailypower.users.User;
import de.dorrovia.dailypower.utils.StringUtils;
import de.dorrovia.dailypower.verses.Verse;
import de.dorrovia.dailypower.widget.ConfigureWidget;

import java.util.Locale;

public class SharedPreferencesManager {

    /**
     * These are the translation codes used when none is stored: the first for devices whose
     * language is German, the second for all other devices.
     */
    private static final String DEFAULT_TRANSLATION_CODE = "de";
    private static final String DEFAULT_TRANSLATION_CODE_NON_DE = "basicenglish";

    /**
     * These key strings are the stored entry names. Renaming one leaves the values saved under the
     * old name unreachable.
     */
    private static final String API_KEY = "API_KEY";
    private static final String LAST_DISPLAYED_NOTIFICATION = "LAST_DISPLAYED_NOTIFICATION";
    private static final String LAST_CANCELLED_NOTIFICATION = "LAST_CANCELLED_NOTIFICATION";
    private static final String NOTIFICATION_ENABLED = "NOTIFICATION_ENABLED";
    private static final String NOTIFICATION_SHOWN_ON_BOOT = "NOTIFICATION_SHOWN_ON_BOOT";
    private static final String NOTIFICATION_ICON_HIDDEN = "NOTIFICATION_ICON_HIDDEN";
    private static final String LAST_APP_VERSION_CHECK = "LAST_APP_VERSION_CHECK";
    private static final String VERSE_FONT_SIZE = "VERSE_FONT_SIZE";
    private static final String SETTINGS_TRANSLATION = "TRANSLATION";
    private static final String SETTINGS_TRANSLATION_CODE = "TRANSLATION_CODE";
    private static final String DYNAMIC_COLORS = "DYNAMIC_COLORS";
    private static final String THEME_MODE = "THEME_MODE";
    private static final String USERNAME_ID = "USERNAME_ID";
    private static final String TOKEN_ID = "TOKEN_ID";
    private static final String ADMIN = "ADMIN";
    private static final String APP_VERSION = "APP_VERSION";
    private static final String USER_IS_SAVED = "USER_IS_SAVED";
    private static final String VERSE_TO_SUBMIT_CONTENT = "VERSE_TO_SUBMIT_CONTENT";
    private static final String VERSE_TO_SUBMIT_REFERENCE = "VERSE_TO_SUBMIT_REFERENCE";
    private static final String VERSE_TO_SUBMIT_TRANSLATION = "VERSE_TO_SUBMIT_TRANSLATION";
    private static final String VERSE_TO_SUBMIT_AUTHOR_ID = "VERSE_TO_SUBMIT_AUTHOR_ID";
    private static final String VERSE_TO_SUBMIT_AUTHOR = "VERSE_TO_SUBMIT_AUTHOR";
    private static final String VERSE_TO_SUBMIT_IS_STORED = "VERSE_TO_SUBMIT_IS_STORED";
    private static final String WIDGET_COLOR_MODE = "WIDGET_COLOR_MODE";
    private static final String COLOR_TOP_BACKGROUND = "COLOR_TOP_BACKGROUND";
    private static final String COLOR_BOTTOM_BACKGROUND = "COLOR_BOTTOM_BACKGROUND";
    private static final String COLOR_APP_NAME_AND_DATE = "COLOR_APP_NAME_AND_DATE";
    private static final String COLOR_CONTENT = "COLOR_CONTENT";
    private static final String COLOR_REFERENCE = "COLOR_REFERENCE";

    private final Context context;
    /**
     * Holds the file chosen by the most recent setPrefs call and is null before the first call, so
     * every method must select its file before it reads or writes.
     */
    private SharedPreferences prefs;

    public SharedPreferencesManager(Context context) {
        this.context = context;
    }

    /**
     * The enum constant's name is the file name, so PREFS_WIDGET opens the file "PREFS_WIDGET".
     * MODE_PRIVATE limits access to this app.
     */
    private void setPrefs(Preferences prefs) {
        this.prefs = context.getSharedPreferences(prefs.name(), Context.MODE_PRIVATE);
    }

    /**
     * Returns true when the stored date differs from today's, including when nothing is stored yet
     * (""). After setLastAppVersionCheck on the same day it returns false until DateManager
     * reports a new date.
     */
    public boolean shouldCheckForLatestVersion() {
        setPrefs(Preferences.PREFS_NOTIFICATION);

        final String lastAppVersionCheck = prefs.getString(LAST_APP_VERSION_CHECK, "");
        return !lastAppVersionCheck.equals(new DateManager().getTodaysDate());
    }

    public void setLastAppVersionCheck() {
        setPrefs(Preferences.PREFS_NOTIFICATION);
        prefs.edit().putString(LAST_APP_VERSION_CHECK, new DateManager().getTodaysDate()).apply();
    }

    public void enableNotification(boolean enable) {
        setPrefs(Preferences.PREFS_NOTIFICATION);
        prefs.edit().putBoolean(NOTIFICATION_ENABLED, enable).apply();
    }

    /**
     * Notifications count as enabled until the user turns them off; the boot setting below
     * defaults to true the same way.
     */
    public boolean isNotificationEnabled() {
        setPrefs(Preferences.PREFS_NOTIFICATION);
        return prefs.getBoolean(NOTIFICATION_ENABLED, true);
    }

    public void enableNotificationOnBoot(boolean enable) {
        setPrefs(Preferences.PREFS_NOTIFICATION);
        prefs.edit().putBoolean(NOTIFICATION_SHOWN_ON_BOOT, enable).apply();
    }

    public boolean isNotificationShownOnBoot() {
        setPrefs(Preferences.PREFS_NOTIFICATION);
        return prefs.getBoolean(NOTIFICATION_SHOWN_ON_BOOT, true);
    }

    public void hideNotificationIcon(boolean hide) {
        setPrefs(Preferences.PREFS_NOTIFICATION);
        prefs.edit().putBoolean(NOTIFICATION_ICON_HIDDEN, hide).apply();
    }

    public boolean isNotificationIconHidden() {
        setPrefs(Preferences.PREFS_NOTIFICATION);
        return prefs.getBoolean(NOTIFICATION_ICON_HIDDEN, false);
    }

    public void setVerseNotificationDate(String date) {
        setPrefs(Preferences.PREFS_NOTIFICATION);
        prefs.edit().putString(LAST_DISPLAYED_NOTIFICATION, date).apply();
    }

    public String getCurrentNotificationDate() {
        setPrefs(Preferences.PREFS_NOTIFICATION);
        return prefs.getString(LAST_DISPLAYED_NOTIFICATION, "");
    }

    /**
     * Copies the date of the last displayed notification into the cancelled key. For example, if
     * "X" was displayed and is then cancelled, displayVerseNotification("X") returns false, while
     * a later date returns true again.
     */
    public void setLastVerseNotificationCancelled() {
        setPrefs(Preferences.PREFS_NOTIFICATION);
        final String currentDate = prefs.getString(LAST_DISPLAYED_NOTIFICATION, "");
        prefs.edit().putString(LAST_CANCELLED_NOTIFICATION, currentDate).apply();
    }

    /**
     * Returns true only when the date differs from the last cancelled one and notifications are
     * enabled. The isNotificationEnabled call reselects the same notification file.
     */
    public boolean displayVerseNotification(String date) {
        setPrefs(Preferences.PREFS_NOTIFICATION);
        final String displayedNotification = prefs.getString(LAST_CANCELLED_NOTIFICATION, "");
        return !displayedNotification.equals(date) && isNotificationEnabled();
    }

    public void enableDynamicColors(boolean enable) {
        setPrefs(Preferences.PREFS_SETTINGS);
        prefs.edit().putBoolean(DYNAMIC_COLORS, enable).apply();
    }

    public boolean isDynamicColorsEnabled() {
        setPrefs(Preferences.PREFS_SETTINGS);
        return prefs.getBoolean(DYNAMIC_COLORS, false);
    }

    public void setThemeMode(int mode) {
        setPrefs(Preferences.PREFS_SETTINGS);
        prefs.edit().putInt(THEME_MODE, mode).apply();
    }

    public int getThemeMode() {
        setPrefs(Preferences.PREFS_SETTINGS);
        // When no theme mode has been saved, ThemeSelectorDialog supplies the default.
        return prefs.getInt(THEME_MODE, ThemeSelectorDialog.getDefaultSelectedTheme());
    }

    public void setFontSize(int fontSize) {
        setPrefs(Preferences.PREFS_SETTINGS);
        prefs.edit().putInt(VERSE_FONT_SIZE, fontSize).apply();
    }

    public int getFontSize() {
        setPrefs(Preferences.PREFS_SETTINGS);
        // The font size is 17 until setFontSize stores another value.
        return prefs.getInt(VERSE_FONT_SIZE, 17);
    }

    public void setTranslationName(String translationName) {
        setPrefs(Preferences.PREFS_SETTINGS);
        prefs.edit().putString(SETTINGS_TRANSLATION, translationName).apply();
    }

    /**
     * The code is written only by saveUser, from the user's translation. It is kept under its own
     * key, separate from the display name, so the two can differ.
     */
    private void setTranslationCode(String translation) {
        setPrefs(Preferences.PREFS_SETTINGS);
        prefs.edit().putString(SETTINGS_TRANSLATION_CODE, translation).apply();
    }

    public String getTranslationName() {
        setPrefs(Preferences.PREFS_SETTINGS);
        // The default display name follows the device language, matching the default code chosen
        // in getTranslationCode.
        final String defaultTranslationName = isDeviceLanguageGerman() ? context.getString(R.string.translation_german) : context.getString(R.string.translation_basic_english_bible);
        return prefs.getString(SETTINGS_TRANSLATION, defaultTranslationName);
    }

    public String getTranslationCode() {
        setPrefs(Preferences.PREFS_SETTINGS);
        final String defaultTranslationCode = isDeviceLanguageGerman() ? DEFAULT_TRANSLATION_CODE : DEFAULT_TRANSLATION_CODE_NON_DE;
        return prefs.getString(SETTINGS_TRANSLATION_CODE, defaultTranslationCode);
    }

    public boolean isTranslationDefaultGerman() {
        // True only when the code is exactly the German default, not for the other German
        // translations that isTranslationGermanLanguage also accepts.
        return getTranslationCode().equals(DEFAULT_TRANSLATION_CODE);
    }

    public boolean isTranslationGermanLanguage() {
        final StringUtils stringUtils = new StringUtils();
        final String translationCode = getTranslationCode();
        // Counts as German when the code equals the German default or when
        // StringUtils.containsIgnoreCase matches it against any of three German translation names
        // from resources.
        return translationCode.equals(DEFAULT_TRANSLATION_CODE) ||
                stringUtils.containsIgnoreCase(translationCode, context.getString(R.string.german_translation_elberfelder)) ||
                stringUtils.containsIgnoreCase(translationCode, context.getString(R.string.german_translation_luther)) ||
                stringUtils.containsIgnoreCase(translationCode, context.getString(R.string.german_translation_schlachter));
    }

    private boolean isDeviceLanguageGerman() {
        final Locale currentLocale = Locale.getDefault();
        final Locale germanLocale = new Locale("de");
        // Only the language part is compared, so de_DE, de_AT and de_CH all count as German. The
        // check uses the default locale at call time, so changing the device language changes the
        // defaults for keys that are still unset.
        return currentLocale.getLanguage().equals(germanLocale.getLanguage());
    }

    private void setUsername(String username) {
        setPrefs(Preferences.PREFS_SETTINGS);
        prefs.edit().putString(USERNAME_ID, username).apply();
    }

    public String getUsername() {
        setPrefs(Preferences.PREFS_SETTINGS);
        // Returns null when no user has been saved; getToken below behaves the same way.
        return prefs.getString(USERNAME_ID, null);
    }

    private void setToken(String token) {
        setPrefs(Preferences.PREFS_SETTINGS);
        prefs.edit().putString(TOKEN_ID, token).apply();
    }

    public String getToken() {
        setPrefs(Preferences.PREFS_SETTINGS);
        return prefs.getString(TOKEN_ID, null);
    }

    public void setAdmin(boolean admin) {
        setPrefs(Preferences.PREFS_SETTINGS);
        prefs.edit().putBoolean(ADMIN, admin).apply();
    }

    public boolean isAdmin() {
        setPrefs(Preferences.PREFS_SETTINGS);
        return prefs.getBoolean(ADMIN, false);
    }

    private void setUserIsSaved() {
        setPrefs(Preferences.PREFS_SETTINGS);
        prefs.edit().putBoolean(USER_IS_SAVED, true).apply();
    }

    private void setAppVersion(int appVersion) {
        setPrefs(Preferences.PREFS_SETTINGS);
        prefs.edit().putInt(APP_VERSION, appVersion).apply();
    }

    /**
     * Compares the installed version with the version stored by saveUser. With nothing stored the
     * saved value is 0, so any positive installed version counts as updated. For example,
     * installed 42 against stored 41 gives true, and against stored 42 gives false.
     */
    public boolean isAppUpdated(){
        setPrefs(Preferences.PREFS_SETTINGS);

        final int currentAppVersion = new AppInfo(context).getAppVersion();
        final int appVersion = prefs.getInt(APP_VERSION, 0);

        return currentAppVersion > appVersion;
    }

    public boolean isUserSaved() {
        setPrefs(Preferences.PREFS_SETTINGS);
        return prefs.getBoolean(USER_IS_SAVED, false);
    }

    /**
     * Each setter selects the settings file and applies its own edit, so the five values are
     * written in separate steps. The saved-user flag is set last.
     */
    public void saveUser(User user) {
        setPrefs(Preferences.PREFS_SETTINGS);
        setTranslationCode(user.getTranslation());
        setUsername(user.getUsername());
        setToken(user.getToken());
        setAppVersion(user.getAppVersion());
        setUserIsSaved();
    }

    public void setApiKey(String apiKey) {
        setPrefs(Preferences.PREFS_SETTINGS);
        prefs.edit().putString(API_KEY, apiKey).apply();
    }

    public String getApiKey() {
        setPrefs(Preferences.PREFS_SETTINGS);
        // Returns an empty string when no key has been stored.
        return prefs.getString(API_KEY, "");
    }

    /**
     * All fields go into one editor and one apply, so the draft and its stored flag are written
     * together.
     */
    public void storeVerseToSubmit(Verse verse) {
        setPrefs(Preferences.PREFS_SUBMIT_ITEM);

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(VERSE_TO_SUBMIT_CONTENT, verse.getContent());
        editor.putString(VERSE_TO_SUBMIT_REFERENCE, verse.getReference());
        editor.putString(VERSE_TO_SUBMIT_TRANSLATION, verse.getTranslation());
        editor.putString(VERSE_TO_SUBMIT_AUTHOR_ID, verse.getAuthorId());
        editor.putString(VERSE_TO_SUBMIT_AUTHOR, verse.getAuthor());
        editor.putBoolean(VERSE_TO_SUBMIT_IS_STORED, true);
        editor.apply();
    }

    /**
     * Writes empty strings instead of removing the keys. A later getVerseToSubmit therefore
     * returns a Verse with empty fields, the same as when no draft was ever stored.
     */
    public void clearVerseToSubmit() {
        setPrefs(Preferences.PREFS_SUBMIT_ITEM);

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(VERSE_TO_SUBMIT_CONTENT, "");
        editor.putString(VERSE_TO_SUBMIT_REFERENCE, "");
        editor.putString(VERSE_TO_SUBMIT_TRANSLATION, "");
        editor.putString(VERSE_TO_SUBMIT_AUTHOR_ID, "");
        editor.putString(VERSE_TO_SUBMIT_AUTHOR, "");
        editor.putBoolean(VERSE_TO_SUBMIT_IS_STORED, false);
        editor.apply();
    }

    /**
     * Does not check the stored flag. Any missing field is read as an empty string.
     */
    public Verse getVerseToSubmit() {
        setPrefs(Preferences.PREFS_SUBMIT_ITEM);

        return new Verse.VerseBuilder()
                .content(prefs.getString(VERSE_TO_SUBMIT_CONTENT, ""))
                .reference(prefs.getString(VERSE_TO_SUBMIT_REFERENCE, ""))
                .translation(prefs.getString(VERSE_TO_SUBMIT_TRANSLATION, ""))
                .author(prefs.getString(VERSE_TO_SUBMIT_AUTHOR, ""))
                .authorId(prefs.getString(VERSE_TO_SUBMIT_AUTHOR_ID, ""))
                .build();
    }

    /**
     * Picks the book-name array whose resource code exactly equals the current translation code.
     * Any other code, including the non-German default "basicenglish", falls back to English.
     */
    public String[] getBibleBooks() {
        final String translationCode = getTranslationCode();
        if (translationCode.equals(context.getString(R.string.translation_code_german))) {
            return context.getResources().getStringArray(R.array.bible_books_german);
        } else if (translationCode.equals(context.getString(R.string.translation_code_french_martin))) {
            return context.getResources().getStringArray(R.array.bible_books_french);
        } else if (translationCode.equals(context.getString(R.string.translation_code_spanish_valera))) {
            return context.getResources().getStringArray(R.array.bible_books_spanish);
        } else if (translationCode.equals(context.getString(R.string.translation_code_italian_riveduta))) {
            return context.getResources().getStringArray(R.array.bible_books_italian);
        } else if (translationCode.equals(context.getString(R.string.translation_code_thai))) {
            return context.getResources().getStringArray(R.array.bible_books_thai);
        }

        return context.getResources().getStringArray(R.array.bible_books_english);
    }

    public void setWidgetColorMode(ConfigureWidget.WidgetColorMode widgetColorMode) {
        setPrefs(Preferences.PREFS_WIDGET);
        prefs.edit().putString(WIDGET_COLOR_MODE, widgetColorMode.name()).apply();
    }

    public ConfigureWidget.WidgetColorMode getWidgetColorMode() {
        setPrefs(Preferences.PREFS_WIDGET);
        // Enum.valueOf throws IllegalArgumentException when the stored text is not the name of a
        // current constant, for example after a constant is renamed.
        return ConfigureWidget.WidgetColorMode.valueOf(prefs.getString(WIDGET_COLOR_MODE, ConfigureWidget.WidgetColorMode.DEFAULT.name()));
    }

    public void setWidgetTopBackground(int widgetTopBackground) {
        setPrefs(Preferences.PREFS_WIDGET);
        prefs.edit().putInt(COLOR_TOP_BACKGROUND, widgetTopBackground).apply();
    }

    public int getWidgetTopBackground() {
        setPrefs(Preferences.PREFS_WIDGET);
        // The default widget colors come from the light theme resources. The top background and
        // the reference text both default to the primary color.
        return prefs.getInt(COLOR_TOP_BACKGROUND, context.getResources().getColor(R.color.md_theme_light_primary));
    }

    public void setWidgetBottomBackground(int widgetBottomBackground) {
        setPrefs(Preferences.PREFS_WIDGET);
        prefs.edit().putInt(COLOR_BOTTOM_BACKGROUND, widgetBottomBackground).apply();
    }

    public int getWidgetBottomBackground() {
        setPrefs(Preferences.PREFS_WIDGET);
        return prefs.getInt(COLOR_BOTTOM_BACKGROUND, context.getResources().getColor(R.color.md_theme_light_background));
    }

    public void setWidgetAppNameAndDate(int widgetAppNameAndDate) {
        setPrefs(Preferences.PREFS_WIDGET);
        prefs.edit().putInt(COLOR_APP_NAME_AND_DATE, widgetAppNameAndDate).apply();
    }

    public int getWidgetAppNameAndDate() {
        setPrefs(Preferences.PREFS_WIDGET);
        // Like the bottom background, this defaults to the light background color, while the
        // content text defaults to onBackground.
        return prefs.getInt(COLOR_APP_NAME_AND_DATE, context.getResources().getColor(R.color.md_theme_light_background));
    }

    public void setWidgetContentColor(int widgetContentColor) {
        setPrefs(Preferences.PREFS_WIDGET);
        prefs.edit().putInt(COLOR_CONTENT, widgetContentColor).apply();
    }

    public int getWidgetContentColor() {
        setPrefs(Preferences.PREFS_WIDGET);
        return prefs.getInt(COLOR_CONTENT, context.getResources().getColor(R.color.md_theme_light_onBackground));
    }

    public void setWidgetReferenceColor(int widgetReferenceColor) {
        setPrefs(Preferences.PREFS_WIDGET);
        prefs.edit().putInt(COLOR_REFERENCE, widgetReferenceColor).apply();
    }

    public int getWidgetReferenceColor() {
        setPrefs(Preferences.PREFS_WIDGET);
        return prefs.getInt(COLOR_REFERENCE, context.getResources().getColor(R.color.md_theme_light_primary));
    }

    /**
     * setPrefs uses each constant's name as a file name, so renaming a constant makes the values
     * saved under it unreachable. The order of the constants does not matter.
     */
    protected enum Preferences {
        PREFS_SETTINGS,
        PREFS_NOTIFICATION,
        PREFS_SUBMIT_ITEM,
        PREFS_WIDGET
    }
}
