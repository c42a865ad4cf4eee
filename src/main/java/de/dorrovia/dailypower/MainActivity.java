/*
 * Hosts the app's screens as fragments in one container and switches between them from
 * bottom-navigation taps, incoming intents and public methods that fragments call. onCreate
 * applies the saved night mode and dynamic colors before setUp, which sets the locale and bar
 * colors, registers the back handler, inflates the layout, shows the requested fragment, then
 * starts the version check and the user registration. The back handler, the navigation listener
 * and the fragment helpers share lastCheckedFragmentId and the back stack count to keep the right
 * navigation item checked. openSettingsAfterRestart is kept in the saved state so that a
 * theme-driven recreation does not push today's verse over the restored screen. collapseAppBar
 * records whether the app bar was expanded, and unlockAppBar restores that state.
 */
package de.dorrovia.dailypower;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.color.DynamicColors;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationBarView;

import de.dorrovia.dailypower.appinfo.AppInfo;
import de.dorrovia.dailypower.fragments.admin.AdminPanel;
import de.dorrovia.dailypower.fragments.admin.AdminSubmittedVerses;
import de.dorrovia.dailypower.fragments.infomessages.InfoMessages;
import de.dorrovia.dailypower.fragments.settings.AppSettings;
import de.dorrovia.dailypower.fragments.submit.AcceptVerse;
import de.dorrovia.dailypower.fragments.submit.SubmitVerses;
import de.dorrovia.dailypower.fragments.submit.UpdateVerse;
import de.dorrovia.dailypower.fragments.verses.FavoriteVerses;
import de.dorrovia.dailypower.fragments.verses.RecentVerses;
import de.dorrovia.dailypower.fragments.verses.TodaysVerse;
import de.dorrovia.dailypower.localization.LocaleManager;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;
import de.dorrovia.dailypower.users.OnUserRegistrationListener;
import de.dorrovia.dailypower.users.UserClient;
import de.dorrovia.dailypower.verses.Verse;
import de.dorrovia.dailypower.versions.NewAppVersionDialog;
import de.dorrovia.dailypower.versions.Version;
import de.dorrovia.dailypower.versions.VersionClient;

