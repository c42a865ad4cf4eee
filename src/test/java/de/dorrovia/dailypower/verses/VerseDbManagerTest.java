/*
 * Runs VerseDbManager on the Robolectric application context and checks three things. Saving a
 * verse for a date that already has one takes the new text but keeps the favorite mark. Search
 * matches content or reference, leaves out dates after today and can be limited to favorites. A
 * read issued during a large save does not cut that save short. saveVerses reports through a
 * callback, so every save is followed by DailyPowerTestRunner.idleUntil on a flag that the
 * callback sets.
 */
package de.dorrovia.dailypower.verses;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.dorrovia.dailypower.DailyPowerTestRunner;
import de.dorrovia.dailypower.dates.DateManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VerseDbManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final VerseDbManager db = new VerseDbManager(context);
    private final DateManager dates = new DateManager();

    @Test
    public void refreshKeepsFavoriteAndTakesServerText() {
        String today = dates.getTodaysDate();
        Verse verse = verse(today, "Old text", "John 3,16");
        save(verse);
        // The mark is set after the first save, and the second save passes a new, unmarked Verse.
        // The favorite expected afterwards shows that the save keeps the stored mark instead of
        // taking the incoming value.
        verse.toggleFavorite(context);

        save(verse(today, "New text", "John 3,16"));

        Verse stored = db.getVerseForDate(today).get(0);
        assertEquals("New text", stored.getContent());
        assertTrue(stored.isFavorite());
        assertEquals(1, db.getAllFavoriteVerses().size());
    }

    @Test
    public void searchMatchesTextOrReferenceUpToTodayAndCanKeepToFavorites() {
        String today = dates.getTodaysDate();
        Verse favorite = verse(dates.createDaysEarlier(today, 1), "The Lord is my shepherd", "Psalm 23,1");
        save(verse(today, "Love is patient", "1 Corinthians 13,4"), favorite,
                verse(dates.getTomorrowsDate(), "The Lord bless you", "Numbers 6,24"));
        favorite.toggleFavorite(context);

        // The verse dated tomorrow also contains lord but must be missing, because results stop at
        // today. lord finding The Lord shows that matching ignores case.
        assertEquals(Arrays.asList("Psalm 23,1"), references(db.getVersesForSearchQuery("lord", false)));
        assertEquals(Arrays.asList("1 Corinthians 13,4"), references(db.getVersesForSearchQuery("corinth", false)));
        // An empty query returns every verse up to today, newest first, so today's verse comes
        // before yesterday's.
        assertEquals(Arrays.asList("1 Corinthians 13,4", "Psalm 23,1"), references(db.getVersesForSearchQuery("", false)));
        // With the favorites flag only the verse marked after saving is left, so the mark set
        // through toggleFavorite is expected to reach the search.
        assertEquals(Arrays.asList("Psalm 23,1"), references(db.getVersesForSearchQuery("", true)));
    }

    @Test
    public void queryWhileSavingLeavesTheSaveRunning() {
        List<Verse> verses = new ArrayList<>();
        String day = dates.getTodaysDate();
        // 500 verses on consecutive days going back from today, all saved in a single saveVerses
        // call.
        for (int i = 0; i < 500; i++) {
            verses.add(verse(day, "Text " + i, "Psalm " + i));
            day = dates.createDaysEarlier(day, 1);
        }
        boolean[] saved = {false};
        db.saveVerses(verses, () -> saved[0] = true);
        // The read is issued straight after saveVerses returns, before waiting for its callback.
        db.getVerseForDate(dates.getTodaysDate());

        // All 500 verses must be found afterwards, so the read must not have aborted or shortened
        // the save in progress.
        DailyPowerTestRunner.idleUntil(() -> saved[0]);
        assertEquals(500, db.getVersesForSearchQuery("", false).size());
    }

    private void save(Verse... verses) {
        boolean[] saved = {false};
        db.saveVerses(Arrays.asList(verses), () -> saved[0] = true);
        DailyPowerTestRunner.idleUntil(() -> saved[0]);
    }

    private static Verse verse(String date, String content, String reference) {
        return new Verse.VerseBuilder().date(date).content(content).reference(reference).authorId("").build();
    }

    private static List<String> references(List<Verse> verses) {
        return verses.stream().map(Verse::getReference).collect(java.util.stream.Collectors.toList());
    }
}
