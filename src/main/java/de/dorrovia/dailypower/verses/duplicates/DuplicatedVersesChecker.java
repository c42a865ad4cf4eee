/*
 * Checks a verse for duplicates on the server and asks the user whether to accept or decline it.
 * findDuplicatedVerses stores the verse and starts a DuplicatedVersesLoader with this checker as
 * its listener. The loader's callbacks open and close a loading dialog, then either accept
 * directly or show an alert whose buttons pass the stored verse to OnDuplicateFoundListener.
 * setSubmittedVersesMode, to be called before a check, swaps the dialog texts and shows the dialog
 * even when there are no duplicates. Failures only show a toast, so the listener is not called.
 */
package de.dorrovia.dailypower.verses.duplicates;

import android.app.Activity;
import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.layout.LoadingDialog;
import de.dorrovia.dailypower.layout.ToastMessage;
import de.dorrovia.dailypower.verses.Verse;

public class DuplicatedVersesChecker implements DuplicatedVersesListener {

    private final Context context;
    private final OnDuplicateFoundListener listener;
    private final LoadingDialog loadingDialog;
    /**
     * The button lambdas read this field when clicked, so starting another check before the user
     * answers changes which verse gets reported.
     */
    private Verse verse;
    private String duplicateMessageEnd;
    private String positiveButtonText;
    private String negativeButtonText;
    /**
     * False by default; once set, nothing resets it for this instance.
     */
    private boolean isSubmittedVersesMode;

    public DuplicatedVersesChecker(Activity activity, OnDuplicateFoundListener listener) {
        this.context = activity;
        this.listener = listener;
        this.loadingDialog = new LoadingDialog(activity);
        setUpAdminEnterStrings();
    }

    /**
     * Default yes/no texts, used unless setSubmittedVersesMode replaces them.
     */
    private void setUpAdminEnterStrings() {
        duplicateMessageEnd = context.getString(R.string.submit_duplicates_report_message_end);
        positiveButtonText = context.getString(R.string.yes);
        negativeButtonText = context.getString(R.string.no);
    }

    public void setSubmittedVersesMode() {
        isSubmittedVersesMode = true;

        duplicateMessageEnd = context.getString(R.string.submit_duplicates_report_message_end_accept);
        positiveButtonText = context.getString(R.string.submit_duplicated_report_accept);
        negativeButtonText = context.getString(R.string.submit_duplicated_report_decline);
    }

    public void findDuplicatedVerses(Verse verse) {
        this.verse = verse;

        DuplicatedVersesLoader loader = new DuplicatedVersesLoader(this);
        // Requires a non-null verse, because its reference is read immediately.
        loader.loadDuplicatedVerses(context, verse.getReference());
    }

    @Override
    public void onStartCheckingDuplicates() {
        loadingDialog.show(context.getString(R.string.submit_check_for_duplicated_verses));
    }

    @Override
    public void onCheckingDuplicatesSuccessful(DuplicatedVerses duplicates) {
        loadingDialog.cancel();

        // In normal mode an empty result accepts the verse without a dialog; in submitted mode the
        // dialog is always shown, so the choice must be made explicitly.
        if (duplicates.getDuplicates().isEmpty()) {
            handleNoDuplicateFound(duplicates);
        } else {
            listDuplicatedVerses(duplicates);
        }
    }

    private void handleNoDuplicateFound(DuplicatedVerses duplicates) {
        if (isSubmittedVersesMode) {
            listDuplicatedVerses(duplicates);
        } else {
            // No duplicates: accept without showing the dialog
            listener.onAccept(verse);
        }
    }

    private void listDuplicatedVerses(DuplicatedVerses duplicatedVerses) {
        // Must come before getDuplicatedVersesMessage, which calls toString on the duplicates.
        duplicatedVerses.setContext(context);

        new MaterialAlertDialogBuilder(context)
                .setTitle(context.getString(R.string.submit_duplicates_report_title))
                .setMessage(getDuplicatedVersesMessage(duplicatedVerses))
                .setPositiveButton(positiveButtonText, (dialog, which) -> listener.onAccept(verse))
                .setNegativeButton(negativeButtonText, (dialog, which) -> listener.onDecline(verse))
                .show();
    }

    private String getDuplicatedVersesMessage(DuplicatedVerses duplicatedVerses) {
        String listedDuplicates = "\n";
        // The list section is left out only in submitted mode with zero duplicates, where a bare
        // newline remains; normal mode reaches this method only with at least one duplicate.
        if (!(isSubmittedVersesMode && duplicatedVerses.getDuplicates().isEmpty())) {
            listedDuplicates = context.getString(R.string.submit_duplicates_report_message_middle) + duplicatedVerses.toString();
        }

        // The count both selects the plural form and fills its placeholder, so in English two
        // duplicates pick the "other" form with 2 inserted.
        return context.getResources().getQuantityString(
                R.plurals.submit_duplicates_report_message_top,
                duplicatedVerses.getDuplicates().size(),
                duplicatedVerses.getDuplicates().size()
        ) + listedDuplicates + duplicateMessageEnd;
    }

    @Override
    public void onCheckingDuplicatesFailed(Throwable error) {
        // The verse is neither accepted nor declined here, so the caller gets no callback for a
        // failed check.
        loadingDialog.cancel();

        ToastMessage toastMessage = new ToastMessage(context);
        toastMessage.show(context.getString(R.string.submit_check_for_duplicated_verses_failed));
    }
}
