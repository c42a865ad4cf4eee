/*
 * Shows a single verse card: either one verse handed in through newInstance(Verse), or one fetched
 * by VerseLoader, which reports back through the VerseLoaderListener callbacks. The card list is
 * shared with the base VerseFragment, and VerseAdapter renders it. onCreate registers the
 * notification-permission request, which has to happen before the view exists. onCreateView then
 * builds the adapter and the shared floating action button before any verse is added. The button
 * shows the daily notification, or opens the admin panel for admins, and is shown in onResume and
 * hidden in onPause.
 */
package de.dorrovia.dailypower.fragments.verses;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Callback;

import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.adapters.RetryLoadingListener;
import de.dorrovia.dailypower.dates.DateManager;
import de.dorrovia.dailypower.layout.ToastMessage;
import de.dorrovia.dailypower.notification.NotificationHandler;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;
import de.dorrovia.dailypower.verses.Verse;
import de.dorrovia.dailypower.verses.VerseLoader;
import de.dorrovia.dailypower.verses.VerseLoaderListener;
import de.dorrovia.dailypower.widget.WidgetUpdater;

import java.util.ArrayList;
import java.util.List;

public class TodaysVerse extends VerseFragment implements RetryLoadingListener,
                                                          VerseLoaderListener {

    /**
     * Argument key for a single verse to show instead of loading one; getVersesToDisplay checks it
     * first.
     */
    private static final String VERSE_TO_DISPLAY = "verseToDisplay";

    private DateManager dateManager;
    /**
     * The same list object the base fragment returns and the adapter is built on, so adding to it
     * here is what the adapter displays.
     */
    private List<Verse> verseList;
    private VerseLoader verseLoader;
    private VerseAdapter verseAdapter;

    private ActivityResultLauncher<String> requestPermissionLauncher;
    private FloatingActionButton fab;
    /**
     * True only while a request started from the button is pending; it makes a denial lead to the
     * settings screen, and the result callback resets it.
     */
    private boolean shouldShowNotificationPermissionExplanation;
    /**
     * Starts true, so on versions below Android 13, where no runtime permission exists, the button
     * always posts the notification.
     */
    private boolean isPostingNotificationsGranted = true;

    public static TodaysVerse newInstance(boolean isSharePanelOpen) {
        TodaysVerse todaysVerse = new TodaysVerse();
        Bundle args = new Bundle();
        // Read back in onLoadingVersesSuccessful, where a true value opens the share sheet for the
        // loaded verse.
        args.putSerializable(MainActivity.OPEN_SHARE_PANEL, isSharePanelOpen);
        todaysVerse.setArguments(args);
        return todaysVerse;
    }

    public static TodaysVerse newInstance(Verse verse) {
        TodaysVerse todaysVerse = new TodaysVerse();
        Bundle args = new Bundle();
        args.putSerializable(VERSE_TO_DISPLAY, verse);
        todaysVerse.setArguments(args);
        return todaysVerse;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeFields();
        setHasOptionsMenu(true);
        handleNotificationPermission();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Re-read on every resume because the user can grant or revoke the permission in
            // system settings while the fragment is paused.
            isPostingNotificationsGranted = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        fab.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        fab.hide();
    }

    private void handleNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        // Registered in onCreate because a result launcher must be registered before the fragment
        // is started; below Android 13 the launcher stays null, and askForNotificationPermission
        // never uses it there.
        requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            isPostingNotificationsGranted = isGranted;
            // A denial of the silent first request is ignored; a denial after the button was
            // pressed shows a toast and opens this app's notification settings.
            if (!isGranted && shouldShowNotificationPermissionExplanation) {
                new ToastMessage(requireContext()).showLong(getString(R.string.notification_permission_not_granted));
                startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().getPackageName())
                );
            }
            shouldShowNotificationPermissionExplanation = false;
        });
        // The first request runs with no follow-up explanation, so a user who declines is not sent
        // to settings.
        askForNotificationPermission(false);
    }

    private void askForNotificationPermission(boolean shouldShow) {
        shouldShowNotificationPermissionExplanation = shouldShow;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    private void initializeFields() {
        dateManager = super.getDateManager();
        verseList = super.getVerseList();
        verseLoader = new VerseLoader(getContext(), this);
        super.setRetryLoadingListener(this);
    }

    private void openVerseDetailsDialog() {
        // The list is empty, or its first entry null, while loading or after a failure, so the
        // info action does nothing then.
        if (verseList.isEmpty() || verseList.get(0) == null) return;

        new VerseDetailsDialog(requireContext(), verseList.get(0)).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.inflateFragment(inflater, container);
        setUpLayout();
        // Cleared before loading so a re-created view does not keep the previous card and then
        // gain a second one at index 0.
        clearVerseList();
        getVersesToDisplay();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_today, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_info) {
            openVerseDetailsDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setUpLayout() {
        verseAdapter = new VerseAdapter(super.getVersesRecyclerView(), verseList, getActivity(), true);

        verseAdapter.addImageLoadedCallback(new Callback() {
            @Override
            public void onSuccess() {
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity == null) return;

                // The Handler uses the current thread's looper; after 100 ms the first child of
                // the RecyclerView, the verse card, is handed to MainActivity to decide whether to
                // collapse the app bar.
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    View firstVerseCard = TodaysVerse.this.getVersesRecyclerView().getChildAt(0);
                    mainActivity.collapseAppBarIfVerseIsNotCompletelyVisible(firstVerseCard);
                }, 100L);
            }

            @Override
            public void onError(Exception e) {
            }
        });

        super.addVerseAdapterToRecyclerView(verseAdapter);
        setUpFab();
    }

    private void handleNotificationClick() {
        if (isPostingNotificationsGranted) {
            new NotificationHandler(requireContext()).showTodaysVerseNotification();
            // The widget is only refreshed once a verse has arrived; an empty list would give it
            // nothing to show.
            if (!verseList.isEmpty()) new WidgetUpdater(requireContext()).updateWidget(verseList);
        } else {
            askForNotificationPermission(true);
        }
    }

    private void setUpFab() {
        MainActivity activity = ((MainActivity) requireActivity());
        fab = activity.getFab();
        fab.setImageResource(R.drawable.notification_ic_cross);
        fab.setContentDescription(getString(R.string.settings_daily_notification));

        // Admin status is read once, when the button is set up, not on each click.
        boolean isAdmin = new SharedPreferencesManager(requireContext()).isAdmin();

        // A short press sends admins to the admin panel, while a long press, below, always handles
        // the notification.
        fab.setOnClickListener(v -> {
            if (isAdmin) {
                activity.setAdminPanelFragment();
            } else {
                handleNotificationClick();
            }
        });

        fab.setOnLongClickListener(v -> {
            handleNotificationClick();
            // Consuming the long press keeps the click listener from also running: it would open
            // the admin panel, or handle the notification a second time.
            return true;
        });
    }

    private void clearVerseList() {
        verseList.clear();
    }

    private void getVersesToDisplay() {
        Bundle args = getArguments();
        if (args != null) {
            Verse verse = (Verse) args.getSerializable(VERSE_TO_DISPLAY);
            if (verse != null) {
                displayVerse(verse);
                return;
            }
        }
        displayTodaysVerse();
    }

    private void displayVerse(Verse verse) {
        super.hideErrorView();
        fab.hide();

        // The title comes from the given verse's own date rather than from today.
        String title = new DateManager().convertExtendedToDisplayableDateString(getContext(), verse.getDate());
        setTitle(title);

        // The local list wraps the one verse so it goes through the same success path as a loaded
        // one, including the widget check and the share option.
        List<Verse> verseList = new ArrayList<>();
        verseList.add(verse);
        onLoadingVersesSuccessful(verseList);
    }

    private void displayTodaysVerse() {
        super.hideErrorView();
        // Passes the date string from getTomorrowsDate to the loader, which answers through
        // onStartLoadingVerses and then either onLoadingVersesSuccessful or onLoadingVersesFailed.
        String dateString = dateManager.getTomorrowsDate();
        verseLoader.getRecentVerses(dateString);
    }

    @Override
    public void onRetryClicked() {
        // Retry always reloads through the loader, even if the fragment was opened with a single
        // verse.
        displayTodaysVerse();
    }

    @Override
    public void onStartLoadingVerses() {
        verseAdapter.setIsLoading();
    }

    @Override
    public void onLoadingVersesSuccessful(List<Verse> verses) {
        // Only the first returned verse is kept and inserted at position 0; a null list adds
        // nothing but still ends the loading state.
        verseAdapter.removeLoadingItemIfPresent();
        if (verses != null) {
            Verse verse = verses.get(0);
            verseList.add(verse);
            verseAdapter.notifyItemInserted(0);

            updateWidget(verses);
            Bundle args = getArguments();
            // The share sheet opens on every successful load while the argument is set, so a retry
            // also opens it again.
            if (args != null && args.getBoolean(MainActivity.OPEN_SHARE_PANEL)) {
                verse.shareVerse(requireActivity());
            }
        }
        verseAdapter.loadingSuccessful();
    }

    private void updateWidget(List<Verse> verses) {
        // The widget is only refreshed when the first verse is dated today.
        if (dateManager.getTodaysDate().equals(verses.get(0).getDate())) {
            // The IllegalStateException is swallowed, for example when requireContext runs after
            // the fragment has detached.
            try {
                new WidgetUpdater(requireContext()).updateWidget(verses);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    @Override
    public void onLoadingVersesFailed(Throwable throwable) {
        // The adapter leaves its loading state first, then the base fragment shows the error view,
        // whose retry comes back to onRetryClicked.
        verseAdapter.loadingFailed();
        super.showErrorView(throwable);
    }
}
