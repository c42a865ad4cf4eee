package de.dorrovia.dailypower.adapters;

/**
 * Called when retry button is triggered.
 */

public interface RetryLoadingListener {

    /**
     * Triggered by a click on either the error row or its retry button.
     */
    void onRetryClicked();

}
