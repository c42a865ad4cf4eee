package de.dorrovia.dailypower.verses.submit.pixabay;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Requests go to the client's base URL itself; only the q and page parameters are added.
 */
public interface PixabayApi {

    /**
     * Loads images from Pixabay as JSON format.
     *
     * @param query search term
     * @param page page to load
     * @return JSON file with a list of loaded images
     */
    @GET(".")
    Call<PixabayApiResponse> loadImages(
            @Query("q") String query,
            @Query("page") String page
    );

}
