/*
 * Drives the admin review of submitted verses through the UI of a MainActivity launched as admin,
 * then checks the records that StandIns returns. One test opens the list from the admin panel and
 * accepts a verse through the AcceptVerse steps with a thank-you message. It expects the verse to
 * move from the submitted to the scheduled records and a send record to carry the message. The
 * other test reaches the list from an info message card and declines with a reason, expecting a
 * "declined" send record. Both use the helpers in one order: tapVerse waits for the verse dialog,
 * clickDialogButton picks the action, and enterText fills and confirms the follow-up text dialog.
 */
package de.dorrovia.dailypower.fragments.admin;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import de.dorrovia.dailypower.DailyPowerTestRunner;
import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.TestAdmin;
import de.dorrovia.dailypower.fragments.submit.AcceptVerse;
import de.dorrovia.dailypower.infomessage.InfoMessage;
import de.dorrovia.dailypower.infomessage.InfoMessageDbManager;
import de.dorrovia.dailypower.stubs.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(DailyPowerTestRunner.class)
public class AdminSubmittedVersesTest {

    @Test
    public void acceptOpensAcceptVerseSchedulesTheVerseAndRemovesItFromTheList() {
        TestAdmin.becomeAdmin();
        // The nanoTime suffix makes the content unique, so TestAdmin.find and listShows cannot
        // match a verse with the same text from another test.
        String content = "Accept me " + System.nanoTime();
        // nanoTime % 21 + 1 always gives a verse number from 1 to 21; for example, a remainder of
        // 4 yields "Obadja 1,5".
        TestAdmin.submitVerse(content, "Obadja 1," + (System.nanoTime() % 21 + 1));
        MainActivity activity = TestAdmin.launchAsAdmin().get();
        openSubmittedVersesFromPanel(activity);

        tapVerse(activity, content);
        // The positive button of the verse dialog starts the accept path. Both the AcceptVerse
        // fragment and its continue button must exist before the click below.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        DailyPowerTestRunner.idleUntil(() -> activity.getSupportFragmentManager()
                .findFragmentByTag(AcceptVerse.class.getSimpleName()) != null
                && activity.findViewById(R.id.submit_btn_continue) != null);
        activity.findViewById(R.id.submit_btn_continue).performClick();
        // The send button is only shown once continue has moved the flow on, so the test waits for
        // it before clicking.
        DailyPowerTestRunner.idleUntil(() -> activity.findViewById(R.id.submit_btn_send).isShown());
        activity.findViewById(R.id.submit_btn_send).performClick();
        // Sending opens a text dialog for the message. "Thank you" is later expected in the send
        // record.
        enterText("Thank you");

