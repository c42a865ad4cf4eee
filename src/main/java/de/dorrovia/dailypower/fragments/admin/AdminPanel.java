/*
 * Admin screen that shows server statistics, lets the admin edit or push verses, change the
 * device's username and give up admin rights. AdminLoader fills adminInfo through the loader
 * callbacks. refreshTableInfo then writes ten values into ten text views, one after another with a
 * short delay through a Handler. The date picker leads to VerseLoader, and a loaded verse opens
 * the update-verse screen in MainActivity. ToggleAdminClient removes admin rights; on success the
 * API key and admin flag are cleared and the activity is recreated.
 */
package de.dorrovia.dailypower.fragments.admin;

import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.datepicker.MaterialDatePicker;

import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.admin.AdminInfo;
import de.dorrovia.dailypower.admin.AdminLoader;
import de.dorrovia.dailypower.admin.AdminLoaderListener;
import de.dorrovia.dailypower.dates.DateManager;
import de.dorrovia.dailypower.layout.EditTextDialog;
import de.dorrovia.dailypower.layout.LoadingDialog;
import de.dorrovia.dailypower.layout.ToastMessage;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;
import de.dorrovia.dailypower.users.ApiKeyResponse;
import de.dorrovia.dailypower.users.OnUserRegistrationListener;
import de.dorrovia.dailypower.users.ToggleAdminClient;
import de.dorrovia.dailypower.users.ToggleAdminRequestListener;
import de.dorrovia.dailypower.users.User;
import de.dorrovia.dailypower.users.UserClient;
import de.dorrovia.dailypower.verses.Verse;
import de.dorrovia.dailypower.verses.VerseLoader;
import de.dorrovia.dailypower.verses.VerseLoaderListener;

import java.util.Calendar;
import java.util.List;

