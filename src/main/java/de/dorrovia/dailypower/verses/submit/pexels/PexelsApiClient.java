/*
 * Builds the Retrofit client for the Pexels API and keeps one PexelsApi per process, built for the
 * last requested language. getPexelsApi is the only entry point: it resets and rebuilds the cached
 * Retrofit when the language differs. The OkHttp interceptor then adds fixed query parameters, the
 * locale and the authorization header to every request.
 */
package de.dorrovia.dailypower.verses.submit.pexels;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class PexelsApiClient {

    private final static String BASE_URL = "https://api.pexels.com/v1/";
    private final static String PEXELS_API_KEY = "YOUR_PEXELS_API_KEY";

    /**
     * Both fields are created lazily on first use and then reused for the life of the process,
     * until a call asks for the other language.
     */
    private static Retrofit retrofit = null;
    private static PexelsApi pexelsApi = null;
    /**
     * Records the language of the cached pexelsApi; its initial false does not matter, because a
     * null pexelsApi forces creation anyway.
     */
    private static boolean isGermanApi;

    private static Retrofit getRetrofitInstance(boolean isGerman) {
        if (retrofit == null) {
            retrofit = createNewRetrofitInstance(isGerman);
        }
        return retrofit;
    }

    private static OkHttpClient createHttpClientWithInterceptor(boolean isGerman) {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        // Rewrites every request, so search?query=sea&page=2 is sent as
        // search?query=sea&page=2&orientation=landscape&per_page=12&locale=en-US for English, with
        // the key in the Authorization header.
        Interceptor interceptor = chain -> {
            Request             original = chain.request();
            HttpUrl.Builder     builder = original.url().newBuilder();
            builder.addQueryParameter("orientation", "landscape");
            builder.addQueryParameter("per_page", "12");
            builder.addQueryParameter("locale", isGerman ? "de-DE" : "en-US");
            HttpUrl             url = builder.build();
            Request.Builder     request = original.newBuilder()
                    .url(url)
                    .addHeader("Authorization", PEXELS_API_KEY);
            return chain.proceed(request.build());
        };
        httpClient.addInterceptor(interceptor);
        httpClient.readTimeout(90, TimeUnit.SECONDS);
        return httpClient.build();
    }

    private static Retrofit createNewRetrofitInstance(boolean isGerman) {
        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(createHttpClientWithInterceptor(isGerman))
                .build();
    }

    static PexelsApi getPexelsApi(boolean isGerman) {
        // The isGerman value given on the call that creates the instance is built into its
        // interceptor, so another value creates a new instance.
        if (pexelsApi == null || isGerman != isGermanApi) {
            // Clearing retrofit first is needed, since getRetrofitInstance would otherwise return
            // the old instance whose interceptor still holds the previous locale.
            retrofit = null;
            pexelsApi = getRetrofitInstance(isGerman).create(PexelsApi.class);
            isGermanApi = isGerman;
        }
        return pexelsApi;
    }
}
