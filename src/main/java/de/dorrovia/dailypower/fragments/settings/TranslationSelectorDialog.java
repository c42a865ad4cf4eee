/*
 * Lets the user switch the verse translation, either from a chooser of built-in translations or,
 * for the custom entry, from a language-sorted list fetched from the server, followed by a yes/no
 * confirmation. Confirming sends the choice through UserClient. On success the returned user and
 * the translation name are stored, every saved verse is deleted and today's verse is reloaded,
 * after which the listener gets the new name and code. The class is itself the listener for the
 * user update, the translation fetch and the verse load, and selectedTranslation carries the pick
 * across those asynchronous steps. A click without network, or any failed request, ends in a toast
 * instead of the listener.
 */
package de.dorrovia.dailypower.fragments.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.layout.LoadingDialog;
import de.dorrovia.dailypower.layout.ToastMessage;
import de.dorrovia.dailypower.network.NetworkManager;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;
import de.dorrovia.dailypower.users.User;
import de.dorrovia.dailypower.users.UserClient;
import de.dorrovia.dailypower.users.UserRequestListener;
import de.dorrovia.dailypower.verses.Verse;
import de.dorrovia.dailypower.verses.VerseDbManager;
import de.dorrovia.dailypower.verses.VerseLoader;
import de.dorrovia.dailypower.verses.VerseLoaderListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TranslationSelectorDialog implements UserRequestListener, TranslationsLoaderListener, VerseLoaderListener {

    private final Context context;
    private final SharedPreferencesManager prefs;
    private final LoadingDialog loadingDialog;

    private OnTranslationSelectedListener listener;

    /**
     * Parallel arrays from resources: translation_names and translation_codes must list entries in
     * the same order, since one row index reads both.
     */
    private String[] predefinedTranslationNames;
    private String[] predefinedTranslationCodes;
    /**
     * Last clicked name and code. Every click replaces it, and the later asynchronous callbacks
     * read it to save and report the choice.
     */
    private SelectedTranslation selectedTranslation;

    TranslationSelectorDialog(Activity context) {
        this.context = context;
        this.prefs = new SharedPreferencesManager(context);
        this.loadingDialog = new LoadingDialog(context);
        setUpPredefinedTranslations(context);
    }

    private void setUpPredefinedTranslations(Context context) {
        predefinedTranslationNames = context.getResources().getStringArray(R.array.translation_names);
        predefinedTranslationCodes = context.getResources().getStringArray(R.array.translation_codes);
    }

    public void show(OnTranslationSelectedListener listener) {
        this.listener = listener;
        displayPredefinedTranslationChooser();
    }

    private void displayPredefinedTranslationChooser() {
        DialogInterface.OnClickListener onItemClickListener = (dialog, which) -> {
            dialog.dismiss();
            translationItemClicked(predefinedTranslationNames[which], predefinedTranslationCodes[which]);
        };
        // Fallback index: when the stored code matches no built-in code, the last row is checked.
        int last = predefinedTranslationCodes.length - 1;
        displayTranslationChooser(predefinedTranslationNames, getTranslationToSelect(predefinedTranslationCodes, last), onItemClickListener);
    }

    private void displayCustomTranslationChooser(CharSequence[] translations, String[] translationCodes) {
        DialogInterface.OnClickListener onItemClickListener = (dialog, which) -> {
            dialog.dismiss();
            translationItemClicked(translations[which], translationCodes[which]);
        };
        // -1 checks no row when the stored code is not among the fetched ones.
        displayTranslationChooser(translations, getTranslationToSelect(translationCodes, -1), onItemClickListener);
    }

    /**
     * Compares every code with the stored one and returns the matching index, with later matches
     * overriding earlier ones, or value when none match; e.g. codes {a, b, c} with b stored give
     * 1.
     */
    private int getTranslationToSelect(String[] translationCodes, int value) {
        int translationToSelect = value;
        for (int i = 0; i < translationCodes.length; i++) {
            if (prefs.getTranslationCode().equals(translationCodes[i])) {
                translationToSelect = i;
            }
        }
        return translationToSelect;
    }

    private void displayTranslationChooser(CharSequence[] translations, int translationToSelect, DialogInterface.OnClickListener onItemClickListener) {
        new MaterialAlertDialogBuilder(context)
            .setTitle(context.getString(R.string.settings_select_translation))
            .setSingleChoiceItems(translations, translationToSelect, onItemClickListener)
            .show();
    }

    /**
     * Both choosers use this, so a row from the fetched list passes the same network check and,
     * unless its code equals the custom code, reaches the confirmation dialog.
     */
    private void translationItemClicked(CharSequence name, CharSequence code) {
        keepSelectedTranslation(name, code);
        startTranslationSelection();
    }

    private void keepSelectedTranslation(CharSequence name, CharSequence code) {
        // Names are kept as plain text via toString, so a fetched row stores its rendered text
        // without HTML styling.
        selectedTranslation = new SelectedTranslation(name.toString(), code.toString());
    }

    private void startTranslationSelection() {
        if (new NetworkManager(context).isNetworkAvailable()) {
            continueTranslationSelection();
        } else {
            showToastNotification(context.getString(R.string.settings_change_translation_requires_network));
        }
    }

    private void continueTranslationSelection() {
        // The custom code opens the server list instead of confirming, so the user makes the
        // choice again from that list.
        if (selectedTranslation.getTranslationCode().equals(context.getString(R.string.translation_code_custom))) {
            showCustomTranslationDialog();
        } else {
            showChangeTranslationConfirmationDialog();
        }
    }

    private void showCustomTranslationDialog() {
        TranslationsLoader loader = new TranslationsLoader(this);
        loader.getAvailableTranslations();
    }

    private void showChangeTranslationConfirmationDialog() {
        new MaterialAlertDialogBuilder(context)
            .setTitle(context.getString(R.string.settings_change_translation_confirmation_title))
            .setMessage(context.getString(R.string.settings_change_translation_confirmation_message))
            .setPositiveButton(context.getString(R.string.yes), (dia, i) -> changeTranslationOnline())
            .setNegativeButton(context.getString(R.string.no), (dia, i) -> { })
            .show();
    }

    /**
     * Only the translation field is set on the User before the update. The outcome arrives through
     * the UserRequestListener callbacks below.
     */
    private void changeTranslationOnline() {
        User user = new User(context);
        user.setTranslation(selectedTranslation.getTranslationCode());
        UserClient userClient = new UserClient(this);
        userClient.updateUser(user);
    }

    @Override
    public void onStartUserRequest() {
        loadingDialog.show(context.getString(R.string.settings_changing_translation_title),
            context.getString(R.string.settings_changing_translation_message));
    }

    @Override
    public void onUserRequestSuccessful(User user) {
        // Preferences are written before the verse reload starts. The try-with-resources closes
        // the database manager right after every stored verse is deleted.
        saveUserToPrefs(user);
        try (VerseDbManager dbManager = new VerseDbManager(context)) {
            dbManager.deleteAllVerses();
        }
        VerseLoader verseLoader = new VerseLoader(context, this);
        verseLoader.getTodaysVerse();
    }

    /**
     * Shows nothing: the loading dialog opened for the user request stays up until the verse load
     * ends.
     */
    @Override
    public void onStartLoadingVerses() {

    }

    private void saveUserToPrefs(User user) {
        prefs.setTranslationName(selectedTranslation.getTranslationName());
        prefs.saveUser(user);
    }

    @Override
    public void onLoadingVersesSuccessful(List<Verse> verses) {
        loadingDialog.cancel();
        // The listener is called once today's verse has loaded, or failed to: the translation
        // has changed either way.
        listener.onTranslationSelected(selectedTranslation.getTranslationName(), selectedTranslation.getTranslationCode());
    }

    @Override
    public void onLoadingVersesFailed(Throwable t) {
        loadingDialog.cancel();
        listener.onTranslationSelected(selectedTranslation.getTranslationName(), selectedTranslation.getTranslationCode());
    }

    @Override
    public void onUserRequestFailed(Throwable t) {
        // On failure, preferences, stored verses and the listener are left untouched. Only the
        // loading dialog closes and a toast appears.
        loadingDialog.cancel();
        showToastNotification(context.getString(R.string.settings_change_translation_failed));
    }

    @Override
    public void onStartLoadingTranslations() {
        loadingDialog.show(context.getString(R.string.settings_load_custom_translations_title),
            context.getString(R.string.settings_load_custom_translations_message));
    }

    @Override
    public void onLoadingTranslationsSuccessful(List<Translation> translations) {
        loadingDialog.cancel();
        // Sorting before both arrays are built keeps names and codes aligned by index. The sort is
        // stable, so entries with equal languages keep the server's order.
        Collections.sort(translations, (t1, t2) -> t1.getLanguage().compareTo(t2.getLanguage()));
        displayCustomTranslationChooser(getTranslationNames(translations), getTranslationCodes(translations));
    }

    private CharSequence[] getTranslationNames(List<Translation> translations) {
        List<CharSequence> translationsNames = new ArrayList<>();
        for (Translation translation : translations) {
            // Each row is HTML from a format string filled with the name, the tertiary colour as
            // hex and the language, rendered into a styled CharSequence.
            CharSequence info = Html.fromHtml(context.getString(R.string.settings_translation_list_info,
                translation.getName(), getColorAsString(), translation.getLanguage()));
            translationsNames.add(info);
        }
        return translationsNames.toArray(new CharSequence[translationsNames.size()]);
    }

    private String getColorAsString() {
        // Masks off the alpha byte, e.g. 0xFF336699 becomes #336699.
        return "#" + Integer.toHexString(MainActivity.getThemeColor(context, R.attr.colorTertiary) & 0x00FFFFFF);
    }

    private String[] getTranslationCodes(List<Translation> translations) {
        List<String> translationCodes = new ArrayList<>();
        for (Translation translation : translations) {
            translationCodes.add(translation.getCode());
        }
        return translationCodes.toArray(new String[translationCodes.size()]);
    }

    @Override
    public void onLoadingTranslationsFailed(Throwable t) {
        // Uses the same failure toast as the user update, and no custom list is shown.
        loadingDialog.cancel();
        showToastNotification(context.getString(R.string.settings_change_translation_failed));
    }

    private void showToastNotification(String message) {
        ToastMessage toast = new ToastMessage(context);
        toast.show(message);
    }

    public interface OnTranslationSelectedListener {

        void onTranslationSelected(String translationName, String translationCode);
    }

    private static class SelectedTranslation {

        private final String translationName;
        private final String translationCode;

        public SelectedTranslation(String translationName, String translationCode) {
            this.translationName = translationName;
            this.translationCode = translationCode;
        }

        public String getTranslationName() {
            return translationName;
        }

        public String getTranslationCode() {
            return translationCode;
        }
    }
}
