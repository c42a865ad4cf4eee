/*
 * Shows a daily verse in a home-screen widget and keeps it current. A broadcast with
 * WIDGET_UPDATE_VERSE carries a ready verse, while system update and options-changed events make
 * VerseLoader fetch today's verse, which comes back through onLoadingVersesSuccessful. A verse
 * without an image is turned into RemoteViews and pushed at once. One with an image is stored in a
 * field and loaded by Picasso into this instance as its Target, so the widget is only pushed from
 * onBitmapLoaded. Each entry point sets the shared context through initializeFields before any
 * views are built.
 */
package de.dorrovia.dailypower.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.dates.DateManager;
import de.dorrovia.dailypower.layout.CircledBitmap;
import de.dorrovia.dailypower.notification.NotificationHandler;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;
import de.dorrovia.dailypower.verses.Verse;
import de.dorrovia.dailypower.verses.VerseLoader;
import de.dorrovia.dailypower.verses.VerseLoaderListener;

import java.util.List;

/**
 * Creates the verse widget.
 */
public class VerseWidget extends AppWidgetProvider implements VerseLoaderListener, Target {

    /**
     * Used both as the custom broadcast action and as the key of the verse extra.
     */
    public static final String WIDGET_UPDATE_VERSE = "WIDGET_UPDATE_VERSE";
    /**
     * Method name that RemoteViews.setInt calls on the target view.
     */
    private static final String SET_BACKGROUND_COLOR = "setBackgroundColor";
    /**
     * Picasso holds its targets weakly and a receiver is dropped once it has received, so the
     * widget whose image is loading is kept here until it is called.
     */
    private static VerseWidget loading;
    private Context context;
    private VerseLoader verseLoader;
    private Verse verse;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass routes standard widget actions, so an update broadcast reaches onUpdate
        // from here.
        super.onReceive(context, intent);

        initializeFields(context);

