/*
 * Runs share texts in three formats (new, old single verse, old multiple verses) through the
 * matching matcher classes and checks the Verse that each one builds. Each test passes its text to
 * parse, which requires the matcher's pattern to match from the start and then hands the Matcher
 * to getVerse.
 */
package de.dorrovia.dailypower.utils.youversion;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;

import de.dorrovia.dailypower.verses.Verse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * YouVersion sets a range's dash between the marks U+202D and U+202C.
 */
@RunWith(RobolectricTestRunner.class)
public class YouVersionMatcherTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void newFormatJoinsTheVersesOfARange() {
        // The new format puts the reference first and numbers every verse as [n]. The expected
        // content has those markers removed and the pieces joined with single spaces.
        Verse verse = parse(new YouVersionNew(context), "Psalm 23:1\u202D-\u202C3 NGÜ\n"
                + "[1] Der Herr ist mein Hirte. [2] Er weidet mich auf grünen Wiesen. "
                + "[3] Er gibt mir neue Kraft.\n\nhttps://bible.com/bible/73/psa.23.1-3.NGÜ");

        assertEquals("Der Herr ist mein Hirte. Er weidet mich auf grünen Wiesen. Er gibt mir neue Kraft.",
                verse.getContent());
        // 23:1, then the two marks around the dash, then 3, becomes 23,1-3. The colon turns into a
        // comma, the marks are dropped and the trailing abbreviation is cut off.
        assertEquals("Psalm 23,1-3", verse.getReference());
        assertEquals("Neue Genfer Übersetzung", verse.getTranslation());
    }

    @Test
    public void oldSingleVerseFormatDropsTheVerseNumber() {
        Verse verse = parse(new YouVersionOldSingleVerse(context),
                "16 Denn also hat Gott die Welt geliebt.\nJohannes 3:16 HFA\nhttp://bible.com/73/jhn.3.16.hfa");

        assertEquals("Denn also hat Gott die Welt geliebt.", verse.getContent());
        assertEquals("Johannes 3,16", verse.getReference());
        assertEquals("Hoffnung für alle", verse.getTranslation());
    }

    @Test
    public void oldMultipleVersesFormatKeepsUnknownTranslations() {
        Verse verse = parse(new YouVersionOldMultipleVerses(context),
                "The Lord is my shepherd; I shall not want.\nPsalms 23:1\u202D-\u202C3 KJV\nhttp://bible.com/1/psa.23.1-3.kjv");

        assertEquals("The Lord is my shepherd; I shall not want.", verse.getContent());
        assertEquals("Psalms 23,1-3", verse.getReference());
        // KJV has no full name in the matcher, so the abbreviation itself is expected back, not
        // null or an empty string.
        assertEquals("KJV", verse.getTranslation());
    }

    private static Verse parse(YouVersionMatcher youVersionMatcher, String text) {
        Matcher matcher = youVersionMatcher.getPattern().matcher(text);
        // lookingAt anchors only at the start, so text after the match, such as the link line,
        // need not be consumed. Failing here stops the test before getVerse is given a matcher
        // that holds no match.
        assertTrue(matcher.lookingAt());
        return youVersionMatcher.getVerse(matcher);
    }
}
