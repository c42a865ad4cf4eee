/*
 * Lazily builds and caches one Retrofit instance, over an OkHttp client with a 90-second read
 * timeout and a Gson converter, and one TranslationsApi proxy created from it, so every loader
 * shares them.
 */
package de.dorrovia.dailypower.fragments.settings;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class TranslationsApiClient {

    private static final String BASE_URL = "https://dailypower.example/api/v1/";
    private static Retrofit retrofit = null;
    private static TranslationsApi translationsApi = null;

    private static Retrofit getRetrofitInstance() {
        if (retrofit == null) {
            retrofit = createNewRetrofitInstance();
        }
        return retrofit;
    }

    private static Retrofit createNewRetrofitInstance() {
        // Only the read timeout is changed from the OkHttp defaults.
        OkHttpClient client = new OkHttpClient()
            .newBuilder()
            .readTimeout(90, TimeUnit.SECONDS)
            .build();
        return new Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build();
    }

    static TranslationsApi getTranslationsApi() {
        if (translationsApi == null) {
            // The proxy is cached as well, so create runs only on the first call.
            translationsApi = getRetrofitInstance().create(TranslationsApi.class);
        }
        return translationsApi;
    }
}
