/*
 * Declares the Retrofit HTTP endpoints for user records and admin status. Each method returns a
 * Call that callers enqueue.
 */
package de.dorrovia.dailypower.users;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface UserApi {

    @GET("users/{userId}")
    Call<User> getUser(@Header("Authorization") String apiKey, @Path(value = "userId") String userId);

    @POST("users")
    Call<User> createUser(@Body User user);

    /**
     * The path userId may differ from the body's username, which lets a rename address the old
     * record.
     */
    @PUT("users/{userId}")
    Call<User> updateUser(@Path(value = "userId") String userId, @Body User user);

    /**
     * The key travels in the Authorization header, while removeAdmin sends no header of its own.
     */
    @POST("users/{userId}/admin")
    Call<ApiKeyResponse> becomeAdmin(@Path(value = "userId") String userId, @Header("Authorization") String apiKey);

    @DELETE("users/{userId}/admin")
    Call<ApiKeyResponse> removeAdmin(@Path(value = "userId") String userId);

}
