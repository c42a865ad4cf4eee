/*
 * Lists the user's favorite verses in pages and appends each page the loader delivers to the list
 * shared with the base fragment. The first page is requested once per fragment instance when the
 * view is created. Later pages are requested when the adapter reports that the end is near. A
 * page's start date is tomorrow's date for an empty list, otherwise the date of the second-to-last
 * loaded verse. A search filters through the loader and shows an error view when nothing matches,
 * and clicking a verse opens it in the main activity.
 */
package de.dorrovia.dailypower.fragments.verses;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.adapters.LoadingAdapter;
import de.dorrovia.dailypower.dates.DateManager;
import de.dorrovia.dailypower.verses.NoFavoriteException;
import de.dorrovia.dailypower.verses.Verse;
import de.dorrovia.dailypower.verses.VerseLoader;
import de.dorrovia.dailypower.verses.VerseLoaderListener;

import java.util.ArrayList;
import java.util.List;

public class FavoriteVerses extends VerseFragment implements VerseLoaderListener, LoadingAdapter.OnItemClickListener<Verse> {

    private List<Verse> verseList;
    private DateManager dateManager;
    private VerseLoader verseLoader;

    /**
     * Kept by the instance across view recreation, so a view rebuilt from the back stack does not
     * request the first page again.
     */
    private boolean fragmentAlreadyLoaded;
    private VerseAdapter verseAdapter;


    public FavoriteVerses() {
    }

    public static FavoriteVerses newInstance() {
        return new FavoriteVerses();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeFields();
        verseLoader = new VerseLoader(getContext(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume: an empty list shows the no-favorites error and hides the search
        // field.
        if (verseList.isEmpty()) {
            super.showErrorView(new NoFavoriteException());
            super.hideSearchView();
        } else {
            super.hideErrorView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        super.hideKeyboard();
    }

    private void initializeFields() {
        dateManager = super.getDateManager();
        verseList = super.getVerseList();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = super.inflateFragment(inflater, container);
        setUpLayout();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null && !fragmentAlreadyLoaded) {
            fragmentAlreadyLoaded = true;
            loadFavoriteVerses();
        }
    }

    @Override
    protected String getTitle() {
        return requireContext().getString(R.string.title_favorite);
    }

    private void setUpLayout() {
        setUpSearchView();
        setUpVerseAdapter();
        setOnLoadMoreVerses();
    }

    private void setUpVerseAdapter() {
        // The adapter is given the same list object as this fragment, so appending to verseList
        // and notifying the adapter is enough to show new items.
        verseAdapter = new VerseAdapter(super.getVersesRecyclerView(), verseList, getActivity(), false);
        verseAdapter.setOnItemClickListener(this);
        super.addVerseAdapterToRecyclerView(verseAdapter);
    }

    private void setOnLoadMoreVerses() {
        verseAdapter.setOnLoadMoreListener(() -> {
            // Paging is skipped while the list is empty, because only a non-empty list takes the
            // branch that reads loaded verses for the date.
            if (!verseList.isEmpty()) {
                loadFavoriteVerses();
            }
        });
    }

    private void loadFavoriteVerses() {
        super.hideErrorView();
        String date = determineDateToLoad();
        verseLoader.getFavoriteVerses(date);
    }

    private String determineDateToLoad() {
        String date;
        if (verseList.isEmpty()) {
            date = dateManager.getTomorrowsDate();
        } else {
            // With 10 loaded verses this reads index 8, the second-to-last entry.
            final Verse verse = verseList.get(verseList.size() - 2);
            date = verse.getDate();
        }
        return date;
    }

    @Override
    public void onStartLoadingVerses() {
        verseAdapter.setIsLoading();
    }

    @Override
    public void onLoadingVersesSuccessful(List<Verse> verses) {
        // The loading state is ended whether or not a page arrived; a null page leaves the list
        // and the search field as they were.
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
        verseAdapter.removeLoadingItemIfPresent();
        // With nothing loaded, the whole screen shows the error; otherwise the loaded verses stay
        // and the list scrolls to its last one.
        if (verseList.isEmpty()) {
            showErrorView(throwable);
        } else {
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
        // The flag passed to the loader is true here and false in the recent list.
        final ArrayList<Verse> listForQuery = verseLoader.getVersesForSearchQuery(query, true);
        if (verseAdapter.onVerseSearchStart(listForQuery, query).isEmpty()) {
            showErrorView(new NoSearchResultException());
        } else {
            super.hideErrorView();
        }
        // A blank query still goes through the search and error check above, and only then is the
        // adapter reset to the full list.
        if (query.isBlank()) {
            verseAdapter.onVerseSearchStop(verseList);
        }
    }
}
