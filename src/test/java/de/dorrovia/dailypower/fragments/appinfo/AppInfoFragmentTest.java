/*
 * Opens AppInfoFragment in MainActivity's fragment container and checks the title and four info
 * fields against string resources and SharedPreferencesManager values. It waits for a saved user
 * first, so the translation code and username already exist when compared.
 */
package de.dorrovia.dailypower.fragments.appinfo;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;

import de.dorrovia.dailypower.DailyPowerTestRunner;
import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;

import static de.dorrovia.dailypower.DailyPowerTestRunner.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(DailyPowerTestRunner.class)
public class AppInfoFragmentTest {

    /**
     * The view with this id must exist and be a TextView.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsVersionBetaTranslationAndUserId() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferencesManager prefs = new SharedPreferencesManager(activity);
        idleUntil(prefs::isUserSaved);

        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentTarget, AppInfoFragment.newInstance()).commitNow();
        // Advancing one second of main looper time lets the fragment's posted work fill its views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(activity.getString(R.string.drawer_app_info), activity.getTitle().toString());
        assertEquals("1.9.10", text(activity, R.id.app_info_tv_version));
        // A build that is not beta shows the "no" string.
        assertEquals(activity.getString(R.string.no), text(activity, R.id.app_info_tv_beta));
        assertEquals(prefs.getTranslationCode(), text(activity, R.id.app_info_tv_translation));
        assertEquals(prefs.getUsername(), text(activity, R.id.app_info_tv_user_id));
    }
}
