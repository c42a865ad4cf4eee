/*
 * Supplies chooser images from Pexels. loadImages requests one page of search results and reports
 * through the ImageLoaderListener, while the remaining methods give the chooser's hint, footer
 * text, link and logo from resources. The language is read from shared preferences once at
 * construction, and it decides both the default query and which shared PexelsApi instance is
 * taken.
 */
package de.dorrovia.dailypower.verses.submit.pexels;

import android.content.Context;
import android.net.Uri;

import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.network.ServerErrorException;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;
import de.dorrovia.dailypower.verses.submit.ImageLoader;
import de.dorrovia.dailypower.verses.submit.ImageLoaderListener;
import de.dorrovia.dailypower.verses.submit.VerseImage;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class PexelsImageLoader implements ImageLoader {

    private static final String DEFAULT_ENGLISH_SEARCH_QUERY = "landscape";
    private static final String DEFAULT_GERMAN_SEARCH_QUERY = "landschaft";

    private final PexelsApi pexelsApi;
    private final ImageLoaderListener listener;
    private final boolean isGerman;

    public PexelsImageLoader(Context context, ImageLoaderListener imageLoaderListener) {
        SharedPreferencesManager prefsManager = new SharedPreferencesManager(context);
        this.isGerman = prefsManager.isTranslationGermanLanguage();
        // A loader keeps the PexelsApi it got here, so a later loader of the other language
        // rebuilds the shared client without changing this one's locale.
        this.pexelsApi = PexelsApiClient.getPexelsApi(isGerman);
        this.listener = imageLoaderListener;
    }

    @Override
    public void loadImages(String searchQuery, int page) {
        listener.onStartLoadingImages();

        String query = searchQuery;
        // searchQuery must not be null; an empty one is replaced by landschaft for German or
        // landscape otherwise.
        if (searchQuery.isEmpty()) {
            query = isGerman ? DEFAULT_GERMAN_SEARCH_QUERY : DEFAULT_ENGLISH_SEARCH_QUERY;
        }

        // The page number is sent as its decimal text, for example page 3 as "3"; per_page and
        // locale are added by PexelsApiClient's interceptor.
        this.pexelsApi.loadImages(query, Integer.toString(page)).enqueue(onImagesLoadedCallback);
    }

    @Override
    public String getSearchHint(Context context) {
        return context.getString(R.string.submit_search_pexels);
    }

    @Override
    public String getProviderDescription(Context context) {
        return context.getString(R.string.submit_pexels_image);
    }

    @Override
    public Uri getProviderLink(Context context) {
        return Uri.parse(context.getString(R.string.submit_pexels_link));
    }

    @Override
    public int getProviderLogo() {
        return R.mipmap.pexels;
    }

    private final Callback<PexelsApiResponse> onImagesLoadedCallback = new Callback<PexelsApiResponse>() {
        @Override
        public void onResponse(Call<PexelsApiResponse> call,
                               Response<PexelsApiResponse> response) {

            if(response.isSuccessful()) {
                List<VerseImage> verseImages = new ArrayList<>();
                // Each photo becomes a VerseImage of its id, small source and large source, kept
                // in the response order.
                for (PexelsImage pexelsImage : response.body().getImages()) {
                    verseImages.add(new VerseImage(pexelsImage.getId(),
                            pexelsImage.getSource().getSmall(),
                            pexelsImage.getSource().getLarge()));
                }
                listener.onLoadingImagesSuccessful(verseImages);
            } else {
                // A reply outside 2xx becomes a ServerErrorException, while transport errors reach
                // onFailure.
                listener.onLoadingImagesFailed(ServerErrorException.create(response));
            }
        }

        @Override
        @EverythingIsNonNull
        public void onFailure(Call<PexelsApiResponse> call, Throwable throwable) {
            listener.onLoadingImagesFailed(throwable);
        }
    };
}
