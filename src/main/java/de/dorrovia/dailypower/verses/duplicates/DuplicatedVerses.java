/*
 * Holds the duplicate entries found for a verse and formats their dates as one displayable date
 * per line. setContext must be called before toString, which otherwise throws
 * IllegalStateException.
 */
package de.dorrovia.dailypower.verses.duplicates;

import android.content.Context;

import de.dorrovia.dailypower.dates.DateManager;

import java.util.List;

@SuppressWarnings("unused")
public class DuplicatedVerses {

    /**
     * Needed only by toString for locale-aware date formatting; it is set separately, not through
     * the constructor.
     */
    private Context context;
    private final List<DuplicatedVerse> duplicates;

    public DuplicatedVerses(List<DuplicatedVerse> duplicates) {
        this.duplicates = duplicates;
    }

    public List<DuplicatedVerse> getDuplicates() {
        return duplicates;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public String toString() {
        if (context == null) {
            throw new IllegalStateException("Call setContext before using this method");
        }

        DateManager dateManager = new DateManager();
        StringBuilder sb = new StringBuilder();

        // An empty list yields an empty string.
        for (DuplicatedVerse duplicate : duplicates) {
            sb.append(dateManager.convertExtendedToDisplayableDateString(context, duplicate.getDate()));
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Keeps the raw date string; conversion to display form happens only in toString.
     */
    private static class DuplicatedVerse {
        private final String date;

        public DuplicatedVerse(String date) {
            this.date = date;
        }

        public String getDate() {
            return date;
        }
    }
}
