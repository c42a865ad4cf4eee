/*
 * Checks the admin-only "load all verses" action under the German locale. The test launches as
 * admin, opens recent verses and waits for the toolbar menu to contain the action, then clicks it.
 * After the success toast, it compares the row count of the local "verses" table with the number
 * of verses StandIns has scheduled.
 */
package de.dorrovia.dailypower.fragments.verses;

import android.database.DatabaseUtils;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import de.dorrovia.dailypower.DailyPowerTestRunner;
import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.TestAdmin;
import de.dorrovia.dailypower.stubs.StandIns;
import de.dorrovia.dailypower.verses.VerseDbManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(DailyPowerTestRunner.class)
public class LoadAllVersesTest {

    @Test
    @Config(qualifiers = "de")
    public void adminWithGermanTranslationLoadsAllVersesIntoTheLocalStore() {
        MainActivity activity = TestAdmin.launchAsAdmin().get();
        activity.findViewById(R.id.nav_recent_verses).performClick();
        // The toolbar menu is filled only after the fragment switch runs, so the item can be
        // missing at first.
        DailyPowerTestRunner.idleUntil(() -> ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu()
                .findItem(R.id.action_load_all_verses) != null);
        assertTrue(((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu()
                .findItem(R.id.action_load_all_verses).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_load_all_verses);
        DailyPowerTestRunner.idleUntil(() -> activity.getString(R.string.success_loaded_all_verses)
                .equals(ShadowToast.getTextOfLatestToast()));
        // Equal counts mean every scheduled verse ended up in the table, with none added twice.
        assertEquals(StandIns.scheduledVerses().size(),
                DatabaseUtils.queryNumEntries(new VerseDbManager(activity).getReadableDatabase(), "verses"));
    }
}
