/*
 * Builds and posts the app's notifications: the daily verse, info messages and the loading
 * notification for the foreground service. showTodaysVerseNotification loads today's verse through
 * VerseLoader. It fills a builder with channel, text, tap target and actions, then posts it either
 * at once or after Picasso has fetched the verse image for the large icon. Info notifications are
 * built synchronously from an InfoMessage. Each post goes through showNotification, which applies
 * the theme colour and uses one fixed ID per kind, so a new daily or info notification replaces
 * the previous one of that kind.
 */
package de.dorrovia.dailypower.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;

import androidx.core.app.NotificationCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.dates.DateManager;
import de.dorrovia.dailypower.infomessage.InfoMessage;
import de.dorrovia.dailypower.layout.CircledBitmap;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;
import de.dorrovia.dailypower.verses.Verse;
import de.dorrovia.dailypower.verses.VerseLoader;
import de.dorrovia.dailypower.verses.VerseLoaderListener;

import java.util.List;

public class NotificationHandler {

    /**
     * Fixed IDs let cancelDailyNotification and cancelInfoNotification remove the posted
     * notification without storing anything.
     */
    private static final int DAILY_NOTIFICATION_ID = 1305;
    private static final int INFO_NOTIFICATION_ID = 2412;
    /**
     * Picasso holds its targets weakly, so the image target is kept here until it is called.
     */
    private static Target imageTarget;

    private final Context context;
    private final NotificationManager notificationManager;
    private final NotificationChannelHandler channelHandler;

    public NotificationHandler(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.channelHandler = new NotificationChannelHandler(context, notificationManager);
    }

    /**
     * The result arrives through the listener, so this method returns before anything is posted;
     * when loading fails, no notification appears.
     */
    public void showTodaysVerseNotification() {
        new VerseLoader(context, new VerseLoaderListener() {
            @Override
            public void onStartLoadingVerses() {
            }

            @Override
            public void onLoadingVersesSuccessful(List<Verse> versesList) {
                // Only the first verse of the loaded list is used.
                createDailyVerseNotification(versesList.get(0));
            }

            @Override
            public void onLoadingVersesFailed(Throwable throwable) {
            }
        }).getTodaysVerse();
    }

    private void createDailyVerseNotification(Verse verse) {
        NotificationCompat.Builder notificationBuilder = getDailyNotificationBuilder(verse);

        // Without an image URL the notification is posted at once; otherwise posting waits until
        // the image download succeeds or fails.
        if (verse.getImage() == null) {
            showDailyVerseNotification(notificationBuilder);
        } else {
            showDailyNotificationWithImage(notificationBuilder, verse.getImage());
        }
    }

    /**
     * Posts under the fixed info ID, so showing another message replaces the current info
     * notification.
     */
    public void showInfoNotification(InfoMessage infoMessage) {
        NotificationCompat.Builder notificationBuilder = getInfoNotificationBuilder(infoMessage);
        showInfoNotification(notificationBuilder);
    }

    private NotificationCompat.Builder getDailyNotificationBuilder(Verse verse) {
        String notificationTitle = verse.getReference();
        String notificationText = verse.getContent();

        String channelId = channelHandler.createDailyNotificationChannel();
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder(channelId, notificationTitle, notificationText);
        setUpDailyNotificationDetails(notificationBuilder);
        setUpDailyNotificationClickAction(notificationBuilder);
        setUpDailyNotificationActions(notificationBuilder);

        return notificationBuilder;
    }

    private NotificationCompat.Builder getInfoNotificationBuilder(InfoMessage infoMessage) {
        String notificationTitle = infoMessage.getTitle();
        String notificationText = infoMessage.getContent();

        String channelId = channelHandler.createInfoNotificationChannel();
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder(channelId, notificationTitle, notificationText);
        // Info notifications disappear when tapped, unlike the ongoing daily one.
        notificationBuilder.setAutoCancel(true);
        setUpInfoNotificationClickAction(notificationBuilder);
        setUpInfoNotificationDeleteAction(notificationBuilder);

        return notificationBuilder;
    }

    private void setUpInfoNotificationDeleteAction(NotificationCompat.Builder notificationBuilder) {
        notificationBuilder.addAction(R.drawable.notification_ic_cancel, context.getString(R.string.notification_delete), getDeleteInfoMessageAction());
    }

    private PendingIntent getDeleteInfoMessageAction() {
        Intent deleteInfoMessageIntent = new Intent(context, DeleteInfoMessage.class);
        // Request code 0 is also used by the cancel and share actions, but those intents target
        // other components, so the PendingIntents stay distinct.
        return PendingIntent.getBroadcast(context, 0, deleteInfoMessageIntent, getPendingIntentFlags());
    }

