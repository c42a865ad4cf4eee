/*
 * Checks SharedPreferencesManager's rules for showing the verse notification and for choosing
 * Bible book names. Notifications are allowed by default, kept away only on a date that was marked
 * cancelled, and turned off on every date when disabled. The second test saves a User with each
 * translation code and compares the first entry of getBibleBooks with the expected name.
 */
package de.dorrovia.dailypower.storage;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.dorrovia.dailypower.users.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferencesManager prefs = new SharedPreferencesManager(context);

    @Test
    public void verseNotificationIsKeptAwayOnCancelledDateAndWhenDisabled() {
        String today = "2024-03-02 00:00:00";
        String tomorrow = "2024-03-03 00:00:00";
        assertTrue(prefs.displayVerseNotification(today));

        // The cancel mark applies to the stored notification date only, so the next day is allowed
        // again.
        prefs.setVerseNotificationDate(today);
        prefs.setLastVerseNotificationCancelled();
        assertFalse(prefs.displayVerseNotification(today));
        assertTrue(prefs.displayVerseNotification(tomorrow));

        // Disabling overrides the date check, even for a date that was never cancelled.
        prefs.enableNotification(false);
        assertFalse(prefs.displayVerseNotification(tomorrow));
    }

    @Test
    public void bibleBooksFollowTheTranslationCode() {
        // Each row pairs a translation code with the expected first book name.
        String[][] firstBookByCode = {
                {"de", "1. Mose"}, {"martin", "Genèse"}, {"valera", "Génesis"}, {"riveduta", "Genesi"},
                {"thai", "ปฐมกาล"}, {"basicenglish", "Genesis"}, {"luther", "Genesis"}};
        for (String[] codeAndBook : firstBookByCode) {
            User user = new User(context);
            user.setTranslation(codeAndBook[0]);
            prefs.saveUser(user);
            // The code serves as the assertion message, so a failure names the row.
            assertEquals(codeAndBook[0], codeAndBook[1], prefs.getBibleBooks()[0]);
        }
    }
}
