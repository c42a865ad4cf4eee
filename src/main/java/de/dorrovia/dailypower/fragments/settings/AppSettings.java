/*
 * Settings screen that reads each option from shared preferences, shows its current value, and
 * writes changes back as soon as the user acts. Where a change needs the activity to restyle or
 * restart, it calls into MainActivity. It also sets up the activity's shared floating button to
 * open the info messages screen, shows it on resume and hides it on pause. Repeated taps on the
 * user id open a numeric code dialog, and the entered value goes to ToggleAdminClient. The result
 * comes back through the request listener methods; on success the admin flag and API key are
 * stored and the activity is recreated.
 */
package de.dorrovia.dailypower.fragments.settings;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.materialswitch.MaterialSwitch;

import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.appinfo.AppInfo;
import de.dorrovia.dailypower.layout.EditTextDialog;
import de.dorrovia.dailypower.layout.LoadingDialog;
import de.dorrovia.dailypower.layout.ToastMessage;
import de.dorrovia.dailypower.notification.NotificationHandler;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;
import de.dorrovia.dailypower.users.ApiKeyResponse;
import de.dorrovia.dailypower.users.ToggleAdminClient;
import de.dorrovia.dailypower.users.ToggleAdminRequestListener;

@SuppressLint("NonConstantResourceId")
public class AppSettings extends Fragment implements EditTextDialog.InputTextListener, ToggleAdminRequestListener {

    private SharedPreferencesManager prefs;
    private NotificationHandler notificationHandler;
    private TextView tvTranslation;
    private TextView tvTheme;
    private TextView tvFontSize;
    /**
     * Counts taps on the user id toward the admin dialog. It lives only in this fragment instance
     * and is reset to 0 when the dialog opens.
     */
    private int becomeAdmin;
    private LoadingDialog loadingDialog;
    private MaterialSwitch msShowNotificationOnBoot;
    private MaterialSwitch msShowNotificationIcon;

    public AppSettings() {
        // empty constructor
    }

    public static AppSettings newInstance() {
        return new AppSettings();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeFields();
    }