/**
 * Implements the item listener so that bottom-navigation taps arrive in onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity implements NavigationBarView.OnItemSelectedListener {

    /**
     * Bundle key under which openSettingsAfterRestart survives recreation.
     */
    private static final String OPEN_SETTINGS = "OPEN_SETTINGS";
    /**
     * Each tag is a fragment's simple class name; the same tag is used when committing and in
     * findFragmentByTag lookups, so a screen is found only under the tag it was committed with.
     */
    private static final String TAG_TODAYS_FRAGMENT = TodaysVerse.class.getSimpleName();
    private static final String TAG_RECENT_FRAGMENT = RecentVerses.class.getSimpleName();
    private static final String TAG_FAVORITE_FRAGMENT = FavoriteVerses.class.getSimpleName();
    private static final String TAG_SUBMIT_VERSES_FRAGMENT = SubmitVerses.class.getSimpleName();
    private static final String TAG_INFO_MESSAGES_FRAGMENT = InfoMessages.class.getSimpleName();
    private static final String TAG_ADMIN_FRAGMENT = AdminPanel.class.getSimpleName();
    private static final String TAG_APP_SETTINGS_FRAGMENT = AppSettings.class.getSimpleName();
    private static final String TAG_UPDATE_VERSE_FRAGMENT = UpdateVerse.class.getSimpleName();
    private static final String TAG_ADMIN_SUBMITTED_VERSES_FRAGMENT = AdminSubmittedVerses.class.getSimpleName();
    private static final String TAG_ADMIN_ACCEPT_VERSES_FRAGMENT = AcceptVerse.class.getSimpleName();

    /**
     * Intent actions compared in displayRequestedFragment and setTodaysVerseFragment.
     */
    public static final String OPEN_INFO_MESSAGES = "OPEN_INFO_MESSAGES";
    public static final String OPEN_SHARE_PANEL = "OPEN_SHARE_PANEL";
    public static final String DAILYPOWER_DOMAIN = "https://verses.example";

    private SharedPreferencesManager prefs;
    private AppBarLayout appBarLayout;
    private BottomNavigationView bottomNavigation;

    /**
     * Only stored here and exposed through isVerseAccepted and setVerseIsAccepted.
     */
    private boolean verseIsAccepted;
    /**
     * When true at displayRequestedFragment, today's verse is not pushed, so the fragments
     * restored after recreation stay in place; it is reset to false right after that check.
     */
    private boolean openSettingsAfterRestart;
    /**
     * Filled by collapseAppBar and read by unlockAppBar, so the app bar returns to its earlier
     * expanded or collapsed state.
     */
    private boolean appBarLayoutWasExpanded;
    /**
     * Stays 0 until checkNavigationView first runs; the back handler uses it to re-check an item
     * after a pop.
     */
    private int lastCheckedFragmentId;

    /**
     * Bound to the looper of the thread that creates the activity; changeTheme uses it to clear
     * the restart flag later.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate because the night mode must be read from preferences
        // before the activity's theme is set up.
        prefs = new SharedPreferencesManager(this);

        // After a recreation only the flag is restored; the night mode is taken from preferences
        // only on a fresh start.
        if (savedInstanceState != null) {
            openSettingsAfterRestart = savedInstanceState.getBoolean(OPEN_SETTINGS);
        } else {
            AppCompatDelegate.setDefaultNightMode(prefs.getThemeMode());
        }

        super.onCreate(savedInstanceState);

        // Runs after super.onCreate but before setUp inflates the layout, so the views pick up the
        // dynamic color overlay.
        if(prefs.isDynamicColorsEnabled()) {
            DynamicColors.applyToActivityIfAvailable(this);
        }

        setUp();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the flag so that onCreate can read it back after a recreation.
        outState.putBoolean(OPEN_SETTINGS, openSettingsAfterRestart);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // On API level S and later, the application night mode is set to MODE_NIGHT_CUSTOM every
        // time the activity is destroyed, including destruction for a recreation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            UiModeManager uiModeManager = getSystemService(UiModeManager.class);
            uiModeManager.setApplicationNightMode(UiModeManager.MODE_NIGHT_CUSTOM);
        }
    }

    /**********************************************************************************************
     **********************************************************************************************
     **********************************************************************************************
     * Setup for activity
     ********************************************************************************************/
    private void setUp() {
        // The locale is set before setContentView so that the inflated views use strings from the
        // chosen language.
        setUpLanguage();
        // The colors are resolved from the current theme, which already includes any dynamic color
        // overlay applied in onCreate.
        getWindow().setStatusBarColor(getThemeColor(this,R.attr.colorPrimaryInverse));
        getWindow().setNavigationBarColor(getThemeColor(this,R.attr.colorPrimaryInverse));

        // Override back button press
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Fragment todaysFragment = getSupportFragmentManager()
                        .findFragmentByTag(TAG_TODAYS_FRAGMENT);

                // With today's verse visible and at most one back stack entry, back leaves the
                // app; otherwise it pops one entry and re-checks the stored item.
                if (todaysFragment != null && todaysFragment.isVisible()) {
                    if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                        finish();
                    } else {
                        getSupportFragmentManager().popBackStack();
                        checkNavigationView(lastCheckedFragmentId);
                    }
                } else {
                    // popBackStack is asynchronous, so the entry count read below still includes
                    // the entry being popped.
                    getSupportFragmentManager().popBackStack();

                    // Check correct menu item after it was deselected
                    if (lastCheckedFragmentId != 0 && lastCheckedFragmentId != R.id.nav_todays_verse) {
                        checkNavigationView(lastCheckedFragmentId);
                    }

                    // Example: recent verses pushed over today's verse gives a count of 1 here,
                    // which is below 2, so today's item is checked because that screen is what
                    // remains.
                    if (getSupportFragmentManager().getBackStackEntryCount() < 2) {
                        bottomNavigation.getMenu().findItem(R.id.nav_todays_verse).setChecked(true);
                        lastCheckedFragmentId = R.id.nav_todays_verse;
                    }
                }
            }
        });

        // The back callback is registered before the layout is inflated; every findViewById call
        // in setUp comes after this line.
        setContentView(R.layout.activity_main);

        appBarLayout = findViewById(R.id.main_app_bar);
        setSupportActionBar(findViewById(R.id.main_toolbar));

        // Must run before displayRequestedFragment, because checkNavigationView needs
        // bottomNavigation to be set.
        setUpNavigationView();
        displayRequestedFragment();
        checkForLatestVersion();
        uploadTokenIfNecessary();
    }

    /**
     * Resolves a theme color attribute through a one-element attribute array and returns 0 if the
     * attribute yields no color; the TypedArray is recycled before returning.
     */
    public static int getThemeColor(Context context, int colorAttrResId) {
        TypedValue typedValue = new TypedValue();
        // turn the color int array into TypedArray.
        int[] attribute = new int[]{colorAttrResId};
        TypedArray array = context.obtainStyledAttributes(typedValue.data, attribute);
        int color = array.getColor(0, 0);

        array.recycle();
        return color;
    }

    private void setUpLanguage() {
        // LocaleManager applies the stored language to this activity before any view is inflated.
        new LocaleManager(this).setNewLocale();
    }

    private void setUpNavigationView() {
        bottomNavigation = findViewById(R.id.nav_view);
        bottomNavigation.setOnItemSelectedListener(this);
    }


    /**********************************************************************************************
     * Check for new version and display respective dialog
     ********************************************************************************************/
    private void checkForLatestVersion() {
        // The version request and the user update both depend on the same preference check, so
        // either both run or neither does.
        if (prefs.shouldCheckForLatestVersion()) {
            new VersionClient(this::handleNewAppVersionResponse).getLatestAppVersion();
            new UserClient(new OnUserRegistrationListener(this)).updateUser(this);
        }
    }

    /**
     * Called with the server's version; the check time is stored before the comparison, so it is
     * recorded whether or not a dialog follows.
     */
    private void handleNewAppVersionResponse(Version version) {
        prefs.setLastAppVersionCheck();

        AppInfo appInfo = new AppInfo(this);
        // Plain integer comparison: a server value of 12 against an installed 11 shows the dialog,
        // while equal or lower values show nothing.
        if (version.getVersion() > appInfo.getAppVersion()) {
            showNewAppVersionDialog(version);
        }
    }

    private void showNewAppVersionDialog(Version version) {
        // The response may arrive after the activity has started finishing, so no dialog is shown
        // in that case.
        if (!isFinishing()) {
            NewAppVersionDialog dialog = new NewAppVersionDialog(this, version);
            dialog.show();
        }
    }


    /**********************************************************************************************
     **********************************************************************************************
     * Check & uncheck bottom navigations
     ********************************************************************************************/
    /**
     * Check given navigation item.
     */
    private void checkNavigationView(int id) {
        // The id is stored even when the menu has no item with it, so the back handler may later
        // try an id that matches nothing.
        lastCheckedFragmentId = id;

        MenuItem item = bottomNavigation.getMenu().findItem(id);
        if (item != null)
            item.setChecked(true);
    }

    /**
     * Uncheck all navigation items, if no item should be checked.
     */
    private void uncheckNavigationView() {
        Menu menu = bottomNavigation.getMenu();

        // Exclusive checking keeps one item checked at all times, so it is turned off while every
        // item is cleared and turned back on afterwards.
        menu.setGroupCheckable(0, true, false);
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setChecked(false);
        }
        menu.setGroupCheckable(0, true, true);
    }


    /**********************************************************************************************
     **********************************************************************************************
     * Register user if not saved yet, update it after an app update
     ********************************************************************************************/
    private void uploadTokenIfNecessary() {
        // A new user is registered; a saved user is updated only after the app has been updated.
        if (!prefs.isUserSaved()) {
            new UserClient(new OnUserRegistrationListener(this)).registerUser(this);
        } else if (prefs.isAppUpdated()) {
            new UserClient(new OnUserRegistrationListener(this)).updateUser(this);
        }
    }

    /**********************************************************************************************
     **********************************************************************************************
     * Initialize fragment navigation
     ********************************************************************************************/
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Tapping the item that is already checked changes nothing; returning true keeps it
        // selected.
        if (item.isChecked()) return true;

        // Pops the current screen before the new one is added, so switching tabs does not stack
        // tab screens on top of each other.
        getSupportFragmentManager().popBackStack();

        int id = item.getItemId();
        if (id == R.id.nav_todays_verse) {
            setTodaysVerseFragment();
        } else if (id == R.id.nav_recent_verses) {
            setRecentVersesFragment();
        } else if (id == R.id.nav_favorite_verses) {
            setFavoriteVersesFragment();
        } else if (id == R.id.nav_submit_verses) {
            // A null text opens an empty submit form; shared text is passed in from
            // displayRequestedFragment instead.
            setSubmitVerseFragment(null);
        } else if (id == R.id.nav_settings) {
            setSettingsFragment();
        }

        return true;
    }

    private void displayRequestedFragment() {
        Intent intent = getIntent();

        // Today's verse is pushed first, so any shared text or info messages screen opens on top
        // of it.
        if (!openSettingsAfterRestart) {
            setTodaysVerseFragment();
        }
        openSettingsAfterRestart = false;

        String action = intent.getAction();
        String type = intent.getType();

        if (action != null) {
            // Only plain-text shares are handled; other MIME types show today's verse alone.
            if ((Intent.ACTION_SEND.equals(action)) && (type != null)) {
                if ("text/plain".equals(type)) {
                    setSubmitVerseFragment(intent.getStringExtra(Intent.EXTRA_TEXT));
                }
            } else if ((OPEN_INFO_MESSAGES.equals(action))) {
                setInfoMessagesFragment();
            }
            // Clearing the action stops a later call on the same intent from opening the shared
            // text or the messages again.
            intent.setAction(null);
        }
    }

    /**
     * Pushed onto the back stack, so back returns to the screen it was opened from.
     */
    public void setTodaysVerseFragment(Verse verse) {
        Fragment verseFragment = TodaysVerse.newInstance(verse);

        addFragmentToBackStack(verseFragment, TAG_TODAYS_FRAGMENT);
    }

    public void setTodaysVerseFragment() {
        // With entries on the stack, a simulated back press lets the back handler pop them and
        // re-check items instead of committing a second copy.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            checkNavigationView(R.id.nav_todays_verse);
            String action = getIntent().getAction();
            boolean isFromContextMenu = action != null
                    && (action.equals(OPEN_SHARE_PANEL));

            // isFromContextMenu is true only when the activity was started with the
            // OPEN_SHARE_PANEL action.
            Fragment verseFragment = TodaysVerse.newInstance(isFromContextMenu);
            replaceFragment(verseFragment, TAG_TODAYS_FRAGMENT, false);
        }
    }

    private void setRecentVersesFragment() {
        checkNavigationView(R.id.nav_recent_verses);
        replaceFragment(RecentVerses.newInstance(), TAG_RECENT_FRAGMENT, true);
    }

    public void setFavoriteVersesFragment() {
        checkNavigationView(R.id.nav_favorite_verses);
        replaceFragment(FavoriteVerses.newInstance(), TAG_FAVORITE_FRAGMENT, true);
    }

    public void setSubmitVerseFragment(String verseText) {
        checkNavigationView(R.id.nav_submit_verses);
        replaceFragment(SubmitVerses.newInstance(verseText), TAG_SUBMIT_VERSES_FRAGMENT, true);
    }

    public void setInfoMessagesFragment() {
        // Info messages have no bottom-navigation item, so every item is cleared.
        uncheckNavigationView();
        replaceFragment(InfoMessages.newInstance(), TAG_INFO_MESSAGES_FRAGMENT, true);
    }

    public void openPlaystoreAppSite() {
        openPlaystore(getString(R.string.link_to_playstore_app_site));
    }

    private void openPlaystore(String url) {
        // ACTION_VIEW hands the URL from the string resource to any app that can open it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * The admin panel has no navigation item either, so the selection is cleared here as well.
     */
    public void setAdminPanelFragment() {
        uncheckNavigationView();
        replaceFragment(AdminPanel.newInstance(), TAG_ADMIN_FRAGMENT, true);
    }

    private void setSettingsFragment() {
        checkNavigationView(R.id.nav_settings);
        replaceFragment(AppSettings.newInstance(), TAG_APP_SETTINGS_FRAGMENT, true);
    }

    /**
     * Update, submitted and accept screens are pushed without touching the navigation selection.
     */
    public void setUpdateVerseFragment(Verse verse) {
        Fragment updateFragment = UpdateVerse.newInstance(verse);
        addFragmentToBackStack(updateFragment, TAG_UPDATE_VERSE_FRAGMENT);
    }

    public void setAdminSubmittedVersesFragment() {
        addFragmentToBackStack(
                AdminSubmittedVerses.newInstance(),
                TAG_ADMIN_SUBMITTED_VERSES_FRAGMENT
        );
    }

    public void setAcceptVerseFragment(Verse submittedVerse) {
        Fragment updateFragment = AcceptVerse.newInstance(submittedVerse);
        addFragmentToBackStack(updateFragment, TAG_ADMIN_ACCEPT_VERSES_FRAGMENT);
    }

    /**********************************************************************************************
     * Helper methods for displaying given fragments
     ********************************************************************************************/
    private void addFragmentToBackStack(Fragment fragment, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The entry is added without a name, so it can only be popped in order and not by name.
        transaction.addToBackStack(null);

        makeFragmentTransaction(fragment, tag, transaction);
    }

    private void replaceFragment(Fragment fragment, String tag, boolean addToBackStack) {
        // With two or more entries the top one is popped; because the pop is asynchronous, the tag
        // lookup below still sees the current fragments.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        }

        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(tag);
        // If a fragment with this tag is already visible, nothing is committed, which avoids
        // reloading the screen the user is on.
        if (oldFragment != null && oldFragment.isVisible()) {
            return;
        }

        if (addToBackStack) {
            addFragmentToBackStack(fragment, tag);
        } else {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            makeFragmentTransaction(fragment, tag, transaction);
        }
    }

    private void makeFragmentTransaction(Fragment fragment, String tag, FragmentTransaction transaction) {
        // Sets fade animations for entering, exiting and both directions of a back stack pop.
        transaction.setCustomAnimations(
                android.R.anim.fade_in, //next fragment comes in
                android.R.anim.fade_out, //previous fragment goes out
                android.R.anim.fade_in, //previous fragment comes in
                android.R.anim.fade_out //next fragment gets out
        );
        // Replaces whatever fragment is in the container, under the tag given so later lookups can
        // find it.
        transaction.replace(R.id.fragmentTarget, fragment, tag);
        transaction.commit();
    }

    /**********************************************************************************************
     * Recreate activity and apply theme changes
     ********************************************************************************************/
    public void recreateActivity() {
        // One back step runs before the recreation, so the current screen is popped first.
        getOnBackPressedDispatcher().onBackPressed();
        recreate();
    }

    public void changeTheme() {
        // setDefaultNightMode recreates the activity when the mode actually changes; if that
        // happens within 500 ms, onSaveInstanceState stores true, and otherwise the handler clears
        // the flag so later starts show today's verse.
        openSettingsAfterRestart = true;
        handler.postDelayed(() -> openSettingsAfterRestart = false, 500);
        AppCompatDelegate.setDefaultNightMode(prefs.getThemeMode());
    }

    public void changeDynamicColors() {
        // No timer is needed here because recreate always follows and the saved state carries the
        // flag.
        openSettingsAfterRestart = true;
        recreate();
    }

    /**********************************************************************************************
     * Setters & Getters
     ********************************************************************************************/
    public boolean isVerseAccepted() {
        return verseIsAccepted;
    }

    public void setVerseIsAccepted(boolean verseIsAccepted) {
        this.verseIsAccepted = verseIsAccepted;
    }

    public FloatingActionButton getFab() {
        // Looked up on every call; it returns null if the layout has no such view.
        return findViewById(R.id.main_fab);
    }

    @Override
    public void setTitle(CharSequence title) {
        // The collapsing toolbar shows its own title, so the title is passed on to it whenever
        // that layout is present.
        super.setTitle(title);

        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.main_collapsing_toolbar_layout);
        if (collapsingToolbarLayout != null)
            collapsingToolbarLayout.setTitle(title);
    }

    /**********************************************************************************************
     * Collapse app bar if verse is not completely visible
     ********************************************************************************************/
    public void collapseAppBarIfVerseIsNotCompletelyVisible(View verseLayout) {
        // Allocated once, outside the lambdas, and filled with screen coordinates when the delayed
        // check runs.
        final int[] layoutInWindow = new int[2];
        final int[] fabInWindow = new int[2];

        FloatingActionButton fab = getFab();

        if (verseLayout != null && fab != null) {
            // The delayed check uses a new Handler created on the UI thread, so it runs on the
            // main looper after the layout has had 100 ms to settle.
            runOnUiThread(() -> {
                // Delay the check by 100 ms
                new Handler().postDelayed(() -> {
                    // Check if text final position is intersected by fab position
                    verseLayout.getLocationOnScreen(layoutInWindow);
                    fab.getLocationOnScreen(fabInWindow);


                    // Example: a verse layout at (0,400) with size 1080x600 gives
                    // Rect(0,400,1080,1000); a FAB at (900,950) with size 150x150 gives
                    // Rect(900,950,1050,1100); these overlap, so the app bar collapses.
                    Rect recordBorder = new Rect(
                            layoutInWindow[0],
                            layoutInWindow[1],
                            layoutInWindow[0] + verseLayout.getWidth(),
                            layoutInWindow[1] + verseLayout.getHeight()
                    );

                    Rect fabBorder = new Rect(
                            fabInWindow[0],
                            fabInWindow[1],
                            fabInWindow[0] + fab.getWidth(),
                            fabInWindow[1] + fab.getHeight()
                    );

                    if (Rect.intersects(recordBorder, fabBorder))
                        collapseAppBar();
                }, 100);
            });
        }
    }

    // Collapse app bar and remember whether it was expanded
    public void collapseAppBar() {
        // The expanded state is read before collapsing, because after setExpanded(false) it would
        // always read as collapsed.
        appBarLayoutWasExpanded = isAppBarExpanded();
        appBarLayout.setExpanded(false);
        appBarLayout.setActivated(false);
    }

    /**
     * The bar counts as expanded only when its AppBarLayout.Behavior has a top and bottom offset
     * of 0; a missing behavior or one of another type gives false.
     */
    private boolean isAppBarExpanded() {
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)appBarLayout.getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        return (behavior instanceof AppBarLayout.Behavior)
                && ((AppBarLayout.Behavior) behavior).getTopAndBottomOffset() == 0;
    }

    public void unlockAppBar() {
        // Restores the state recorded by the last collapseAppBar, or collapses the bar if
        // collapseAppBar never ran, since the field starts as false.
        appBarLayout.setExpanded(appBarLayoutWasExpanded);
        appBarLayout.setActivated(true);
    }
}
