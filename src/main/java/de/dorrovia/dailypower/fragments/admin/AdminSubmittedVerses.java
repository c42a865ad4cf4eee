/*
 * Admin list of user-submitted verses that are waiting for a decision. The first view creation
 * loads them through VerseLoader into the shared list behind SubmittedVersesAdapter. A tap runs
 * the duplicate check, which calls back onAccept or onDecline. Declined verses leave the list once
 * the decline reports success. Accepted verses leave it on the next onResume when MainActivity
 * reports acceptance. An empty list shows the error view with NoSubmittedVerseException.
 */
package de.dorrovia.dailypower.fragments.admin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.adapters.LoadingAdapter;
import de.dorrovia.dailypower.adapters.RetryLoadingListener;
import de.dorrovia.dailypower.fragments.submit.DeclineVerse;
import de.dorrovia.dailypower.fragments.verses.VerseFragment;
import de.dorrovia.dailypower.verses.Verse;
import de.dorrovia.dailypower.verses.VerseLoader;
import de.dorrovia.dailypower.verses.VerseLoaderListener;
import de.dorrovia.dailypower.verses.duplicates.DuplicatedVersesChecker;
import de.dorrovia.dailypower.verses.duplicates.OnDuplicateFoundListener;

import java.util.List;

public class AdminSubmittedVerses extends VerseFragment
		implements RetryLoadingListener, VerseLoaderListener,
		LoadingAdapter.OnItemClickListener<Verse>, OnDuplicateFoundListener {

	/**
	 * The same list object that VerseFragment returns and that the adapter displays, so changes
	 * here must be followed by adapter notifications.
	 */
	private List<Verse> submittedVerses;
	private SubmittedVersesAdapter submittedVersesAdapter;
	private VerseLoader verseLoader;
	private boolean fragmentAlreadyLoaded;
	/**
	 * Set by onAccept or onDecline and removed from the list by removeVerse, which then resets it
	 * to null.
	 */
	private Verse verseToProcess;

	public AdminSubmittedVerses() {
		// Required empty public constructor
	}

	public static AdminSubmittedVerses newInstance() {
		return new AdminSubmittedVerses();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeFields();
	}

	private void initializeFields() {
		this.submittedVerses = super.getVerseList();
		this.verseLoader = new VerseLoader(getContext(), this);
		super.setRetryLoadingListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = super.inflateFragment(inflater, container);
		setUpLayout();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		super.hideErrorView();

		// Coming back from the accept screen with the accepted flag set removes the verse stored
		// in verseToProcess.
		if (((MainActivity) requireActivity()).isVerseAccepted()) {
			removeVerse();
		}
	}

	@Override
	protected String getTitle() {
		return requireContext().getString(R.string.title_admin);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (savedInstanceState == null && !fragmentAlreadyLoaded) {
			fragmentAlreadyLoaded = true;
			loadSubmittedVerses();
		}
	}

	private void setUpLayout() {
		this.submittedVersesAdapter = new SubmittedVersesAdapter(super.getVersesRecyclerView(), submittedVerses, getActivity());
		this.submittedVersesAdapter.setOnItemClickListener(this);
		super.addVerseAdapterToRecyclerView(submittedVersesAdapter);
	}

	private void loadSubmittedVerses() {
		super.hideErrorView();
		this.verseLoader.getSubmittedVerses(getContext());
	}

	@Override
	public void onRetryClicked() {
		loadSubmittedVerses();
	}

	@Override
	public void onStartLoadingVerses() {
		submittedVersesAdapter.setIsLoading();
	}

	@Override
	public void onLoadingVersesSuccessful(List<Verse> verses) {
		submittedVersesAdapter.removeLoadingItemIfPresent();
		// The new verses are added after any already in the list.
		if (verses != null) {
			submittedVerses.addAll(verses);
			// The start index is the old size. For example, 3 existing plus 2 new gives size 5 and
			// start 5 - 2 = 3, count 2.
			submittedVersesAdapter.notifyItemRangeInserted(submittedVerses.size() - verses.size(), verses.size());
		}
		submittedVersesAdapter.loadingSuccessful();

		// A load that returns no verses, with an empty list, ends in the no-submitted-verses error
		// view.
		showErrorViewIfNecessary();
	}

	@Override
	public void onLoadingVersesFailed(Throwable t) {
		submittedVersesAdapter.loadingFailed();
		super.showErrorView(t);
	}

	@Override
	public void onItemClick(View view, Verse submittedVerse) {
		DuplicatedVersesChecker duplicatedVersesChecker = new DuplicatedVersesChecker(getActivity(), this);
		// The checker runs in submitted-verses mode. It later calls onAccept or onDecline on this
		// fragment.
		duplicatedVersesChecker.setSubmittedVersesMode();
		duplicatedVersesChecker.findDuplicatedVerses(submittedVerse);
	}

	@Override
	public void onAccept(Verse verseToProcess) {
		// Kept so that onResume can remove this verse after the accept screen reports success.
		this.verseToProcess = verseToProcess;
		((MainActivity) requireActivity()).setAcceptVerseFragment(this.verseToProcess);
	}

	@Override
	public void onDecline(Verse verseToProcess) {
		this.verseToProcess = verseToProcess;
		new DeclineVerse(getActivity()).decline(verseToProcess, removed -> {
			// The verse is removed only when the decline reports that it was removed.
			if (removed) {
				removeVerse();
			}
		});
	}

	private void removeVerse() {
		// List.remove finds the verse by equals. With a null verseToProcess it removes a null
		// entry if one is present.
		this.submittedVerses.remove(verseToProcess);
		this.verseToProcess = null;
		this.submittedVersesAdapter.notifyDataSetChanged();

		((MainActivity) requireActivity()).setVerseIsAccepted(false);

		showErrorViewIfNecessary();
	}

	private void showErrorViewIfNecessary() {
		if (this.submittedVerses.isEmpty()) {
			super.showErrorView(new NoSubmittedVerseException());
		} else {
			super.hideErrorView();
		}
	}
}
