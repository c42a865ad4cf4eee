/*
 * Parses the older layout in which the verse text comes first, followed by book, chapter:verse or
 * verse range, and translation, and turns the match into a Verse.
 */
package de.dorrovia.dailypower.utils.youversion;

import android.content.Context;

import de.dorrovia.dailypower.verses.Reference;
import de.dorrovia.dailypower.verses.Verse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the old text format of multiple verses.
 */

public class YouVersionOldMultipleVerses extends YouVersionMatcher {

    public YouVersionOldMultipleVerses(Context context) {
        super(context);
    }

    @Override
    public Pattern getPattern() {
        return Pattern.compile("(.*?)\\s?(.+)\\s(\\d{1,3}):(?:(\\d{1,3})(?:.-.)?(\\d{1,3})?)\\s(.+)");
    }

    @Override
    public Verse getVerse(Matcher m) {
        String verseContent = m.group(1);
        // Group 5 is absent for a single verse, so the reference is just the start verse, e.g.
        // "16", while a range yields "16-17".
        String referenceVerses = parseReferenceVerses(m.group(4), m.group(5));
        Reference reference = new Reference(m.group(2), m.group(3), referenceVerses);
        String translation = parseTranslation(m.group(6));

        return new Verse.VerseBuilder()
                .content(verseContent)
                .reference(reference.toString())
                .translation(translation)
                .build();
    }
}