    /**
     * Foreground notification for LoadImageForNotificationService; it reuses the channel name and
     * description strings as title and text, and is coloured like the other notifications.
     */
    Notification createLoadingImageNotification() {
        String channelId = channelHandler.createLoadingImageChannel();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification_ic_cross)
                .setContentTitle(context.getString(R.string.channel_name_loading_image))
                .setContentText(context.getString(R.string.channel_description_loading_image));
        setNotificationColor(builder);
        return builder.build();
    }

    @Deprecated
    private NotificationCompat.Builder getNotificationBuilder(String channelId, String notificationTitle, String notificationText) {
        // The text is parsed as HTML twice, once for the collapsed line and once for the expanded
        // BigTextStyle, so markup is rendered in both views.
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification_ic_cross)
                .setContentTitle(notificationTitle)
                .setContentText(Html.fromHtml(notificationText))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(notificationText)));
    }

    private void setUpDailyNotificationDetails(NotificationCompat.Builder builder) {
        // Ongoing keeps the daily notification in place; the timestamp set below is hidden by
        // setShowWhen(false).
        builder.setOngoing(true);
        builder.setPriority(channelHandler.getNotificationPriority());
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(false);
    }

    private void setUpDailyNotificationClickAction(NotificationCompat.Builder builder) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The builder's hash code serves as request code, which ties this PendingIntent to the
        // builder instance rather than to a constant.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, builder.hashCode(), intent, getPendingIntentFlags());
        builder.setContentIntent(pendingIntent);
    }

    private void setUpInfoNotificationClickAction(NotificationCompat.Builder builder) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(MainActivity.OPEN_INFO_MESSAGES);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, builder.hashCode(), intent, getPendingIntentFlags());
        builder.setContentIntent(pendingIntent);
    }

    private void setUpDailyNotificationActions(NotificationCompat.Builder notificationBuilder) {
        notificationBuilder.addAction(R.drawable.notification_ic_share, context.getString(R.string.verse_share), getShareVerseNotificationAction());

        // Android 14 and later let users dismiss ongoing notifications, and the cancel button is
        // added only below that version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            notificationBuilder.addAction(R.drawable.notification_ic_cancel, context.getString(R.string.notification_cancel), getCancelNotificationAction());
        }
    }

    private void showDailyNotificationWithImage(NotificationCompat.Builder notificationBuilder, String imageUrl) {
        // Each call overwrites the static field, so only the most recent image load stays
        // referenced.
        imageTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                notificationBuilder.setLargeIcon(CircledBitmap.getCircleBitmap(bitmap));
                showDailyVerseNotification(notificationBuilder);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                showDailyVerseNotification(notificationBuilder);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        Picasso.get().load(imageUrl).into(imageTarget);
    }

    private PendingIntent getCancelNotificationAction() {
        Intent cancelNotificationIntent = new Intent(context, CancelNotification.class);
        return PendingIntent.getBroadcast(context, 0, cancelNotificationIntent, getPendingIntentFlags());
    }

    private PendingIntent getShareVerseNotificationAction() {
        Intent shareVerseNotificationIntent = new Intent(context, MainActivity.class);
        shareVerseNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shareVerseNotificationIntent.setAction(MainActivity.OPEN_SHARE_PANEL);
        return PendingIntent.getActivity(context, 0, shareVerseNotificationIntent, getPendingIntentFlags());
    }

    private void showDailyVerseNotification(NotificationCompat.Builder builder) {
        // The date is stored on both the direct path and the image path, right before the
        // notification is posted.
        new SharedPreferencesManager(context).setVerseNotificationDate(new DateManager().getTodaysDate());
        showNotification(DAILY_NOTIFICATION_ID, builder);
    }

    private void showInfoNotification(NotificationCompat.Builder builder) {
        showNotification(INFO_NOTIFICATION_ID, builder);
    }

    @Deprecated
    private void showNotification(int notificationId, NotificationCompat.Builder builder) {
        setNotificationColor(builder);
        notificationManager.notify(notificationId, builder.build());
    }

    private void setNotificationColor(NotificationCompat.Builder builder) {
        final SharedPreferencesManager prefs = new SharedPreferencesManager(context);
        // With dynamic colours enabled no colour is set; otherwise the theme's colorPrimaryInverse
        // tints the notification.
        if (!prefs.isDynamicColorsEnabled()) {
            builder.setColor(MainActivity.getThemeColor(context, R.attr.colorPrimaryInverse));
        }
    }

    /**
     * Called by CancelNotification after it has recorded the cancellation.
     */
    void cancelDailyNotification() {
        notificationManager.cancel(DAILY_NOTIFICATION_ID);
    }

    /**
     * Called by DeleteInfoMessage after it has removed at most one stored message.
     */
    void cancelInfoNotification() {
        notificationManager.cancel(INFO_NOTIFICATION_ID);
    }

    /**
     * Also used by NotificationAlarmManager for its alarm intent. FLAG_IMMUTABLE is added from
     * Android M, where it first exists; Android 12 and later reject PendingIntents that declare
     * neither mutable nor immutable. FLAG_UPDATE_CURRENT keeps a single PendingIntent per request
     * code and intent, with its extras refreshed.
     */
    public static int getPendingIntentFlags() {
        int flags;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        return flags;
    }

}