        // Any other action is left entirely to the superclass.
        if (intent.getAction() != null) {
            if (intent.getAction().equals(WIDGET_UPDATE_VERSE)) {
                // The extra is absent when a sender omits it; updateWidget then does nothing.
                Verse verse = (Verse) intent.getSerializableExtra(WIDGET_UPDATE_VERSE);
                updateWidget(verse);
            } else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)) {
                verseLoader.getTodaysVerse();
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        initializeFields(context);

        verseLoader.getTodaysVerse();
    }

    /**
     * The context is replaced on every call, but the loader is created only once per instance and
     * reused afterwards.
     */
    private void initializeFields(Context context) {
        this.context = context;

        if (this.verseLoader == null) {
            this.verseLoader = new VerseLoader(context, this);
        }
    }

    /**
     * A null verse is ignored, and the image field alone decides whether the widget is pushed now
     * or after an image download.
     */
    private void updateWidget(Verse verse) {
        if (verse != null) {
            if (verse.getImage() == null) {
                RemoteViews updateViews = createWidget(verse);
                sendWidgetUpdate(updateViews);
            } else {
                loadImage(verse);
            }
        }
    }

    private void loadImage(Verse verse) {
        // Kept so that onBitmapLoaded, which receives only the bitmap, can build the views for the
        // same verse.
        this.verse = verse;
        loading = this;
        Picasso.get().load(verse.getImage()).into(this);
    }

    private RemoteViews createWidget(Verse verse) {
        // Builds the complete widget from scratch, so no content from an earlier update carries
        // over.
        final RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.verse_widget_root);

        // Emptying the background container first means it ends up holding exactly one content
        // layout.
        updateViews.removeAllViews(android.R.id.background);
        updateViews.addView(android.R.id.background,
                new RemoteViews(context.getPackageName(), R.layout.verse_widget_content));

        applyWidgetVerse(verse, updateViews);
        applyWidgetColors(updateViews);
        // The image is hidden here by default, and createWidgetWithImage shows it again
        // afterwards, so this call must come before that one.
        hideWidgetVerseImage(updateViews);
        setOpenAppClickListeners(updateViews);
        setOpenConfigurationClickListeners(updateViews);
        return updateViews;
    }

    private void applyWidgetVerse(Verse verse, RemoteViews updateViews) {
        // Content and reference may contain HTML markup, which is rendered rather than shown as
        // plain text.
        updateViews.setTextViewText(R.id.widget_tv_content, Html.fromHtml(verse.getContent()));
        updateViews.setTextViewText(R.id.widget_tv_reference, Html.fromHtml(verse.getReference()));
        updateViews.setTextViewText(R.id.widget_tv_date,
                new DateManager().convertExtendedToDisplayableDateString(context, verse.getDate()));
    }

    private void applyWidgetColors(RemoteViews updateViews) {
        SharedPreferencesManager sharedPreferencesManager = new SharedPreferencesManager(context);
        // In DYNAMIC mode no colours are set, so the layout's own colours stay. In every other
        // mode the colours saved by the configuration are applied.
        if (sharedPreferencesManager.getWidgetColorMode() != ConfigureWidget.WidgetColorMode.DYNAMIC) {
            updateViews.setInt(R.id.widget_rl_top, SET_BACKGROUND_COLOR, sharedPreferencesManager.getWidgetTopBackground());
            updateViews.setTextColor(R.id.widget_tv_content, sharedPreferencesManager.getWidgetContentColor());
            updateViews.setTextColor(R.id.widget_tv_reference, sharedPreferencesManager.getWidgetReferenceColor());
            // The date and the app name share a single stored colour.
            updateViews.setTextColor(R.id.widget_tv_date, sharedPreferencesManager.getWidgetAppNameAndDate());
            updateViews.setTextColor(R.id.widget_tv_app_name, sharedPreferencesManager.getWidgetAppNameAndDate());
            updateViews.setInt(R.id.widget_rl_bottom, SET_BACKGROUND_COLOR, sharedPreferencesManager.getWidgetBottomBackground());
        }
    }

    private void hideWidgetVerseImage(RemoteViews updateViews) {
        updateViews.setViewVisibility(R.id.widget_iv_verse_image, View.GONE);
    }

    /**
     * The bottom area and both verse texts open the app, while the top area, the app name and the
     * date open the configuration.
     */
    private void setOpenAppClickListeners(RemoteViews updateViews) {
        PendingIntent pendingIntentOpenApp = getOpenAppPendingIntent();
        updateViews.setOnClickPendingIntent(R.id.widget_rl_bottom, pendingIntentOpenApp);
        updateViews.setOnClickPendingIntent(R.id.widget_tv_content, pendingIntentOpenApp);
        updateViews.setOnClickPendingIntent(R.id.widget_tv_reference, pendingIntentOpenApp);
    }

    private void setOpenConfigurationClickListeners(RemoteViews updateViews) {
        PendingIntent pendingIntentOpenConfiguration = getOpenWidgetConfigurationPendingIntent();
        updateViews.setOnClickPendingIntent(R.id.widget_rl_top, pendingIntentOpenConfiguration);
        updateViews.setOnClickPendingIntent(R.id.widget_tv_app_name, pendingIntentOpenConfiguration);
        updateViews.setOnClickPendingIntent(R.id.widget_tv_date, pendingIntentOpenConfiguration);
    }

    /**
     * Builds the usual widget first and then overrides its hidden image with the given bitmap.
     */
    private RemoteViews createWidgetWithImage(Verse verse, Bitmap bitmap) {
        RemoteViews updateViews = createWidget(verse);
        setUpWidgetVerseImage(bitmap, updateViews);

        return updateViews;
    }

    private void setUpWidgetVerseImage(Bitmap bitmap, RemoteViews updateViews) {
        updateViews.setViewVisibility(R.id.widget_iv_verse_image, View.VISIBLE);
        updateViews.setImageViewBitmap(R.id.widget_iv_verse_image, bitmap);
        // The image gets the same open-app action as the verse text.
        updateViews.setOnClickPendingIntent(R.id.widget_iv_verse_image, getOpenAppPendingIntent());
    }

    private PendingIntent getOpenAppPendingIntent() {
        Intent intent = new Intent(context, MainActivity.class);

        // The request code is taken from the intent's hash code and the flags from
        // NotificationHandler.
        return PendingIntent.getActivity(context,
                intent.hashCode(), intent, NotificationHandler.getPendingIntentFlags());
    }

    private PendingIntent getOpenWidgetConfigurationPendingIntent() {
        Intent intent = new Intent(context, ConfigureWidget.class);

        return PendingIntent.getActivity(context,
                intent.hashCode(), intent, NotificationHandler.getPendingIntentFlags());
    }

    private void sendWidgetUpdate(RemoteViews updateViews) {
        // Addressing the provider class updates every placed instance of this widget with the same
        // views.
        ComponentName componentName = new ComponentName(context, VerseWidget.class);
        AppWidgetManager.getInstance(context)
                .updateAppWidget(componentName, updateViews);
    }

    @Override
    public void onLoadingVersesSuccessful(List<Verse> verses) {
        // Only the first verse is shown, so the list must not be empty or get(0) throws.
        updateWidget(verses.get(0));
    }

    @Override
    public void onLoadingVersesFailed(Throwable error) {
        // No handling of error needed.
    }

    @Override
    public void onStartLoadingVerses() {
        // No handling of starting verses load needed.
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        // No handling needed.
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // Clears the static reference once the download has finished, so this instance is no
        // longer held.
        loading = null;
        // The bitmap is cropped to a circle before it is placed in the widget.
        Bitmap circleBitmap = CircledBitmap.getCircleBitmap(bitmap);
        RemoteViews widgetWithImage = createWidgetWithImage(verse, circleBitmap);
        sendWidgetUpdate(widgetWithImage);
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        // No update is sent on failure, so the widget keeps whatever it showed before.
        loading = null;
    }
}
