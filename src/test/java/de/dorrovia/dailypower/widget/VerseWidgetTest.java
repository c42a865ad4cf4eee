/*
 * Creates VerseWidget instances through Robolectric's ShadowAppWidgetManager and checks what they
 * render. The first test checks today's scheduled verse with its picture, reference, date and top
 * background. The second checks a verse pushed by the WIDGET_UPDATE_VERSE broadcast, then a fresh
 * render with new colors after an options-changed broadcast. Each check polls the widget's current
 * view with idleUntil, since rendering follows asynchronous loading.
 */
package de.dorrovia.dailypower.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import de.dorrovia.dailypower.DailyPowerTestRunner;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.dates.DateManager;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;
import de.dorrovia.dailypower.stubs.StandIns;
import de.dorrovia.dailypower.users.User;
import de.dorrovia.dailypower.verses.Verse;

import static de.dorrovia.dailypower.DailyPowerTestRunner.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(DailyPowerTestRunner.class)
public class VerseWidgetTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferencesManager prefs = new SharedPreferencesManager(context);
    private ShadowAppWidgetManager widgets;

    /**
     * The user's translation is set to de before each test, so the widget asks for the same
     * translation whose texts todaysServerVerse compares against.
     */
    @Before
    public void useServersOwnTranslation() {
        User user = new User(context);
        user.setTranslation("de");
        prefs.saveUser(user);
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    /**
     * Finds the scheduled verse whose date string equals DateManager's today exactly. orElseThrow
     * fails the test if none matches.
     */
    static JsonObject todaysServerVerse() {
        String today = new DateManager().getTodaysDate();
        return StandIns.scheduledVerses().asList().stream().map(JsonElement::getAsJsonObject)
                .filter(verse -> verse.get("date").getAsString().equals(today)).findFirst().orElseThrow();
    }

    /**
     * Gives null when the tree has no view with that id, so polling conditions written as
     * expected.equals(text(...)) simply stay false until the widget has rendered.
     */
    static String text(View widget, int id) {
        TextView view = widget.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void updateRendersTodaysVerse() {
        JsonObject verse = todaysServerVerse();

        // createWidget runs the provider's update, so the test waits for both the text and the
        // picture rather than asserting at once.
        int widgetId = widgets.createWidget(VerseWidget.class, R.layout.verse_widget_root);

        // Today's verse has a picture, which the widget shows once it is loaded.
        idleUntil(() -> verse.get("content").getAsString().equals(text(widgets.getViewFor(widgetId), R.id.widget_tv_content))
                && widgets.getViewFor(widgetId).findViewById(R.id.widget_iv_verse_image).getVisibility() == View.VISIBLE);
        View widget = widgets.getViewFor(widgetId);
        assertEquals(verse.get("reference").getAsString(), text(widget, R.id.widget_tv_reference));
        assertEquals(new DateManager().convertExtendedToDisplayableDateString(context, verse.get("date").getAsString()),
                text(widget, R.id.widget_tv_date));
        // The top bar's background is expected to be a plain color equal to the stored top
        // background setting.
        assertEquals(prefs.getWidgetTopBackground(),
                ((ColorDrawable) widget.findViewById(R.id.widget_rl_top).getBackground()).getColor());
    }

    @Test
    public void updateVerseBroadcastAndOptionsChangeRenderAgain() {
        int widgetId = widgets.createWidget(VerseWidget.class, R.layout.verse_widget_root);
        String todays = todaysServerVerse().get("content").getAsString();
        idleUntil(() -> todays.equals(text(widgets.getViewFor(widgetId), R.id.widget_tv_content)));
        // A verse dated today whose content differs from the server's, so seeing it on the widget
        // proves the broadcast's verse was used.
        Verse pushed = new Verse.VerseBuilder().date(new DateManager().getTodaysDate()).content("Sent content")
                .reference("Sent 1,1").authorId("").build();

        // The verse travels as an extra under the same key as the action name.
        context.sendBroadcast(new Intent(context, VerseWidget.class)
                .setAction(VerseWidget.WIDGET_UPDATE_VERSE).putExtra(VerseWidget.WIDGET_UPDATE_VERSE, pushed));
        idleUntil(() -> "Sent content".equals(text(widgets.getViewFor(widgetId), R.id.widget_tv_content)));

        // Switching to custom colors with red content and then broadcasting an options change for
        // this widget id makes the widget render again with the new settings.
        prefs.setWidgetColorMode(ConfigureWidget.WidgetColorMode.CUSTOM);
        prefs.setWidgetContentColor(Color.RED);
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setComponent(new ComponentName(context, VerseWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // After the options change the widget shows the server's verse again, not the pushed one.
        // The wait ends only when that text is back, and the red text color then shows the new
        // color settings were read.
        idleUntil(() -> todays.equals(text(widgets.getViewFor(widgetId), R.id.widget_tv_content)));
        assertEquals(Color.RED, ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.widget_tv_content)).getCurrentTextColor());
    }
}
