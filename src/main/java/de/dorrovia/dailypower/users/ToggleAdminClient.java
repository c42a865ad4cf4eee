/*
 * Sends requests that grant or revoke admin status for the username stored in shared preferences,
 * and reports each step to one listener. Each public method first signals the start, then enqueues
 * an asynchronous call. One shared callback reports the outcome as success with the response body,
 * or as failure. Non-successful HTTP responses are wrapped with ServerErrorException.create, while
 * network errors are passed on unchanged.
 */
package de.dorrovia.dailypower.users;

import android.content.Context;

import de.dorrovia.dailypower.network.ServerErrorException;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class ToggleAdminClient {

    private final ToggleAdminRequestListener toggleAdminRequestListener;
    private final UserApi userApi = UserApiClient.getUserApi();

    /**
     * Both requests share this callback, so the listener cannot tell from it which operation
     * finished.
     */
    private final Callback<ApiKeyResponse> onToggleAdminRequestCallback = new Callback<ApiKeyResponse>() {
        @Override
        public void onResponse(Call<ApiKeyResponse> call, Response<ApiKeyResponse> response) {
            if (response.isSuccessful()) {
                toggleAdminRequestListener.onToggleAdminRequestSuccessful(response.body());
            } else {
                ServerErrorException e = ServerErrorException.create(response);
                toggleAdminRequestListener.onToggleAdminRequestFailed(e);
            }
        }

        @Override
        @EverythingIsNonNull
        public void onFailure(Call<ApiKeyResponse> call, Throwable t) {
            toggleAdminRequestListener.onToggleAdminRequestFailed(t);
        }
    };

    public ToggleAdminClient(ToggleAdminRequestListener toggleAdminRequestListener) {
        this.toggleAdminRequestListener = toggleAdminRequestListener;
    }

    /**
     * The given apiKey goes into the Authorization header, while the path uses the stored username
     * rather than a parameter.
     */
    public void becomeAdmin(Context context, String apiKey) {
        toggleAdminRequestListener.onStartToggleAdminRequest();

        SharedPreferencesManager spManager = new SharedPreferencesManager(context);
        String username = spManager.getUsername();

        userApi.becomeAdmin(username, apiKey).enqueue(onToggleAdminRequestCallback);
    }

    public void removeAdmin(Context context) {
        toggleAdminRequestListener.onStartToggleAdminRequest();

        SharedPreferencesManager spManager = new SharedPreferencesManager(context);
        String username = spManager.getUsername();

        userApi.removeAdmin(username).enqueue(onToggleAdminRequestCallback);
    }
}
