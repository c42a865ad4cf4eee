/*
 * Builds the Retrofit client for the verse API lazily. The Retrofit instance and the VerseApi
 * proxy are each created on first use and then reused from static fields for every later call.
 */
package de.dorrovia.dailypower.verses;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class VerseApiClient {

    private static final String BASE_URL = "https://dailypower.example/api/v1/";
    private static Retrofit retrofit;
    private static VerseApi verseApi;

    private static Retrofit getRetrofitInstance() {
        if (retrofit == null) {
            retrofit = createNewRetrofitInstance();
        }
        return retrofit;
    }

    private static Retrofit createNewRetrofitInstance() {
        // Only the read timeout is raised to 90 seconds. The other OkHttp timeouts keep their
        // defaults.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .readTimeout(90, TimeUnit.SECONDS)
                .build();

        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static VerseApi getVerseApi() {
        if (verseApi == null) {
            verseApi = getRetrofitInstance().create(VerseApi.class);
        }
        return verseApi;
    }
}
