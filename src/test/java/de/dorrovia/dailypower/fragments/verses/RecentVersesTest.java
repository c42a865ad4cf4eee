/*
 * Covers the recent verses list. The first test loads two pages of 10, checks that they run one
 * day apart with the newest first, and finds an older verse by its reference. Clicking that result
 * opens it on the today screen, titled with its date. The second test changes the translation
 * after the first page can be served locally, so the next page request fails and an error row with
 * retry replaces the loading row.
 */
package de.dorrovia.dailypower.fragments.verses;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;

import de.dorrovia.dailypower.DailyPowerTestRunner;
import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.dates.DateManager;
import de.dorrovia.dailypower.verses.Verse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(DailyPowerTestRunner.class)
public class RecentVersesTest {

    @Test
    public void loadsPagesAndSearchFindsStoredVerseThatOpensOnToday() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.nav_recent_verses).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecentVerses screen = (RecentVerses) activity.getSupportFragmentManager().findFragmentByTag("RecentVerses");
        List<Verse> verses = screen.getVerseList();
        RecyclerView list = screen.requireView().findViewById(R.id.rv_verses);

        // A page counts as loaded only when the size matches and the last element is not null.
        DailyPowerTestRunner.idleUntil(() -> verses.size() == 10 && verses.get(9) != null);
        // Scrolling by a large amount reaches the end of the list, which requests the next page.
        list.scrollBy(0, 100_000);
        DailyPowerTestRunner.idleUntil(() -> verses.size() == 20 && verses.get(19) != null);
        // Starting from tomorrow and stepping back one day per element, element 0 must be dated
        // today, element 1 yesterday, and element 19 nineteen days before today.
        DateManager dates = new DateManager();
        String day = dates.getTomorrowsDate();
        for (Verse verse : verses) {
            day = dates.createDaysEarlier(day, 1);
            assertEquals("one verse a day, newest first", day, verse.getDate());
        }

        // Index 15 is on the second page, so the search must find a verse that came in through
        // paging.
        Verse older = verses.get(15);
        EditText search = screen.requireView().findViewById(R.id.et_search_verse);
        search.setText(older.getReference());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // The search matches once the first row shows that verse's reference.
        DailyPowerTestRunner.idleUntil(() -> list.getChildCount() > 0
                && older.getReference().equals(text(list, R.id.verse_card_tv_reference)));

        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The title is the verse's date in display form, not the "today" title, and the today
        // screen's list starts with the clicked verse.
        assertEquals(dates.convertExtendedToDisplayableDateString(activity, older.getDate()), activity.getTitle().toString());
        TodaysVerse shown = (TodaysVerse) activity.getSupportFragmentManager().findFragmentByTag("TodaysVerse");
        assertEquals(older.getContent(), shown.getVerseList().get(0).getContent());
    }

    @Test
    public void failedNextPageShowsErrorRowWithRetry() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView today = activity.findViewById(R.id.rv_verses);
        // Waiting for today's card ensures that screen has stored its verses before the
        // translation changes.
        DailyPowerTestRunner.idleUntil(() -> today.findViewById(R.id.verse_card_tv_content) != null);
        // The first page comes from the verses today's screen stored; the next one is asked for in
        // a translation the server refuses.
        activity.getSharedPreferences("PREFS_SETTINGS", Context.MODE_PRIVATE).edit()
                .putString("TRANSLATION_CODE", "unknown").commit();
        activity.findViewById(R.id.nav_recent_verses).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecentVerses screen = (RecentVerses) activity.getSupportFragmentManager().findFragmentByTag("RecentVerses");
        List<Verse> verses = screen.getVerseList();
        RecyclerView list = screen.requireView().findViewById(R.id.rv_verses);
        DailyPowerTestRunner.idleUntil(() -> verses.size() == 10 && verses.get(9) != null);

        // The far scroll asks for the second page in the refused translation; the error row must
        // show the unknown-error text with the loading spinner gone.
        list.scrollBy(0, 100_000);
        DailyPowerTestRunner.idleUntil(() -> list.findViewById(R.id.ll_error_load_more) != null
                && list.findViewById(R.id.ll_error_load_more).isShown());
        assertEquals(activity.getString(R.string.error_unknown),
                ((TextView) list.findViewById(R.id.tv_error_message_load_more)).getText().toString());
        assertEquals(View.GONE, list.findViewById(R.id.pb_item_loading).getVisibility());
    }

    private static String text(RecyclerView list, int id) {
        // Reads from the first child only, which is the top result after the search.
        return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }
}
