/*
 * Checks how Reference splits a text into book, chapter and verses and joins them again: a book
 * name with a space, a verse list with a comma, no comma at all, null input, and parts passed to
 * the three-argument constructor.
 */
package de.dorrovia.dailypower.verses;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ReferenceTest {

    @Test
    public void splitsAtTheLastSpaceAndTheCommaAndJoinsAgain() {
        Reference reference = new Reference("1. Mose 1,1-3");
        assertEquals("1. Mose", reference.getBook());
        assertEquals("1", reference.getChapter());
        assertEquals("1-3", reference.getVerses());
        assertEquals("1. Mose 1,1-3", reference.toString());

        Reference draft = new Reference("Psalm 23,3, 5");
        assertEquals("Psalm", draft.getBook());
        assertEquals("23", draft.getChapter());
        assertEquals("3, 5", draft.getVerses());

        Reference withoutVerses = new Reference("Psalm 23");
        assertEquals("Psalm", withoutVerses.getBook());
        assertEquals("", withoutVerses.getChapter());
        assertEquals("", withoutVerses.getVerses());

        Reference empty = new Reference((String) null);
        assertEquals("", empty.getBook());
        // The book's trailing space and newline are expected to be trimmed before the parts are
        // joined.
        assertEquals("Psalm 23,1", new Reference("Psalm \n", "23", "1").toString());
    }
}
