package de.dorrovia.dailypower.utils.youversion;

import android.content.Context;

import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.utils.StringUtils;
import de.dorrovia.dailypower.verses.Verse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is a base class for parsing a text Verse to a Verse object.
 */

public abstract class YouVersionMatcher {

    private final Context context;

    protected YouVersionMatcher(Context context) {
        this.context = context;
    }

    /**
     * getVerse reads groups by index from this pattern, so the two must change together.
     */
    public abstract Pattern getPattern();

    public abstract Verse getVerse(Matcher matcher);

    /**
     * Parses the verse reference. If the endVerse is null only the startVerse is returned as String.
     * If endVerse is not null it returns a String in the format startVerse-endVerse.
     *
     * @param startVerse start verse number
     * @param endVerse   end verse number
     * @return Parsed verse reference as String
     */
    String parseReferenceVerses(String startVerse, String endVerse) {
        // For "3" and "5" this returns "3-5". With a null end it returns "3".
        if (endVerse != null)
            return startVerse + "-" + endVerse;
        else
            return startVerse;
    }

    /**
     * Parsing the verse text translation abbreviation to the full name if the abbreviation is known.
     * If the abbreviation is unknown it returns the input string without modification.
     *
     * @param translationShort input translation string
     * @return The full name or the input if it does not match to a known abbreviation.
     */
    String parseTranslation(String translationShort) {
        // The checks run in order and the first substring match wins. If one short code is
        // contained in another, the entry listed first decides the result.
        StringUtils stringUtils = new StringUtils();

        if (stringUtils.containsIgnoreCase(translationShort, context.getString(R.string.translation_de_hoffnung_fuer_alle_short)))
            return context.getString(R.string.translation_de_hoffnung_fuer_alle);
        if (stringUtils.containsIgnoreCase(translationShort, context.getString(R.string.translation_de_luther_short)))
            return context.getString(R.string.translation_de_luther);
        if (stringUtils.containsIgnoreCase(translationShort, context.getString(R.string.translation_de_neue_genfer_short)))
            return context.getString(R.string.translation_de_neue_genfer);
        if (stringUtils.containsIgnoreCase(translationShort, context.getString(R.string.translation_de_elberfelder_short)))
            return context.getString(R.string.translation_de_elberfelder);
        if (stringUtils.containsIgnoreCase(translationShort, context.getString(R.string.translation_de_schlachter_short)))
            return context.getString(R.string.translation_de_schlachter);

        return translationShort;
    }
}
