/*
 * Callbacks that report the start, the returned user or the error of user requests.
 */
package de.dorrovia.dailypower.users;

public interface UserRequestListener {

    void onStartUserRequest();

    void onUserRequestSuccessful(User user);

    void onUserRequestFailed(Throwable t);
}