        // The AcceptVerse fragment disappearing marks the end of the flow. The verse list must
        // then be laid out again before listShows can find its cards.
        DailyPowerTestRunner.idleUntil(() -> activity.getSupportFragmentManager()
                .findFragmentByTag(AcceptVerse.class.getSimpleName()) == null);
        DailyPowerTestRunner.idleUntil(() -> activity.findViewById(R.id.rv_verses).isLaidOut());
        assertFalse(listShows(activity, content));
        assertNull(TestAdmin.find(StandIns.submittedVerses(), "content", content));
        JsonObject scheduled = TestAdmin.find(StandIns.scheduledVerses(), "content", content);
        // The send record is looked up by the scheduled entry's date, which ties the message to
        // this exact verse.
        assertEquals(0, scheduled.get("state").getAsInt());
        assertEquals("Thank you", TestAdmin.find(StandIns.sends(), "verseDate", scheduled.get("date").getAsString())
                .get("message").getAsString());
    }

    @Test
    public void declineFromInfoMessageAsksTheReasonAndRemovesTheVerse() {
        TestAdmin.becomeAdmin();
        String content = "Decline me " + System.nanoTime();
        // submitVerse returns the verse's date. It becomes the info message date and later the key
        // for the send record.
        String date = TestAdmin.submitVerse(content, "Psalm 23,1");
        MainActivity activity = TestAdmin.launchAsAdmin().get();
        // A locally saved info message produces a card on the info messages screen, which the
        // settings FAB opens.
        new InfoMessageDbManager(activity).saveInfoMessage(new InfoMessage(1, date, "New verse", content));
        activity.findViewById(R.id.nav_settings).performClick();
        DailyPowerTestRunner.idleUntil(() -> activity.findViewById(R.id.settings_tv_user_id) != null);
        activity.getFab().performClick();
        DailyPowerTestRunner.idleUntil(() -> activity.findViewById(R.id.mcv_info_message_card_root) != null);
        activity.findViewById(R.id.mcv_info_message_card_root).performClick();

        tapVerse(activity, content);
        // The dialog text must contain the quantity-1 form of the duplicates report header,
        // formatted with the count 1.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()
                .toString().contains(activity.getResources().getQuantityString(
                        R.plurals.submit_duplicates_report_message_top, 1, 1)));
        // The negative button declines, which opens a text dialog for the reason.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        enterText("Already scheduled");

        // Declining leaves the list screen open, so the test waits for the card to vanish instead
        // of for a fragment change.
        DailyPowerTestRunner.idleUntil(() -> !listShows(activity, content));
        assertNull(TestAdmin.find(StandIns.submittedVerses(), "content", content));
        JsonObject send = TestAdmin.find(StandIns.sends(), "verseDate", date);
        assertEquals("declined", send.get("type").getAsString());
        assertEquals("Already scheduled", send.get("message").getAsString());
    }

    private static void openSubmittedVersesFromPanel(MainActivity activity) {
        // The FAB may still be animating in; isOrWillBeShown accepts that state.
        DailyPowerTestRunner.idleUntil(() -> activity.getFab().isOrWillBeShown());
        activity.getFab().performClick();
        // Each poll advances the main looper by 200 ms so delayed work runs. The submitted-verses
        // text becomes non-empty once the panel has loaded.
        DailyPowerTestRunner.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            TextView submitted = activity.findViewById(R.id.admin_submitted_verses);
            return submitted != null && submitted.getText().length() > 0;
        });
        activity.findViewById(R.id.admin_ll_submitted_verses).performClick();
    }

    /**
     * Returns false while the list view is not in the hierarchy.
     */
    private static boolean listShows(MainActivity activity, String content) {
        RecyclerView list = activity.findViewById(R.id.rv_verses);
        return list != null && cardIndex(list, content) >= 0;
    }

    /**
     * Only attached children are searched, so a card scrolled off screen gives -1. The returned
     * value is a child index, not an adapter position.
     */
    private static int cardIndex(RecyclerView list, String content) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.verse_card_tv_content);
            if (text != null && text.getText().toString().equals(content)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scrolls 300 px per poll until the card is attached, then clicks it. It then waits for a
     * showing AlertDialog without the loading progress view, so callers get the verse dialog
     * rather than a loading one.
     */
    private static void tapVerse(MainActivity activity, String content) {
        DailyPowerTestRunner.idleUntil(() -> {
            RecyclerView list = activity.findViewById(R.id.rv_verses);
            if (list != null && cardIndex(list, content) < 0) {
                list.scrollBy(0, 300);
            }
            return listShows(activity, content);
        });
        RecyclerView list = activity.findViewById(R.id.rv_verses);
        list.getChildAt(cardIndex(list, content)).performClick();
        DailyPowerTestRunner.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_loading_progress) == null
                && ShadowDialog.getLatestDialog().isShowing());
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling lets the click's follow-up work run before the caller's next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void enterText(String text) {
        // The text dialog can appear only after asynchronous work, hence the wait. Confirming does
        // not idle, so callers wait for the outcome themselves.
        DailyPowerTestRunner.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edit_text_et) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_text_et)).setText(text);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
