/*
 * Fetches Pixabay search results for a query and page and hands them to an ImageLoaderListener as
 * VerseImage objects. It also supplies the provider's search hint, description, link and logo for
 * the submit screen. The constructor picks a PixabayApi based on the German-language preference.
 * loadImages reports the start and enqueues the call asynchronously, and the shared callback field
 * turns the response into either a success or a failure notification for the same listener.
 */
package de.dorrovia.dailypower.verses.submit.pixabay;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.network.ServerErrorException;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;
import de.dorrovia.dailypower.verses.submit.ImageLoader;
import de.dorrovia.dailypower.verses.submit.ImageLoaderListener;
import de.dorrovia.dailypower.verses.submit.VerseImage;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class PixabayImageLoader implements ImageLoader {

    private final PixabayApi pixabayApi;
    private final ImageLoaderListener listener;

    /**
     * Loads images from Pixabay.
     *
     * @param context  to create the Pixabay language requests
     * @param listener listener to get notified when loading images is done
     */
    public PixabayImageLoader(@NonNull Context context, @NonNull ImageLoaderListener listener) {
        // The language preference is read once here, so a later change to it does not affect this
        // loader's API instance.
        this.pixabayApi = PixabayApiClient.getPixabayApi(
                new SharedPreferencesManager(context).isTranslationGermanLanguage());
        this.listener = listener;
    }

    @Override
    public void loadImages(@NonNull String query, int page) {
        listener.onStartLoadingImages();
        // The page number is sent as its decimal string, so page 2 becomes the query value "2".
        pixabayApi.loadImages(query, Integer.toString(page))
                .enqueue(onImagesLoadedCallback);
    }

    @Override
    public String getSearchHint(@NonNull Context context) {
        return context.getString(R.string.submit_search_pixabay);
    }

    @Override
    public String getProviderDescription(@NonNull Context context) {
        return context.getString(R.string.submit_pixabay_image);
    }

    @Override
    public Uri getProviderLink(@NonNull Context context) {
        return Uri.parse(context.getString(R.string.submit_pixabay_link));
    }

    @Override
    public int getProviderLogo() {
        return R.drawable.pixabay;
    }

    /**
     * Field initializers run before the constructor body, so this callback exists before
     * loadImages can use it even though it is declared below.
     */
    private final Callback<PixabayApiResponse> onImagesLoadedCallback = new Callback<PixabayApiResponse>() {
        @Override
        public void onResponse(@NonNull Call<PixabayApiResponse> call, @NonNull Response<PixabayApiResponse> response) {
            // A 2xx response is expected to carry a body. Each hit becomes one VerseImage built
            // from its id, preview URL and web-format URL, in the order Pixabay returned them.
            if (response.isSuccessful()) {
                ArrayList<VerseImage> images = new ArrayList<>();
                for (PixabayImage image : response.body().getPixabayImages()) {
                    images.add(
                            new VerseImage(image.getId(), image.getPreviewURL(), image.getWebformatURL()));
                }
                listener.onLoadingImagesSuccessful(images);

            } else {
                // Non-2xx statuses are wrapped by ServerErrorException.create. Network and
                // conversion failures arrive in onFailure with the original throwable instead.
                listener.onLoadingImagesFailed(ServerErrorException.create(response));
            }
        }

        @EverythingIsNonNull
        @Override
        public void onFailure(Call<PixabayApiResponse> call, Throwable t) {
            listener.onLoadingImagesFailed(t);
        }
    };

}
