package de.dorrovia.dailypower.versions;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The path is resolved against the version client's base URL.
 */
public interface VersionApi {

    /**
     * Gets the latest application version.
     *
     * @return json file with the latest version
     */
    @GET("versions/app")
    Call<Version> getAppVersion();

}
