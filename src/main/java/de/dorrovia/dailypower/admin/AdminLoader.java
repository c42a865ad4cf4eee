/*
 * Sends admin requests through the shared AdminApi with the stored API key and reports the info
 * request's start, result or failure to one AdminLoaderListener.
 */
package de.dorrovia.dailypower.admin;

import android.content.Context;

import de.dorrovia.dailypower.network.ServerErrorException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Suppresses nullness warnings, such as for the body passed on, which Retrofit marks nullable.
 */
@SuppressWarnings("ConstantConditions")
public class AdminLoader {

    private static final boolean IS_DRY_RUN = false;

    private final Callback<Void> onEmptyRequestListener = new Callback<Void>() {
        @Override
        @EverythingIsNonNull
        public void onResponse(Call<Void> call, Response<Void> response) {

        }

        @Override
        @EverythingIsNonNull
        public void onFailure(Call<Void> call, Throwable t) {

        }
    };

    /**
     * HTTP error statuses become a ServerErrorException; transport or parsing errors arrive in
     * onFailure as the raw Throwable.
     */
    private final Callback<AdminInfo> onAdminInfoLoadedCallback = new Callback<AdminInfo>() {
        @Override
        public void onResponse(Call<AdminInfo> call, Response<AdminInfo> response) {
            if (response.isSuccessful()) {
                listener.onLoadingAdminInfoSuccessful(response.body());
            } else {
                listener.onLoadingAdminInfoFailed(ServerErrorException.create(response));
            }
        }

        @Override
        @EverythingIsNonNull
        public void onFailure(Call<AdminInfo> call, Throwable t) {
            listener.onLoadingAdminInfoFailed(t);
        }
    };

    private final AdminApi adminApi;
    private final AdminLoaderListener listener;
    private final String apiKey;

    /**
     * The API key is read once here, so a key stored later is only picked up by a new AdminLoader.
     */
    public AdminLoader(Context context, AdminLoaderListener listener) {
        this.adminApi = AdminApiClient.getAdminInfoApi();
        this.listener = listener;
        this.apiKey = Authorization.getApiKey(context);
    }

    public void getAdminInfo() {
        // Start is reported before the request is queued, so the listener can show progress before
        // any result callback runs.
        listener.onStartLoadingAdminInfo();
        adminApi.loadAdminInfo(apiKey).enqueue(onAdminInfoLoadedCallback);
    }

    public void sendVersesToAll() {
        adminApi.sendVersesToAll(apiKey, IS_DRY_RUN).enqueue(onEmptyRequestListener);
    }

}
