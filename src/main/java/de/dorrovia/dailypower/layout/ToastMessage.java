package de.dorrovia.dailypower.layout;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short notices at the bottom of the screen.
 */
public class ToastMessage {

    private final Context context;

    /**
     * Callers may pass the context of a fragment that is no longer attached; nothing is shown
     * then.
     */
    public ToastMessage(Context context) {
        this.context = context;
    }

    public void show(String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    public void showLong(String message) {
        showToast(message, Toast.LENGTH_LONG);
    }

    private void showToast(String message, int duration) {
        if (context != null) {
            Toast.makeText(context, message, duration).show();
        }
    }
}
