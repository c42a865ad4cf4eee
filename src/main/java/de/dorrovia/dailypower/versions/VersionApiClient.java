package de.dorrovia.dailypower.versions;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Lazily builds one Retrofit and one VersionApi, then shares them across all version clients.
 */
class VersionApiClient {

    private static final String BASE_URL = "https://dailypower.example/api/v1/";
    private static Retrofit retrofit;
    private static VersionApi versionApi;

    private static Retrofit getRetrofitInstance() {
        if (retrofit == null) {
            retrofit = createNewRetrofitInstance();
        }
        return retrofit;
    }

    private static Retrofit createNewRetrofitInstance() {
        // Raises the read timeout to 90 seconds from OkHttp's default of 10 seconds.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .readTimeout(90, TimeUnit.SECONDS)
                .build();

        // The base URL must end in "/" for Retrofit, so "versions/app" resolves under api/v1/.
        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    static VersionApi getVersionApi() {
        if (versionApi == null) {
            versionApi = getRetrofitInstance().create(VersionApi.class);
        }
        return versionApi;
    }
}
