/*
 * Runs as the configuration screen for a verse home-screen widget. It shows a preview, lets the
 * user color each part through a tab pager and a color picker, and on confirm saves the colors,
 * builds the widget's RemoteViews and returns the widget id. The colors array has six entries
 * matching the six preview views, while the pager has five pages, so app name and date share one
 * page and page positions above 1 shift by one. The switch, the default button and the picker all
 * change the shared mode and colors, and each change repaints the preview.
 */
package de.dorrovia.dailypower.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.color.DynamicColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.jaredrummler.android.colorpicker.ColorPanelView;
import com.jaredrummler.android.colorpicker.ColorPickerView;

import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.layout.CircledBitmap;
import de.dorrovia.dailypower.localization.LocaleManager;
import de.dorrovia.dailypower.notification.NotificationHandler;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;
import de.dorrovia.dailypower.verses.Verse;
import de.dorrovia.dailypower.verses.VerseLoader;
import de.dorrovia.dailypower.verses.VerseLoaderListener;

import java.util.ArrayList;
import java.util.List;

public class ConfigureWidget extends AppCompatActivity implements VerseLoaderListener, ColorPickerView.OnColorChangedListener {

    /**
     * These are resource ids, not color values; getColors resolves them through getResources() in
     * DEFAULT mode.
     */
    public static final int WIDGET_DEFAULT_COLOR_TOP_BAR = R.color.md_theme_light_primary;
    public static final int WIDGET_DEFAULT_COLOR_APP_NAME_AND_DATE = R.color.md_theme_light_background;
    public static final int WIDGET_DEFAULT_COLOR_BACKGROUND = R.color.md_theme_light_background;
    public static final int WIDGET_DEFAULT_COLOR_CONTENT = R.color.md_theme_light_onBackground;
    public static final int WIDGET_DEFAULT_COLOR_REFERENCE = R.color.md_theme_light_primary;
    /**
     * Preview views in the same order as colors: top bar, app name, date, bottom background, verse
     * text, reference.
     */
    private View[] widgetViews;
    /**
     * Id of the widget being configured; it is INVALID_APPWIDGET_ID when the launching intent
     * carries none.
     */
    private int widgetId;
    private SharedPreferencesManager prefs;
    /**
     * Six color ints; getColors and setSelectedColor always give index 1 and index 2 the same
     * value.
     */
    private int[] colors;
    private ColorPickerView colorPicker;
    private ViewPager2 vpComponents;
    private ViewPager2.OnPageChangeCallback onComponentChanged;
    private MaterialSwitch dynamicColorsSwitch;
    /**
     * Mode currently shown; it becomes CUSTOM as soon as the picker reports a change.
     */
    private WidgetColorMode widgetColorMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = new SharedPreferencesManager(this);
        // Night mode is set before super.onCreate so that it is already in effect when the
        // activity is created.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        super.onCreate(savedInstanceState);
        if (prefs.isDynamicColorsEnabled()) {
            DynamicColors.applyToActivityIfAvailable(this);
        }

