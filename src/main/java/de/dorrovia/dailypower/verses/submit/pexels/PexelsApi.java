/*
 * Retrofit GET endpoints for paged keyword search and curated photos, resolved against
 * PexelsApiClient's base URL.
 */
package de.dorrovia.dailypower.verses.submit.pexels;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface PexelsApi {

    @GET("search")
    Call<PexelsApiResponse> loadImages(@Query("query") String searchQuery, @Query("page") String page);

    @GET("curated")
    Call<PexelsApiResponse> loadCuratedImages(@Query("page") String page);
}
