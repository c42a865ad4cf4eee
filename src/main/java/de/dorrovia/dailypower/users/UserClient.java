/*
 * Creates, updates and fetches the user record on the server and reports each request to one
 * UserRequestListener. Registration and the context-based update first fetch a Firebase token
 * asynchronously, then build a User from local state and that token. The start callback fires only
 * once the token arrives. All requests share one callback. On success it passes on the response
 * body. It reports a ServerErrorException for non-successful HTTP responses and the raw Throwable
 * for network failures.
 */
package de.dorrovia.dailypower.users;

import android.content.Context;

import de.dorrovia.dailypower.admin.Authorization;
import de.dorrovia.dailypower.fcm.FirebaseToken;
import de.dorrovia.dailypower.network.ServerErrorException;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class UserClient {

    private final UserRequestListener userRequestListener;
    private final UserApi userApi = UserApiClient.getUserApi();

    private final Callback<User> onUserRequestCallback = new Callback<User>() {
        @Override
        public void onResponse(Call<User> call, Response<User> response) {
            if (response.isSuccessful()) {
                onSuccessfulResponse(response);
            } else {
                onFailedResponse(ServerErrorException.create(response));
            }
        }

        @Override
        @EverythingIsNonNull
        public void onFailure(Call<User> call, Throwable t) {
            onFailedResponse(t);
        }
    };

    public UserClient(UserRequestListener userRequestListener) {
        this.userRequestListener = userRequestListener;
    }

    public void registerUser(final Context context) {
        FirebaseToken firebaseToken = new FirebaseToken();
        // If the token callback never fires, no request is sent and the listener hears nothing.
        firebaseToken.getToken(token -> startRegisteringUser(new User(context, token)));
    }

    private void startRegisteringUser(User user) {
        userRequestListener.onStartUserRequest();
        userApi.createUser(user).enqueue(onUserRequestCallback);
    }

    public void updateUser(final Context context) {
        FirebaseToken firebaseToken = new FirebaseToken();
        firebaseToken.getToken(token -> startUpdateUser(new User(context, token)));
    }

    public void updateUser(final User user) {
        startUpdateUser(user);
    }

    private void startUpdateUser(User user) {
        userRequestListener.onStartUserRequest();
        // The User's own username addresses the record, so a changed username must go through
        // updateUsername, which takes the old name separately.
        userApi.updateUser(user.getUsername(), user).enqueue(onUserRequestCallback);
    }

    public void updateUsername(String oldUsername, User updatedUser) {
        userRequestListener.onStartUserRequest();
        userApi.updateUser(oldUsername, updatedUser).enqueue(onUserRequestCallback);
    }

    public void getUserInfo(Context context) {
        userRequestListener.onStartUserRequest();

        SharedPreferencesManager spManager = new SharedPreferencesManager(context);
        String username = spManager.getUsername();

        // The Authorization header comes from Authorization.getApiKey(context), unlike
        // becomeAdmin, which receives the key as an argument.
        userApi.getUser(Authorization.getApiKey(context), username).enqueue(onUserRequestCallback);
    }

    private void onSuccessfulResponse(Response<User> response) {
        userRequestListener.onUserRequestSuccessful(response.body());
    }

    private void onFailedResponse(Throwable t) {
        userRequestListener.onUserRequestFailed(t);
    }
}
