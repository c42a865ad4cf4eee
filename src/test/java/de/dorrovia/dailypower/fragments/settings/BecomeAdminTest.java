/*
 * Checks the admin entry on the settings screen: four clicks on the user id open a code dialog. A
 * wrong code shows a failure toast and leaves both the local prefs and the users record non-admin.
 * StandIns.adminCode() makes the user admin, stores the api key found in the users record and
 * recreates the activity. The FAB then opens AdminPanel with the admin title. enterAdminCode
 * drives the dialog and serverUser finds the account among StandIns.users().
 */
package de.dorrovia.dailypower.fragments.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.dorrovia.dailypower.DailyPowerTestRunner;
import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.fragments.admin.AdminPanel;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;
import de.dorrovia.dailypower.stubs.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(DailyPowerTestRunner.class)
public class BecomeAdminTest {

    @Test
    public void fourTapsOnUserIdAndAdminCodeMakeAdminAndFabOpensAdminPanel() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = controller.get();
        SharedPreferencesManager prefs = new SharedPreferencesManager(controller.get());
        // The username is only present once the user is saved, and serverUser needs it.
        DailyPowerTestRunner.idleUntil(() -> prefs.getUsername() != null);

        // A wrong code: failure message, nothing changes.
        enterAdminCode(controller.get(), "11111111");
        DailyPowerTestRunner.idleUntil(() -> controller.get().getString(R.string.app_info_become_admin_failed)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs.isAdmin());
        assertFalse(serverUser(prefs.getUsername()).get("admin").getAsBoolean());

        // controller.get() is passed each time so the helper acts on whichever activity instance
        // is current.
        enterAdminCode(controller.get(), StandIns.adminCode());
        DailyPowerTestRunner.idleUntil(prefs::isAdmin);
        // The locally stored api key must equal the one in the users record.
        assertEquals(serverUser(prefs.getUsername()).get("apiKey").getAsString(), prefs.getApiKey());

        MainActivity recreated = controller.get();
        // Becoming admin recreates the activity, so the current instance must differ from the
        // first one.
        assertNotSame(first, recreated);
        // The FAB must exist and be shown or animating in before it is clicked.
        DailyPowerTestRunner.idleUntil(() -> recreated.getFab() != null && recreated.getFab().isOrWillBeShown());
        recreated.getFab().performClick();
        DailyPowerTestRunner.idleUntil(() -> recreated.getSupportFragmentManager()
                .findFragmentByTag(AdminPanel.class.getSimpleName()) != null);
        assertEquals(recreated.getString(R.string.title_admin), recreated.getTitle().toString());
    }

    /**
     * Exactly four clicks open the code dialog, which must be the latest dialog and showing. The
     * text is set directly and confirmed without idling, so callers wait for the result.
     */
    private static void enterAdminCode(MainActivity activity, String code) {
        activity.findViewById(R.id.nav_settings).performClick();
        DailyPowerTestRunner.idleUntil(() -> activity.findViewById(R.id.settings_tv_user_id) != null);
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.settings_tv_user_id).performClick();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.dialog_edit_text_et)).setText(code);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Linear search by username. A missing user throws an AssertionError naming it, so the test
     * fails with a clear message.
     */
    private static com.google.gson.JsonObject serverUser(String username) {
        for (com.google.gson.JsonElement user : StandIns.users()) {
            if (user.getAsJsonObject().get("username").getAsString().equals(username)) {
                return user.getAsJsonObject();
            }
        }
        throw new AssertionError("no user " + username + " on the stand-in");
    }
}
