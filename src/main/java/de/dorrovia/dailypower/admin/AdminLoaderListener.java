/*
 * Receives the start, parsed result or error of one admin info load.
 */
package de.dorrovia.dailypower.admin;

public interface AdminLoaderListener {

    void onStartLoadingAdminInfo();

    void onLoadingAdminInfoSuccessful(AdminInfo body);

    void onLoadingAdminInfoFailed(Throwable t);

}
