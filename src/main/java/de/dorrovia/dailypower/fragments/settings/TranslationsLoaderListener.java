/*
 * Callbacks for a translation fetch: a start notice, then either the list or the cause of failure.
 */
package de.dorrovia.dailypower.fragments.settings;

import java.util.List;

public interface TranslationsLoaderListener {

    void onStartLoadingTranslations();

    void onLoadingTranslationsSuccessful(List<Translation> result);

    void onLoadingTranslationsFailed(Throwable t);
}
