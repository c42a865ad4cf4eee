/*
 * Saves the user from a successful user request into shared preferences. The start and failure
 * callbacks take no action.
 */
package de.dorrovia.dailypower.users;

import android.content.Context;

import de.dorrovia.dailypower.storage.SharedPreferencesManager;

public class OnUserRegistrationListener implements UserRequestListener {

    private final Context context;

    public OnUserRegistrationListener(Context context) {
        this.context = context;
    }

    @Override
    public void onStartUserRequest() {
    }

    @Override
    public void onUserRequestSuccessful(User user) {
        // A new SharedPreferencesManager is built from the stored context on each success.
        new SharedPreferencesManager(context).saveUser(user);
    }

    @Override
    public void onUserRequestFailed(Throwable t) {
    }

}
