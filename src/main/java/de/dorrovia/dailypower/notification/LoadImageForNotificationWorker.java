/*
 * WorkManager worker that shows today's verse notification from Android 12 on: it posts the
 * notification work to the main looper and reports success at once, without waiting for the verse
 * or image to load.
 */
package de.dorrovia.dailypower.notification;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class LoadImageForNotificationWorker extends Worker {

    public LoadImageForNotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        new Handler(Looper.getMainLooper())
                .post(() -> new NotificationHandler(getApplicationContext()).showTodaysVerseNotification());
        return Result.success();
    }

}
