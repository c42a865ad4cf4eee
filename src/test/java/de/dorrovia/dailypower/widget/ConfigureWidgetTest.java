/*
 * Opens ConfigureWidget for a widget created through Robolectric's ShadowAppWidgetManager and
 * checks the two ways it finishes: the create button and back. Picked colors are previewed on the
 * activity's own widget views and stored through SharedPreferencesManager. The widget id is
 * returned in a RESULT_OK intent, and the real widget is then expected to render with the stored
 * colors.
 */
package de.dorrovia.dailypower.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import com.jaredrummler.android.colorpicker.ColorPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import de.dorrovia.dailypower.DailyPowerTestRunner;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;

import static de.dorrovia.dailypower.DailyPowerTestRunner.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(DailyPowerTestRunner.class)
public class ConfigureWidgetTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferencesManager prefs = new SharedPreferencesManager(context);
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    /**
     * The widget id goes in as the configure intent's extra, the way the system launches a
     * configure activity. setup runs the activity through to resumed.
     */
    private ConfigureWidget configure(int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(ConfigureWidget.class, intent).setup().get();
    }

    /**
     * Reads the text color of the content TextView in any view tree. It is used both for the
     * activity's preview and for the widget's rendered view.
     */
    private static int contentColor(View root) {
        return ((TextView) root.findViewById(R.id.widget_tv_content)).getCurrentTextColor();
    }

    @Test
    public void pickedColorIsPreviewedStoredAndReturnedWithWidgetId() {
        int widgetId = widgets.createWidget(VerseWidget.class, R.layout.verse_widget_root);
        ConfigureWidget activity = configure(widgetId);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.widget_iv_verse_image).getVisibility());

        ((ViewPager2) activity.findViewById(R.id.widget_configure_view_pager)).setCurrentItem(3, false);
        ColorPickerView picker = activity.findViewById(R.id.widget_configure_color_picker);
        // The second argument true makes the picker notify its listener, so the change reaches the
        // activity as if the user had picked it. The preview is then expected to show red at once.
        picker.setColor(Color.RED, true);
        assertEquals(Color.RED, contentColor(activity.getWindow().getDecorView()));

        activity.findViewById(R.id.widget_configure_btn_default_colors).performClick();
        // The default-colors button is expected to set the preview back to the color resource
        // ConfigureWidget.WIDGET_DEFAULT_COLOR_CONTENT, resolved through the context.
        assertEquals(context.getColor(ConfigureWidget.WIDGET_DEFAULT_COLOR_CONTENT), contentColor(activity.getWindow().getDecorView()));

        picker.setColor(Color.BLUE, true);
        // Picking blue after the reset and pressing create is expected to store blue together with
        // the CUSTOM mode.
        activity.findViewById(R.id.widget_configure_btn_create).performClick();

        assertEquals(Color.BLUE, prefs.getWidgetContentColor());
        assertEquals(ConfigureWidget.WidgetColorMode.CUSTOM, prefs.getWidgetColorMode());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
        // The widget is redrawn after the activity finishes, so the test polls until the widget's
        // view has the content view and it shows blue text.
        idleUntil(() -> widgets.getViewFor(widgetId).findViewById(R.id.widget_tv_content) != null
                && contentColor(widgets.getViewFor(widgetId)) == Color.BLUE);
    }

    @Test
    public void backAsksWhetherToSaveDynamicColors() {
        int widgetId = widgets.createWidget(VerseWidget.class, R.layout.verse_widget_root);
        ConfigureWidget activity = configure(widgetId);

        // Turning on dynamic colors and pressing back is expected to raise a dialog instead of
        // finishing. Its positive button saves the DYNAMIC mode and finishes with RESULT_OK, as
        // the create button does.
        activity.findViewById(R.id.widget_configure_ms_dynamic_colors).performClick();
        activity.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work behind the click run before the stored mode is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(ConfigureWidget.WidgetColorMode.DYNAMIC, prefs.getWidgetColorMode());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
