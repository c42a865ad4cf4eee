/*
 * Checks today's verse screen. The first test compares the shown verse with the entry StandIns
 * schedules for today's date, then waits for the header image and exercises favorite, copy to
 * clipboard and share. The share sends the downloaded picture as a content URI. The second test
 * stores a translation the server refuses before launch and expects the error view with a retry
 * button.
 */
package de.dorrovia.dailypower.fragments.verses;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import de.dorrovia.dailypower.DailyPowerTestRunner;
import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.dates.DateManager;
import de.dorrovia.dailypower.stubs.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(DailyPowerTestRunner.class)
public class TodaysVerseTest {

    @Test
    @Config(qualifiers = "de")
    public void showsTodaysVerseWithImageAndFavoriteCopyAndShareWork() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView verses = activity.findViewById(R.id.rv_verses);
        DailyPowerTestRunner.idleUntil(() -> verses.findViewById(R.id.verse_card_tv_content) != null);

        assertEquals(activity.getString(R.string.title_today), activity.getTitle().toString());
        // Today's date from DateManager selects the scheduled entry, so the expectation follows
        // the device date.
        JsonObject today = scheduledVerse(new DateManager().getTodaysDate());
        String content = today.get("content").getAsString();
        String reference = today.get("reference").getAsString();
        assertEquals(content, text(verses, R.id.verse_card_tv_content));
        assertEquals(reference, text(verses, R.id.verse_card_tv_reference));
        ImageView image = verses.findViewById(R.id.verse_card_iv_header_image);
        // The header image loads asynchronously; it must be visible and hold a drawable.
        DailyPowerTestRunner.idleUntil(() -> image.getVisibility() == View.VISIBLE && image.getDrawable() != null);

        verses.findViewById(R.id.verse_card_iv_favorite).performClick();
        TodaysVerse screen = (TodaysVerse) activity.getSupportFragmentManager().findFragmentByTag("TodaysVerse");
        // The favorite flag is checked without idling, so the click sets it on the screen's verse
        // at once.
        assertTrue(screen.getVerseList().get(0).isFavorite());

        verses.findViewById(R.id.verse_card_btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text starts with the content and, after trimming, ends with the reference.
        assertTrue(copied.startsWith(content) && copied.trim().endsWith(reference));
        assertEquals(activity.getString(R.string.verse_copied_to_clipboard), ShadowToast.getTextOfLatestToast());

        // Sharing a verse with a picture downloads it and hands it on through the FileProvider.
        shadowOf(activity).clearNextStartedActivities();
        verses.findViewById(R.id.verse_card_btn_share).performClick();
        DailyPowerTestRunner.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started activity is a chooser whose EXTRA_INTENT holds the real share intent, which
        // carries an image type, text beginning with the content, and a content-scheme stream.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(content));
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void serverErrorShowsErrorViewWithRetry() {
        // A translation the server has no verses in: it answers 400.
        Context context = RuntimeEnvironment.getApplication();
        // The setting is committed before the activity is built, so the first load already uses
        // it.
        context.getSharedPreferences("PREFS_SETTINGS", Context.MODE_PRIVATE).edit()
                .putString("TRANSLATION_CODE", "unknown").commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View errorView = activity.findViewById(R.id.ll_error_verses);
        DailyPowerTestRunner.idleUntil(errorView::isShown);

        assertEquals(activity.getString(R.string.error_failed_to_load_verses), text(errorView, R.id.tv_error_title));
        assertEquals(activity.getString(R.string.error_unknown), text(errorView, R.id.tv_error_message));
        assertTrue(errorView.findViewById(R.id.btn_error_retry).isShown());
    }

    private static JsonObject scheduledVerse(String date) {
        for (JsonElement verse : StandIns.scheduledVerses()) {
            if (verse.getAsJsonObject().get("date").getAsString().equals(date)) {
                return verse.getAsJsonObject();
            }
        }
        // Failing with the date named shows which day has no scheduled entry.
        throw new AssertionError("the stand-in has no verse on " + date);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
