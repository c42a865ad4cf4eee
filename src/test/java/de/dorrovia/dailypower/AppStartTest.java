package de.dorrovia.dailypower;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import de.dorrovia.dailypower.storage.SharedPreferencesManager;
import de.dorrovia.dailypower.stubs.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(DailyPowerTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartRegistersUserAndOffersNewerVersion() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferencesManager prefs = new SharedPreferencesManager(activity);

        // Waits for both conditions at once; the user and the dialog can arrive in either order,
        // and asserting earlier would find neither.
        DailyPowerTestRunner.idleUntil(() -> prefs.isUserSaved() && ShadowDialog.getLatestDialog() != null);

        JsonObject registered = null;
        for (JsonElement user : StandIns.users()) {
            if (user.getAsJsonObject().get("username").getAsString().equals(prefs.getUsername())) {
                registered = user.getAsJsonObject();
            }
        }
        assertNotNull("the saved username is the one the server assigned", registered);
        assertNotNull(prefs.getToken());
        assertEquals(prefs.getToken(), registered.get("token").getAsString());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        // Uses contains rather than equals, so only the 2004 in the message is checked and the
        // wording around it may change.
        assertTrue(message.getText().toString().contains("2004"));
        // Drops intents started during app start, so getNextStartedActivity returns the one the
        // click starts.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(activity.getString(R.string.link_to_playstore_app_site), store.getDataString());
    }
}
