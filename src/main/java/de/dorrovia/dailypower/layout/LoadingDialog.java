package de.dorrovia.dailypower.layout;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.dorrovia.dailypower.R;

/**
 * A dialog with a spinning progress indicator that the user cannot dismiss. It stays until
 * cancel is called.
 */
public class LoadingDialog {

    private final Context context;
    private AlertDialog dialog;

    public LoadingDialog(Context context) {
        this.context = context;
    }

    public void show(String title) {
        show(title, null);
    }

    /**
     * Shows one dialog at a time: a dialog still open from an earlier call is replaced. A null
     * message shows the indicator alone.
     */
    public void show(String title, String message) {
        cancel();
        if (isActivityGone()) {
            return;
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_loading, null);
        TextView tvMessage = view.findViewById(R.id.dialog_loading_tv_message);
        if (message == null) {
            tvMessage.setVisibility(View.GONE);
        } else {
            tvMessage.setText(message);
        }

        dialog = builder
                .setTitle(title)
                .setView(view)
                .setCancelable(false)
                .show();
    }

    /**
     * Closes the dialog if one is open. Safe to call at any time, also before show.
     */
    public void cancel() {
        // Once the activity is destroyed its windows are gone, and dismissing would throw.
        if (dialog != null && dialog.isShowing() && !isActivityGone()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * A dialog needs an activity's window; other contexts, such as a receiver's, have none.
     */
    private boolean isActivityGone() {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return activity.isFinishing() || activity.isDestroyed();
        }
        return true;
    }
}
