/*
 * Sends verses to the app's server through VerseApi. Submit and update post the verse's text and
 * optional image as multipart parts and report to a VerseUploaderListener, while decline and
 * accept report to an EmptyRequestListener. Each public method first tells its listener that work
 * started, builds the parts, then enqueues the call asynchronously. The shared callback fields
 * turn a 2xx reply into success, and turn any other reply (via ServerErrorException) or a
 * transport error into failure. The API key is read once in the constructor and sent with every
 * call.
 */
package de.dorrovia.dailypower.verses.submit;

import android.content.Context;
import android.net.Uri;

import de.dorrovia.dailypower.admin.Authorization;
import de.dorrovia.dailypower.network.EmptyRequestListener;
import de.dorrovia.dailypower.network.ServerErrorException;
import de.dorrovia.dailypower.verses.Verse;
import de.dorrovia.dailypower.verses.VerseApi;
import de.dorrovia.dailypower.verses.VerseApiClient;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class VerseUploader {

    private static final String PUT = "PUT";

    private final String apiKey;
    private final VerseApi verseApi;
    /**
     * Only the listener that matches the constructor used is set: submitVerse and updateVerse need
     * the VerseUploaderListener constructor, and declineVerse and acceptVerse need the
     * EmptyRequestListener one.
     */
    private VerseUploaderListener verseUploaderListener;
    private EmptyRequestListener emptyRequestListener;

    public VerseUploader(Context context, VerseUploaderListener listener) {
        this.apiKey = Authorization.getApiKey(context);
        this.verseApi = VerseApiClient.getVerseApi();
        this.verseUploaderListener = listener;
    }

    public VerseUploader(Context context, EmptyRequestListener listener) {
        this.apiKey = Authorization.getApiKey(context);
        this.verseApi = VerseApiClient.getVerseApi();
        this.emptyRequestListener = listener;
    }

    /**
     * Submit verse either to pending or actual list.
     * @param verse Verse to submit.
     */
    public void submitVerse(Verse verse) {
        verseUploaderListener.onStartVerseUpload();

        MultipartBody.Part fileToUpload = getFileToUpload(verse);
        RequestBody verseJson = createRequestBody(verse.toString());
        boolean submitAsAdmin = verse.isSubmitAsAdmin();

        // The reply arrives later on onVerseUploadedCallback, and this method returns right after
        // enqueueing.
        verseApi.submitVerse(apiKey, fileToUpload, verseJson, submitAsAdmin)
                .enqueue(onVerseUploadedCallback);
    }

    /**
     * Update verse in pending and actual list.
     * @param verse Verse to update.
     */
    public void updateVerse(Verse verse) {
        verseUploaderListener.onStartVerseUpload();

        MultipartBody.Part fileToUpload = getFileToUpload(verse);
        RequestBody verseJson = createRequestBody(verse.toString());
        // The literal text PUT goes along with the verse as a further plain-text part.
        RequestBody methodPut = getPutRequestBody();

        verseApi.updateVerse(apiKey, verse.getDate(), fileToUpload, verseJson, methodPut)
                .enqueue(onVerseUploadedCallback);
    }

    /**
     * Declines a verse from pending list.
     * @param verse Verse to decline.
     * @param reason Reason for deny, can be empty string.
     */
    public void declineVerse(Verse verse, String reason) {
        emptyRequestListener.onStartEmptyRequest();

        verseApi.declineVerse(apiKey, verse.getDate(), true, reason)
                .enqueue(onEmptyRequestCallback);
    }

    /**
     * Accept verse from pending list and update actual list.
     * @param verse Verse to accept.
     * @param reason Reason for accepted verse, can be empty string.
     */
    public void acceptVerse(Verse verse, String reason) {
        emptyRequestListener.onStartEmptyRequest();

        MultipartBody.Part fileToUpload = getFileToUpload(verse);
        RequestBody verseJson = createRequestBody(verse.toString());
        RequestBody methodPut = getPutRequestBody();

        verseApi.acceptVerse(apiKey, verse.getDate(), fileToUpload, verseJson, methodPut, true, reason)
                .enqueue(onEmptyRequestCallback);
    }

    private MultipartBody.Part getFileToUpload(Verse verse) {
        // A verse without an image URI yields null, so no image part is built for it.
        if (verse.isImageNoUri()) {
            return null;
        } else {
            File image = new File(Uri.parse(verse.getImage()).getPath());
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), image);
            return MultipartBody.Part.createFormData("verseImage", image.getName(), requestFile);
        }
    }

    /**
     * Wraps text such as the verse's toString output in a text/plain body.
     */
    private RequestBody createRequestBody(String verse) {
        return RequestBody.create(MediaType.parse("text/plain"), verse);
    }

    private RequestBody getPutRequestBody() {
        return createRequestBody(PUT);
    }

    /**
     * Every submit and update on this instance shares this callback, so concurrent uploads all
     * report to the same listener without telling which call finished.
     */
    private final Callback<Verse> onVerseUploadedCallback = new Callback<Verse>() {
        @Override
        public void onResponse(Call<Verse> call, Response<Verse> response) {
            if (response.isSuccessful()) {
                verseUploaderListener.onUploadingVerseSuccessful(response.body());
            } else {
                // A reply outside 2xx is turned into an exception by ServerErrorException.create,
                // while a network or conversion error arrives in onFailure instead.
                verseUploaderListener.onUploadingVerseFailed(ServerErrorException.create(response));
            }
        }

        @Override
        public void onFailure(Call<Verse> call, Throwable throwable) {
            verseUploaderListener.onUploadingVerseFailed(throwable);
        }
    };

    private final Callback<Void> onEmptyRequestCallback = new Callback<Void>() {
        @Override
        public void onResponse(Call<Void> call, Response<Void> response) {
            if (response.isSuccessful()) {
                emptyRequestListener.onEmptyRequestSuccessful();
            } else {
                emptyRequestListener.onEmptyRequestFailed(ServerErrorException.create(response));
            }
        }

        @Override
        @EverythingIsNonNull
        public void onFailure(Call<Void> call, Throwable throwable) {
            emptyRequestListener.onEmptyRequestFailed(throwable);
        }
    };
}
