/*
 * Tests the first page of the verse submission flow in MainActivity: validation on continue, and a
 * draft that survives activity restarts. The validation test fills fields step by step and expects
 * one error per fault in turn: missing content, a missing chapter, then a verse list that is
 * rejected. Valid input finally moves the ViewPager2 to page 1. The draft test fills the fields,
 * destroys the activity and opens a new one, expecting the texts back until the clear button
 * empties them. openSubmitScreen and openAgain build the screen, and pressContinue clicks and
 * idles.
 */
package de.dorrovia.dailypower.fragments.submit;

import android.app.Activity;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import de.dorrovia.dailypower.DailyPowerTestRunner;
import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.R;

import static de.dorrovia.dailypower.DailyPowerTestRunner.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(DailyPowerTestRunner.class)
public class SubmitVersesDetailsTest {

    @Test
    public void continueShowsOneMessagePerFaultAndMovesOnWhenValid() {
        MainActivity activity = openSubmitScreen().get();
        TextInputLayout content = activity.findViewById(R.id.til_submit_content);
        TextView referenceError = activity.findViewById(R.id.tv_submit_error);
        ViewPager2 pages = activity.findViewById(R.id.create_verses_view_pager);
        AutoCompleteTextView book = activity.findViewById(R.id.submit_reference_book);
        // The book dropdown's item 18 must equal entry 18 of the English book array, so the
        // suggestions follow the English list.
        assertEquals(activity.getResources().getStringArray(R.array.bible_books_english)[18],
                book.getAdapter().getItem(18));

        // With every field empty, only the content field shows its required error.
        pressContinue(activity);
        assertEquals(activity.getString(R.string.submit_field_required), content.getError().toString());

        setText(activity, R.id.et_submit_content, "The Lord is my shepherd");
        setText(activity, R.id.submit_reference_book, "Psalms");
        setText(activity, R.id.submit_reference_verses, "1");
        // Content is now set, so its error clears, while the empty chapter produces the reference
        // error.
        pressContinue(activity);
        assertNull(content.getError());
        assertEquals(activity.getString(R.string.submit_fields_required), referenceError.getText().toString());

        setText(activity, R.id.submit_reference_chapter, "23");
        // "3, 5" is rejected by the match check, so the pager stays on page 0.
        setText(activity, R.id.submit_reference_verses, "3, 5");
        pressContinue(activity);
        assertEquals(activity.getString(R.string.input_match_failed), referenceError.getText().toString());
        assertEquals(0, pages.getCurrentItem());

        // "1+4-6" is accepted: the error view hides and the pager moves to page 1.
        setText(activity, R.id.submit_reference_verses, "1+4-6");
        pressContinue(activity);
        assertFalse(referenceError.isShown());
        assertEquals(1, pages.getCurrentItem());
    }

    @Test
    public void draftSurvivesLeavingTheScreenUntilCleared() {
        ActivityController<MainActivity> controller = openSubmitScreen();
        MainActivity activity = controller.get();
        setText(activity, R.id.et_submit_content, "Draft");
        setText(activity, R.id.submit_reference_book, "1 John");
        setText(activity, R.id.submit_reference_chapter, "4");
        setText(activity, R.id.submit_reference_verses, "8, 16");

        // The first activity is destroyed before a new one is built, so the restored values cannot
        // come from the old views.
        ActivityController<MainActivity> againController = openAgain(controller);
        MainActivity again = againController.get();
        assertEquals("Draft", getText(again, R.id.et_submit_content));
        assertEquals("1 John", getText(again, R.id.submit_reference_book));
        assertEquals("8, 16", getText(again, R.id.submit_reference_verses));

        again.findViewById(R.id.submit_btn_clear).performClick();
        // After clearing, a further reopen shows empty content.
        assertEquals("", getText(openAgain(againController).get(), R.id.et_submit_content));
    }

    private static ActivityController<MainActivity> openSubmitScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.nav_submit_verses);
        idleUntil(() -> activity.findViewById(R.id.et_submit_content) != null);
        return controller;
    }

    /** Leaves the app, which pauses the screen, and opens the submit screen anew. */
    private static ActivityController<MainActivity> openAgain(ActivityController<MainActivity> controller) {
        controller.pause().stop().destroy();
        return openSubmitScreen();
    }

    private static void pressContinue(Activity activity) {
        activity.findViewById(R.id.submit_btn_continue).performClick();
        idleUntil(() -> true);
    }

    private static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String getText(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
