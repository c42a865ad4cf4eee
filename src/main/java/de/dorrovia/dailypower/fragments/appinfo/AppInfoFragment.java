/*
 * Shows an app information screen: a table of version, beta flag, translation code and stored
 * username that fills in row by row on timed delays, plus two cards of HTML text with tappable
 * links. Taps on the username row lead to a numeric password dialog. The submitted text goes to
 * ToggleAdminClient, and this fragment, as its listener, shows a loading dialog. On success it
 * stores the admin flag and API key and recreates MainActivity; on failure it shows a toast. The
 * Handler and LoadingDialog are built in onCreate, before onCreateView and any listener callback
 * use them.
 */
package de.dorrovia.dailypower.fragments.appinfo;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.appinfo.AppInfo;
import de.dorrovia.dailypower.layout.EditTextDialog;
import de.dorrovia.dailypower.layout.LoadingDialog;
import de.dorrovia.dailypower.layout.ToastMessage;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;
import de.dorrovia.dailypower.users.ApiKeyResponse;
import de.dorrovia.dailypower.users.ToggleAdminClient;
import de.dorrovia.dailypower.users.ToggleAdminRequestListener;

public class AppInfoFragment extends Fragment implements EditTextDialog.InputTextListener, ToggleAdminRequestListener {

    /**
     * Taps on the user id row since the dialog last opened. It goes back to 0 on the fourth tap
     * and is not restored from the saved state, so a new instance starts counting at 0.
     */
    private int becomeAdmin;
    /**
     * Carries the delayed table text updates; everything still pending on it is cleared in
     * onDestroy.
     */
    private Handler tableAnimationHandler;
    private LoadingDialog loadingDialog;

    @NonNull
    public static AppInfoFragment newInstance() {
        return new AppInfoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeFields();
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpFragment();
    }

    private void setUpFragment() {
        // Set in onResume rather than onCreate, so the title is applied again each time the
        // fragment comes back to the foreground.
        requireActivity().setTitle(getString(R.string.drawer_app_info));
    }

    private void initializeFields() {
        tableAnimationHandler = new Handler();
        loadingDialog = new LoadingDialog(getActivity());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_infos, container, false);
        setUpLayout(view);
        return view;
    }

    private void setUpLayout(@NonNull View view) {
        setUpInfoTable(view);
        setUpInfoCards(view);
    }

    private void setUpInfoTable(View view) {
        // Views and values are paired by array index, so both arrays must keep the same order and
        // at least as many values as views.
        displayTableInfo(getInfoTableTextViews(view), getInfoTableData());
        enableBecomeAdminClick(view);
    }

    private void enableBecomeAdminClick(@NonNull View view) {
        view.findViewById(R.id.app_info_tv_user_id).setOnClickListener(viewClicked -> becomeAdminClicked());
    }

    private void setUpInfoCards(View view) {
        displayCardInfo(getInfoCardTextViews(view), getInfoCardData());
    }

    @NonNull
    private TextView[] getInfoTableTextViews(@NonNull View view) {
        return new TextView[]{
                view.findViewById(R.id.app_info_tv_version),
                view.findViewById(R.id.app_info_tv_beta),
                view.findViewById(R.id.app_info_tv_translation),
                view.findViewById(R.id.app_info_tv_user_id)
        };
    }

    @NonNull
    private String[] getInfoTableData() {
        // Order must match getInfoTableTextViews: version, beta, translation code, username.
        AppInfo appInfo = new AppInfo(requireContext());
        SharedPreferencesManager preferencesManager = new SharedPreferencesManager(requireContext());

        return new String[]{
                appInfo.getAppVersionName(),
                getString(appInfo.isAppBeta() ? R.string.yes : R.string.no),
                preferencesManager.getTranslationCode(),
                preferencesManager.getUsername()
        };
    }

    private void displayTableInfo(@NonNull TextView[] textViews, @NonNull String[] data) {
        int i = 0;

        for (TextView textView : textViews) {
            // data[i] is read before i++ raises i, so the value and its delay use the same index.
            // With four rows the texts appear at 500, 650, 800 and 950 ms.
            startRunnable(textView, data[i], 500 + i++ * 150);
        }
    }

    private void startRunnable(final TextView tv, final String info, int delayInMillis) {
        // The text is set later on the handler's thread, so each cell shows its layout default
        // until its delay passes.
        tableAnimationHandler.postDelayed(() -> tv.setText(info), delayInMillis);
    }

    @NonNull
    private TextView[] getInfoCardTextViews(@NonNull View view) {
        return new TextView[]{
                view.findViewById(R.id.app_info_tv_external_libs),
                view.findViewById(R.id.app_info_tv_translations),
        };
    }

    @NonNull
    private String[] getInfoCardData() {
        return new String[]{
                getString(R.string.app_info_external_libs_msg),
                getString(R.string.app_info_translation_msg)
        };
    }

    private void displayCardInfo(@NonNull TextView[] textViews, @NonNull String[] data) {
        int i = 0;

        for (TextView textView : textViews) {
            // fromHtml turns the string resource into styled text with link spans. The movement
            // method set next is what makes those links react to taps.
            textView.setText(Html.fromHtml(data[i++]));
            makeLinkClickable(textView);
        }
    }

    private void makeLinkClickable(@NonNull TextView textView) {
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    // Every fourth tap on the user id opens the become-admin dialog
    private void becomeAdminClicked() {
        // Already-admin users never advance the counter, so the dialog never opens for them.
        if (new SharedPreferencesManager(getContext()).isAdmin()) return;

        // With the pre-increment, taps 1 to 3 only count up. The fourth reaches 4, resets the
        // counter and opens the dialog, and taps 5 to 8 open it again.
        if (++becomeAdmin == 4) {
            becomeAdmin = 0;
            invokeBecomeAdmin();
        }
    }

    private void invokeBecomeAdmin() {
        new EditTextDialog.Builder(getContext(), this)
                .setTitle(getString(R.string.app_info_become_admin_title))
                .setMessage(getString(R.string.app_info_become_admin_message))
                .setHint(getString(R.string.app_info_become_admin_hint))
                .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                .create()
                .showDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message on this handler, so queued table
        // updates do not run after destruction.
        tableAnimationHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onInputTextSubmitted(@NonNull String text) {
        // Passing this fragment as the listener routes the request's start, success and failure to
        // the three callbacks below.
        new ToggleAdminClient(this).becomeAdmin(getContext(), text);
    }

    @Override
    public void onStartToggleAdminRequest() {
        loadingDialog.show(getString(R.string.app_info_become_admin_title));
    }

    @Override
    public void onToggleAdminRequestSuccessful(@NonNull ApiKeyResponse apiKeyResponse) {
        loadingDialog.cancel();
        SharedPreferencesManager preferencesManager = new SharedPreferencesManager(getContext());
        // The admin flag and the returned API key are both written before the activity is
        // recreated.
        preferencesManager.setAdmin(true);
        preferencesManager.setApiKey(apiKeyResponse.getApiKey());
        showToast(getString(R.string.app_info_become_admin_successful));
        ((MainActivity)requireActivity()).recreateActivity();
    }

    @Override
    public void onToggleAdminRequestFailed(Throwable t) {
        loadingDialog.cancel();
        showToast(getString(R.string.app_info_become_admin_failed));
    }

    private void showToast(@NonNull String msg) {
        ToastMessage toastMessage = new ToastMessage(getContext());
        toastMessage.show(msg);
    }
}