        // The result defaults to cancelled, so leaving without confirming makes the widget host
        // drop the new widget; closeConfigurationActivity later replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
        setUpBackButton();
        setUpLanguage();
        // Views exist only after setContentView, so every step that uses findViewById must stay
        // after it. initializeFields must run before the last two calls, which read colors.
        setContentView(R.layout.verse_widget_configuration);
        initializeFields();
        setUpLayout();
        setColorPickerToColorOfViewPagerSelection();
        updateViewColors();
    }

    /**
     * A back press asks whether to save: "no" finishes with the cancelled result, while "yes" runs
     * the same path as the create button.
     */
    private void setUpBackButton() {
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        new MaterialAlertDialogBuilder(ConfigureWidget.this)
                                .setTitle(R.string.close_widget_config)
                                .setMessage(R.string.close_widget_config_save)
                                .setNegativeButton(R.string.no, (dialog, which) -> finish())
                                .setPositiveButton(R.string.yes, (dialog, which) -> createWidget())
                                .show();
                    }
                });
    }

    private void setUpLanguage() {
        LocaleManager localeManager = new LocaleManager(this);
        localeManager.setNewLocale();
    }

    private void initializeFields() {
        widgetColorMode = prefs.getWidgetColorMode();
        colors = getColors(widgetColorMode);
        widgetId = extractWidgetId();
    }

    private int extractWidgetId() {
        int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        return widgetId;
    }

    private void setUpLayout() {
        widgetViews = initializeWidgetLayoutComponents();
        setUpButtons();
        setUpColorPicker();
        setUpComponentsTab();
        setUpDefaultColorSwitch();
    }

    /**
     * Also shows the launcher icon, cropped to a circle, in the preview image; that view is not
     * returned, so it is never recolored.
     */
    private View[] initializeWidgetLayoutComponents() {
        RelativeLayout rlTop = findViewById(R.id.widget_rl_top);
        TextView tvAppName = findViewById(R.id.widget_tv_app_name);
        TextView tvDate = findViewById(R.id.widget_tv_date);
        RelativeLayout rlBottom = findViewById(R.id.widget_rl_bottom);
        TextView tvVerse = findViewById(R.id.widget_tv_content);
        TextView textViewVerseReference = findViewById(R.id.widget_tv_reference);
        ImageView imageView = findViewById(R.id.widget_iv_verse_image);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        imageView.setImageBitmap(CircledBitmap.getCircleBitmap(bitmap));
        imageView.setVisibility(View.VISIBLE);

        return new View[]{
                rlTop,
                tvAppName,
                tvDate,
                rlBottom,
                tvVerse,
                textViewVerseReference
        };
    }

    /**
     * Listens only to clicks, not to check changes, so the setChecked calls here, in the default
     * button and in the picker handler never trigger setColors. Below API 31 the switch is hidden
     * but still assigned, so those setChecked(false) calls still have a target.
     */
    private void setUpDefaultColorSwitch() {
        dynamicColorsSwitch = findViewById(R.id.widget_configure_ms_dynamic_colors);
        if (!areDynamicColorsSupported()) {
            dynamicColorsSwitch.setVisibility(View.GONE);
            return;
        }

        dynamicColorsSwitch.setOnClickListener(v -> {
            if (dynamicColorsSwitch.isChecked()) {
                // Dynamic colors are applied to the activity theme before getColors reads the
                // theme attributes.
                DynamicColors.applyToActivityIfAvailable(this);
                setColors(WidgetColorMode.DYNAMIC);
            } else {
                setColors(WidgetColorMode.CUSTOM);
            }
        });
        dynamicColorsSwitch.setChecked(widgetColorMode == WidgetColorMode.DYNAMIC);
    }

    private void setUpColorPicker() {
        colorPicker = findViewById(R.id.widget_configure_color_picker);
        colorPicker.setOnColorChangedListener(this);
    }

    private void setUpComponentsTab() {
        View linearLayoutColors = findViewById(R.id.widget_configure_ll_colors);
        // Makes the panel background partly transparent: alpha 210 of 255, about 82% opacity.
        linearLayoutColors.getBackground().setAlpha(210);

        vpComponents = findViewById(R.id.widget_configure_view_pager);
        // Page order must match the colors mapping: top bar, app name and date, bottom background,
        // content, reference.
        List<String> titles = new ArrayList<>();
        titles.add(getString(R.string.widget_configure_top_bar));
        titles.add(getString(R.string.widget_configure_app_name_and_date));
        titles.add(getString(R.string.widget_configure_bottom_background));
        titles.add(getString(R.string.widget_configure_content));
        titles.add(getString(R.string.widget_configure_reference));

        WidgetComponentsPagerAdapter widgetComponentsPagerAdapter = new WidgetComponentsPagerAdapter(titles);

        vpComponents.setAdapter(widgetComponentsPagerAdapter);
        TabLayout tabLayout = findViewById(R.id.widget_configure_tab_layout);
        // The tab configuration is empty, so the tabs get no text here; the titles go to the
        // adapter instead.
        new TabLayoutMediator(tabLayout, vpComponents, (tab, pos) -> {
        }).attach();

        // Each page switch moves the picker to the color of the newly selected component.
        onComponentChanged = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                setColorPickerToColorOfViewPagerSelection();
            }
        };
        vpComponents.registerOnPageChangeCallback(onComponentChanged);
    }

    private void setUpButtons() {
        Button btnDefaultColors = findViewById(R.id.widget_configure_btn_default_colors);
        btnDefaultColors.setOnClickListener(v -> {
            // Unchecking here does not call setColors a second time, because the switch only
            // reacts to clicks.
            dynamicColorsSwitch.setChecked(false);
            setColors(WidgetColorMode.DEFAULT);
        });
        Button btnCreate = findViewById(R.id.widget_configure_btn_create);
        btnCreate.setOnClickListener(v -> createWidget());
    }

    private boolean areDynamicColorsSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * Replaces all six colors and the mode, repaints the preview, then syncs the picker with the
     * current page.
     */
    private void setColors(WidgetColorMode widgetColorMode) {
        colors = getColors(widgetColorMode);
        this.widgetColorMode = widgetColorMode;
        updateViewColors();
        setColorPickerToColorOfViewPagerSelection();
    }

    /**
     * Builds a fresh six-entry array for the given mode: CUSTOM reads stored preferences, DYNAMIC
     * reads current theme attributes, and any other mode uses resource defaults. App name and date
     * always get the same color.
     */
    private int[] getColors(WidgetColorMode widgetColorMode) {
        int[] colors = new int[6];
        if (widgetColorMode == WidgetColorMode.CUSTOM) {
            colors[0] = prefs.getWidgetTopBackground();
            colors[1] = prefs.getWidgetAppNameAndDate();
            colors[2] = prefs.getWidgetAppNameAndDate();
            colors[3] = prefs.getWidgetBottomBackground();
            colors[4] = prefs.getWidgetContentColor();
            colors[5] = prefs.getWidgetReferenceColor();

        } else if (widgetColorMode == WidgetColorMode.DYNAMIC) {
            colors[0] = MainActivity.getThemeColor(this, R.attr.colorPrimary);
            colors[1] = MainActivity.getThemeColor(this, R.attr.colorOnPrimary);
            colors[2] = MainActivity.getThemeColor(this, R.attr.colorOnPrimary);
            colors[3] = MainActivity.getThemeColor(this, R.attr.colorSurface);
            colors[4] = MainActivity.getThemeColor(this, R.attr.colorOnSurface);
            colors[5] = MainActivity.getThemeColor(this, R.attr.colorPrimary);

        } else { // Default colors
            colors[0] = getResources().getColor(WIDGET_DEFAULT_COLOR_TOP_BAR);
            colors[1] = getResources().getColor(WIDGET_DEFAULT_COLOR_APP_NAME_AND_DATE);
            colors[2] = getResources().getColor(WIDGET_DEFAULT_COLOR_APP_NAME_AND_DATE);
            colors[3] = getResources().getColor(WIDGET_DEFAULT_COLOR_BACKGROUND);
            colors[4] = getResources().getColor(WIDGET_DEFAULT_COLOR_CONTENT);
            colors[5] = getResources().getColor(WIDGET_DEFAULT_COLOR_REFERENCE);
        }
        return colors;
    }

    /**
     * Colors are saved first, then the widget layout is built and pushed and today's verse is
     * requested. Only after that is RESULT_OK returned and the activity finished.
     */
    private void createWidget() {
        saveColorsToPreferences();
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.verse_widget_root);
        // The background container is cleared before the content layout is added, so it ends up
        // holding that one layout.
        views.removeAllViews(android.R.id.background);
        views.addView(android.R.id.background,
                new RemoteViews(getPackageName(), R.layout.verse_widget_content));
        setOnTopLayoutClick(views);
        setOnBottomLayoutClick(views);
        updateWidget(views);
        closeConfigurationActivity();
    }

    private void saveColorsToPreferences() {
        // DYNAMIC mode stores only the mode and leaves previously saved custom colors untouched.
        // colors[2] is never stored because it always equals colors[1].
        if (widgetColorMode != WidgetColorMode.DYNAMIC) {
            prefs.setWidgetTopBackground(colors[0]);
            prefs.setWidgetAppNameAndDate(colors[1]);
            prefs.setWidgetBottomBackground(colors[3]);
            prefs.setWidgetContentColor(colors[4]);
            prefs.setWidgetReferenceColor(colors[5]);
        }
        prefs.setWidgetColorMode(widgetColorMode);
    }

    /**
     * Taps on the top bar, app name or date reopen this configuration screen, while taps on the
     * bottom part open MainActivity.
     */
    private void setOnTopLayoutClick(RemoteViews views) {
        PendingIntent pendingIntent = getOpenWidgetConfigurationPendingIntent();
        int[] topLayouts = getTopViews();
        for (int topLayoutId : topLayouts) {
            views.setOnClickPendingIntent(topLayoutId, pendingIntent);
        }
    }

    private void setOnBottomLayoutClick(RemoteViews views) {
        PendingIntent pendingIntent = getOpenAppPendingIntent();
        int[] bottomLayouts = getBottomViews();
        for (int bottomLayoutId : bottomLayouts) {
            views.setOnClickPendingIntent(bottomLayoutId, pendingIntent);
        }
    }

    private PendingIntent getOpenWidgetConfigurationPendingIntent() {
        Intent intent = new Intent(this, ConfigureWidget.class);
        return PendingIntent.getActivity(this, intent.hashCode(), intent,
                NotificationHandler.getPendingIntentFlags());
    }

    private int[] getTopViews() {
        return new int[]{
                R.id.widget_rl_top,
                R.id.widget_tv_app_name,
                R.id.widget_tv_date
        };
    }

    private PendingIntent getOpenAppPendingIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        return PendingIntent.getActivity(this, intent.hashCode(), intent,
                NotificationHandler.getPendingIntentFlags());
    }

    private int[] getBottomViews() {
        return new int[]{
                R.id.widget_rl_bottom,
                R.id.widget_tv_content,
                R.id.widget_tv_reference,
        };
    }

    /**
     * Pushes the layout to the widget id first, then starts an asynchronous verse load whose
     * result reaches the widget by broadcast.
     */
    private void updateWidget(RemoteViews views) {
        AppWidgetManager.getInstance(this).updateAppWidget(widgetId, views);
        updateWidgetWithTodaysVerse();
    }

    private void closeConfigurationActivity() {
        Intent resultValue = new Intent();
        // The widget host expects the widget id back in the result extras before it accepts the
        // widget.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);

        finish();
    }

    private void updateWidgetWithTodaysVerse() {
        // The loader is built with the application context; its results come back through this
        // activity's VerseLoaderListener methods.
        VerseLoader verseLoader = new VerseLoader(getApplicationContext(), this);
        verseLoader.getTodaysVerse();
    }

    @Override
    public void onStartLoadingVerses() {
    }

    @Override
    public void onLoadingVersesSuccessful(@NonNull List<Verse> verses) {
        Intent intent = new Intent(this, VerseWidget.class);
        // The broadcast goes explicitly to VerseWidget, with the same constant used as both action
        // and extra key.
        intent.setAction(VerseWidget.WIDGET_UPDATE_VERSE);
        // Only the first verse is sent, so the list must not be empty or get(0) throws.
        intent.putExtra(VerseWidget.WIDGET_UPDATE_VERSE, verses.get(0));
        sendBroadcast(intent);
    }

    @Override
    public void onLoadingVersesFailed(Throwable throwable) {
    }

    /**
     * Maps the page to a colors index: pages 0 and 1 are used as they are, and higher pages shift
     * by one. For example, page 3 (content) becomes index 4, the verse text color.
     */
    private void setColorPickerToColorOfViewPagerSelection() {
        int position = vpComponents.getCurrentItem();
        if (position > 1) position++;
        colorPicker.setColor(colors[position]);
        colorPicker.setEnabled(true);
    }

    private void updateViewColors() {
        // Relies on widgetViews and colors being aligned index by index, with one color per
        // preview view.
        for (int i = 0; i < widgetViews.length; i++) {
            colorTheView(widgetViews[i], colors[i]);
        }
    }

    /**
     * TextViews get a text color, RelativeLayouts a background color and ColorPanelViews a panel
     * color; other view types are left unchanged.
     */
    private void colorTheView(View view, int color) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else if (view instanceof RelativeLayout) {
            view.setBackgroundColor(color);
        } else if (view instanceof ColorPanelView) {
            ((ColorPanelView) view).setColor(color);
        }
    }

    /**
     * Any picker change switches to CUSTOM mode and unchecks the switch, then writes the color
     * into the selected component's slot and repaints the whole preview.
     */
    @Override
    public void onColorChanged(int newColor) {
        widgetColorMode = WidgetColorMode.CUSTOM;
        dynamicColorsSwitch.setChecked(false);
        setSelectedColor(newColor);
        updateViewColors();
    }

    /**
     * Page 1 writes both index 2 and index 1, and pages above 1 shift by one. For example, page 2
     * writes colors[3], the bottom background.
     */
    private void setSelectedColor(int newColor) {
        int position = vpComponents.getCurrentItem();
        if (position == 1) {
            colors[2] = newColor;
        } else if (position > 1) {
            position++;
        }
        colors[position] = newColor;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the page callback registered in setUpComponentsTab so the pager no longer holds
        // it.
        vpComponents.unregisterOnPageChangeCallback(onComponentChanged);
    }

    /**
     * Chooses where getColors takes the six colors from; the chosen mode is saved to preferences
     * when the widget is created.
     */
    public enum WidgetColorMode {
        DYNAMIC,
        DEFAULT,
        CUSTOM
    }
}
