/*
 * Shows a single-choice dialog of three theme modes (follow system, light as MODE_NIGHT_NO, dark
 * as MODE_NIGHT_YES) with the stored mode checked. The constructor reads the labels, the codes and
 * the current mode from preferences, and show registers the listener before opening the dialog.
 * Picking a different mode saves it and reports it to the listener, while picking the current one
 * only closes the dialog.
 */
package de.dorrovia.dailypower.fragments.settings;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;

public class ThemeSelectorDialog {

    private final Context context;
    private final SharedPreferencesManager prefs;

    private OnThemeSelectedListener listener;

    /**
     * Parallel arrays: a clicked row index reads both the label and the mode code, so their order
     * must match.
     */
    private String[] predefinedThemeNames;
    private int[] predefinedThemeCodes;
    /**
     * Mode in force, read from preferences at construction and updated on each changed pick, so
     * repeated picks of the same mode are skipped.
     */
    private int selectedThemeCode;

    ThemeSelectorDialog(Context context) {
        this.context = context;
        this.prefs = new SharedPreferencesManager(context);
        setUpPredefinedThemes(context);
        this.selectedThemeCode = prefs.getThemeMode();
    }

    private void setUpPredefinedThemes(Context context) {
        predefinedThemeNames = new String[] {
            context.getString(R.string.settings_theme_system),
            context.getString(R.string.settings_theme_bright),
            context.getString(R.string.settings_theme_dark)};
        predefinedThemeCodes = new int[] {
            getDefaultSelectedTheme(),
            AppCompatDelegate.MODE_NIGHT_NO,
            AppCompatDelegate.MODE_NIGHT_YES
        };
    }

    public void show(OnThemeSelectedListener listener) {
        this.listener = listener;
        DialogInterface.OnClickListener onItemClickListener = (dialog, which) -> {
            dialog.dismiss();
            onItemSelected(predefinedThemeCodes[which]);
        };
        displayThemeChooser(predefinedThemeNames, getThemeToSelect(predefinedThemeCodes), onItemClickListener);
    }

    private void onItemSelected(int themeCode) {
        // Equal codes return without saving or notifying. listener is non-null here because show
        // sets it before the dialog opens.
        if (selectedThemeCode != themeCode) {
            this.selectedThemeCode = themeCode;
            this.prefs.setThemeMode(themeCode);
            this.listener.onThemeSelected(themeCode);
        }
    }

    /**
     * Returns the index of the stored mode within predefined, with a later match overriding an
     * earlier one; e.g. a stored MODE_NIGHT_YES gives index 2.
     */
    private int getThemeToSelect(int[] predefined) {
        int theme = getDefaultSelectedTheme();
        for (int i = 0; i < predefined.length; i++) {
            if (prefs.getThemeMode() == predefined[i]) {
                theme = i;
            }
        }
        return theme;
    }

    /**
     * Any mode other than light or dark falls through to the system label, e.g.
     * MODE_NIGHT_AUTO_BATTERY is shown as system.
     */
    public static String getThemeName(Context context, int themeMode) {
        if (themeMode == AppCompatDelegate.MODE_NIGHT_NO) {
            return context.getString(R.string.settings_theme_bright);
        } else if (themeMode == AppCompatDelegate.MODE_NIGHT_YES) {
            return context.getString(R.string.settings_theme_dark);
        } else {
            return context.getString(R.string.settings_theme_system);
        }
    }

    /**
     * Returns the default selected theme
     *
     * @return default theme code
     */
    public static int getDefaultSelectedTheme() {
        return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
    }

    private void displayThemeChooser(String[] themes, int themeToSelect, DialogInterface.OnClickListener onItemClickListener) {
        new MaterialAlertDialogBuilder(context)
            .setTitle(context.getString(R.string.settings_select_theme))
            .setSingleChoiceItems(themes, themeToSelect, onItemClickListener)
            .show();
    }

    public interface OnThemeSelectedListener {

        void onThemeSelected(int themeCode);
    }
}
