/*
 * Shared base for the verse list screens. A subclass inflates the common layout through
 * inflateFragment, attaches its own LoadingAdapter to the RecyclerView, and may override getTitle
 * and performSearch. The optional search box waits for a pause in typing, using a Handler, before
 * it passes the query to performSearch. On a load failure the subclass passes the Throwable to
 * showErrorView, which picks the title, message, image and retry button state from the exception
 * type. The retry button calls the RetryLoadingListener that the subclass registered. Every view
 * helper reads rootView, so inflateFragment must run before any of them.
 */
package de.dorrovia.dailypower.fragments.verses;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.adapters.LoadingAdapter;
import de.dorrovia.dailypower.adapters.RetryLoadingListener;
import de.dorrovia.dailypower.dates.DateManager;
import de.dorrovia.dailypower.fragments.admin.NoSubmittedVerseException;
import de.dorrovia.dailypower.network.NetworkManager;
import de.dorrovia.dailypower.verses.NoFavoriteException;
import de.dorrovia.dailypower.verses.Verse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Base fragment for fragments that contain verses.
 * This fragment contains an error view and optionally a search view.
 * It takes care of the correct display of the error views.
 * The keyboard can be hidden.
 *
 */
public class VerseFragment extends Fragment {

    // FIELDS

    private List<Verse> verseList;

    private RecyclerView versesRecyclerView;

    /**
     * Assigned only in inflateFragment, and every findViewById here goes through it.
     */
    private View rootView;

    private TextInputEditText etSearch;
    /**
     * Runs the search after typing pauses; onTextChanged posts it and cancels it again.
     */
    private Runnable searchRunnable;
    private Handler handler;
    private TextInputLayout tilSearch;

    private InputMethodManager keyboard;

    /**
     * May stay null, and then the retry button does nothing.
     */
    private RetryLoadingListener retryLoading;
    private NetworkManager networkManager;
    private DateManager dateManager;

