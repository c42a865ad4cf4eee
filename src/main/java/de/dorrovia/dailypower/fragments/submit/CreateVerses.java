package de.dorrovia.dailypower.fragments.submit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.verses.Verse;

/**
 * Base fragment for creating a verse. It hosts the details page and the image selection page in a
 * pager and reacts to their broadcasts: "CHANGE_PAGE" switches the page and
 * "VALIDATE_VERSE_TO_SUBMIT" builds the verse from both pages and hands it to
 * {@link #startToSubmitVerse(Verse)}. Subclasses decide what is done with the verse.
 */
public abstract class CreateVerses extends Fragment {

    static final int DETAILS_PAGE = 0;
    static final int IMAGE_SELECTION_PAGE = 1;

    private Verse verse;
    private String mode;
    private ViewPager2 viewPager;
    private ViewPager2.OnPageChangeCallback onPageChangeCallback;
    private OnBackPressedCallback backToDetailsCallback;

    /**
     * @return the title shown in the app bar while the fragment is visible
     */
    abstract String getFragmentTitle();

    /**
     * Reads the verse to show from the fragment arguments.
     *
     * @param arguments the fragment arguments, may be null
     * @return the verse both pages are filled with, or null to start from the stored draft
     */
    abstract Verse captureVerseFromArguments(Bundle arguments);

    /**
     * @return the mode both pages compare against, e.g. "MODE_SUBMIT_VERSE"
     */
    abstract String getVerseCreationMode();

    /**
     * Called with a validated verse built from both pages, including the selected image.
     *
     * @param verse the verse to send
     */
    abstract void startToSubmitVerse(Verse verse);

    /**
     * Called when the fragment is created.
     * Captures the verse and the mode before the pages are built in onCreateView.
     *
     * @param savedInstanceState current instance state
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        verse = captureVerseFromArguments(getArguments());
        mode = getVerseCreationMode();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_create_verses, container, false);
        setUpViewPager(rootView);
        return rootView;
    }

    /**
     * Sets up the pager with the details and the image selection page. Swiping is disabled, so the
     * image page is only reached through "CHANGE_PAGE", which checks the details first. Both pages
     * are kept alive, so they can always be found by their pager tags.
     *
     * @param rootView the view to find the pager by id
     */
    private void setUpViewPager(View rootView) {
        viewPager = rootView.findViewById(R.id.create_verses_view_pager);
        viewPager.setAdapter(new SubmitVersesPagerAdapter(this, verse, mode));
        viewPager.setUserInputEnabled(false);
        viewPager.setOffscreenPageLimit(1);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpBackToDetails();
    }

    /**
     * While the image selection page is shown, back returns to the details page instead of
     * leaving the fragment.
     */
    private void setUpBackToDetails() {
        backToDetailsCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                showPage(DETAILS_PAGE);
            }
        };
        requireActivity().getOnBackPressedDispatcher()
                .addCallback(getViewLifecycleOwner(), backToDetailsCallback);

        onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                backToDetailsCallback.setEnabled(position != DETAILS_PAGE);
            }
        };
        viewPager.registerOnPageChangeCallback(onPageChangeCallback);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewPager.unregisterOnPageChangeCallback(onPageChangeCallback);
        // Callbacks that arrive after the view is gone, e.g. a finished upload, must not change
        // the page of a destroyed pager.
        viewPager = null;
    }

    /**
     * Sets the title and registers the receivers. Only the visible fragment reacts to the
     * broadcasts of the pages.
     */
    @Override
    public void onResume() {
        super.onResume();
        requireActivity().setTitle(getFragmentTitle());

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(requireContext());
        broadcastManager.registerReceiver(changePageReceiver, new IntentFilter("CHANGE_PAGE"));
        broadcastManager.registerReceiver(validateVerseReceiver,
                new IntentFilter("VALIDATE_VERSE_TO_SUBMIT"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(requireContext());
        broadcastManager.unregisterReceiver(changePageReceiver);
        broadcastManager.unregisterReceiver(validateVerseReceiver);
    }

    private final BroadcastReceiver changePageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            changePage(intent.getIntExtra("CHANGE_PAGE_NUMBER", DETAILS_PAGE));
        }
    };

    private final BroadcastReceiver validateVerseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            validateVerseToSubmit();
        }
    };

    /**
     * Changes to the given page. The image selection page is only shown if the details are valid,
     * and its first opening searches images for the entered reference.
     *
     * @param page the page number to show
     */
    private void changePage(int page) {
        if (page != IMAGE_SELECTION_PAGE) {
            showPage(page);
            return;
        }

        SubmitVersesDetails details = getVerseDetailsPage();
        if (details == null || !details.checkInput()) {
            return;
        }

        String reference = details.createVerseToSubmit().getReference();
        showPage(IMAGE_SELECTION_PAGE);

        SubmitVersesImageSelection imageSelection = getImageSelectionPage();
        if (imageSelection != null) {
            imageSelection.doImageSearchOnFirstOpen(reference);
        }
    }

    /**
     * Validates the details again, adds the selected image and its source url and hands the verse
     * to the subclass. Invalid details bring the details page back to show the error.
     */
    private void validateVerseToSubmit() {
        SubmitVersesDetails details = getVerseDetailsPage();
        SubmitVersesImageSelection imageSelection = getImageSelectionPage();
        if (details == null || imageSelection == null) {
            return;
        }

        if (!details.checkInput()) {
            showPage(DETAILS_PAGE);
            return;
        }

        Verse verseToSubmit = details.createVerseToSubmit();
        String imageUri = imageSelection.getVerseImageUri();
        verseToSubmit.setImage(imageUri);
        // The source url is only meaningful for a selected image. After removing an image the
        // page still holds the url of the removed one.
        if (imageUri != null) {
            verseToSubmit.setImageSource(imageSelection.getVerseImageOriginalUrl());
        }

        startToSubmitVerse(verseToSubmit);
    }

    /**
     * Shows the page with the given position.
     *
     * @param position 0 for the details page, 1 for the image selection page
     */
    void showPage(int position) {
        if (viewPager != null) {
            viewPager.setCurrentItem(position);
        }
    }

    /**
     * @return the details page, or null if it does not exist at the moment
     */
    SubmitVersesDetails getVerseDetailsPage() {
        return (SubmitVersesDetails) findPage(DETAILS_PAGE);
    }

    /**
     * @return the image selection page, or null if it does not exist at the moment
     */
    SubmitVersesImageSelection getImageSelectionPage() {
        return (SubmitVersesImageSelection) findPage(IMAGE_SELECTION_PAGE);
    }

    /**
     * ViewPager2 adds its pages to the child fragment manager with the tag "f" followed by the
     * item id, which is the position for this adapter.
     */
    private Fragment findPage(int position) {
        if (!isAdded()) {
            return null;
        }
        return getChildFragmentManager().findFragmentByTag("f" + position);
    }
}
