/*
 * Receiver for the daily alarm and for device boot. Every broadcast refreshes the widget, and a
 * boot also registers the daily alarm again, since alarms do not survive a reboot. It then starts
 * showing today's verse notification if the matching preference allows. Depending on the Android
 * version, this runs as a WorkManager job, a plain service or a foreground service.
 */
package de.dorrovia.dailypower.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import de.dorrovia.dailypower.storage.SharedPreferencesManager;
import de.dorrovia.dailypower.widget.WidgetUpdater;

public class ShowNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action is replaced so the equals calls below cannot throw; such a broadcast is
        // handled like the alarm.
        String action = intent.getAction() != null ? intent.getAction() : "";

        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            new NotificationAlarmManager().setAlarmManager(context);
        }

        showNotificationIfNecessary(context, action);
    }

    private void showNotificationIfNecessary(Context context, String action) {
        updateWidget(context);
        SharedPreferencesManager prefs = new SharedPreferencesManager(context);

        // On boot only the show-on-boot preference counts; every other broadcast checks the
        // general enabled preference.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            if (prefs.isNotificationShownOnBoot()) {
                startLoadNotificationImageService(context);
            }
        } else if (prefs.isNotificationEnabled()) {
            startLoadNotificationImageService(context);
        }
    }

    private void updateWidget(Context context) {
        new WidgetUpdater(context).updateWidget();
    }

    private void startLoadNotificationImageService(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 and later: load via WorkManager instead of a foreground service
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(LoadImageForNotificationWorker.class)
                    .addTag("LOAD_IMAGE_FOR_NOTIFICATION")
                    .build();
            WorkManager workManager = WorkManager.getInstance(context);
            workManager.enqueue(workRequest);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(new Intent(context, LoadImageForNotificationService.class));
        } else {
            context.startForegroundService(new Intent(context, LoadImageForNotificationService.class));
        }
    }

}
