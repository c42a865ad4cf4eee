/*
 * Callbacks for admin toggle requests: start, success with the key response, and failure.
 */
package de.dorrovia.dailypower.users;

public interface ToggleAdminRequestListener {

    void onStartToggleAdminRequest();

    void onToggleAdminRequestSuccessful(ApiKeyResponse apiKeyResponse);

    void onToggleAdminRequestFailed(Throwable t);
}
