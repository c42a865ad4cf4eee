/*
 * Requests the latest app version from the server asynchronously and passes it to a
 * VersionRequestListener. Only successful responses reach the listener; error statuses and network
 * failures end without any callback.
 */
package de.dorrovia.dailypower.versions;

import androidx.annotation.NonNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Communicate with the server to manage versions.
 */
public class VersionClient {

    private final VersionRequestListener versionRequestListener;
    private final VersionApi versionApi;

    public VersionClient(@NonNull VersionRequestListener versionRequestListener) {
        this.versionRequestListener = versionRequestListener;
        this.versionApi = VersionApiClient.getVersionApi();
    }

    /**
     * Requests the latest app version from the server.
     */
    public void getLatestAppVersion() {
        // Each call enqueues a fresh request. The callback field below is initialized before the
        // constructor body runs, so it is ready by the time this method is called.
        versionApi.getAppVersion().enqueue(onVersionRequestCallback);
    }

    /**
     * Listener for the response of the version request.
     */
    private final Callback<Version> onVersionRequestCallback = new Callback<Version>() {
        @Override
        public void onResponse(@NonNull Call<Version> call, @NonNull Response<Version> response) {
            if (response.isSuccessful()) {
                versionRequestListener.onVersionRequestSuccessful(response.body());
            }
        }

        @EverythingIsNonNull
        @Override
        public void onFailure(Call<Version> call, Throwable t) {
        }
    };

}
