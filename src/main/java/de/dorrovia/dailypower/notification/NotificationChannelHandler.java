/*
 * Creates the notification channels the app posts to and returns their IDs for the
 * NotificationCompat builders. On Android O and later each create method registers its channel
 * with the NotificationManager. Below O it only returns the ID, which older versions ignore. The
 * daily channel and the priority both follow the hidden-icon preference: when it is set, the
 * silent minimum-importance channel and minimum priority are used; otherwise the default channel
 * and maximum priority are used.
 */
package de.dorrovia.dailypower.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;

class NotificationChannelHandler {

    /**
     * Registering a channel whose ID already exists does not add a second one, so each create
     * method can be called before every notification is built.
     */
    private static final String CHANNEL_ID_DAILY_NOTIFICATION = "daily_classic";
    private static final String CHANNEL_ID_DAILY_NOTIFICATION_SILENT = "daily_silent";
    private static final String CHANNEL_ID_INFO_NOTIFICATION = "info";
    private static final String CHANNEL_ID_LOADING_NOTIFICATION = "loading_image";

    private final Context context;
    private final NotificationManager notificationManager;
    private final SharedPreferencesManager prefs;

    NotificationChannelHandler(Context context, NotificationManager notificationManager) {
        this.context = context;
        this.notificationManager = notificationManager;
        prefs = new SharedPreferencesManager(context);
    }

    String createInfoNotificationChannel() {
        if (channelMustBeCreated()) {
            String channelName = context.getString(R.string.channel_name_info);
            String channelDescription = context.getString(R.string.channel_description_info);
            createNotificationChannel(channelName, channelDescription, CHANNEL_ID_INFO_NOTIFICATION, NotificationManager.IMPORTANCE_LOW);
        }
        return CHANNEL_ID_INFO_NOTIFICATION;
    }

    /**
     * The preference is read on every call, so a change takes effect with the next daily
     * notification.
     */
    String createDailyNotificationChannel() {
        if (prefs.isNotificationIconHidden()) {
            return createSilentDailyNotificationChannel();
        } else {
            return createDefaultDailyNotificationChannel();
        }
    }

    private String createSilentDailyNotificationChannel() {
        if (channelMustBeCreated()) {
            String channelName = context.getString(R.string.channel_name_daily_notification_silent);
            String channelDescription = context.getString(R.string.channel_description_daily_notification_silent);
            createNotificationChannel(channelName, channelDescription, CHANNEL_ID_DAILY_NOTIFICATION_SILENT, NotificationManager.IMPORTANCE_MIN);
        }
        return CHANNEL_ID_DAILY_NOTIFICATION_SILENT;
    }

    private String createDefaultDailyNotificationChannel() {
        if (channelMustBeCreated()) {
            String channelName = context.getString(R.string.channel_name_daily_notification);
            String channelDescription = context.getString(R.string.channel_description_daily_notification);
            createNotificationChannel(channelName, channelDescription, CHANNEL_ID_DAILY_NOTIFICATION, NotificationManager.IMPORTANCE_DEFAULT);
        }
        return CHANNEL_ID_DAILY_NOTIFICATION;
    }

    private void createNotificationChannel(String channelName, String channelDescription, String channelId, int importance) {
        // The SDK check repeats the callers' check, so this method by itself never builds a
        // NotificationChannel below O, where that class is not available.
        if (channelMustBeCreated()) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Unlike the others, this channel is built inline rather than through
     * createNotificationChannel, and it uses minimum importance for the foreground-service
     * notification.
     */
    String createLoadingImageChannel() {
        if (channelMustBeCreated()) {
            String channelName = context.getString(R.string.channel_name_loading_image);
            String channelDescription = context.getString(R.string.channel_description_loading_image);
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID_LOADING_NOTIFICATION,
                    channelName,
                    NotificationManager.IMPORTANCE_MIN
            );
            channel.setDescription(channelDescription);
            notificationManager.createNotificationChannel(channel);
        }
        return CHANNEL_ID_LOADING_NOTIFICATION;
    }

    private boolean channelMustBeCreated() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Priority only takes effect below Android O, where channels do not exist; it mirrors the
     * importance chosen for the daily channel.
     */
    int getNotificationPriority() {
        return prefs.isNotificationIconHidden()
                ? NotificationCompat.PRIORITY_MIN
                : NotificationCompat.PRIORITY_MAX;
    }

}
