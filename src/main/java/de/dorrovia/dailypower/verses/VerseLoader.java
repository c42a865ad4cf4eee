/*
 * Loads verses for a listener, preferring the local verse database and falling back to the network
 * API, whose results are saved into the database before they are reported. Most load methods first
 * call onStartLoadingVerses, then report either the verses or an error. Online requests are
 * enqueued asynchronously and answered through one of two shared Retrofit callbacks. Translation
 * code and api key are read once in the constructor.
 */
package de.dorrovia.dailypower.verses;

import android.content.Context;

import de.dorrovia.dailypower.admin.Authorization;
import de.dorrovia.dailypower.dates.DateManager;
import de.dorrovia.dailypower.network.ServerErrorException;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VerseLoader {

    private final VerseDbManager verseDb;
    private final VerseApi verseApi;
    private final VerseLoaderListener listener;

    private final String translation;
    private final String apiKey;

    public VerseLoader(Context context, VerseLoaderListener listener) {
        this.verseDb = new VerseDbManager(context);
        this.verseApi = VerseApiClient.getVerseApi();
        this.listener = listener;
        // Read once here, so changing the stored translation later does not affect requests from
        // this instance.
        this.translation = getTranslation(context);
        this.apiKey = Authorization.getApiKey(context);
    }

    private String getTranslation(Context context) {
        SharedPreferencesManager spm = new SharedPreferencesManager(context);
        return spm.getTranslationCode();
    }

    public void getRecentVerses(String startDate) {
        listener.onStartLoadingVerses();

        ArrayList<Verse> verses = verseDb.getRecentVerses(startDate);

        // The cache is used only when the database returns exactly the expected count; one verse
        // short, or none at all, triggers a full online load from startDate.
        if (verses.size() == VerseDbManager.AMOUNT_OF_VERSES_TO_LOAD) {
            listener.onLoadingVersesSuccessful(verses);
        } else {
            loadRecentVersesOnline(startDate);
        }
    }

    public void getVerseByDate(String date) {
        listener.onStartLoadingVerses();

        ArrayList<Verse> verses = verseDb.getVerseForDate(date);

        if (verses.isEmpty()) {
            // A missing local verse starts the online recent-verses request at the following day,
            // as getTodaysVerse does with tomorrow, and the listener then receives that whole
            // fetched list.
            date = new DateManager().getNextDaysDate(date);
            loadRecentVersesOnline(date);
        } else {
            listener.onLoadingVersesSuccessful(verses);
        }
    }

    public void getVerseByDateOnline(String date) {
        listener.onStartLoadingVerses();
        // Skips the database lookup, but the result is still saved to it through the shared
        // callback.
        verseApi.loadVerseByDate(date).enqueue(onVersesLoadedCallback);
    }

    public void getAllVerses() {
        // Uses the api key captured at construction; results are saved and reported like the other
        // online loads.
        verseApi.loadAllVerses(apiKey).enqueue(onVersesLoadedCallback);
    }

    public void getTodaysVerse() {
        listener.onStartLoadingVerses();

        DateManager dateManager = new DateManager();
        String today = dateManager.getTodaysDate();
        ArrayList<Verse> verses = verseDb.getVerseForDate(today);

        if (verses.isEmpty()) {
            String nextDate = dateManager.getTomorrowsDate();
            loadRecentVersesOnline(nextDate);
        } else {
            listener.onLoadingVersesSuccessful(verses);
        }
    }

    public void getFavoriteVerses(String date) {
        listener.onStartLoadingVerses();

        // Database only; an empty result is reported as NoFavoriteException, so the listener can
        // tell "no favorites" apart from network errors.
        ArrayList<Verse> verses = verseDb.getFavoriteVerses(date);

        if (verses.isEmpty()) {
            listener.onLoadingVersesFailed(new NoFavoriteException());
        } else {
            listener.onLoadingVersesSuccessful(verses);
        }
    }

    void getAllFavoriteVerses() {
        listener.onStartLoadingVerses();

        ArrayList<Verse> verses = verseDb.getAllFavoriteVerses();

        if (verses.isEmpty()) {
            listener.onLoadingVersesFailed(new NoFavoriteException());
        } else {
            listener.onLoadingVersesSuccessful(verses);
        }
    }

    /**
     * Synchronous database query that returns directly and does not go through the listener.
     */
    public ArrayList<Verse> getVersesForSearchQuery(String searchQuery, boolean considerFavoritesOnly) {
        return verseDb.getVersesForSearchQuery(searchQuery, considerFavoritesOnly);
    }

    public void getSubmittedVerses(Context context) {
        listener.onStartLoadingVerses();

        // Reads the api key from the given context at call time instead of using the stored field.
        String apiKey = Authorization.getApiKey(context);
        verseApi.loadSubmittedVerses(apiKey).enqueue(onSubmittedVersesLoadedCallback);
    }

    /**
     * Shared by every online load that should end up in the database: non-2xx answers become a
     * ServerErrorException, transport failures pass through unchanged.
     */
    private final Callback<List<Verse>> onVersesLoadedCallback = new Callback<List<Verse>>() {
        @Override
        public void onResponse(Call<List<Verse>> call, Response<List<Verse>> response) {
            if (response.isSuccessful()) {
                onSuccessfulResponse(response);
            } else {
                onFailedResponse(ServerErrorException.create(response));
            }
        }

        @Override
        public void onFailure(Call<List<Verse>> call, Throwable throwable) {
            onFailedResponse(throwable);
        }
    };

    private void loadRecentVersesOnline(String startDate) {
        verseApi.loadRecentVerses(startDate, translation).enqueue(onVersesLoadedCallback);
    }

    /**
     * With a null body, nothing is saved and the listener is not called.
     */
    private void onSuccessfulResponse(Response<List<Verse>> response) {
        if (response.body() != null) {
            // The listener is notified only from the save callback, so it runs after the fetched
            // verses have been written to the database.
            saveVersesIntoDatabase(response.body(), () -> listener.onLoadingVersesSuccessful(response.body()));
        }
    }

    private void saveVersesIntoDatabase(final List<Verse> verses, final VerseDbManager.VersesSavedListener versesSavedListener) {
        verseDb.saveVerses(verses, versesSavedListener);
    }

    private void onFailedResponse(Throwable throwable) {
        listener.onLoadingVersesFailed(throwable);
    }


    /**
     * Submitted verses go straight to the listener and are never written to the local database.
     */
    private final Callback<List<Verse>> onSubmittedVersesLoadedCallback = new Callback<List<Verse>>() {
        @Override
        public void onResponse(Call<List<Verse>> call, Response<List<Verse>> response) {
            if (response.isSuccessful()) {
                listener.onLoadingVersesSuccessful(response.body());
            } else {
                onFailedResponse(ServerErrorException.create(response));
            }
        }

        @Override
        public void onFailure(Call<List<Verse>> call, Throwable throwable) {
            onFailedResponse(throwable);
        }
    };
}
