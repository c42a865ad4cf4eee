/*
 * Parses the newer verse text layout, in which book, chapter:verse and translation come first,
 * followed by the content. In the content, each verse number appears in square brackets. The
 * pattern requires the start verse's marker right before the content. getVerse strips the later
 * markers, then builds a Verse from the reference groups and the full translation name.
 */
package de.dorrovia.dailypower.utils.youversion;

import android.content.Context;

import de.dorrovia.dailypower.verses.Reference;
import de.dorrovia.dailypower.verses.Verse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the new text format.
 */

public class YouVersionNew extends YouVersionMatcher {

    public YouVersionNew(Context context) {
        super(context);
    }

    @Override
    public Pattern getPattern() {
        return Pattern.compile("((?:\\d\\.\\s)?\\w+).??\\s.??(\\d{1,3}):(\\d{1,3})(?:.-.)?(\\d{1,3})?.??\\s.??(.+)\\s+\\[\\3]\\s(.+)");
    }

    @Override
    public Verse getVerse(Matcher m) {
        String verseContent = m.group(6);
        String fromVerse = m.group(3);
        String toVerse = m.group(4);
        if (verseContent != null && fromVerse != null && toVerse != null) {
            // Example: verses 16 to 17 with content "A [17] B" become "A B" once " [17] " is
            // replaced. The "[16]" marker was already consumed by the pattern.
            for (int i = Integer.parseInt(fromVerse) + 1; i <= Integer.parseInt(toVerse); i++)
                verseContent = verseContent.replace(" [" + i + "] ", " ");
        }
        String referenceVerses = parseReferenceVerses(m.group(3), m.group(4));
        Reference reference = new Reference(m.group(1), m.group(2), referenceVerses);
        String translation = parseTranslation(m.group(5));

        return new Verse.VerseBuilder()
                .content(verseContent)
                .reference(reference.toString())
                .translation(translation)
                .build();
    }
}
