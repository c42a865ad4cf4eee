/*
 * Parses the older single-verse layout, which begins with a number before the text and otherwise
 * follows the multiple-verse layout of book, chapter:verse and translation.
 */
package de.dorrovia.dailypower.utils.youversion;

import android.content.Context;

import de.dorrovia.dailypower.verses.Reference;
import de.dorrovia.dailypower.verses.Verse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the old text format of a single verse.
 */

public class YouVersionOldSingleVerse extends YouVersionMatcher {

    public YouVersionOldSingleVerse(Context context) {
        super(context);
    }

    @Override
    public Pattern getPattern() {
        return Pattern.compile("(\\d+)\\s(.*?)\\s?(.+)\\s(\\d{1,3}):(?:(\\d{1,3})(?:.-.)?(\\d{1,3})?)\\s(.+)");
    }

    @Override
    public Verse getVerse(Matcher m) {
        // Group numbers are one higher than in YouVersionOldMultipleVerses because group 1 holds
        // the leading number.
        String verseContent = m.group(2);
        // As there, a missing group 6 leaves only the start verse in the reference.
        String referenceVerses = parseReferenceVerses(m.group(5), m.group(6));
        Reference reference = new Reference(m.group(3), m.group(4), referenceVerses);
        String translation = parseTranslation(m.group(7));

        return new Verse.VerseBuilder()
                .content(verseContent)
                .reference(reference.toString())
                .translation(translation)
                .build();
    }
}
