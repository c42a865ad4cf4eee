package de.dorrovia.dailypower.fragments.admin;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;

import de.dorrovia.dailypower.DailyPowerTestRunner;
import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.TestAdmin;
import de.dorrovia.dailypower.fragments.submit.UpdateVerse;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;
import de.dorrovia.dailypower.stubs.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(DailyPowerTestRunner.class)
public class AdminPanelTest {

    @Test
    public void statisticsShowWhatTheServerComputedAndPullToRefreshReloads() {
        MainActivity activity = openAdminPanel();
        TextView total = activity.findViewById(R.id.admin_verse_tv_total_entries);
        TextView submitted = activity.findViewById(R.id.admin_submitted_verses);
        idleUntilText(submitted, submittedText(activity, StandIns.submittedVerses().size()));
        assertEquals(String.valueOf(StandIns.scheduledVerses().size()), total.getText().toString());

        // The nanoTime suffix keeps the content unique, so TestAdmin.submitVerse finds this very
        // submission by its content.
        TestAdmin.submitVerse("Refresh " + System.nanoTime(), "Psalm 1,1");
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh_admin);
        // Calls the listener SwipeRefreshLayout keeps in mListener, the same call a pull gesture
        // leads to.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        // After the reload the count must include the new submission, one more than before.
        idleUntilText(submitted, submittedText(activity, StandIns.submittedVerses().size()));
    }

    /** The table's values appear one after another, up to 1.4 s after loading. */
    private static void idleUntilText(TextView textView, String text) {
        // Each check also moves the main looper's clock 200 ms on top of idleUntil's own 20 ms
        // steps, so the 1.4 s of staggered values pass in about seven checks.
        DailyPowerTestRunner.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return text.equals(textView.getText().toString());
        });
    }

    @Test
    public void editVerseByDateUpdatesItOnTheServer() {
        MainActivity activity = openAdminPanel();
        JsonArray scheduled = StandIns.scheduledVerses();
        // The last scheduled verse gives a date that has a verse; the day after it is expected to
        // have none.
        String date = scheduled.get(scheduled.size() - 1).getAsJsonObject().get("date").getAsString();
        // The first ten characters of "2024-03-31 00:00:00" are "2024-03-31", which LocalDate
        // parses.
        LocalDate day = LocalDate.parse(date.substring(0, 10));

        // Picking the day after must show the no-verse toast and open no editor.
        pickDate(activity, day.plusDays(1));
        DailyPowerTestRunner.idleUntil(() -> activity.getString(R.string.admin_update_no_verse_for_this_day)
                .equals(ShadowToast.getTextOfLatestToast()));

        pickDate(activity, day);
        DailyPowerTestRunner.idleUntil(() -> fragment(activity, UpdateVerse.class) != null
                && activity.findViewById(R.id.submit_btn_continue) != null);
        String content = "Edited " + System.nanoTime();
        ((EditText) activity.findViewById(R.id.et_submit_content)).setText(content);
        activity.findViewById(R.id.submit_btn_continue).performClick();
        // The continue button leads to a step where the send button is shown; the test waits for
        // it.
        DailyPowerTestRunner.idleUntil(() -> activity.findViewById(R.id.submit_btn_send).isShown());
        activity.findViewById(R.id.submit_btn_send).performClick();

        DailyPowerTestRunner.idleUntil(() -> fragment(activity, UpdateVerse.class) == null);
        assertEquals(content, TestAdmin.find(StandIns.scheduledVerses(), "date", date).get("content").getAsString());
        assertNotNull(fragment(activity, AdminPanel.class));
    }

    @Test
    public void sendTodaysVerseToAllAndRemoveAdmin() {
        MainActivity activity = openAdminPanel();
        // Remembers how many sends existed, so the new send is the one at that index.
        int sends = StandIns.sends().size();
        activity.findViewById(R.id.admin_ll_send_todays_verse).performClick();
        DailyPowerTestRunner.idleUntil(() -> StandIns.sends().size() > sends);
        JsonObject send = StandIns.sends().get(sends).getAsJsonObject();
        assertEquals("verse", send.get("type").getAsString());
        // dryRun false means the send is a real send to all.
        assertFalse(send.get("dryRun").getAsBoolean());

        SharedPreferencesManager prefs = new SharedPreferencesManager(activity);
        shadowOf(activity).clickMenuItem(R.id.action_remove_admin);
        DailyPowerTestRunner.idleUntil(() -> !prefs.isAdmin());
        JsonObject user = TestAdmin.find(StandIns.users(), "username", prefs.getUsername());
        assertFalse(user.get("admin").getAsBoolean());
        assertEquals("", prefs.getApiKey());
    }

    @Test
    public void changeUsernameNeedsEightDigitsAndRenamesTheUser() {
        MainActivity activity = openAdminPanel();
        SharedPreferencesManager prefs = new SharedPreferencesManager(activity);
        String oldName = prefs.getUsername();

        // Seven digits are rejected at once with a toast; the name is not changed.
        enterUsername(activity, "1234567");
        assertEquals(activity.getString(R.string.admin_change_username_enter_eight_digits),
                ShadowToast.getTextOfLatestToast());

        // For a remainder of 12_345_678 the name is 22345678; non-negative remainders give eight
        // digits from 10000000 to 99999999.
        String newName = String.valueOf(10_000_000 + (System.nanoTime() % 90_000_000));
        enterUsername(activity, newName);
        DailyPowerTestRunner.idleUntil(() -> newName.equals(prefs.getUsername()));
        assertNotNull(TestAdmin.find(StandIns.users(), "username", newName));
        assertNull(TestAdmin.find(StandIns.users(), "username", oldName));
    }

    private static MainActivity openAdminPanel() {
        MainActivity activity = TestAdmin.launchAsAdmin().get();
        // Waits until the floating button is shown or about to be, since a click before then could
        // be lost.
        DailyPowerTestRunner.idleUntil(() -> activity.getFab().isOrWillBeShown());
        activity.getFab().performClick();
        // Waits for the fragment and its edit-verse row, so callers can click that row at once.
        DailyPowerTestRunner.idleUntil(() -> fragment(activity, AdminPanel.class) != null
                && activity.findViewById(R.id.admin_ll_edit_verse) != null);
        return activity;
    }

    private static Fragment fragment(MainActivity activity, Class<? extends Fragment> type) {
        // A fragment found under the tag but no longer added, as after it was removed, counts as
        // absent.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
        return fragment != null && fragment.isAdded() ? fragment : null;
    }

    private static String submittedText(MainActivity activity, int amount) {
        // The amount serves both to pick the plural form and as the format argument.
        return activity.getResources().getQuantityString(R.plurals.admin_submitted_verses_message, amount, amount);
    }

    private static void enterUsername(MainActivity activity, String name) {
        activity.findViewById(R.id.admin_user_tv_heading).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_text_et)).setText(name);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted, so the toast or rename request has started when
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps "edit verse", the day in the date picker's calendar (paging months as needed) and OK. */
    private static void pickDate(MainActivity activity, LocalDate day) {
        activity.findViewById(R.id.admin_ll_edit_verse).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        // Calendar cells hold the day as UTC midnight in epoch milliseconds; 2024-03-31 gives
        // 1711843200000.
        long utc = day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        // Tries the shown month and then up to two later ones; the second of idling lets each page
        // change settle.
        for (int page = 0; page < 3; page++) {
            if (clickDay(picker.getWindow().getDecorView(), utc)) {
                picker.findViewById(R.id.confirm_button).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            picker.findViewById(R.id.month_navigation_next).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        throw new AssertionError("day not found in the date picker: " + day);
    }

    /**
     * Searches the view tree depth first; only a shown GridView counts, so a month that is off
     * screen is never clicked.
     */
    private static boolean clickDay(View view, long utc) {
        if (view instanceof GridView && view.isShown()) {
            GridView grid = (GridView) view;
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (Long.valueOf(utc).equals(grid.getAdapter().getItem(i))) {
                    grid.performItemClick(grid.getChildAt(i), i, grid.getAdapter().getItemId(i));
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickDay(((ViewGroup) view).getChildAt(i), utc)) {
                    return true;
                }
            }
        }
        // False when no shown grid below this view holds the day.
        return false;
    }
}
