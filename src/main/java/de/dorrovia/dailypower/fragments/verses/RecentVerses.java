/*
 * Lists recent verses in pages, appending each result to the list shared with the base fragment.
 * The first page loads once per fragment instance. Later pages load when the adapter signals that
 * the end is near, starting from the date of the second-to-last verse. A failed page shows an
 * error row in the adapter, whose retry action reloads from the same date. An options-menu entry,
 * visible only to admins whose default translation is German, loads all verses through a separate
 * loader. Those verses are appended to the same list.
 */
package de.dorrovia.dailypower.fragments.verses;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.adapters.LoadingAdapter;
import de.dorrovia.dailypower.adapters.RetryLoadingListener;
import de.dorrovia.dailypower.dates.DateManager;
import de.dorrovia.dailypower.layout.ToastMessage;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;
import de.dorrovia.dailypower.verses.Verse;
import de.dorrovia.dailypower.verses.VerseLoader;
import de.dorrovia.dailypower.verses.VerseLoaderListener;

import java.util.ArrayList;
import java.util.List;

public class RecentVerses extends VerseFragment implements RetryLoadingListener, VerseLoaderListener, LoadingAdapter.OnItemClickListener<Verse> {

    private List<Verse> verseList;
    private VerseAdapter verseAdapter;

    private DateManager dateManager;
    private VerseLoader verseLoader;

    /**
     * Set on the first view creation and kept by the instance, so a view rebuilt from the back
     * stack reuses the loaded list instead of requesting it again.
     */
    private boolean fragmentAlreadyLoaded;

    public RecentVerses() {
    }

    @SuppressWarnings("unused")
    public static RecentVerses newInstance() {
        return new RecentVerses();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeFields();
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    private void initializeFields() {
        dateManager = super.getDateManager();
        verseList = super.getVerseList();
        verseLoader = new VerseLoader(getContext(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again on every resume so the base fragment's retry action reaches this
        // fragment.
        super.setRetryLoadingListener(this);
        super.hideErrorView();
    }

    @Override
    public void onPause() {
        super.onPause();
        super.hideKeyboard();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_recent, menu);
        SharedPreferencesManager sharedPreferencesManager = new SharedPreferencesManager(getContext());
        menu.findItem(R.id.action_load_all_verses)
                .setVisible(sharedPreferencesManager.isTranslationDefaultGerman() && sharedPreferencesManager.isAdmin());
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void loadAllVerses() {
        // A separate loader with its own listener keeps load-all apart from paging. No loading row
        // is shown, each outcome produces a toast, and success appends through the same path a
        // page uses.
        VerseLoader loader = new VerseLoader(getContext(), new VerseLoaderListener() {
            @Override
            public void onStartLoadingVerses() {
            }

            @Override
            public void onLoadingVersesSuccessful(List<Verse> verses) {
                loadingVersesSuccessful(verses);
                showMessage(getString(R.string.success_loaded_all_verses));
            }

            @Override
            public void onLoadingVersesFailed(Throwable throwable) {
                showMessage(getString(R.string.error_all_verses));
            }

            private void showMessage(String message) {
                new ToastMessage(getContext()).show(message);
            }
        });
        loader.getAllVerses();

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handles the load-all item here; any other item goes to the base class.
        if (item.getItemId() == R.id.action_load_all_verses) {
            loadAllVerses();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.inflateFragment(inflater, container);
        setUpLayout(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null && !fragmentAlreadyLoaded) {
            fragmentAlreadyLoaded = true;
            loadRecentVerses();
        }
    }

    @Override
    protected String getTitle() {
        return requireContext().getString(R.string.title_recent);
    }

    private void setUpLayout(View rootView) {
        setUpSearchView();
        verseAdapter = new VerseAdapter(super.getVersesRecyclerView(), verseList, getActivity(), false);
        // The adapter's retry row calls back into onRetryClicked.
        verseAdapter.setRetryLoadingListener(this);
        verseAdapter.setOnItemClickListener(this);
        super.addVerseAdapterToRecyclerView(verseAdapter);
        setOnLoadMoreVerses();
    }

    private void setOnLoadMoreVerses() {
        verseAdapter.setOnLoadMoreListener(() -> {
            // Paging starts only after at least one page has been loaded.
            if (!verseList.isEmpty()) {
                loadRecentVerses();
            }
        });
    }

    private void loadRecentVerses() {
        super.hideErrorView();
        String date = determineDateToLoad();
        verseLoader.getRecentVerses(date);
    }

    private String determineDateToLoad() {
        String date;
        if (verseList.isEmpty()) {
            date = dateManager.getTomorrowsDate();
        } else {
            // With 10 verses this reads index 8, and that verse's date starts the next request.
            final Verse verse = verseList.get(verseList.size() - 2);
            date = verse.getDate();
        }
        return date;
    }

    @Override
    public void onRetryClicked() {
        // The failed row is removed before the new request; the request then starts its own
        // loading row through onStartLoadingVerses.
        verseAdapter.removeLoadingItemIfPresent();
        loadRecentVerses();
    }

    @Override
    public void onStartLoadingVerses() {
        verseAdapter.setIsLoading();
    }

    @Override
    public void onLoadingVersesSuccessful(List<Verse> verses) {
        loadingVersesSuccessful(verses);
    }

    /**
     * Shared by paging and load-all; a null list ends the loading state without changing the list
     * or showing the search field.
     */
    private void loadingVersesSuccessful(List<Verse> verses) {
        verseAdapter.removeLoadingItemIfPresent();

        if (verses != null) {
            verseList.addAll(verses);
            verseAdapter.notifyDataSetChanged();
            showSearchView();
        }

        verseAdapter.loadingSuccessful();
    }

    @Override
    public void onLoadingVersesFailed(Throwable throwable) {
        // The adapter's error row is set in every case. An empty list also gets the full error
        // view and loses the search field.
        verseAdapter.loadingFailedShowError(getErrorMessage(throwable));
        if (verseList.isEmpty()) {
            showErrorView(throwable);
            hideSearchView();
        } else {
            // With verses already loaded, they stay in place and the list scrolls to the last one.
            super.getVersesRecyclerView().smoothScrollToPosition(verseList.size() - 1);
        }
    }

    @Override
    public void onItemClick(View view, Verse verse) {
        MainActivity mainActivity = (MainActivity) requireActivity();
        mainActivity.setTodaysVerseFragment(verse);
    }

    @Override
    protected void performSearch(String query) {
        // The flag passed to the loader is false here and true in the favorites list.
        final ArrayList<Verse> listForQuery = verseLoader.getVersesForSearchQuery(query, false);
        if (verseAdapter.onVerseSearchStart(listForQuery, query).isEmpty()) {
            showErrorView(new NoSearchResultException());
        } else {
            super.hideErrorView();
        }
        // A blank query first runs through the search and error check above, then the adapter is
        // reset to the full list.
        if (query.isBlank()) {
            verseAdapter.onVerseSearchStop(verseList);
        }
    }
}
