/*
 * Passes a verse to VerseWidget as an explicit broadcast with action WIDGET_UPDATE_VERSE and the
 * verse as its extra. The no-argument overload first loads today's verse and then hands the result
 * to the list overload.
 */
package de.dorrovia.dailypower.widget;

import android.content.Context;
import android.content.Intent;

import de.dorrovia.dailypower.verses.Verse;
import de.dorrovia.dailypower.verses.VerseLoader;
import de.dorrovia.dailypower.verses.VerseLoaderListener;

import java.util.List;

/**
 * Class to handle widget updates from everywhere.
 */
public class WidgetUpdater {

    private final Context context;

    public WidgetUpdater(Context context) {
        this.context = context;
    }

    public void updateWidget(List<Verse> verses) {
        // Naming the class directly makes the broadcast go only to this app's widget provider.
        Intent intent = new Intent(context, VerseWidget.class);
        intent.setAction(VerseWidget.WIDGET_UPDATE_VERSE);
        // Only the first verse is sent; an empty list throws at get(0).
        intent.putExtra(VerseWidget.WIDGET_UPDATE_VERSE, verses.get(0));
        context.sendBroadcast(intent);
    }

    public void updateWidget() {
        // If loading fails, no broadcast is sent and the widget keeps its current content.
        VerseLoader verseLoader = new VerseLoader(context, new VerseLoaderListener() {
            @Override
            public void onLoadingVersesSuccessful(List<Verse> verses) {
                updateWidget(verses);
            }

            @Override
            public void onLoadingVersesFailed(Throwable error) {
                // No handling of loading error needed.
            }

            @Override
            public void onStartLoadingVerses() {
                // Load widget in background. No progress display needed.
            }
        });
        verseLoader.getTodaysVerse();
    }
}
