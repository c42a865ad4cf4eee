package de.dorrovia.dailypower.fragments.submit;

import android.app.Activity;
import android.text.InputType;

import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.layout.EditTextDialog;
import de.dorrovia.dailypower.layout.LoadingDialog;
import de.dorrovia.dailypower.layout.ToastMessage;
import de.dorrovia.dailypower.network.EmptyRequestListener;
import de.dorrovia.dailypower.verses.Verse;
import de.dorrovia.dailypower.verses.submit.VerseUploader;

/**
 * Declines a submitted verse. It asks the admin for an optional reason that is sent to the author,
 * then removes the verse from the pending list on the server.
 */
public class DeclineVerse implements EditTextDialog.InputTextListener, EmptyRequestListener {

    private final Activity activity;
    private final LoadingDialog loadingDialog;
    private Verse verse;
    private OnVerseDeclinedListener listener;

    public DeclineVerse(Activity activity) {
        this.activity = activity;
        this.loadingDialog = new LoadingDialog(activity);
    }

    /**
     * Shows the dialog for the reason. The listener is only called once the request has finished;
     * closing the dialog without submitting calls nothing.
     *
     * @param verse    the submitted verse to decline
     * @param listener receives whether the verse was removed on the server
     */
    public void decline(Verse verse, OnVerseDeclinedListener listener) {
        this.verse = verse;
        this.listener = listener;

        new EditTextDialog.Builder(activity, this)
                .setTitle(activity.getString(R.string.admin_decline_reason_title))
                .setMessage(activity.getString(R.string.admin_decline_reason_message))
                .setHint(activity.getString(R.string.admin_decline_reason_hint))
                .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                .create()
                .showDialog();
    }

    /**
     * The reason is sent as entered and may be empty.
     */
    @Override
    public void onInputTextSubmitted(String reason) {
        new VerseUploader(activity, this).declineVerse(verse, reason);
    }

    @Override
    public void onStartEmptyRequest() {
        loadingDialog.show(activity.getString(R.string.admin_declining_verse));
    }

    @Override
    public void onEmptyRequestSuccessful() {
        loadingDialog.cancel();
        showToastMessage(activity.getString(R.string.admin_decline_successful));
        listener.onVerseDeclined(true);
    }

    @Override
    public void onEmptyRequestFailed(Throwable throwable) {
        loadingDialog.cancel();
        showToastMessage(activity.getString(R.string.admin_decline_failed));
        listener.onVerseDeclined(false);
    }

    private void showToastMessage(String message) {
        new ToastMessage(activity).show(message);
    }

    /**
     * Tells the caller whether the verse is gone from the pending list.
     */
    public interface OnVerseDeclinedListener {
        void onVerseDeclined(boolean removed);
    }
}
