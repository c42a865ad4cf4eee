/*
 * Broadcast receiver that shares the verse for the date stored as the current notification date.
 * onReceive keeps the context in a field, then starts a VerseLoader with this receiver as its
 * listener. The start callback closes the notification panel, success shares the first loaded
 * verse, and failure shows a toast. All three callbacks depend on onReceive having set the context
 * first.
 */
package de.dorrovia.dailypower.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;

import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.layout.ToastMessage;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;
import de.dorrovia.dailypower.verses.Verse;
import de.dorrovia.dailypower.verses.VerseLoader;
import de.dorrovia.dailypower.verses.VerseLoaderListener;

import java.util.List;

public class ShareNotification extends BroadcastReceiver implements VerseLoaderListener {

    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        SharedPreferencesManager preferencesManager = new SharedPreferencesManager(context);
        new VerseLoader(context, this).getVerseByDate(preferencesManager.getCurrentNotificationDate());
    }

    @Override
    public void onStartLoadingVerses() {
        closeNotificationPanel();
    }

    @Override
    public void onLoadingVersesSuccessful(@NonNull List<Verse> verses) {
        verses.get(0).shareVerse(context);
    }

    private void closeNotificationPanel() {
        // The close-system-dialogs broadcast is only sent below API level 31 (Android 12), so on
        // newer versions the panel is left open.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    @Override
    public void onLoadingVersesFailed(Throwable t) {
        new ToastMessage(context).show(context.getString(R.string.notification_could_not_share_verse));
    }
}
