/*
 * Declares the HTTP calls to the verse server as Retrofit methods, and VerseApiClient turns it
 * into a working client. Calls marked with an Authorization header get the jwt string passed in
 * exactly as given. The update and accept calls use multipart POSTs to the admin path and send a
 * "_method" part supplied by the caller.
 */
package de.dorrovia.dailypower.verses;

import de.dorrovia.dailypower.verses.duplicates.DuplicatedVerses;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Interface for API requests to the verse server
 */
public interface VerseApi {

    @GET("verses")
    Call<List<Verse>> loadRecentVerses(@Query("before") String before, @Query("lang") String lang);

    /**
     * Same path as the recent-verses call, but sent without query parameters and with the
     * Authorization header.
     */
    @GET("verses")
    Call<List<Verse>> loadAllVerses(@Header("Authorization") String jwt);

    @GET("verses/{date}")
    Call<List<Verse>> loadVerseByDate(@Path("date") String date);

    @GET("verses/duplicates")
    Call<DuplicatedVerses> findDuplicatedVerses(@Header("Authorization") String jwt, @Query("reference") String reference);

    @GET("verses/submitted")
    Call<List<Verse>> loadSubmittedVerses(@Header("Authorization") String jwt);

    /**
     * The image goes as a file part, and the verse details as a second part named "verseDetails".
     * The admin flag is sent as a query parameter.
     */
    @Multipart
    @POST("verses")
    Call<Verse> submitVerse(@Header("Authorization") String jwt, @Part MultipartBody.Part image, @Part("verseDetails") RequestBody verse, @Query("admin") boolean submitAsAdmin);

    @Multipart
    @POST("verses/{date}/admin")
    Call<Verse> updateVerse(@Header("Authorization") String jwt, @Path("date") String date, @Part MultipartBody.Part image, @Part("verseDetails") RequestBody verse, @Part("_method") RequestBody put);

    @Multipart
    @POST("verses/{date}/admin")
    Call<Void> acceptVerse(@Header("Authorization") String jwt, @Path("date") String date, @Part MultipartBody.Part image, @Part("verseDetails") RequestBody verse, @Part("_method") RequestBody put, @Query("accept") boolean accept, @Query("message") String signature);

    @DELETE("verses/{date}/admin")
    Call<Void> declineVerse(@Header("Authorization") String jwt, @Path("date") String date, @Query("decline") boolean decline, @Query("message") String signature);

}
