/*
 * Schedules a repeating RTC_WAKEUP alarm that broadcasts SHOW_NOTIFICATION to ShowNotification
 * every day at 03:55 local time. setAlarmManager builds the broadcast PendingIntent and hands it
 * to startAlarm, which cancels any earlier alarm for the same intent before registering the new
 * one.
 */
package de.dorrovia.dailypower.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

class NotificationAlarmManager {

    private static final String SHOW_NOTIFICATION = "de.dorrovia.dailypower.SHOW_NOTIFICATION";
    private static final int DISPLAY_NOTIFICATION_HOUR = 3;
    private static final int DISPLAY_NOTIFICATION_MINUTE = 55;
    private static final int PENDING_INTENT_REQUEST_CODE = 8991;
    /**
     * One day in milliseconds, 86,400,000, which still fits in an int; it is the repeat interval
     * of the alarm.
     */
    private static final int EVERY_DAY = 24 * 60 * 60 * 1000;
    private static final int ONE_DAY = 1;

    void setAlarmManager(Context context) {
        PendingIntent pendingIntent = createShowNotificationPendingIntent(context);
        startAlarm(context, pendingIntent);
    }

    private PendingIntent createShowNotificationPendingIntent(Context context) {
        return PendingIntent.getBroadcast(context,
                PENDING_INTENT_REQUEST_CODE,
                createShowNotificationIntent(context),
                NotificationHandler.getPendingIntentFlags());
    }

    private Intent createShowNotificationIntent(Context context) {
        Intent intent = new Intent(context, ShowNotification.class);
        intent.setAction(SHOW_NOTIFICATION);
        return intent;
    }

    private void startAlarm(Context context, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first means an alarm already registered with this request code and intent is
        // replaced, so calling this again, e.g. on every boot, keeps a single schedule.
        alarmManager.cancel(pendingIntent);

        alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                getNextAlarmTimeStamp(),
                EVERY_DAY,
                pendingIntent
        );
    }

    private long getNextAlarmTimeStamp() {
        Calendar currentTime = Calendar.getInstance();

        // If 03:55 has already passed today, the first alarm moves to tomorrow; e.g. at 10:00 on
        // the 5th it is set for 03:55 on the 6th, while at 02:00 it stays on the 5th.
        if (currentTime.after(getShowNotificationTime())) {
            currentTime.add(Calendar.DATE, ONE_DAY);
        }

        return setNextAlarmTime(currentTime).getTimeInMillis();
    }

    private Calendar getShowNotificationTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, DISPLAY_NOTIFICATION_HOUR);
        calendar.set(Calendar.MINUTE, DISPLAY_NOTIFICATION_MINUTE);
        return calendar;
    }

    private Calendar setNextAlarmTime(Calendar dateTime) {
        Calendar alarmStartTime = Calendar.getInstance();
        // This set call leaves seconds and milliseconds untouched, so they carry over from the
        // current time.
        alarmStartTime.set(
                dateTime.get(Calendar.YEAR),
                dateTime.get(Calendar.MONTH),
                dateTime.get(Calendar.DAY_OF_MONTH),
                DISPLAY_NOTIFICATION_HOUR,
                DISPLAY_NOTIFICATION_MINUTE
        );
        return alarmStartTime;
    }

}
