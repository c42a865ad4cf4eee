package de.dorrovia.dailypower.fragments.submit;

import android.os.Bundle;

import androidx.annotation.Nullable;

import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.layout.LoadingDialog;
import de.dorrovia.dailypower.layout.ToastMessage;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;
import de.dorrovia.dailypower.utils.youversion.YouVersionMatcher;
import de.dorrovia.dailypower.utils.youversion.YouVersionNew;
import de.dorrovia.dailypower.utils.youversion.YouVersionOldMultipleVerses;
import de.dorrovia.dailypower.utils.youversion.YouVersionOldSingleVerse;
import de.dorrovia.dailypower.verses.Verse;
import de.dorrovia.dailypower.verses.duplicates.DuplicatedVersesChecker;
import de.dorrovia.dailypower.verses.duplicates.OnDuplicateFoundListener;
import de.dorrovia.dailypower.verses.submit.VerseUploader;
import de.dorrovia.dailypower.verses.submit.VerseUploaderListener;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Lets a user submit a new verse. Text shared into the app prefills the details page. Admins who
 * submit as admin get a duplicate check first, because their verse goes straight into the list.
 */
public class SubmitVerses extends CreateVerses
        implements VerseUploaderListener, OnDuplicateFoundListener {

    private static final String SHARED_TEXT = "SHARED_TEXT";

    private LoadingDialog loadingDialog;
    private SharedPreferencesManager prefs;


    /**
     * Creates a new instance of the fragment.
     *
     * @param sharedText text shared into the app, or null to start from the stored draft
     * @return fragment instance
     */
    public static SubmitVerses newInstance(String sharedText) {
        SubmitVerses submitVerses = new SubmitVerses();
        Bundle bundle = new Bundle();
        // The key must match the one read in captureVerseFromArguments.
        bundle.putString(SHARED_TEXT, sharedText);
        submitVerses.setArguments(bundle);
        return submitVerses;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeFields();
    }

    private void initializeFields() {
        loadingDialog = new LoadingDialog(getActivity());
        prefs = new SharedPreferencesManager(getContext());
    }

    @Override
    String getFragmentTitle() {
        return getString(R.string.submit_verses_fragment_title);
    }

    /**
     * Without shared text null is returned, so the details page shows the stored draft.
     */
    @Override
    Verse captureVerseFromArguments(Bundle arguments) {
        if (arguments == null) {
            return null;
        }
        String sharedText = arguments.getString(SHARED_TEXT);
        if (sharedText == null || sharedText.trim().isEmpty()) {
            return null;
        }
        return parseSharedText(sharedText.trim());
    }

    /**
     * Tries the YouVersion formats from the most to the least specific one. The first format the
     * text starts with yields the verse. Text that matches no format becomes the verse content as
     * it is.
     *
     * @param sharedText the trimmed shared text
     * @return the verse to prefill the details with
     */
    private Verse parseSharedText(String sharedText) {
        for (YouVersionMatcher youVersionMatcher : getYouVersionMatchers()) {
            Matcher matcher = youVersionMatcher.getPattern().matcher(sharedText);
            // lookingAt anchors the match at the start but allows trailing text such as the link
            // YouVersion appends on its own line.
            if (matcher.lookingAt()) {
                return youVersionMatcher.getVerse(matcher);
            }
        }
        return new Verse.VerseBuilder()
                .content(sharedText)
                .build();
    }

    /**
     * The order matters: the old multiple verse pattern also matches the single verse format, but
     * would keep the leading verse number in the content.
     */
    private List<YouVersionMatcher> getYouVersionMatchers() {
        return Arrays.asList(
                new YouVersionNew(requireContext()),
                new YouVersionOldSingleVerse(requireContext()),
                new YouVersionOldMultipleVerses(requireContext()));
    }

    @Override
    String getVerseCreationMode() {
        return "MODE_SUBMIT_VERSE";
    }

    @Override
    void startToSubmitVerse(final Verse verse) {
        // Only admins can submit as admin. Their verse is published directly, so it is checked
        // against verses with the same reference first.
        if (verse.isSubmitAsAdmin()) {
            new DuplicatedVersesChecker(requireActivity(), this).findDuplicatedVerses(verse);
        } else {
            uploadVerse(verse);
        }
    }

    private void uploadVerse(final Verse verse) {
        new VerseUploader(getContext(), this).submitVerse(verse);
    }

    /**
     * No duplicate found, or the admin chose to submit anyway.
     */
    @Override
    public void onAccept(Verse verse) {
        uploadVerse(verse);
    }

    /**
     * The admin chose not to submit a duplicate. The input stays as it is.
     */
    @Override
    public void onDecline(Verse verse) {
        showToastMessage(getString(R.string.submit_verse_not_submitted));
    }

    @Override
    public void onStartVerseUpload() {
        loadingDialog.show(getString(R.string.submit_uploading_verse));
    }

    /**
     * The submitted verse must not come back as draft, so the draft is cleared even when the
     * fragment is no longer added. The pages are only reset while they exist.
     */
    @Override
    public void onUploadingVerseSuccessful(final Verse verse) {
        loadingDialog.cancel();
        prefs.clearVerseToSubmit();
        if (!isAdded()) {
            return;
        }
        clearPagesForNewVerse();
        showToastMessage(getString(R.string.submit_upload_successful));
    }

    private void clearPagesForNewVerse() {
        SubmitVersesDetails details = getVerseDetailsPage();
        if (details != null) {
            details.clearAllVerseDetails();
        }
        SubmitVersesImageSelection imageSelection = getImageSelectionPage();
        if (imageSelection != null) {
            imageSelection.clearFragmentForNewVerse();
        }
        showPage(DETAILS_PAGE);
    }

    /**
     * On failure only the dialog and a toast are handled. The entered data stays on the pages.
     */
    @Override
    public void onUploadingVerseFailed(Throwable throwable) {
        loadingDialog.cancel();
        if (isAdded()) {
            showToastMessage(getString(R.string.submit_upload_failed));
        }
    }

    private void showToastMessage(String message) {
        new ToastMessage(getContext()).show(message);
    }
}
