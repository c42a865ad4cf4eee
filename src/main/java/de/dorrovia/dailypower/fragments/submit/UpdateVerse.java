/*
 * Edits an existing verse. The verse arrives through the fragment arguments, and its date is
 * converted in place before upload. The uploader's callbacks then drive a loading dialog and a
 * toast, and on success a pop of the back stack. The overridden hooks give the base class the
 * title, the stored verse and the mode string. onCreate must run before any upload callback, since
 * it creates the dialog those callbacks show and cancel.
 */
package de.dorrovia.dailypower.fragments.submit;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.dates.DateManager;
import de.dorrovia.dailypower.layout.LoadingDialog;
import de.dorrovia.dailypower.layout.ToastMessage;
import de.dorrovia.dailypower.verses.Verse;
import de.dorrovia.dailypower.verses.submit.VerseUploader;
import de.dorrovia.dailypower.verses.submit.VerseUploaderListener;

public class UpdateVerse extends CreateVerses implements VerseUploaderListener {

    private LoadingDialog loadingDialog;


    public static UpdateVerse newInstance(Verse verse) {
        UpdateVerse updateVerse = new UpdateVerse();
        Bundle bundle = new Bundle();
        // Stored as Serializable under the same key that captureVerseFromArguments reads back.
        bundle.putSerializable("VERSE", verse);
        updateVerse.setArguments(bundle);
        return updateVerse;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeFields();
    }

    private void initializeFields() {
        loadingDialog = new LoadingDialog(getActivity());
    }

    @Override
    String getFragmentTitle() {
        return getString(R.string.admin_update_verse_fragment_title);
    }

    @Override
    Verse captureVerseFromArguments(Bundle arguments) {
        if (arguments != null) {
            return (Verse) arguments.getSerializable("VERSE");
        }
        // Without arguments no verse is available, and null is returned.
        return null;
    }

    @Override
    String getVerseCreationMode() {
        return "MODE_UPDATE_VERSE";
    }

    @Override
    void startToSubmitVerse(final Verse verse) {
        // The date is rewritten on the passed verse object itself, so the caller's verse holds the
        // converted date after this call, whether or not the upload succeeds.
        convertDateToForeignRepresentation(verse);
        new VerseUploader(getContext(), this).updateVerse(verse);
    }

    private void convertDateToForeignRepresentation(final Verse verse) {
        String date = verse.getDate();
        DateManager dateManager = new DateManager();
        date = dateManager.convertToForeignShortDateString(date);
        verse.setDate(date);
    }

    @Override
    public void onStartVerseUpload() {
        loadingDialog.show(getString(R.string.admin_update_updating_verse));
    }

    @Override
    public void onUploadingVerseSuccessful(final Verse verse) {
        loadingDialog.cancel();
        showToastMessage(getString(R.string.admin_update_update_successful));
        // The back stack is popped only after success; on failure the fragment stays where it is
        // and only the failure toast appears.
        closeFragment();
    }

    private void closeFragment() {
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        fragmentManager.popBackStack();
    }

    @Override
    public void onUploadingVerseFailed(Throwable throwable) {
        loadingDialog.cancel();
        showToastMessage(getString(R.string.admin_update_updating_verse_failed));
    }

    private void showToastMessage(String message) {
        new ToastMessage(getContext()).show(message);
    }
}
