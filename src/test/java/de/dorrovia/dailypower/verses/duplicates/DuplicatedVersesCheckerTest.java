/*
 * Drives DuplicatedVersesChecker inside a MainActivity and checks how its result reaches
 * OnDuplicateFoundListener. In submitted mode a dialog always asks to accept or decline. In plain
 * mode a verse without duplicates is accepted at once, and one with duplicates needs a yes. A
 * failed check only shows a toast. The listener stores the verse it gets in accepted or declined,
 * check waits for an accept or a finished dialog, and message and click read the dialog text and
 * press a button whose caption they first confirm.
 */
package de.dorrovia.dailypower.verses.duplicates;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.dorrovia.dailypower.DailyPowerTestRunner;
import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.TestAdmin;
import de.dorrovia.dailypower.dates.DateManager;
import de.dorrovia.dailypower.stubs.StandIns;
import de.dorrovia.dailypower.verses.Verse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(DailyPowerTestRunner.class)
public class DuplicatedVersesCheckerTest {

    /**
     * A reference that TestAdmin.find locates among StandIns.scheduledVerses, so checking it is
     * expected to report a duplicate carrying that verse's date.
     */
    private static final String SEEDED_REFERENCE = "Psalm 23,1";

    private Verse accepted;
    private Verse declined;
    private final OnDuplicateFoundListener listener = new OnDuplicateFoundListener() {
        @Override
        public void onAccept(Verse verse) {
            accepted = verse;
        }

        @Override
        public void onDecline(Verse verse) {
            declined = verse;
        }
    };

    @Test
    public void submittedModeAlwaysAsksToAcceptOrDecline() {
        // Launched through TestAdmin; failedCheckOnlyShowsAToast builds a MainActivity without it
        // and expects the check to fail.
        MainActivity activity = TestAdmin.launchAsAdmin().get();
        Verse duplicated = verse(SEEDED_REFERENCE);
        check(activity, duplicated, true);
        // The duplicate's date is looked up so the expected message can contain it in the
        // displayable form the dialog uses, placed right after the middle text.
        String seededDate = TestAdmin.find(StandIns.scheduledVerses(), "reference", SEEDED_REFERENCE)
                .get("date").getAsString();
        String message = message();
        assertTrue(message, message.contains(activity.getString(R.string.submit_duplicates_report_message_middle)
                + new DateManager().convertExtendedToDisplayableDateString(activity, seededDate)));
        assertTrue(message.endsWith(activity.getString(R.string.submit_duplicates_report_message_end_accept)));
        click(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.submit_duplicated_report_decline));
        assertSame(duplicated, declined);

        // System.nanoTime gives a verse number that no scheduled verse carries, so this reference
        // has no duplicate.
        Verse unique = verse("Nahum 3," + System.nanoTime());
        check(activity, unique, true);
        // With zero duplicates, the dialog still asks. Its message is the plural text for 0, a
        // newline, then the accept ending.
        assertEquals(activity.getResources().getQuantityString(R.plurals.submit_duplicates_report_message_top, 0, 0)
                + "\n" + activity.getString(R.string.submit_duplicates_report_message_end_accept), message());
        click(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.submit_duplicated_report_accept));
        assertSame(unique, accepted);
    }

    @Test
    public void plainModeAcceptsAtOnceWithoutDuplicatesAndAsksWithDuplicates() {
        MainActivity activity = TestAdmin.launchAsAdmin().get();
        Verse unique = verse("Nahum 3," + System.nanoTime());
        check(activity, unique, false);
        assertSame(unique, accepted);
        // A unique verse in plain mode is accepted without a question, and whatever dialog was
        // shown last is expected to be closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Verse duplicated = verse(SEEDED_REFERENCE);
        check(activity, duplicated, false);
        // Plain mode ends the message with a different text and offers yes instead of accept, and
        // yes still leads to onAccept.
        assertTrue(message().endsWith(activity.getString(R.string.submit_duplicates_report_message_end)));
        click(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.yes));
        assertSame(duplicated, accepted);
    }

    @Test
    public void failedCheckOnlyShowsAToast() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        new DuplicatedVersesChecker(activity, listener).findDuplicatedVerses(verse(SEEDED_REFERENCE));
        // Waits for the toast instead of using check, because on failure neither listener method
        // is called and no asking dialog stays open.
        DailyPowerTestRunner.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(activity.getString(R.string.submit_check_for_duplicated_verses_failed),
                ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(accepted);
        assertNull(declined);
    }

    private static Verse verse(String reference) {
        return new Verse.VerseBuilder().content("Checked").reference(reference).build();
    }

    /** Runs the check and waits until it has reported: the verse accepted, or a dialog asking. */
    private void check(MainActivity activity, Verse verse, boolean submittedMode) {
        // accepted is reset so the wait below cannot end on a verse left over from an earlier
        // check in the same test. declined is not reset, because no wait depends on it.
        accepted = null;
        DuplicatedVersesChecker checker = new DuplicatedVersesChecker(activity, listener);
        if (submittedMode) {
            checker.setSubmittedVersesMode();
        }
        checker.findDuplicatedVerses(verse);
        // The wait ends on an accept, or on a showing dialog that has no loading progress view.
        // That way a progress dialog shown while the check runs is not mistaken for the answer.
        DailyPowerTestRunner.idleUntil(() -> accepted != null || ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_loading_progress) == null);
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(int which, String caption) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the caption first makes sure the intended button is the one pressed. Idling the
        // main looper afterwards lets the click reach the listener before the caller asserts.
        assertEquals(caption, dialog.getButton(which).getText().toString());
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
