/*
 * Exercises the settings screen of MainActivity: a translation change with restart, the custom
 * translation list, and refusal without a network. It also covers the notification switches, the
 * font size dialog, the libraries toggle, the version and user id, the FAB, the theme and dynamic
 * colors. Every test starts through startOnTodaysVerse, which fills the controller and prefs
 * fields and waits for a saved user and a shown verse card. Several actions recreate the activity,
 * so tests read controller.get() again instead of reusing the first activity. The @After method
 * resets the process-wide night mode that the theme test changes.
 */
package de.dorrovia.dailypower.fragments.settings;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import de.dorrovia.dailypower.DailyPowerTestRunner;
import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.fragments.infomessages.InfoMessages;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;
import de.dorrovia.dailypower.stubs.StandIns;

import static de.dorrovia.dailypower.DailyPowerTestRunner.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(DailyPowerTestRunner.class)
public class AppSettingsTest {

    /**
     * Kept so tests can reach the current activity after a recreation.
     */
    private ActivityController<MainActivity> controller;
    private SharedPreferencesManager prefs;

    @After
    public void followSystemNightModeAgain() {
        // setDefaultNightMode is static, so a mode set here would otherwise carry over into later
        // tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private MainActivity startOnTodaysVerse() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        prefs = new SharedPreferencesManager(activity);
        // Reads through controller.get() so the wait still works if the activity is recreated
        // during startup.
        idleUntil(() -> prefs.isUserSaved() && verseContent(controller.get()) != null);
        return activity;
    }

    private static String verseContent(MainActivity activity) {
        RecyclerView verses = activity.findViewById(R.id.rv_verses);
        // findViewById on the list returns the first matching content view, so this reads the
        // first bound verse card, or null before any card is bound.
        TextView content = verses == null ? null : verses.findViewById(R.id.verse_card_tv_content);
        return content == null ? null : content.getText().toString();
    }

