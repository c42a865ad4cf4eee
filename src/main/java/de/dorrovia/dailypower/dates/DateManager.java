package de.dorrovia.dailypower.dates;

import android.content.Context;

import androidx.core.os.ConfigurationCompat;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Creates and converts the date strings of the app. Verses and info messages carry extended dates
 * such as "2024-03-31 00:00:00", which the server sends and the databases store and compare as
 * text. URL paths take short dates such as "2024-03-31". Displayable dates follow the locale of
 * the given context, e.g. "31.03.2024" in German and "Mar 31, 2024" in English.
 */
public class DateManager {

    private static final String EXTENDED_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String SHORT_DATE_PATTERN = "yyyy-MM-dd";

    /**
     * Today at midnight as extended date string.
     */
    public String getTodaysDate() {
        return formatExtended(getStartOfToday());
    }

    /**
     * Tomorrow at midnight as extended date string.
     */
    public String getTomorrowsDate() {
        Calendar calendar = getStartOfToday();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return formatExtended(calendar);
    }

    /**
     * The day after the given date at midnight, e.g. "2024-03-01 00:00:00" for
     * "2024-02-29 00:00:00".
     */
    public String getNextDaysDate(String date) {
        Calendar calendar = toStartOfDay(parseOrThrow(date));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return formatExtended(calendar);
    }

    /**
     * The date the given number of days before the given date, at midnight.
     */
    public String createDaysEarlier(String date, int days) {
        Calendar calendar = toStartOfDay(parseOrThrow(date));
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return formatExtended(calendar);
    }

    /**
     * Medium date of the context's locale for an extended date. A string that is no date is
     * returned unchanged.
     */
    public String convertExtendedToDisplayableDateString(Context context, String extendedDate) {
        return formatForDisplay(context, extendedDate, DateFormat.MEDIUM);
    }

    /**
     * Full date of the context's locale, including the weekday, for an extended date. A string
     * that is no date is returned unchanged.
     */
    public String convertToExtendedDisplayableDateString(Context context, String extendedDate) {
        return formatForDisplay(context, extendedDate, DateFormat.FULL);
    }

    /**
     * Medium date of the context's locale for a short date. A string that is no date is returned
     * unchanged.
     */
    public String convertShortDateToDisplayableDateString(Context context, String shortDate) {
        return formatForDisplay(context, shortDate, DateFormat.MEDIUM);
    }

    public String convertToForeignShortDateString(Date date) {
        return createFormat(SHORT_DATE_PATTERN).format(date);
    }

    /**
     * Cuts an extended date down to its short form, e.g. "2024-03-31" for "2024-03-31 00:00:00".
     */
    public String convertToForeignShortDateString(String extendedDate) {
        return convertToForeignShortDateString(parseOrThrow(extendedDate));
    }

    private String formatForDisplay(Context context, String date, int style) {
        Date parsedDate = parse(date);
        if (parsedDate == null) {
            return date;
        }
        return DateFormat.getDateInstance(style, getLocale(context)).format(parsedDate);
    }

    private Locale getLocale(Context context) {
        if (context == null) {
            return Locale.getDefault();
        }
        Locale locale = ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
        return locale != null ? locale : Locale.getDefault();
    }

    private Date parseOrThrow(String date) {
        Date parsedDate = parse(date);
        if (parsedDate == null) {
            throw new IllegalArgumentException("Not a date: " + date);
        }
        return parsedDate;
    }

    /**
     * Accepts extended and short dates, since both name the same day. Returns null for anything
     * else.
     */
    private Date parse(String date) {
        if (date == null) {
            return null;
        }
        for (String pattern : new String[]{EXTENDED_DATE_PATTERN, SHORT_DATE_PATTERN}) {
            try {
                return createFormat(pattern).parse(date);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    private Calendar getStartOfToday() {
        return toStartOfDay(new Date());
    }

    private Calendar toStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private String formatExtended(Calendar calendar) {
        return createFormat(EXTENDED_DATE_PATTERN).format(calendar.getTime());
    }

    /**
     * The machine formats always use Latin digits, whatever the app's locale. A new instance per
     * use, because SimpleDateFormat is not thread safe and pushes arrive on other threads.
     */
    private SimpleDateFormat createFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        return format;
    }
}
