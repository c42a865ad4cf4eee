/*
 * Fetches the server's translation list for a listener. getAvailableTranslations reports the start
 * synchronously and then enqueues the request, and the callback later reports exactly one outcome.
 */
package de.dorrovia.dailypower.fragments.settings;

import de.dorrovia.dailypower.network.ServerErrorException;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class TranslationsLoader {

    private final TranslationsLoaderListener listener;
    private final TranslationsApi translationsApi;

    TranslationsLoader(TranslationsLoaderListener listener) {
        this.listener = listener;
        this.translationsApi = TranslationsApiClient.getTranslationsApi();
    }

    void getAvailableTranslations() {
        listener.onStartLoadingTranslations();
        translationsApi.loadAvailableTranslations().enqueue(onTranslationsLoadedCallback);
    }

    private final Callback<List<Translation>> onTranslationsLoadedCallback = new Callback<List<Translation>>() {
        @Override
        public void onResponse(Call<List<Translation>> call, Response<List<Translation>> response) {
            // Any non-2xx status becomes a ServerErrorException built from the response. A
            // successful body is passed on without checks.
            if (response.isSuccessful()) {
                listener.onLoadingTranslationsSuccessful(response.body());
            } else {
                listener.onLoadingTranslationsFailed(ServerErrorException.create(response));
            }
        }

        @Override
        public void onFailure(Call<List<Translation>> call, Throwable t) {
            // Transport errors and bodies that cannot be converted arrive here with Retrofit's
            // throwable.
            listener.onLoadingTranslationsFailed(t);
        }
    };
}
