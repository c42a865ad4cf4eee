/*
 * Covers the daily verse notification through broadcasts and a service. The notification is looked
 * up by its id in the shadowed NotificationManager, which returns null until one is posted. The
 * alarm broadcast and the boot broadcast each post it. Boot also schedules a daily repeating alarm
 * at the next 03:55 that sends the same show action. The tests also check the share action and the
 * cancel and share receivers, which need a posted notification first.
 */
package de.dorrovia.dailypower.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import de.dorrovia.dailypower.DailyPowerTestRunner;
import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.dates.DateManager;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;

import static de.dorrovia.dailypower.DailyPowerTestRunner.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(DailyPowerTestRunner.class)
public class ShowNotificationTest {

    /**
     * The id the daily notification is posted under.
     */
    private static final int DAILY_NOTIFICATION_ID = 1305;
    private final Context context = RuntimeEnvironment.getApplication();

    private Notification dailyNotification() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(DAILY_NOTIFICATION_ID);
    }

    /**
     * Sends the broadcast, then idles until the daily notification has been posted.
     */
    private void receive(String action) {
        context.sendBroadcast(new Intent(action));
        idleUntil(() -> dailyNotification() != null);
    }

    /** Skips what else was started, such as the notification permission request. */
    private Intent awaitStartedActivity(String action) {
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && action.equals(started[0].getAction()));
        return started[0];
    }

    @Test
    public void alarmShowsTodaysVerseWhoseShareActionOpensShareSheet() throws Exception {
        receive("de.dorrovia.dailypower.SHOW_NOTIFICATION");

        Notification notification = dailyNotification();
        assertEquals(new DateManager().getTodaysDate(), new SharedPreferencesManager(context).getCurrentNotificationDate());
        assertEquals(context.getString(de.dorrovia.dailypower.R.string.verse_share), notification.actions[0].title.toString());

        // Sending the first action's pending intent starts MainActivity with OPEN_SHARE_PANEL;
        // building MainActivity with that intent then leads on to a chooser.
        notification.actions[0].actionIntent.send();
        Intent open = awaitStartedActivity(MainActivity.OPEN_SHARE_PANEL);
        Robolectric.buildActivity(MainActivity.class, open).setup();
        awaitStartedActivity(Intent.ACTION_CHOOSER);
    }

    @Test
    public void loadingServiceRunsInForegroundAndShowsTodaysVerse() {
        // startCommand takes flags 0 and start id 1; the service must run in the foreground before
        // it posts the verse.
        LoadImageForNotificationService service = Robolectric.buildService(LoadImageForNotificationService.class)
                .create().startCommand(0, 1).get();
        // A device refuses a notification without a small icon.
        assertNotNull(shadowOf(service).getLastForegroundNotification().getSmallIcon());
        idleUntil(() -> dailyNotification() != null);
    }

    @Test
    public void bootShowsVerseAndSetsDailyAlarmAtNext0355() {
        receive(Intent.ACTION_BOOT_COMPLETED);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm repeats daily and fires at 03:55 local time, later than now and at most one
        // day ahead. For example, at 04:00 it fires at 03:55 the next day, 23 hours 55 minutes
        // ahead.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(3, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(55, at.get(Calendar.MINUTE));
        long inAdvance = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue(inAdvance > 0 && inAdvance <= AlarmManager.INTERVAL_DAY);
        // The alarm's saved intent carries the same action the first test broadcasts.
        assertEquals("de.dorrovia.dailypower.SHOW_NOTIFICATION", shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void cancelRemovesNotificationAndKeepsItAwayForTheDay() {
        receive("de.dorrovia.dailypower.SHOW_NOTIFICATION");
        SharedPreferencesManager prefs = new SharedPreferencesManager(context);
        String today = new DateManager().getTodaysDate();
        // A shown notification is allowed for today before the cancel and refused after it.
        assertTrue(prefs.displayVerseNotification(today));

        context.sendBroadcast(new Intent(context, CancelNotification.class));
        idleUntil(() -> dailyNotification() == null);

        assertFalse(prefs.displayVerseNotification(today));
    }

    @Test
    public void shareNotificationSharesStoredNotificationsVerse() {
        receive("de.dorrovia.dailypower.SHOW_NOTIFICATION");

        context.sendBroadcast(new Intent(context, ShareNotification.class));

        Intent chooser = awaitStartedActivity(Intent.ACTION_CHOOSER);
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text must contain the title of the posted notification, so the share takes
        // its verse from that notification.
        assertTrue(String.valueOf(shared.getExtras().get(Intent.EXTRA_TEXT)).contains(dailyNotification().extras.getString(Notification.EXTRA_TITLE)));
    }
}
