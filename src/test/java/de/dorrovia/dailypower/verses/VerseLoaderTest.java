/*
 * Checks that VerseLoader.getRecentVerses, asked with tomorrow's date, serves the cache only when
 * it already holds all ten days before that date, and otherwise fetches from the server. The
 * listener adds each successful result to results and turns a failure into a test error. cache
 * writes verses with the content "cached" directly through VerseDbManager, so isCached tells
 * database verses from server verses.
 */
package de.dorrovia.dailypower.verses;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import de.dorrovia.dailypower.DailyPowerTestRunner;
import de.dorrovia.dailypower.dates.DateManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(DailyPowerTestRunner.class)
public class VerseLoaderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DateManager dates = new DateManager();
    private final List<List<Verse>> results = new ArrayList<>();

    @Test
    public void recentVersesComeFromCacheOnlyWhenItHoldsTenDays() {
        String tomorrow = dates.getTomorrowsDate();
        VerseLoader loader = new VerseLoader(context, new VerseLoaderListener() {
            @Override
            public void onStartLoadingVerses() {
            }

            @Override
            public void onLoadingVersesSuccessful(List<Verse> verses) {
                results.add(verses);
            }

            @Override
            public void onLoadingVersesFailed(Throwable throwable) {
                throw new AssertionError(throwable);
            }
        });

        // Nine days leave one of the ten missing, so the loader is expected to go to the server.
        // The ten verses that arrive are the server's, as the newest one does not carry the cached
        // text.
        cache(tomorrow, 9);
        loader.getRecentVerses(tomorrow);
        DailyPowerTestRunner.idleUntil(() -> !results.isEmpty());
        assertEquals(10, results.get(0).size());
        assertFalse("nine cached days are loaded from the server", isCached(results.get(0).get(0)));

        cache(tomorrow, 10);
        // There is no idleUntil here. With ten days cached, the second result is expected to have
        // arrived by the time getRecentVerses returns, and every verse in it must be a cached one.
        loader.getRecentVerses(tomorrow);
        assertEquals(2, results.size());
        assertTrue(results.get(1).stream().allMatch(VerseLoaderTest::isCached));
    }

    /** Stores the given number of days before the date, newest first, with a marked text. */
    private void cache(String before, int days) {
        List<Verse> verses = new ArrayList<>();
        String day = before;
        for (int i = 0; i < days; i++) {
            day = dates.createDaysEarlier(day, 1);
            verses.add(new Verse.VerseBuilder().date(day).content("cached").reference("Psalm 1," + (i + 1)).authorId("").build());
        }
        boolean[] saved = {false};
        new VerseDbManager(context).saveVerses(verses, () -> saved[0] = true);
        DailyPowerTestRunner.idleUntil(() -> saved[0]);
    }

    private static boolean isCached(Verse verse) {
        return verse.getContent().equals("cached");
    }
}
