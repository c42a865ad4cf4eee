/*
 * Splits a verse reference made of book, space, chapter, comma and verses into its three parts and
 * joins them back for display. The string constructor runs the three create methods on the same
 * input. Each of them finds the first comma itself, and the book and chapter methods also find the
 * last space before it. The three-argument constructor stores the parts as given. A null input is
 * treated as an empty string, which gives three empty parts.
 */
package de.dorrovia.dailypower.verses;

public class Reference {

    private final String book;
    private final String chapter;
    private final String verses;

    public Reference(final String book, final String chapter, final String verses) {
        this.book = book;
        this.chapter = chapter;
        this.verses = verses;
    }

    Reference(final String argReference) {
        String reference = argReference;
        if (reference == null) {
            reference = "";
        }
        book = createBookName(reference);
        chapter = createChapter(reference);
        verses = createVerses(reference);

    }

    private String createBookName(final String reference) {
        // The last space before the comma splits book from chapter, so multi-word book names stay
        // whole.
        final int lastSpaceIndex = lastSpaceBeforeComma(reference);
        if (lastSpaceIndex < 0) {
            return reference;
        }
        return reference.substring(0, lastSpaceIndex);
    }

    private String createChapter(final String reference) {
        final int lastSpaceIndex = lastSpaceBeforeComma(reference);
        final int firstCommaIndex = reference.indexOf(",");
        if (lastSpaceIndex < 0 || firstCommaIndex < 0) {
            return "";
        }
        // For "1 Mose 3,5" the comma is at index 8 and the last space before it is at index 6, so
        // the chapter is "3". The book is "1 Mose" and the verses are "5".
        return reference.substring(lastSpaceIndex + 1, firstCommaIndex);
    }

    /**
     * Spaces after the comma, as in a draft's verses "3, 5", belong to the verses.
     */
    private int lastSpaceBeforeComma(final String reference) {
        final int firstCommaIndex = reference.indexOf(",");
        // With no comma the search runs from the end of the string, so the last space in the whole
        // text is used.
        return reference.lastIndexOf(" ", firstCommaIndex < 0 ? reference.length() : firstCommaIndex);
    }

    private String createVerses(final String reference) {
        final int firstCommaIndex = reference.indexOf(",");
        if (firstCommaIndex < 0) {
            return "";
        }
        return reference.substring(firstCommaIndex + 1);
    }

    @Override
    public String toString() {
        // Only the book has its trailing whitespace removed, and a null book prints as empty.
        // Chapter and verses are printed as stored.
        return trim(book) + " " + chapter + "," + verses;
    }

    /**
     * Drops characters at or below the space character from the end only. Leading whitespace
     * stays.
     */
    private String trim(final String text) {
        if (text != null) {
            int len = text.length();
            final char[] val = text.toCharArray();
            while (0 < len && val[len - 1] <= ' ') {
                len--;
            }
            return text.substring(0, len);
        }
        return "";
    }

    @SuppressWarnings("unused")
    public String getBook() {
        return book;
    }

    public String getChapter() {
        return chapter;
    }

    public String getVerses() {
        return verses;
    }
}
