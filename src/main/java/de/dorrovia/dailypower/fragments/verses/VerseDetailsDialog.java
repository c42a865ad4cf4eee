/*
 * Shows a details dialog for one verse: its translation, and, when there is a name to show, its
 * author. The constructor builds the dialog at once, and show() only displays it. The HTML message
 * is made of two string-resource formats: one for the translation, and one for the author, which
 * may be left out.
 */
package de.dorrovia.dailypower.fragments.verses;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;
import de.dorrovia.dailypower.utils.StringUtils;
import de.dorrovia.dailypower.verses.Verse;

public class VerseDetailsDialog {

    private final Context context;
    private final Verse verse;
    private AlertDialog.Builder builder;

    VerseDetailsDialog(Context context, Verse verse) {
        this.context = context;
        this.verse = verse;
        setUpDialog();
    }

    /**
     * The positive button's listener is empty, and pressing it closes the dialog.
     */
    private void setUpDialog() {
        builder = new MaterialAlertDialogBuilder(context)
                .setTitle(context.getString(R.string.verse_details_title))
                .setMessage(getDetailsMessage())
                .setPositiveButton(context.getString(R.string.okay), (dialog, which) -> {});
    }

    public void show() {
        builder.show();
    }

    private Spanned getDetailsMessage() {
        // The two formatted parts are joined before parsing, so markup in either resource is
        // rendered as HTML.
        Spanned detailsMessage = Html.fromHtml(formatTranslation() + formatAuthor());
        return new SpannableStringBuilder(detailsMessage);
    }

    private String formatTranslation() {
        return String.format(context.getString(R.string.verse_details_message_translation), getTranslationToDisplay());
    }

    private String formatAuthor() {
        String authorToDisplay = getAuthorToDisplay();
        // A null author leaves out the whole author part, not just the name.
        if (authorToDisplay == null) {
            return "";
        }
        return String.format(context.getString(R.string.verse_details_message_author), authorToDisplay);
    }

    private String getTranslationToDisplay() {
        StringUtils stringUtils = new StringUtils();
        String translation = verse.getTranslation();
        SharedPreferencesManager spm = new SharedPreferencesManager(context);

        // Only when German is the default translation is the verse's own translation used;
        // otherwise the translation name from preferences is shown.
        if (spm.isTranslationDefaultGerman()) {
            // A verse without a translation shows a "no translation" text.
            if (translation == null) {
                translation = context.getString(R.string.verse_no_translation);
            } else if (stringUtils.containsIgnoreCase(translation, context.getString(R.string.translation_de_hoffnung_fuer_alle))) {
                translation = context.getString(R.string.translation_de_hoffnung_fuer_alle_copyright);
            } else if (stringUtils.containsIgnoreCase(translation, context.getString(R.string.translation_de_luther))) {
                translation = context.getString(R.string.translation_de_luther_copyright);
            } else if (stringUtils.containsIgnoreCase(translation, context.getString(R.string.translation_de_gute_nachricht))) {
                translation = context.getString(R.string.translation_de_gute_nachricht_copyright);
            } else if (stringUtils.containsIgnoreCase(translation, context.getString(R.string.translation_de_basis_bibel))) {
                translation = context.getString(R.string.translation_de_basis_bibel_copyright);
            } else if (stringUtils.containsIgnoreCase(translation, context.getString(R.string.translation_de_neue_genfer))) {
                translation = context.getString(R.string.translation_de_neue_genfer_copyright);
            } else if (stringUtils.containsIgnoreCase(translation, context.getString(R.string.translation_de_schlachter))) {
                translation = context.getString(R.string.translation_de_schlachter_copyright);
            }
        } else {
            translation = spm.getTranslationName();
        }

        return translation;
    }

    private String getAuthorToDisplay() {
        String author = verse.getAuthor();
        // A missing author shows the anonymous-author text; an author equal to the author id
        // returns null, so no author part is shown.
        if (author == null) {
            author = context.getString(R.string.verse_anonymous_author);
        } else if (author.equals(verse.getAuthorId())) {
            author = null;
        }

        return author;
    }
}
