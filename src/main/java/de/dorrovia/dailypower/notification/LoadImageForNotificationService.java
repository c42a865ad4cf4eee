/*
 * Intent service that shows today's verse notification below Android 12. On Android O and later,
 * onCreate puts the service into the foreground with the loading-image notification before any
 * intent is handled, as startForegroundService requires. onHandleIntent then posts the
 * notification work to the main looper, where the verse and image loading are started.
 */
package de.dorrovia.dailypower.notification;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public class LoadImageForNotificationService extends IntentService {

    private static final int FOREGROUND_TASK_ID = 4934;
    private Handler uiHandler;

    public LoadImageForNotificationService() {
        super("LoadImageForNotificationService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initializeFields();
        putIntoForeground();
    }

    private void initializeFields() {
        uiHandler = new Handler(Looper.getMainLooper());
    }

    private void putIntoForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationHandler(this).createLoadingImageNotification();
            startForeground(FOREGROUND_TASK_ID, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        uiHandler.post(() -> new NotificationHandler(getApplicationContext()).showTodaysVerseNotification());
    }

}
