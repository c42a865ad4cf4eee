package de.dorrovia.dailypower.fragments.submit;

import android.os.Bundle;
import android.text.InputType;

import androidx.fragment.app.FragmentManager;

import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.layout.EditTextDialog;
import de.dorrovia.dailypower.layout.LoadingDialog;
import de.dorrovia.dailypower.layout.ToastMessage;
import de.dorrovia.dailypower.network.EmptyRequestListener;
import de.dorrovia.dailypower.verses.Verse;
import de.dorrovia.dailypower.verses.submit.VerseUploader;

/**
 * Lets an admin check and edit a submitted verse before accepting it. It reads the verse from the
 * "VERSE" argument. After a successful accept it marks the verse as accepted in the activity and
 * closes itself, so the list of submitted verses removes it when it resumes.
 */
public class AcceptVerse extends CreateVerses implements EmptyRequestListener {

    private LoadingDialog loadingDialog;


    public static AcceptVerse newInstance(Verse verse) {
        AcceptVerse acceptVerse = new AcceptVerse();
        Bundle bundle = new Bundle();
        // The key must match the one read in captureVerseFromArguments.
        bundle.putSerializable("VERSE", verse);
        acceptVerse.setArguments(bundle);
        return acceptVerse;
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
        return getString(R.string.admin_accept_verse_fragment_title);
    }

    @Override
    Verse captureVerseFromArguments(Bundle arguments) {
        // With no arguments there is no verse to accept, so null is returned.
        if (arguments != null) {
            return (Verse) arguments.getSerializable("VERSE");
        }
        return null;
    }

    @Override
    String getVerseCreationMode() {
        // Tells the shared pages that a submitted verse is accepted rather than a new one created.
        return "MODE_ACCEPT_VERSE";
    }

    /**
     * Asks for an optional message to the author, then accepts the verse. The verse keeps the
     * date of the submitted verse, which identifies it on the server.
     */
    @Override
    void startToSubmitVerse(final Verse verse) {
        new EditTextDialog.Builder(getContext(), message -> acceptVerse(verse, message))
                .setTitle(getString(R.string.admin_accept_message_title))
                .setMessage(getString(R.string.admin_accept_message_message))
                .setHint(getString(R.string.admin_accept_message_hint))
                .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                .create()
                .showDialog();
    }

    private void acceptVerse(final Verse verse, final String message) {
        new VerseUploader(getContext(), this).acceptVerse(verse, message);
    }

    @Override
    public void onStartEmptyRequest() {
        loadingDialog.show(getString(R.string.admin_accepting_verse));
    }

    @Override
    public void onEmptyRequestSuccessful() {
        // Dismiss the dialog before popping the back stack, so it does not outlive this fragment.
        loadingDialog.cancel();
        if (!isAdded()) {
            return;
        }
        showToastMessage(getString(R.string.admin_accept_successful));
        // Read by the list of submitted verses in onResume, which then removes the verse.
        ((MainActivity) requireActivity()).setVerseIsAccepted(true);
        closeFragment();
    }

    private void closeFragment() {
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        fragmentManager.popBackStack();
    }

    /**
     * On failure only the dialog and a toast are handled. The fragment stays open with the entered
     * data.
     */
    @Override
    public void onEmptyRequestFailed(Throwable throwable) {
        loadingDialog.cancel();
        if (isAdded()) {
            showToastMessage(getString(R.string.admin_accept_failed));
        }
    }

    private void showToastMessage(String message) {
        new ToastMessage(getContext()).show(message);
    }
}