    private static void openSettings(MainActivity activity) {
        activity.findViewById(R.id.nav_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Simulates a tap on row index of the latest AlertDialog's list using a view from its adapter.
     * Idling lets the listener's follow-up work run.
     */
    private static void chooseItem(int index) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void confirmedTranslationUpdatesUserReloadsVerseAndRecreates() {
        MainActivity activity = startOnTodaysVerse();
        String oldContent = verseContent(activity);
        // Picks the other translation so a change always happens: if the current one is not
        // German, the target is "de" at row 0, otherwise "basicenglish" at row 1.
        boolean toGerman = !prefs.isTranslationGermanLanguage();
        String code = toGerman ? "de" : "basicenglish";
        openSettings(activity);

        activity.findViewById(R.id.settings_tv_translation).performClick();
        chooseItem(toGerman ? 0 : 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // A new activity instance shows that recreation happened; the test also waits for its
        // verse card to load.
        idleUntil(() -> controller.get() != activity && verseContent(controller.get()) != null);
        assertEquals(code, prefs.getTranslationCode());
        // The users record with this username must carry the new translation code.
        assertTrue(StandIns.users().asList().stream().map(JsonElement::getAsJsonObject).anyMatch(user ->
                user.get("username").getAsString().equals(prefs.getUsername()) && user.get("translation").getAsString().equals(code)));
        // The verse text must differ in the new translation, and the default locale language
        // follows the choice: "de" or "en".
        assertNotEquals(oldContent, verseContent(controller.get()));
        assertEquals(toGerman ? "de" : "en", Locale.getDefault().getLanguage());
    }

    @Test
    public void customEntryListsServersTranslationsByLanguageAndNeedsNetwork() {
        MainActivity activity = startOnTodaysVerse();
        openSettings(activity);
        // The last entry of translation_codes is the custom entry, which opens a second list
        // loaded from the server.
        int custom = activity.getResources().getStringArray(R.array.translation_codes).length - 1;

        activity.findViewById(R.id.settings_tv_translation).performClick();
        chooseItem(custom);
        // The second list dialog appears only after loading, so the test waits until its adapter
        // holds exactly two entries.
        idleUntil(() -> ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount() == 2);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("Luther 1912 (Deutsch)"));
        assertTrue(list.getAdapter().getItem(1).toString().startsWith("Bible in Basic English (English)"));

        // Clearing the active network info makes the device look offline. Choosing row 0 must then
        // only show the network toast and keep the stored code.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String before = prefs.getTranslationCode();
        activity.findViewById(R.id.settings_tv_translation).performClick();
        chooseItem(0);
        assertEquals(activity.getString(R.string.settings_change_translation_requires_network), ShadowToast.getTextOfLatestToast());
        assertEquals(before, prefs.getTranslationCode());
    }

    @Test
    public void switchesFontSizeLibrariesAboutAndFabWork() {
        MainActivity activity = startOnTodaysVerse();
        openSettings(activity);

        // A single click turning each switch off shows that both start enabled.
        activity.findViewById(R.id.settings_ms_show_notification_on_boot).performClick();
        assertFalse(prefs.isNotificationShownOnBoot());
        activity.findViewById(R.id.settings_ms_show_notification).performClick();
        assertFalse(prefs.isNotificationEnabled());
        // With notifications off, the two dependent switches become disabled.
        assertFalse(activity.findViewById(R.id.settings_ms_show_notification_on_boot).isEnabled());
        assertFalse(activity.findViewById(R.id.settings_ms_hide_notification_icon).isEnabled());

        activity.findViewById(R.id.settings_tr_font_size).performClick();
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.settings_font_size_dialog_seek_bar)).setProgress(12);
        assertEquals(22, prefs.getFontSize());
        assertEquals("22 sp", ((TextView) activity.findViewById(R.id.settings_tv_font_size_display)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // The libraries view is fetched once, and two clicks on the card show it and then hide it
        // again.
        View libraries = activity.findViewById(R.id.settings_app_info_tv_external_libs_list);
        activity.findViewById(R.id.settings_cv_external_libs).performClick();
        assertEquals(View.VISIBLE, libraries.getVisibility());
        activity.findViewById(R.id.settings_cv_external_libs).performClick();
        assertEquals(View.GONE, libraries.getVisibility());

        assertEquals("1.9.10", ((TextView) activity.findViewById(R.id.settings_tv_version)).getText().toString());
        assertEquals(prefs.getUsername(), ((TextView) activity.findViewById(R.id.settings_tv_user_id)).getText().toString());

        // On the settings screen the FAB opens InfoMessages under the tag "InfoMessages".
        activity.getFab().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("InfoMessages") instanceof InfoMessages);

        activity.findViewById(R.id.nav_todays_verse).performClick();
        idleUntil(() -> verseContent(activity) != null);
        TextView content = ((RecyclerView) activity.findViewById(R.id.rv_verses)).findViewById(R.id.verse_card_tv_content);
        // getTextSize returns pixels, so 22 sp is converted with the display metrics and compared
        // with a tolerance of 0.01.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, activity.getResources().getDisplayMetrics());
        assertEquals(px, content.getTextSize(), 0.01);
    }

    @Test
    public void themeAndDynamicColorsApplyAndReopenSettings() {
        MainActivity activity = startOnTodaysVerse();
        openSettings(activity);

        activity.findViewById(R.id.settings_tr_theme).performClick();
        // Row 2 is the dark theme. It is saved and applied as the default night mode, which
        // recreates the activity, so the theme text is read through controller.get().
        chooseItem(2);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, prefs.getThemeMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES,
                AppCompatDelegate.getDefaultNightMode());
        idleUntil(() -> controller.get().findViewById(R.id.settings_tv_theme) != null);
        assertEquals(activity.getString(R.string.settings_theme_dark),
                ((TextView) controller.get().findViewById(R.id.settings_tv_theme)).getText().toString());

        // The current instance is saved so the recreation triggered by the dynamic colors switch
        // can be detected.
        MainActivity current = controller.get();
        current.findViewById(R.id.settings_ms_dynamic_colors).performClick();
        idleUntil(() -> controller.get() != current && controller.get().findViewById(R.id.settings_ms_dynamic_colors) != null);
        assertTrue(prefs.isDynamicColorsEnabled());
        assertTrue(((MaterialSwitch) controller.get().findViewById(R.id.settings_ms_dynamic_colors)).isChecked());
    }
}
