package de.dorrovia.dailypower.versions;

import androidx.annotation.NonNull;

/**
 * Listener for the version requests.
 */
public interface VersionRequestListener {

    /**
     * The latest application version was loaded successfully.
     *
     * @param version version details
     */
    void onVersionRequestSuccessful(@NonNull Version version);
}
