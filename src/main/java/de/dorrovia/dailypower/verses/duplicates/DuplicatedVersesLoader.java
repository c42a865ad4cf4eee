/*
 * Sends a verse reference to the duplicate-check API with the api key and reports to its listener.
 * The listener hears of the start immediately, then gets the parsed DuplicatedVerses on a
 * successful response or an error otherwise.
 */
package de.dorrovia.dailypower.verses.duplicates;

import android.content.Context;

import de.dorrovia.dailypower.admin.Authorization;
import de.dorrovia.dailypower.network.ServerErrorException;
import de.dorrovia.dailypower.verses.VerseApi;
import de.dorrovia.dailypower.verses.VerseApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

class DuplicatedVersesLoader {

    private final VerseApi verseApi;
    private final DuplicatedVersesListener duplicatedVersesListener;

    DuplicatedVersesLoader(DuplicatedVersesListener duplicatedVersesListener) {
        this.verseApi = VerseApiClient.getVerseApi();
        this.duplicatedVersesListener = duplicatedVersesListener;
    }


    /**
     * The start callback fires synchronously before the request is enqueued, so the listener's
     * loading dialog is already open when any response arrives. The api key is read from the
     * context on every call.
     */
    void loadDuplicatedVerses(Context context, String reference) {
        duplicatedVersesListener.onStartCheckingDuplicates();

        String apiKey = Authorization.getApiKey(context);
        verseApi.findDuplicatedVerses(apiKey, reference).enqueue(onCheckingDuplicatesCallback);
    }

    /**
     * Non-2xx responses are wrapped by ServerErrorException.create; transport failures reach the
     * listener unchanged.
     */
    private final Callback<DuplicatedVerses> onCheckingDuplicatesCallback = new Callback<DuplicatedVerses>() {

        @Override
        public void onResponse(Call<DuplicatedVerses> call, Response<DuplicatedVerses> response) {
            if (response.isSuccessful()) {
                duplicatedVersesListener.onCheckingDuplicatesSuccessful(response.body());
            } else {
                duplicatedVersesListener.onCheckingDuplicatesFailed(ServerErrorException.create(response));
            }
        }

        @Override
        @EverythingIsNonNull
        public void onFailure(Call<DuplicatedVerses> call, Throwable t) {
            duplicatedVersesListener.onCheckingDuplicatesFailed(t);
        }
    };
}
