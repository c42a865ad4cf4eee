/*
 * Declares the admin endpoints as Retrofit calls, each sending the caller's Authorization header
 * value.
 */
package de.dorrovia.dailypower.admin;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AdminApi {

    @GET("info")
    Call<AdminInfo> loadAdminInfo(@Header("Authorization") String authorization);

    /**
     * The dry_run flag is sent as a query parameter.
     */
    @POST("verses/send/all")
    Call<Void> sendVersesToAll(
            @Header("Authorization") String authorization,
            @Query("dry_run") boolean isDryRun
    );

}
