/*
 * Tests ThemeSelectorDialog on its own with the application context. The stored mode's row is
 * preselected, and choosing the stored mode again reports nothing. A different choice is both
 * reported to the callback and saved. As the assertions show, row 0 is MODE_NIGHT_FOLLOW_SYSTEM,
 * row 1 MODE_NIGHT_NO and row 2 MODE_NIGHT_YES.
 */
package de.dorrovia.dailypower.fragments.settings;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThemeSelectorDialogTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static void choose(int index) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storedModeIsCheckedAndOnlyAChangeIsSavedAndReported() {
        // AppCompat dialogs need an AppCompat theme on the context they inflate from.
        context.setTheme(R.style.Theme_DailyPower);
        SharedPreferencesManager prefs = new SharedPreferencesManager(context);
        prefs.setThemeMode(AppCompatDelegate.MODE_NIGHT_NO);
        List<Integer> reported = new ArrayList<>();

        // reported::add collects every mode the callback receives, in order.
        new ThemeSelectorDialog(context).show(reported::add);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, list.getCheckedItemPosition());
        choose(1);
        // Row 1 matches the stored MODE_NIGHT_NO, so nothing is reported.
        assertEquals(List.of(), reported);

        // A fresh dialog is shown for each choice, giving the reports MODE_NIGHT_YES and then
        // MODE_NIGHT_FOLLOW_SYSTEM; the last choice is the one saved.
        new ThemeSelectorDialog(context).show(reported::add);
        choose(2);
        new ThemeSelectorDialog(context).show(reported::add);
        choose(0);
        assertEquals(List.of(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM), reported);
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, prefs.getThemeMode());
    }
}
