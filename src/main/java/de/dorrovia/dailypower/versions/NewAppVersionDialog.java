/*
 * Builds, once in the constructor, a dialog telling the user that a newer app version exists,
 * showing the installed and latest version numbers and the changelog in the preferred language.
 * The update button calls openPlaystoreAppSite on the activity, so that activity must be a
 * MainActivity. The later button only closes the dialog. show() displays the builder prepared
 * here.
 */
package de.dorrovia.dailypower.versions;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.appinfo.AppInfo;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;

public class NewAppVersionDialog {

    private final Activity activity;
    private final Version version;
    private AlertDialog.Builder builder;

    public NewAppVersionDialog(@NonNull Activity activity, @NonNull Version version) {
        this.activity = activity;
        this.version = version;
        setUpDialog();
    }

    private void setUpDialog() {
        builder = new MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.version_dialog_title))
                .setMessage(getChangelogMessage())
                .setPositiveButton(activity.getString(R.string.version_dialog_update),
                        (dialog, which) -> ((MainActivity) activity).openPlaystoreAppSite())
                .setNegativeButton(activity.getString(R.string.version_dialog_update_later),
                        (dialog, which) -> {
                        });
    }

    /**
     * Uses the German changelog when the German translation preference is set, and the English one
     * otherwise. The message lists the installed version, the latest version and the intro text,
     * then one line per change prefixed by the dot string and a space. For example, changes
     * {"A","B"} append "\n<dot> A\n<dot> B".
     */
    @NonNull
    private String getChangelogMessage() {
        SharedPreferencesManager prefs = new SharedPreferencesManager(activity);
        String[] changelog;
        if (prefs.isTranslationGermanLanguage()) {
            changelog = version.getChangelogDe();
        } else {
            changelog = version.getChangelogEn();
        }

        String dotString = activity.getString(R.string.submit_dot);
        StringBuilder changelogMessage = new StringBuilder();
        changelogMessage.append(activity.getString(R.string.version_dialog_your_version))
                .append(new AppInfo(activity).getAppVersion()).append("\n")
                .append(activity.getString(R.string.version_dialog_latest_version))
                .append(version.getVersion()).append("\n")
                .append(activity.getString(R.string.version_dialog_message));

        for (String changeMessage : changelog) {
            changelogMessage.append("\n")
                    .append(dotString)
                    .append(" ")
                    .append(changeMessage);
        }
        return changelogMessage.toString();
    }

    /**
     * Shows the dialog on screen.
     */
    public void show() {
        builder.show();
    }
}
