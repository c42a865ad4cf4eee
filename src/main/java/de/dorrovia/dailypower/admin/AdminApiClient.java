/*
 * Lazily builds one shared Retrofit instance and one AdminApi proxy, caching both in static fields
 * so later calls reuse them.
 */
package de.dorrovia.dailypower.admin;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class AdminApiClient {

    /**
     * Endpoint paths in AdminApi are relative, so they resolve beneath this base, which ends in a
     * slash as Retrofit requires.
     */
    private static final String BASE_URL = "https://dailypower.example/api/v1/";
    private static Retrofit retrofit;

    private static AdminApi adminInfoApi;

    private static Retrofit getRetrofitInstance() {
        if (retrofit == null) {
            retrofit = createNewRetrofitInstance();
        }

        return retrofit;
    }

    private static Retrofit createNewRetrofitInstance() {
        // A 90-second read timeout lets slow admin responses complete before OkHttp fails the
        // call.
        final OkHttpClient client = new OkHttpClient().newBuilder()
                .readTimeout(90, TimeUnit.SECONDS)
                .build();

        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    static AdminApi getAdminInfoApi() {
        if (adminInfoApi == null) {
            adminInfoApi = getRetrofitInstance().create(AdminApi.class);
        }

        return adminInfoApi;
    }


}