public class AdminPanel extends Fragment
		implements AdminLoaderListener, ToggleAdminRequestListener, VerseLoaderListener {

	/**
	 * The last loaded statistics stay null until the first successful load. Both the table refresh
	 * and the submitted-verses click check for null first.
	 */
	private AdminInfo adminInfo;
	/**
	 * Runs the delayed text updates of the table. onDestroy clears it.
	 */
	private Handler tableAnimationHandler;
	/**
	 * Kept on the fragment instance, so a view that is rebuilt from the back stack does not start
	 * another network load.
	 */
	private boolean fragmentAlreadyLoaded;

	private LoadingDialog loadingDialog;
	private SwipeRefreshLayout swipeToRefresh;
	/**
	 * Position i in this array is filled by position i of getAdminInfoArray, so the two orders
	 * must match.
	 */
	private TextView[] infoTableTextViews;

	public AdminPanel() {
		// Required empty public constructor
	}

	public static AdminPanel newInstance() {
		return new AdminPanel();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeFields();
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		requireActivity().setTitle(getString(R.string.title_admin));
	}

	private void initializeFields() {
		// The no-argument Handler is bound to the Looper of the thread that calls onCreate, which
		// is the main thread, so the posted setText calls run on the UI thread.
		this.tableAnimationHandler = new Handler();
		this.loadingDialog = new LoadingDialog(getActivity());
	}

	private void removeAdmin() {
		new ToggleAdminClient(this).removeAdmin(getContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_admin, container, false);
		setUpLayout(rootView);
		// When the view is rebuilt and adminInfo is already loaded, the new text views are filled
		// again without a reload.
		refreshTableInfo();
		return rootView;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The first load happens only for a new fragment with no saved state. Later loads come
		// from swipe-to-refresh.
		if (savedInstanceState == null && !fragmentAlreadyLoaded) {
			fragmentAlreadyLoaded = true;
			loadAdminInfo();
		}
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		inflater.inflate(R.menu.menu_admin, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (item.getItemId() == R.id.action_remove_admin) {
			removeAdmin();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setUpLayout(View view) {
		setUpInfoTableTextViews(view);
		setUpSwipeToRefresh(view);
		setUpCurrentSubmittedVerses(view);
		setUpEditVerse(view);
		setUpSendTodaysVerse(view);
		setUpEditUsername(view);
	}

	private void setUpInfoTableTextViews(View view) {
		infoTableTextViews = getInfoTextViews(view);
	}

	/**
	 * Ten views in table order: five verse statistics, four user statistics and the
	 * submitted-verses line.
	 */
	private TextView[] getInfoTextViews(View view) {
		return new TextView[]{
				view.findViewById(R.id.admin_verse_tv_next_entry),
				view.findViewById(R.id.admin_verse_tv_remaining),
				view.findViewById(R.id.admin_verse_tv_total_entries),
				view.findViewById(R.id.admin_verse_tv_user_submitted),
				view.findViewById(R.id.admin_verse_tv_verses_with_pic),
				view.findViewById(R.id.admin_user_tv_current_installs),
				view.findViewById(R.id.admin_user_tv_latest_version),
				view.findViewById(R.id.admin_user_tv_all_time_installs),
				view.findViewById(R.id.admin_user_tv_android_version),
				view.findViewById(R.id.admin_submitted_verses)
		};
	}

	private void setUpSwipeToRefresh(View view) {
		this.swipeToRefresh = view.findViewById(R.id.refresh_admin);
		this.swipeToRefresh.setColorSchemeResources(R.color.md_theme_light_secondary);
		// A swipe runs the same load as the first one. The loader callbacks control the spinner.
		this.swipeToRefresh.setOnRefreshListener(this::loadAdminInfo);
	}

	private void loadAdminInfo() {
		new AdminLoader(getContext(), this).getAdminInfo();
	}

	private void setUpCurrentSubmittedVerses(View view) {
		view.findViewById(R.id.admin_ll_submitted_verses).setOnClickListener((View viewClicked) -> {
			// The submitted-verses list opens only when at least one verse is waiting.
			if (adminInfo != null && adminInfo.getAmountCurrentlySubmittedVerses() > 0) {
				openSubmittedVersesFragment();
			}
		});
	}

	private void openSubmittedVersesFragment() {
		((MainActivity) requireActivity()).setAdminSubmittedVersesFragment();
	}

	private void setUpEditVerse(View view) {
		view.findViewById(R.id.admin_ll_edit_verse).setOnClickListener(viewClicked -> selectDateOfVerseToEdit());
	}

	private void selectDateOfVerseToEdit() {
		MaterialDatePicker<Long> datePicker = initializeDatePicker();
		datePicker.show(getChildFragmentManager(), "DATE_PICKER");
		// The selection is the picked day in epoch milliseconds. createDate turns it into the date
		// string that the online lookup uses.
		datePicker.addOnPositiveButtonClickListener(selection ->
				new VerseLoader(getContext(), this).getVerseByDateOnline(createDate(selection)));
	}

	private MaterialDatePicker<Long> initializeDatePicker() {
		// The picker starts on the current day.
		return MaterialDatePicker.Builder.datePicker()
				.setTitleText(getString(R.string.select_date))
				.setSelection(System.currentTimeMillis())
				.build();
	}

	private void setUpSendTodaysVerse(View view) {
		view.findViewById(R.id.admin_ll_send_todays_verse).setOnClickListener(viewClicked -> sendTodaysVerse());
	}

	private void sendTodaysVerse() {
		new AdminLoader(getContext(), null).sendVersesToAll();
	}

	private void setUpEditUsername(View view) {
		view.findViewById(R.id.admin_user_tv_heading).setOnClickListener((View viewClicked) ->
				new EditTextDialog.Builder(getContext(), this::changeUsername)
						.setTitle(getString(R.string.admin_change_username_title))
						.setMessage(getString(R.string.admin_change_username_message))
						.setHint(getString(R.string.admin_change_username_hint))
						.setInputType(InputType.TYPE_CLASS_NUMBER)
						.create().showDialog());
	}

	private void changeUsername(String username) {
		// Exactly eight characters are needed. For example, "12345678" is sent and "1234" only
		// shows a toast. The dialog allows number input only.
		if (username.length() == 8) {
			User user = new User(getContext());
			// The old name is read before setUsername so that updateUsername gets both the old and
			// the new name.
			String previousUsername = user.getUsername();
			user.setUsername(username);
			new UserClient(new OnUserRegistrationListener(getContext())).updateUsername(previousUsername, user);
		} else {
			showToast(getString(R.string.admin_change_username_enter_eight_digits));
		}
	}

	private void refreshTableInfo() {
		if (adminInfo != null) {
			String[] adminInfoArray = getAdminInfoArray(adminInfo);
			int counter = 0;
			for (TextView textView : infoTableTextViews) {
				// The delays grow by 100 ms per row: row 0 at 500 ms and row 9 at 1400 ms, which
				// staggers the table fill-in. The array and the view list both hold ten entries.
				startRunnable(textView, adminInfoArray[counter], 500 + 100 * counter);
				counter++;
			}
		}
	}

	private String[] getAdminInfoArray(AdminInfo adminInfo) {
		return new String[]{
				new DateManager().convertShortDateToDisplayableDateString(getContext(), adminInfo.getNextDate()),
				String.valueOf(adminInfo.getRemainingVerses()),
				String.valueOf(adminInfo.getVersesTotalAmount()),
				String.valueOf(adminInfo.getAmountUserSubmittedVerses()),
				String.valueOf(adminInfo.getAmountVersesWithImage()),
				String.valueOf(adminInfo.getAmountCurrentInstalls()),
				String.valueOf(adminInfo.getAmountLatestVersion()),
				String.valueOf(adminInfo.getAmountAllTimeInstalls()),
				adminInfo.getMostUsedAndroidVersion(),
				getCurrentlySubmittedVersesString(adminInfo.getAmountCurrentlySubmittedVerses())
		};
	}

	private String getCurrentlySubmittedVersesString(int amount) {
		// amount is both the plural selector and the format argument, so for example 1 uses the
		// singular form and 3 the plural form with "3" inserted.
		return getResources().getQuantityString(R.plurals.admin_submitted_verses_message, amount, amount);
	}

	private void startRunnable(TextView textView, String string, int delay) {
		tableAnimationHandler.postDelayed(() -> textView.setText(string), delay);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops pending setText runnables so they do not reach views after the fragment is
		// destroyed.
		tableAnimationHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onStartToggleAdminRequest() {
		loadingDialog.show(getString(R.string.admin_remove_admin_title));
	}

	@Override
	public void onToggleAdminRequestSuccessful(ApiKeyResponse apiKeyResponse) {
		loadingDialog.cancel();
		// The admin flag and the stored API key are both cleared before the activity is recreated,
		// so the rebuilt UI starts without admin state.
		SharedPreferencesManager sharedPreferencesManager = new SharedPreferencesManager(getContext());
		sharedPreferencesManager.setAdmin(false);
		sharedPreferencesManager.setApiKey("");
        showToast(getString(R.string.admin_remove_admin_successful));
		((MainActivity) requireActivity()).recreateActivity();
	}

	@Override
	public void onToggleAdminRequestFailed(Throwable t) {
		loadingDialog.cancel();
        showToast(getString(R.string.admin_remove_admin_failed));
	}

	@Override
	public void onStartLoadingAdminInfo() {
		swipeToRefresh.setRefreshing(true);
	}

	@Override
	public void onLoadingAdminInfoSuccessful(AdminInfo adminInfo) {
		swipeToRefresh.setRefreshing(false);
		// The loading dialog is cancelled here as well, although a statistics load only starts the
		// swipe spinner.
		loadingDialog.cancel();
		this.adminInfo = adminInfo;
		refreshTableInfo();
	}

	@Override
	public void onLoadingAdminInfoFailed(Throwable t) {
		swipeToRefresh.setRefreshing(false);
        showToast(getString(R.string.admin_loading_info_failed));
	}

	/**
	 * The picked milliseconds are read in the default time zone of the Calendar instance, then
	 * formatted with convertToForeignShortDateString.
	 */
	private String createDate(long selection) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(selection);
		return new DateManager().convertToForeignShortDateString(c.getTime());
	}

	@Override
	public void onStartLoadingVerses() {
		loadingDialog.show(getString(R.string.admin_update_loading_verse));
	}

	@Override
	public void onLoadingVersesSuccessful(List<Verse> verses) {
		loadingDialog.cancel();
		// With no verse for the day a toast appears. Otherwise only the first returned verse is
		// opened for editing.
		if (verses.isEmpty()) {
            showToast(getString(R.string.admin_update_no_verse_for_this_day));
		} else {
			((MainActivity) requireActivity()).setUpdateVerseFragment(verses.get(0));
		}
	}

	@Override
	public void onLoadingVersesFailed(Throwable t) {
		loadingDialog.cancel();
        showToast(getString(R.string.admin_update_loading_verse_failed));
	}

	private void showToast(String text) {
		new ToastMessage(getContext()).show(text);
	}

}
