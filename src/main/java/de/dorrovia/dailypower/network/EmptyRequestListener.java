/*
 * Receives start, success and failure calls for a request, the failure carrying its cause.
 */
package de.dorrovia.dailypower.network;

public interface EmptyRequestListener {

    void onStartEmptyRequest();

    void onEmptyRequestSuccessful();

    void onEmptyRequestFailed(Throwable throwable);

}
