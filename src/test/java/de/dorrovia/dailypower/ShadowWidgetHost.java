/*
 * The host's part for the home screen's widget host: Robolectric's AppWidgetManager shadow keeps the
 * widgets a test places (createWidget) but drops updates addressed to a provider
 * (updateAppWidget(ComponentName, RemoteViews)), which a device's AppWidgetService hands to every
 * widget of that provider. This shadow does that, so a placed widget shows what the app sends.
 * Applied to every run through robolectric.properties.
 */
package de.dorrovia.dailypower;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
