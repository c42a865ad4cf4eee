/*
 * Receiver for the daily notification's cancel button: it first records the cancellation in shared
 * preferences, then removes the daily notification.
 */
package de.dorrovia.dailypower.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.dorrovia.dailypower.storage.SharedPreferencesManager;

public class CancelNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new SharedPreferencesManager(context).setLastVerseNotificationCancelled();
        new NotificationHandler(context).cancelDailyNotification();
    }

}