    @Override
    public void onPause() {
        // The activity's floating button is shared with other screens. It is hidden when this
        // fragment pauses and shown again on resume, after setUpInfoMessageFab has set its icon
        // and click action.
        super.onPause();
        ((MainActivity) requireActivity()).getFab().hide();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) requireActivity()).getFab().show();
        requireActivity().setTitle(getString(R.string.title_settings));
    }

    private void initializeFields() {
        prefs = new SharedPreferencesManager(requireContext());
        notificationHandler = new NotificationHandler(requireContext());
        loadingDialog = new LoadingDialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        setUpLayout(view);

        MainActivity activity = (MainActivity) getActivity();
        // Runs only when the fragment is attached to an activity.
        if (activity != null) activity.collapseAppBarIfVerseIsNotCompletelyVisible(
                view.findViewById(R.id.settings_tl_layout));
        return view;
    }

    private void setUpLayout(View v) {
        setUpTranslationSelector(v);
        // The notification toggle's click handler uses the on-boot and icon switches assigned in
        // the next two calls. This works because the handler only runs on a user click, after all
        // three switches are set.
        setUpEnableNotificationToggle(v);
        setUpShowNotificationOnBootToggle(v);
        setUpShowNotificationIconToggle(v);
        setUpDynamicColors(v);
        setUpThemeSelector(v);
        setUpFontSizeAdjustment(v);
        setUpExternalLibs(v);
        setUpAboutThisApp(v);
        setUpInfoMessageFab();
    }

    private void setUpTranslationSelector(View v) {
        tvTranslation = v.findViewById(R.id.settings_tv_translation);
        setTranslationInfoText(prefs.getTranslationName(), prefs.getTranslationCode());
        tvTranslation.setOnClickListener(view -> showTranslationSelector());

        TextView textView = v.findViewById(R.id.settings_app_info_tv_translations);
        setHtmlTextWithClickableLink(textView, getString(R.string.settings_translation_info_text));
    }

    private void setTranslationInfoText(String translationName, String translationCode) {
        tvTranslation.setText(
                getString(R.string.settings_translation_info, translationName, translationCode)
        );
    }

    private void setUpEnableNotificationToggle(View v) {
        MaterialSwitch msShowNotification = v.findViewById(R.id.settings_ms_show_notification);
        msShowNotification.setChecked(prefs.isNotificationEnabled());
        // A click listener is used rather than a checked-change listener, so only user taps write
        // the preference. The dependent switches are disabled while notifications are off, but
        // they keep their own stored values.
        msShowNotification.setOnClickListener(view -> {
            boolean isEnabled = msShowNotification.isChecked();

            prefs.enableNotification(isEnabled);
            msShowNotificationOnBoot.setEnabled(isEnabled);
            msShowNotificationIcon.setEnabled(isEnabled);
        });
    }

    private void setUpShowNotificationOnBootToggle(View v) {
        msShowNotificationOnBoot = v.findViewById(R.id.settings_ms_show_notification_on_boot);
        msShowNotificationOnBoot.setChecked(prefs.isNotificationShownOnBoot());
        msShowNotificationOnBoot.setEnabled(prefs.isNotificationEnabled());
        msShowNotificationOnBoot.setOnClickListener(
                view -> prefs.enableNotificationOnBoot(msShowNotificationOnBoot.isChecked()));
    }

    private void setUpShowNotificationIconToggle(View v) {
        msShowNotificationIcon = v.findViewById(R.id.settings_ms_hide_notification_icon);
        // Checked means the notification icon is hidden, the same value that hideNotificationIcon
        // stores.
        msShowNotificationIcon.setChecked(prefs.isNotificationIconHidden());
        msShowNotificationIcon.setEnabled(prefs.isNotificationEnabled());
        msShowNotificationIcon.setOnClickListener(view -> {
            boolean isNotificationIconHidden = msShowNotificationIcon.isChecked();

            prefs.hideNotificationIcon(isNotificationIconHidden);
            // Called after the preference is saved, so the new value is already stored when the
            // notification is shown.
            notificationHandler.showTodaysVerseNotification();
        });
    }

    private void setUpDynamicColors(View v) {
        // The dynamic colors row is only made visible on Android 12 (API 31) and later. The switch
        // is wired on every version; otherwise the row's visibility comes from the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            v.findViewById(R.id.settings_tr_dynamic_colors).setVisibility(View.VISIBLE);
        }
        MaterialSwitch dynamicColorsSwitch = v.findViewById(R.id.settings_ms_dynamic_colors);
        // setChecked runs before the listener is attached, so restoring the stored state neither
        // writes it back nor restyles the activity.
        dynamicColorsSwitch.setChecked(prefs.isDynamicColorsEnabled());
        dynamicColorsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.enableDynamicColors(isChecked);
            ((MainActivity) requireActivity()).changeDynamicColors();
        });
    }

    private void setUpThemeSelector(View v) {
        v.findViewById(R.id.settings_tr_theme).setOnClickListener(
                view -> showThemeSelector()
        );

        tvTheme = v.findViewById(R.id.settings_tv_theme);
        setThemeInfoText(prefs.getThemeMode());
    }

    private void showThemeSelector() {
        // The dialog's callback passes the chosen theme mode. The label is updated before the
        // activity is asked to change its theme.
        new ThemeSelectorDialog(getContext()).show(themeMode -> {
            setThemeInfoText(themeMode);
            ((MainActivity) requireActivity()).changeTheme();
        });
    }

    private void setThemeInfoText(int themeMode) {
        tvTheme.setText(
                ThemeSelectorDialog.getThemeName(requireContext(), themeMode)
        );
    }

    private void setUpFontSizeAdjustment(View v) {
        v.findViewById(R.id.settings_tr_font_size).setOnClickListener(
                view -> showAdjustFontSizeDialog()
        );

        tvFontSize = v.findViewById(R.id.settings_tv_font_size_display);
        updateFontSizeText(prefs.getFontSize());
    }

    private void updateFontSizeText(int fontSize) {
        tvFontSize.setText(
                getString(R.string.settings_font_size_info, Integer.toString(fontSize))
        );
    }

    private void setUpInfoMessageFab() {
        MainActivity activity = (MainActivity) requireActivity();

        FloatingActionButton fabInfoMessage = activity.getFab();
        fabInfoMessage.show();
        fabInfoMessage.setImageResource(R.drawable.ic_notifications);
        fabInfoMessage.setContentDescription(getString(R.string.settings_info_messages_fab_desc));
        fabInfoMessage.setOnClickListener(v -> activity.setInfoMessagesFragment());
    }

    private void setUpExternalLibs(View v) {
        TextView tvExternalLibsHeader = v.findViewById(R.id.settings_app_info_tv_external_libs);
        setHtmlTextWithClickableLink(tvExternalLibsHeader, getString(R.string.settings_app_info_external_libs_header));

        TextView tvExternalLibs = v.findViewById(R.id.settings_app_info_tv_external_libs_list);
        setHtmlTextWithClickableLink(tvExternalLibs, getString(R.string.settings_app_info_external_libs));

        // A single listener flips the library list between visible and gone. It is set on the
        // card, the header and the list itself, so a tap on any of them expands or collapses the
        // list.
        View.OnClickListener listener = view -> tvExternalLibs.setVisibility(
                tvExternalLibs.getVisibility() == View.GONE ? View.VISIBLE : View.GONE
        );

        v.findViewById(R.id.settings_cv_external_libs).setOnClickListener(listener);
        tvExternalLibsHeader.setOnClickListener(listener);
        tvExternalLibs.setOnClickListener(listener);
    }

    private void setUpAboutThisApp(View v) {
        AppInfo appInfo = new AppInfo(requireContext());

        TextView appVersion = v.findViewById(R.id.settings_tv_version);
        appVersion.setText(appInfo.getAppVersionName());

        TextView tvUserId = v.findViewById(R.id.settings_tv_user_id);
        tvUserId.setText(prefs.getUsername());
        tvUserId.setOnClickListener(viewClicked -> becomeAdminClicked());
    }

    private void setHtmlTextWithClickableLink(TextView v, String resourceString) {
        // Html.fromHtml turns the resource's markup into styled text, and the link movement method
        // makes its links respond to taps.
        v.setText(Html.fromHtml(resourceString));
        v.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void showTranslationSelector() {
        new TranslationSelectorDialog(getActivity()).show((bibleTranslation, languageCode) -> {
            // After a new translation is chosen, the label is updated and the notification is
            // shown again with the new choice already stored; then the activity is recreated.
            setTranslationInfoText(bibleTranslation, languageCode);
            notificationHandler.showTodaysVerseNotification();
            ((MainActivity) requireActivity()).recreateActivity();
        });
    }

    private void showAdjustFontSizeDialog() {
        // Each press builds a new dialog that reads the stored size. Every seek bar change updates
        // this screen's label through updateFontSizeText.
        new AdjustFontSizeDialog(requireContext()).show(this::updateFontSizeText);
    }

    /*
     * Method to become admin by clicking 4 times on the userID
     */
    private void becomeAdminClicked() {
        // Early return if the user is already an admin
        if (new SharedPreferencesManager(getContext()).isAdmin()) {
            return;
        }

        // Pre-increment means the fourth tap reaches 4, resets the counter and opens the dialog.
        // While the user is not an admin, taps 4, 8, 12 and so on each open it.
        if (++becomeAdmin == 4) {
            becomeAdmin = 0;
            invokeBecomeAdmin();
        }
    }

    private void invokeBecomeAdmin() {
        // Asks for a numeric code with the password variation, so the digits are masked. The
        // submitted text arrives in onInputTextSubmitted.
        new EditTextDialog.Builder(getContext(), this)
                .setTitle(getString(R.string.app_info_become_admin_title))
                .setMessage(getString(R.string.app_info_become_admin_message))
                .setHint(getString(R.string.app_info_become_admin_hint))
                .setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER)
                .create()
                .showDialog();
    }

    @Override
    public void onInputTextSubmitted(String inputText) {
        // The client is given this fragment, so its outcome arrives through the
        // ToggleAdminRequestListener methods below.
        new ToggleAdminClient(this).becomeAdmin(getContext(), inputText);
    }

    @Override
    public void onStartToggleAdminRequest() {
        loadingDialog.show(getString(R.string.app_info_become_admin_title));
    }

    @Override
    public void onToggleAdminRequestSuccessful(ApiKeyResponse response) {
        // The loading dialog shown when the request started is closed on both outcomes.
        loadingDialog.cancel();

        // The admin flag and the returned API key are both stored before the activity is
        // recreated, so the rebuilt screens read the new state.
        SharedPreferencesManager prefs = new SharedPreferencesManager(getContext());
        prefs.setAdmin(true);
        prefs.setApiKey(response.getApiKey());

        showToast(getString(R.string.app_info_become_admin_successful));
        ((MainActivity) requireActivity()).recreateActivity();
    }

    @Override
    public void onToggleAdminRequestFailed(Throwable throwable) {
        loadingDialog.cancel();
        showToast(getString(R.string.app_info_become_admin_failed));
    }

    private void showToast(String message) {
        new ToastMessage(getContext()).show(message);
    }
}
