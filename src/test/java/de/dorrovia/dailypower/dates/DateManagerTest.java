/*
 * Checks DateManager's day arithmetic and conversions on date strings: the extended form
 * "yyyy-MM-dd HH:mm:ss" at midnight, the short form "yyyy-MM-dd" and locale-formatted display
 * text.
 */
package de.dorrovia.dailypower.dates;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The en-rUS qualifier pins the locale, so the expected English month and weekday names hold on
 * any host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class DateManagerTest {

    private final DateManager dateManager = new DateManager();

    @Test
    public void dayArithmeticCrossesMonthAndYearBoundaries() {
        // 2024 is a leap year, so the day after 2024-02-29 is March 1; in 2023 the day after
        // February 28 is March 1 too.
        assertEquals("2024-03-01 00:00:00", dateManager.getNextDaysDate("2024-02-29 00:00:00"));
        assertEquals("2023-03-01 00:00:00", dateManager.getNextDaysDate("2023-02-28 00:00:00"));
        assertEquals("2024-01-01 00:00:00", dateManager.getNextDaysDate("2023-12-31 00:00:00"));
        // Ten days back from 2024-01-05: five days reach 2023-12-31, five more reach 2023-12-26,
        // crossing the year.
        assertEquals("2023-12-26 00:00:00", dateManager.createDaysEarlier("2024-01-05 00:00:00", 10));
        // Ten days back from 2024-03-05: five days reach the leap day February 29, five more reach
        // 2024-02-24.
        assertEquals("2024-02-24 00:00:00", dateManager.createDaysEarlier("2024-03-05 00:00:00", 10));
    }

    @Test
    public void todayAndTomorrowAreExtendedDatesAtMidnight() {
        String today = dateManager.getTodaysDate();
        // The actual value is passed as the failure message, so a wrong format shows up in the
        // report.
        assertTrue(today, today.matches("\\d{4}-\\d{2}-\\d{2} 00:00:00"));
        assertEquals(dateManager.getNextDaysDate(today), dateManager.getTomorrowsDate());
    }

    @Test
    public void convertsBetweenExtendedShortAndDisplayableDates() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("2024-03-31", dateManager.convertToForeignShortDateString("2024-03-31 00:00:00"));
        assertEquals("Mar 31, 2024", dateManager.convertExtendedToDisplayableDateString(context, "2024-03-31 00:00:00"));
        assertEquals("Sunday, March 31, 2024", dateManager.convertToExtendedDisplayableDateString(context, "2024-03-31 00:00:00"));
        assertEquals("Mar 31, 2024", dateManager.convertShortDateToDisplayableDateString(context, "2024-03-31"));
        // A string that is no date comes back unchanged.
        assertEquals("no date", dateManager.convertExtendedToDisplayableDateString(context, "no date"));
    }
}
