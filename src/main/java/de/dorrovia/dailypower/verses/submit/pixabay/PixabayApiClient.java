package de.dorrovia.dailypower.verses.submit.pixabay;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class PixabayApiClient {

    /**
     * The trailing slash matters: the API's "." path resolves to this base itself.
     */
    private final static String BASE_URL = "https://pixabay.com/api/";
    private final static String PIXABAY_API_KEY = "YOUR_PIXABAY_API_KEY";

    /**
     * Both fields are created lazily on first use and then reused for the life of the process,
     * until a call asks for the other language.
     */
    private static Retrofit retrofit = null;
    private static PixabayApi pixabayApi = null;
    private static boolean isGermanApi;

    private static Retrofit getRetrofitInstance(boolean isGerman) {
        if (retrofit == null) {
            retrofit = createNewRetrofitInstance(isGerman);
        }
        return retrofit;
    }

    private static OkHttpClient createHttpClientWithInterceptor(boolean isGerman) {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        // Every request gets the API key, the search language of the chosen translation, and
        // horizontal photos only. 12 results per page match the page count of the image chooser.
        Interceptor interceptor = chain -> {
            Request             original = chain.request();
            HttpUrl.Builder     builder = original.url().newBuilder();
            builder.addQueryParameter("key", PIXABAY_API_KEY);
            builder.addQueryParameter("lang", isGerman ? "de" : "en");
            builder.addQueryParameter("image_type", "photo");
            builder.addQueryParameter("orientation", "horizontal");
            builder.addQueryParameter("per_page", "12");
            HttpUrl             url = builder.build();
            Request.Builder     request = original.newBuilder()
                    .url(url);
            return chain.proceed(request.build());
        };
        httpClient.addInterceptor(interceptor);
        // Only the read timeout is raised, to 90 seconds. Other timeouts keep OkHttp defaults.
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

    static PixabayApi getPixabayApi(boolean isGerman) {
        // The isGerman value given on the call that creates the instance is built into its
        // interceptor, so another value creates a new instance.
        if (pixabayApi == null || isGerman != isGermanApi) {
            retrofit = null;
            pixabayApi = getRetrofitInstance(isGerman).create(PixabayApi.class);
            isGermanApi = isGerman;
        }
        return pixabayApi;
    }
}
