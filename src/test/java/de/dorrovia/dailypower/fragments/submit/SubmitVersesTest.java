/*
 * Exercises the verse submit screen through MainActivity in Robolectric. One test fills in a
 * verse, searches and pages through images, crops one, sends the verse, and checks what StandIns
 * recorded and that the form and the saved draft are cleared. The other launches with shared text
 * and checks how the fields are prefilled. Loading, toasts and fragment switches finish only after
 * the main looper runs, so every step waits with idleUntil. The private helpers read and write
 * TextViews by id, and isCropStarted consumes started-for-result intents until it reaches the crop
 * activity.
 */
package de.dorrovia.dailypower.fragments.submit;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import de.dorrovia.dailypower.DailyPowerTestRunner;
import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;
import de.dorrovia.dailypower.stubs.StandIns;

import static de.dorrovia.dailypower.DailyPowerTestRunner.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A phone's screen, so that the image list gets room below the search field.
 */
@RunWith(DailyPowerTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SubmitVersesTest {

    @Test
    public void submitsVerseWithCroppedImageFromSearch() {
        // Creates and resumes the activity, then switches to the submit tab; the form's views
        // exist only once that fragment is created, hence the wait that follows.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.nav_submit_verses);
        idleUntil(() -> activity.findViewById(R.id.et_submit_content) != null);

        // The nanoTime suffix makes the content unique, so the loop further down finds this run's
        // verse even if others were submitted in the same process.
        String content = "The Lord is my shepherd " + System.nanoTime();
        setText(activity, R.id.et_submit_content, content);
        setText(activity, R.id.submit_reference_book, "Psalms");
        setText(activity, R.id.submit_reference_chapter, "23");
        setText(activity, R.id.submit_reference_verses, "1");
        // Continue moves on to the image search, which is queried with the reference in the form
        // "book chapter,verses", as the assertion below shows.
        activity.findViewById(R.id.submit_btn_continue).performClick();

        // The reference finds no picture; an empty query finds 20, 12 a page.
        idleUntil(() -> activity.getString(R.string.submit_no_more_results).equals(ShadowToast.getTextOfLatestToast()));
        EditText search = activity.findViewById(R.id.submit_et_search);
        assertEquals("Psalms 23,1", search.getText().toString());
        search.setText("");
        // An ACTION_DOWN Enter key on the search field starts the query, here with empty text
        // instead of the reference.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        RecyclerView images = activity.findViewById(R.id.submit_rv_images);
        // A first page of 12 arrives; scrolling far down requests the next, which brings the total
        // to 20, so the second page holds the remaining 8.
        idleUntil(() -> images.getAdapter().getItemCount() == 12);
        images.scrollBy(0, 5000);
        idleUntil(() -> images.getAdapter().getItemCount() == 20);
        // The server refuses a page past the last one; a later scroll asks again.
        for (int scroll = 0; scroll < 2; scroll++) {
            ShadowToast.reset();
            images.scrollBy(0, -5000);
            images.scrollBy(0, 5000);
            idleUntil(() -> activity.getString(R.string.submit_loading_images_failed).equals(ShadowToast.getTextOfLatestToast()));
        }

        // Clicks the first image view found in the list, which starts cropping.
        images.findViewById(R.id.iv_verse_image).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // Waits until the crop activity is first in the started-for-result queue, with earlier
        // requests consumed by isCropStarted.
        idleUntil(() -> isCropStarted(shadow));
        Intent cropIntent = shadow.getNextStartedActivityForResult().intent;
        // Builds the crop activity from a copy of the started intent and confirms it, then hands
        // its result intent back with RESULT_OK as the system would.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, new Intent(cropIntent)).setup().get();
        crop.findViewById(R.id.crop_btn_confirm).performClick();
        shadow.receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        // The clear-image button shows only once a cropped image is attached to the form.
        idleUntil(() -> activity.findViewById(R.id.submit_clear_image).isShown());

        activity.findViewById(R.id.submit_btn_send).performClick();
        idleUntil(() -> activity.getString(R.string.submit_upload_successful).equals(ShadowToast.getTextOfLatestToast()));

        // Searches all recorded verses and keeps the last one whose content matches.
        JsonObject stored = null;
        for (JsonElement verse : StandIns.submittedVerses()) {
            if (content.equals(verse.getAsJsonObject().get("content").getAsString())) {
                stored = verse.getAsJsonObject();
            }
        }
        assertNotNull(stored);
        assertEquals("Psalms 23,1", stored.get("reference").getAsString());
        // The stored image source must be a link on the image site's images path, and the stored
        // image must be one of the pictures StandIns offers.
        assertTrue(stored.get("imageSource").getAsString().startsWith("https://pixabay.com/images/"));
        assertTrue(StandIns.pictures().contains(stored.get("image")));
        // After a successful upload, both the content field and the draft kept in
        // SharedPreferencesManager are empty.
        assertEquals("", getText(activity, R.id.et_submit_content));
        assertEquals("", new SharedPreferencesManager(activity).getVerseToSubmit().getContent());
    }

    @Test
    @Config(qualifiers = "de")
    public void sharedTextPrefillsTheSubmitScreen() {
        // The header line carries book, chapter, a verse range wrapped in the U+202D and U+202C
        // direction marks, and a translation abbreviation, followed by bracketed verse numbers and
        // a link. The assertions expect the numbers and link dropped, the range read as "16-17",
        // and the abbreviation shown as "Luther" under the German locale.
        MainActivity activity = launchWithSharedText("Johannes 3:16\u202D-\u202C17 LUT\n"
                + "[16] Denn also hat Gott die Welt geliebt. [17] Denn Gott hat seinen Sohn nicht gesandt.\n\n"
                + "https://bible.com/bible/51/jhn.3.16-17.LUT");
        assertEquals("Denn also hat Gott die Welt geliebt. Denn Gott hat seinen Sohn nicht gesandt.",
                getText(activity, R.id.et_submit_content));
        assertEquals("Johannes", getText(activity, R.id.submit_reference_book));
        assertEquals("3", getText(activity, R.id.submit_reference_chapter));
        assertEquals("16-17", getText(activity, R.id.submit_reference_verses));
        assertEquals("Luther", getText(activity, R.id.submit_translation));

        // Text without such a header is taken as content unchanged and leaves the reference fields
        // empty.
        MainActivity other = launchWithSharedText("Gott ist Liebe. 1 Joh 4");
        assertEquals("Gott ist Liebe. 1 Joh 4", getText(other, R.id.et_submit_content));
        assertEquals("", getText(other, R.id.submit_reference_book));
    }

    /**
     * Sends a plain-text ACTION_SEND intent, then waits until the submit content field exists,
     * which means MainActivity opened the submit screen for it.
     */
    private static MainActivity launchWithSharedText(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idleUntil(() -> activity.findViewById(R.id.et_submit_content) != null);
        return activity;
    }

    /** Skips what else was started for a result, such as the notification permission request. */
    private static boolean isCropStarted(ShadowActivity shadow) {
        // Peeks so that a matching crop intent stays in the queue for the caller to take. Any
        // other intent is consumed, and false is returned once the queue is empty so idleUntil
        // polls again.
        while (shadow.peekNextStartedActivityForResult() != null) {
            ComponentName component = shadow.peekNextStartedActivityForResult().intent.getComponent();
            if (component != null && component.getClassName().equals(CropImageActivity.class.getName())) {
                return true;
            }
            shadow.getNextStartedActivityForResult();
        }
        return false;
    }

    private static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String getText(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