    // ### ON CREATE ###
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initializeFields();
    }

    /**
     * Initialized all fields of this fragment.
     */
    private void initializeFields() {
        networkManager = new NetworkManager(getContext());
        dateManager = new DateManager();
        verseList = new ArrayList<>();
        // onCreate runs after the fragment is attached, so requireActivity finds an activity here.
        keyboard = (InputMethodManager) requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
    }

    /**
     * Meant to be returned from a subclass's onCreateView. The view is not attached to container,
     * because the fragment manager adds it. The activity title comes from getTitle, which
     * subclasses can override.
     */
    protected View inflateFragment(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_verse_list, container, false);
        setUpRecyclerView();
        setUpRetryButton();

        setTitle(getTitle());

        return rootView;
    }

    /**
     * Sets up the recycler view. The recycler view holds the verses.
     */
    private void setUpRecyclerView() {
        versesRecyclerView = rootView.findViewById(R.id.rv_verses);
        versesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }


    /**
     * Sets up the search view.
     */
    protected void setUpSearchView() {
        // A Handler built without a looper argument posts to the looper of the calling thread, so
        // the delayed search runs on that thread.
        handler = new Handler();
        // The lambda reads etSearch when it runs, not when it is created, so assigning etSearch on
        // the next lines is enough.
        searchRunnable = () -> performSearch(etSearch.getText().toString());

        etSearch = rootView.findViewById(R.id.et_search_verse);
        tilSearch = rootView.findViewById(R.id.til_search_verse);
        tilSearch.setVisibility(View.VISIBLE);
        // The clear icon empties the box and searches for an empty query right away instead of
        // waiting for the delay, then drops focus and hides the keyboard.
        tilSearch.setEndIconOnClickListener(v -> {
            etSearch.setText("");
            etSearch.clearFocus();
            performSearch("");
            hideKeyboard();
        });

        // Perform search when enter key is hit
        etSearch.setOnKeyListener((View view, int keyCode, KeyEvent event) -> {
            // Only key-down is handled, so one Enter press starts one search. Returning true
            // consumes Enter, and returning false lets every other key through.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        performSearch(etSearch.getText().toString());
                        return true;
                    default:
                        break;
                }
            }
            return false;
        });

        // Add text listener ot search view
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reset handler on search text change
                handler.removeCallbacks(searchRunnable);
                // Each change cancels the pending search and schedules a new one. Typing "a", "b",
                // "c" within 200 ms of each other runs a single search for "abc", 200 ms after the
                // last key.
                handler.postDelayed(searchRunnable, 200);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Set search hint
                tilSearch.setHint(etSearch.getText().toString().isBlank() ? getString(R.string.search_hint) : null);
            }
        });
    }

    /**
     * tilSearch is assigned only in setUpSearchView, so that method must run before this one or
     * showSearchView.
     */
    protected void hideSearchView() {
        tilSearch.setVisibility(View.GONE);
    }

    protected void showSearchView() {
        tilSearch.setVisibility(View.VISIBLE);
    }

    /**
     * Empty hook that subclasses override. The query can be an empty string when the search is
     * cleared.
     */
    protected void performSearch(String query) {
    }

    /**
     * Sets up the retry button to load the verses new.
     */
    private void setUpRetryButton() {
        Button btnRetry = rootView.findViewById(R.id.btn_error_retry);
        // The listener is read at click time, so a listener set after setup still receives clicks.
        btnRetry.setOnClickListener(v -> {
            if (retryLoading != null) {
                retryLoading.onRetryClicked();
            }
        });
    }

    protected void setTitle(String title) {
        requireActivity().setTitle(title);
    }

    protected String getTitle() {
        // The default title. Subclasses override getTitle to show their own.
        return requireContext().getString(R.string.title_today);
    }

    protected RecyclerView getVersesRecyclerView() {
        return versesRecyclerView;
    }

    protected void addVerseAdapterToRecyclerView(LoadingAdapter<?> adapter) {
        versesRecyclerView.setAdapter(adapter);
    }

    protected void hideErrorView() {
        // Error views are looked up on each call rather than kept in fields.
        LinearLayout llErrorVerseList = rootView.findViewById(R.id.ll_error_verses);
        llErrorVerseList.setVisibility(View.GONE);
    }

    /**
     * Shows the container, fills the title, message and image for this throwable, sets whether
     * retry is visible, then hides any open keyboard.
     */
    protected void showErrorView(Throwable throwable) {
        LinearLayout llErrorVerseList = rootView.findViewById(R.id.ll_error_verses);
        llErrorVerseList.setVisibility(View.VISIBLE);

        setErrorMessage(throwable);
        hideRetryButtonIfNecessary(rootView, throwable);

        hideKeyboard();
    }

    private void setErrorMessage(Throwable throwable) {
        TextView tvErrorTitle = rootView.findViewById(R.id.tv_error_title);
        String errorTitle = getErrorTitle(throwable);
        tvErrorTitle.setText(errorTitle);

        TextView tvError = rootView.findViewById(R.id.tv_error_message);
        String errorMessage = getErrorMessage(throwable);
        tvError.setText(errorMessage);

        ImageView ivErrorImage = rootView.findViewById(R.id.iv_error_image);
        int imageId = getErrorImage(throwable);
        ivErrorImage.setImageResource(imageId);
    }

    private String getErrorTitle(Throwable throwable) {
        if (throwable instanceof NoFavoriteException) {
            return getString(R.string.error_no_favorite_title);
        } else if (throwable instanceof NoSubmittedVerseException) {
            return getString(R.string.error_no_submitted_verses_title);
        } else if (throwable instanceof NoSearchResultException) {
            return getString(R.string.error_no_search_results_title);
        }

        // getString needs an attached fragment and throws IllegalStateException otherwise. In that
        // case a fixed English text is returned. Only this generic title has such a fallback.
        try {
            return getString(R.string.error_failed_to_load_verses);
        } catch (IllegalStateException e) {
            return "An unknown error occurred.";
        }
    }

    String getErrorMessage(Throwable throwable) {
        // The connection check comes first and overrides every type: without network, even a
        // NoFavoriteException shows the no-connection text.
        if (!networkManager.isNetworkAvailable()) {
            return getString(R.string.error_no_connection);
        } else if (throwable instanceof TimeoutException) {
            return getString(R.string.error_response_timed_out);
        } else if (throwable instanceof NoFavoriteException) {
            return getString(R.string.error_no_favorite);
        } else if (throwable instanceof NoSubmittedVerseException) {
            return getString(R.string.error_no_submitted_verses);
        } else if (throwable instanceof NoSearchResultException) {
            return getString(R.string.error_no_search_results);
        }

        // Reached with network for any other type, for example an IllegalArgumentException.
        return getString(R.string.error_unknown);
    }

    private int getErrorImage(Throwable throwable) {
        if (throwable instanceof NoFavoriteException) {
            return R.drawable.error_ic_no_favorite;
        } else if (throwable instanceof NoSubmittedVerseException) {
            return R.drawable.error_ic_no_submitted_verse;
        } else if (throwable instanceof NoSearchResultException) {
            return R.drawable.error_ic_no_search_result;
        }

        // Any other type, including TimeoutException, gets the no-connection image.
        return R.drawable.error_ic_no_connection;
    }

    private void hideRetryButtonIfNecessary(View rootView, Throwable throwable) {
        // The three empty-result exceptions hide retry. Every other throwable, such as a
        // TimeoutException, makes it visible again, so a reused error view never keeps a button
        // hidden from an earlier error.
        if (throwable instanceof NoFavoriteException ||
                throwable instanceof NoSubmittedVerseException ||
                throwable instanceof NoSearchResultException) {
            rootView.findViewById(R.id.btn_error_retry).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.btn_error_retry).setVisibility(View.VISIBLE);
        }
    }

    DateManager getDateManager() {
        return dateManager;
    }

    protected List<Verse> getVerseList() {
        // Returns the field itself, so subclasses fill and read this same list.
        return verseList;
    }

    protected void hideKeyboard() {
        // Hide the keyboard
        if (etSearch != null) {
            keyboard.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        }
    }

    protected void setRetryLoadingListener(RetryLoadingListener retryLoading) {
        // Replaces any earlier listener, and null makes retry clicks do nothing.
        this.retryLoading = retryLoading;
    }

}
