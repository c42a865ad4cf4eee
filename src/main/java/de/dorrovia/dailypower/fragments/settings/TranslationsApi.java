/*
 * Retrofit declaration of one GET on the translations path, returning a list of Translation
 * objects.
 */
package de.dorrovia.dailypower.fragments.settings;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface TranslationsApi {

    @GET("translations")
    Call<List<Translation>> loadAvailableTranslations();
}
