package de.dorrovia.dailypower.fragments.submit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Picasso;

import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.adapters.LoadingAdapter;
import de.dorrovia.dailypower.layout.ToastMessage;
import de.dorrovia.dailypower.layout.ZoomImage;
import de.dorrovia.dailypower.storage.ImageSaver;
import de.dorrovia.dailypower.verses.Verse;
import de.dorrovia.dailypower.verses.submit.ImageLoader;
import de.dorrovia.dailypower.verses.submit.ImageLoaderListener;
import de.dorrovia.dailypower.verses.submit.VerseImage;
import de.dorrovia.dailypower.verses.submit.pexels.PexelsImageLoader;
import de.dorrovia.dailypower.verses.submit.pixabay.PixabayImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for the image choice of a new verse.
 * Displays images from Pixabay or Pexels. Offers the option
 * to search for images and select one for the verse.
 */
public class SubmitVersesImageSelection extends Fragment
        implements
        ImageLoaderListener,
        LoadingAdapter.OnLoadMoreListener,
        LoadingAdapter.OnItemClickListener<VerseImage>
{

    private InputMethodManager keyboard;
    private ImageView ivVerseImage;
    private EditText etSearch;
    private Button btnClearImage;
    private RecyclerView rvImages;
    private String lastSearchQuery, verseImageUri, verseImageOriginalUrl, pickedImageUrl;
    private ArrayList<VerseImage> imageList;
    private VerseImageAdapter verseImageAdapter;
    private StaggeredGridLayoutManager layoutManager;
    private Verse verse;
    private Picasso picasso;
    private ViewPager2.OnPageChangeCallback onProviderChangeCallback;
    private List<ImageLoader> imageLoaders;
    private TextInputLayout tilSearch;
    private ViewPager2 vpImageProvider;
    private String mode;
    private ImageSaver imageSaver;
    private boolean hasSearchProviderChanged = false;
    private ActivityResultLauncher<Intent> cropImage;

    /**
     * Creates a new instance for the fragment and passes a given {@link Verse}
     * and the current mode to the object {@link Bundle}.
     *
     * @param verse verse for which an image is to be set
     * @param mode current mode of the submit fragment
     * @return fragment instance
     */
    static SubmitVersesImageSelection newInstance(Verse verse, String mode) {
        SubmitVersesImageSelection fragment = new SubmitVersesImageSelection();
        Bundle args = new Bundle();
        args.putSerializable("VERSE", verse);
        args.putString("MODE", mode);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Called when the fragment is created.
     * Initializes the fields.
     *
     * @param savedInstanceState current instance state
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeFields();
    }

    /**
     * Initializes the fields of the fragment.
     */
    private void initializeFields() {
        imageList = new ArrayList<>();
        picasso = Picasso.get();
        imageLoaders = new ArrayList<>();
        // The list order defines the pager and tab order: index 0 is Pixabay and index 1 is
        // Pexels.
        imageLoaders.add(new PixabayImageLoader(getContext(), this));
        imageLoaders.add(new PexelsImageLoader(getContext(), this));
        // Registered in onCreate because the Activity Result API requires registration before the
        // fragment is started.
        cropImage =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        result -> {
                            // A cropped image arrives as a file path and takes the source url set
                            // when the download started. Any other result, such as a cancelled
                            // crop, drops that url and keeps the image shown with its source.
                            if (result.getData() != null
                                    && result.getData().hasExtra("CROPPED_IMAGE_TO_UPLOAD")) {
                                String croppedImageUrl =
                                        result.getData().getStringExtra("CROPPED_IMAGE_TO_UPLOAD");
                                displayVerseImage(Uri.fromFile(new File(croppedImageUrl)));
                                verseImageOriginalUrl = pickedImageUrl;
                            } else {
                                pickedImageUrl = null;
                            }
                        });
        captureInputVerse();
        captureInputMode();
        initializeKeyboard();
    }

    /**
     * If exists, the verse will be captured from the arguments
     * and instantiate the { @link Verse} field.
     */
    private void captureInputVerse() {
        verse = getArguments() != null ? (Verse) getArguments().getSerializable("VERSE") : null;
    }

    /**
     * If exists, the mode will be captured from the arguments
     * and instantiate the { @link String} mode field.
     */
    private void captureInputMode() {
        mode = getArguments() != null ? getArguments().getString("MODE") : null;

    }

    /**
     * Initializes the keyboard manager used to hide the keyboard.
     */
    private void initializeKeyboard() {
        keyboard = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Creates the layout for the fragment and a adds a dynamic content.
     *
     * @param inflater inflater to inflate the layout into the view
     * @param container contains all views of the parent
     * @param savedInstanceState current save instance state of the app
     * @return the view of the inflated layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_submit_verses_image, container
                , false);
        setUpLayout(rootView);
        setImage();
        return rootView;
    }

    /**
     * Calls the structured methods to set up the different elements of the page.
     *
     * @param rootView the view to add the listener to
     */
    private void setUpLayout(final View rootView) {
        setUpChangeImageProvider(rootView);
        setUpSearchEditText(rootView);
        setUpVerseImage(rootView);
        setUpClearImageButton(rootView);
        setUpRecyclerView(rootView);
        setUpImageAdapter();
        setUpBackButton(rootView);
        setUpSubmitVerseButton(rootView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The callback touches this view's fields. Unregistering keeps it from firing on a
        // destroyed view when the view is rebuilt.
        vpImageProvider.unregisterOnPageChangeCallback(onProviderChangeCallback);
    }

    /**
     * Set up the tab layout to change between the image search
     * providers Pixabay and Pexels.
     *
     * @param rootView the view to find the tab by id
     */
    private void setUpChangeImageProvider(final View rootView) {
        vpImageProvider = rootView.findViewById(R.id.submit_view_pager_image);
        ImageViewPagerAdapter imageViewPagerAdapter = new ImageViewPagerAdapter(imageLoaders);
        imageViewPagerAdapter.setOnItemClickListener((view, item) -> {
            // Tapping a provider page opens that provider's link outside the app.
            Intent intent = new Intent(Intent.ACTION_VIEW, item.getProviderLink(getContext()));
            startActivity(intent);
        });
        vpImageProvider.setAdapter(imageViewPagerAdapter);
        TabLayout tabLayout = rootView.findViewById(R.id.submit_tab_layout_image);
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(
                tabLayout, vpImageProvider, (tab, position) -> {
        });
        tabLayoutMediator.attach();
        onProviderChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The pager position indexes imageLoaders directly, so pages and loaders must stay
                // in the same order.
                tilSearch.setPlaceholderText(imageLoaders.get(position).getSearchHint(getContext()));
                // The flag stays set until the next search, which then clears the list before
                // loading.
                hasSearchProviderChanged = true;
                if (lastSearchQuery != null) {
                    // Searches with the field's current text, which may differ from the last
                    // submitted query.
                    doImageSearch(getSearchQuery());
                }
            }
        };
        vpImageProvider.registerOnPageChangeCallback(onProviderChangeCallback);
    }

    /**
     * Set up the layout of the search edit text to search for images.
     * Pressing enter triggers the search for the entered query.
     *
     * @param rootView the view to find the element by id
     */
    private void setUpSearchEditText(final View rootView) {
        tilSearch = rootView.findViewById(R.id.til_submit_image_search);
        etSearch = rootView.findViewById(R.id.submit_et_search);
        // The pager starts on the first provider, so its hint shows until another page is
        // selected.
        tilSearch.setPlaceholderText(imageLoaders.get(0).getSearchHint(getContext()));
        etSearch.setOnKeyListener((view, keyCode, event) -> {
            // Only key down triggers a search, so one Enter press makes one request.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                doImageSearch(getSearchQuery());
                return true;
            }
            return false;
        });
    }

    /**
     * Set up the layout of the verse image. Clicking the image
     * zooms it to full size.
     *
     * @param rootView the view to find the element by id
     */
    private void setUpVerseImage(final View rootView) {
        ivVerseImage = rootView.findViewById(R.id.submit_iv_verse_image);
        ivVerseImage.setOnClickListener(view -> {
            ConstraintLayout containerView =
                    rootView.findViewById(R.id.submit_rl_root_image_selection);
            ImageView expandedImageView = rootView.findViewById(R.id.submit_expanded_image);
            new ZoomImage(requireContext(), containerView)
                    .zoomImageToFullSize(ivVerseImage, expandedImageView, verseImageUri);
        });
    }

    /**
     * Sets up the clear image button. Removes the selected image if it is set.
     *
     * @param rootView the view to find the element by id
     */
    private void setUpClearImageButton(final View rootView) {
        btnClearImage = rootView.findViewById(R.id.submit_clear_image);
        btnClearImage.setOnClickListener(view -> removeVerseImage());
    }

    /**
     * Removes the verse image from the verse image view.
     */
    private void removeVerseImage() {
        if (verseImageUri != null) {
            verseImageUri = null;
            ivVerseImage.setImageResource(R.drawable.placeholder_image);
            btnClearImage.setVisibility(View.GONE);
        }
    }

    /**
     * Displays the chosen or cropped verse image.
     *
     * @param imageUri the verse image uri
     */
    private void displayVerseImage(Uri imageUri) {
        // Kept as a string, which is what zooming and getVerseImageUri use.
        verseImageUri = imageUri.toString();
        picasso.load(verseImageUri)
                .error(R.drawable.error_ic_no_connection)
                .placeholder(R.drawable.placeholder_image)
                .into(ivVerseImage);
        btnClearImage.setVisibility(View.VISIBLE);
    }

    /**
     * Set up the layout of the recycler view which displays the
     * searched images.
     *
     * @param rootView the view to find the element by id
     */
    private void setUpRecyclerView(final View rootView) {
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        rvImages = rootView.findViewById(R.id.submit_rv_images);
        rvImages.setLayoutManager(layoutManager);
    }

    /**
     * Creates the view adapter for the images of the recycler view.
     */
    private void setUpImageAdapter() {
        verseImageAdapter = new VerseImageAdapter(rvImages, imageList, getActivity());
        rvImages.setAdapter(verseImageAdapter);
        verseImageAdapter.setOnLoadMoreListener(this);
        verseImageAdapter.setOnItemClickListener(this);
    }

    /**
     * Sets up the back button to go back to the first page.
     *
     * @param rootView the view to find the element by id
     */
    private void setUpBackButton(final View rootView) {
        Button btnBack = rootView.findViewById(R.id.submit_btn_back);
        btnBack.setOnClickListener(v -> {
            hideKeyboard();
            changePage();
        });
    }

    /**
     * Changes the page to the fragment with page number "0".
     */
    private void changePage() {
        Intent intent = new Intent("CHANGE_PAGE");
        // Index 0 is the details page, which sends 1 to get here.
        intent.putExtra("CHANGE_PAGE_NUMBER", CreateVerses.DETAILS_PAGE);
        sendBroadcast(intent);
    }

    /**
     * Sets up the submit button for starting to verify the verse.
     *
     * @param rootView the view to find the element by id
     */
    private void setUpSubmitVerseButton(final View rootView) {
        Button btnSend = rootView.findViewById(R.id.submit_btn_send);
        btnSend.setOnClickListener(v -> {
            hideKeyboard();
            validateVerseToSubmit();
        });
        btnSend.setText(getButtonCaption());
    }

    /**
     * Depending on the mode, returns the caption for the button. The button text can be either
     * send, update or accept.
     */
    private String getButtonCaption() {
        // mode must be non-null. Any mode other than update or accept gets the send caption.
        switch (mode) {
            case "MODE_UPDATE_VERSE":
                return getString(R.string.admin_update_verse);
            case "MODE_ACCEPT_VERSE":
                return getString(R.string.admin_accept_verse);
            default:
                return getString(R.string.submit_send);
        }
    }

    private void setImage() {
        // Only a verse passed in can carry an image, and its stored source url is kept with it.
        if (isVerseSetFromOutside() && verse.getImage() != null) {
            displayVerseImage(Uri.parse(verse.getImage()));
            verseImageOriginalUrl = verse.getImageSource();
        }
    }

    private boolean isVerseSetFromOutside() {
        return verse != null;
    }

    /**
     * Broadcasts a request to validate the verse to submit.
     */
    private void validateVerseToSubmit() {
        // This fragment only asks for validation. The receiver of the broadcast does the checking.
        Intent intent = new Intent("VALIDATE_VERSE_TO_SUBMIT");
        sendBroadcast(intent);
    }

    private void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
    }

    /**
     * Hides the current keyboard after user interaction.
     */
    void hideKeyboard() {
        keyboard.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
    }

    /**
     * If no images have been loaded yet, the given query is placed
     * in the search field and the search is performed.
     *
     * @param searchQuery the current verse reference as query
     */
    void doImageSearchOnFirstOpen(String searchQuery) {
        // Acts only the first time. Once images are loaded, returning to the page keeps the user's
        // results and search text.
        if (imageList.isEmpty()) {
            etSearch.setText(searchQuery);
            doImageSearch(searchQuery);
        }
    }

    /**
     * Calls the images loader with a new search query to
     * find images.
     *
     * @param searchQuery the query to use for search images
     */
    private void doImageSearch(String searchQuery) {
        hideKeyboard();
        searchQuery = prepareSearchQuery(searchQuery);

        // A changed query starts over. The list is cleared before the page number is computed, so
        // the search restarts at page 1.
        if (lastSearchQuery != null && !lastSearchQuery.equals(searchQuery)) {
            clearImages();
        }
        // After a provider switch the old provider's images are dropped, even when the query is
        // unchanged.
        if (hasSearchProviderChanged) {
            clearImages();
            hasSearchProviderChanged = false;
        }
        // A scroll to the end has already added the loading footer, which is no image.
        verseImageAdapter.removeLoadingItemIfPresent();
        // Assumes pages of 12 images: 0 loaded gives page 1, 12 gives page 2, and 24 gives page 3.
        // A partial page rounds up, so 13 loaded gives page 3.
        int pageNumber = (int) Math.ceil(imageList.size() / 12.0) + 1;
        imageLoaders.get(vpImageProvider.getCurrentItem()).loadImages(searchQuery, pageNumber);
        // Remembered after the request, so a provider switch re-runs a search only once one has
        // been made.
        lastSearchQuery = searchQuery;
    }

    /**
     * Resets the fragment, deletes the verse image and empties the
     * verse image search field.
     */
    void clearFragmentForNewVerse() {
        clearImages();
        removeVerseImage();
        resetImageSearchText();
    }

    /**
     * Deletes the image from the images list and notifies the updated
     * list to display these images.
     */
    private void clearImages() {
        imageList.clear();
        verseImageAdapter.notifyDataSetChanged();
        // Uses one column while the list is empty or loading. The next result sets two columns
        // again.
        layoutManager.setSpanCount(1);
    }

    /**
     * Resets the search image text for a new search.
     */
    private void resetImageSearchText() {
        etSearch.setText("");
    }

    /**
     * Returns the search query text from the input field.
     *
     * @return the search query
     */
    private String getSearchQuery() {
        return etSearch.getText().toString();
    }

    /**
     * Prepare the search query for the right format.
     *
     * @param searchQuery the search query to prepare
     * @return a well formatted search query
     */
    private String prepareSearchQuery(String searchQuery) {
        // Spaces become '+' and letters are lowered, so "Psalm 23" becomes "psalm+23". Queries
        // that differ only in this way count as equal in doImageSearch.
        return searchQuery.replace(" ", "+").toLowerCase();
    }

    /**
     * After request, the loading indicator is displayed as the list item.
     */
    @Override
    public void onStartLoadingImages() {
        verseImageAdapter.setIsLoading();
    }

    /**
     * After the request has been successfully sent, the
     * loading indicator is removed again. The span size of the layout manager
     * is set to the span image layout. Validates the given list. If it not empty,
     * add the found images to the image array list and update the view.
     *
     * @param verseImages the found images
     */
    @Override
    public void onLoadingImagesSuccessful(List<VerseImage> verseImages) {
        verseImageAdapter.removeLoadingItemIfPresent();
        // Two columns are restored for every result, including an empty one.
        layoutManager.setSpanCount(2);

        // A null or empty page counts as the end of the results, not as an error.
        if (!isValidResponse(verseImages)) {
            showNoMoreImagesMessage();
            return;
        }

        displayImages(verseImages);
    }

    private boolean isValidResponse(List<VerseImage> verseImages) {
        return verseImages != null && !verseImages.isEmpty();
    }

    /**
     * Displays the recycler view with the search images.
     *
     * @param verseImages the verse images to display
     */
    private void displayImages(List<VerseImage> verseImages) {
        // Results are appended, so each further page extends the list and raises the next page
        // number.
        imageList.addAll(verseImages);
        verseImageAdapter.notifyDataSetChanged();
        verseImageAdapter.loadingSuccessful();
    }

    /**
     * Displays that no more images were found as a toast message.
     */
    private void showNoMoreImagesMessage() {
        showToastMessage(getString(R.string.submit_no_more_results));
        verseImageAdapter.loadingFailed();
    }

    /**
     * If the loading failed, the adapter is informed and a
     * corresponding error message is displayed.
     */
    @Override
    public void onLoadingImagesFailed(Throwable t) {
        verseImageAdapter.loadingFailed();
        showToastMessage(getString(R.string.submit_loading_images_failed));
    }

    /**
     * Displays a toast message.
     *
     * @param message to display
     */
    private void showToastMessage(String message) {
        new ToastMessage(getContext()).show(message);
    }

    /**
     * Loads the next images for the current search query.
     */
    @Override
    public void onLoadMore() {
        // Uses the field's current text. If that text was edited without pressing Enter, the list
        // is cleared and the new query starts at page 1.
        doImageSearch(getSearchQuery());
    }

    /**
     * Downloads the selected image so that it can be cropped.
     *
     * @param view the current view
     * @param verseImage the selected verse images
     */
    @Override
    public void onItemClick(View view, VerseImage verseImage) {
        downloadImage(verseImage.getUrl());
    }

    /**
     * Downloads the image from the passed url into a predetermined
     * area of the storage.
     *
     * @param url the url of the image
     */
    private void downloadImage(String url) {
        // Set before the download, so the crop result can keep or clear it.
        pickedImageUrl = url;
        // startCropImage is passed as the callback that receives the saved file.
        imageSaver = new ImageSaver(getActivity(), this::startCropImage)
                .save(url);
    }

    /**
     * Opens the intent to crop the image.
     *
     * @param file the file to use as image for cropping
     */
    private void startCropImage(File file) {
        Intent cropIntent = new Intent(requireContext(), CropImageActivity.class);
        // The image goes over as a file Uri under IMAGE_TO_CROP. The result is read back under
        // CROPPED_IMAGE_TO_UPLOAD.
        cropIntent.putExtra("IMAGE_TO_CROP", Uri.fromFile(file));
        cropImage.launch(cropIntent);
    }

    /**
     * null when no image is selected or after it was removed.
     */
    public String getVerseImageUri() {
        return verseImageUri;
    }

    /**
     * The source url of the shown image; a cancelled crop leaves it as it was.
     */
    public String getVerseImageOriginalUrl() {
        return verseImageOriginalUrl;
    }
}
