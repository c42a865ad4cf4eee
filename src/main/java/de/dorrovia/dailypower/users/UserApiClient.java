/*
 * Turns the UserApi interface into a working client on first request and returns that same object
 * afterwards; getUserApi triggers the Retrofit build, which joins the base URL, an OkHttp client
 * and Gson conversion, and both objects stay in static fields for the process.
 */
package de.dorrovia.dailypower.users;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Lazily builds one Retrofit and one UserApi, then shares them across all user clients.
 */
class UserApiClient {

    private static final String BASE_URL = "https://dailypower.example/api/v1/";
    private static Retrofit retrofit;
    private static UserApi userApi;

    private static Retrofit getRetrofitInstance() {
        if (retrofit == null) {
            retrofit = createNewRetrofitInstance();
        }
        return retrofit;
    }

    private static Retrofit createNewRetrofitInstance() {
        // Responses may take up to 90 seconds to arrive before the call fails.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .readTimeout(90, TimeUnit.SECONDS)
                .build();

        // Retrofit needs the trailing "/" so relative endpoint paths resolve under api/v1/.
        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    static UserApi getUserApi() {
        if (userApi == null) {
            userApi = getRetrofitInstance().create(UserApi.class);
        }
        return userApi;
    }
}
