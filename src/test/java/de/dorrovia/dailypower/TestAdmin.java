package de.dorrovia.dailypower;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicBoolean;

import de.dorrovia.dailypower.storage.SharedPreferencesManager;
import de.dorrovia.dailypower.stubs.StandIns;
import de.dorrovia.dailypower.users.ApiKeyResponse;
import de.dorrovia.dailypower.users.OnUserRegistrationListener;
import de.dorrovia.dailypower.users.ToggleAdminClient;
import de.dorrovia.dailypower.users.ToggleAdminRequestListener;
import de.dorrovia.dailypower.users.UserClient;
import de.dorrovia.dailypower.verses.Verse;
import de.dorrovia.dailypower.verses.submit.VerseUploader;
import de.dorrovia.dailypower.verses.submit.VerseUploaderListener;

/**
 * Test set-up for the admin jobs: a user registered on the stand-in and made admin with the
 * stand-in's admin code, the way the app's own clients do it, and user submissions.
 */
public final class TestAdmin {

    private TestAdmin() {
    }

    /** Registers a user and makes it admin unless done before, starts MainActivity on Today's screen. */
    public static ActivityController<MainActivity> launchAsAdmin() {
        if (!new SharedPreferencesManager(RuntimeEnvironment.getApplication()).isAdmin()) {
            becomeAdmin();
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static void becomeAdmin() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferencesManager prefs = new SharedPreferencesManager(context);
        new UserClient(new OnUserRegistrationListener(context)).registerUser(context);
        DailyPowerTestRunner.idleUntil(() -> prefs.getUsername() != null);
        new ToggleAdminClient(new ToggleAdminRequestListener() {
            @Override
            public void onStartToggleAdminRequest() {
            }

            @Override
            public void onToggleAdminRequestSuccessful(ApiKeyResponse response) {
                prefs.setAdmin(true);
                prefs.setApiKey(response.getApiKey());
            }

            @Override
            public void onToggleAdminRequestFailed(Throwable t) {
                throw new AssertionError(t);
            }
        }).becomeAdmin(context, StandIns.adminCode());
        DailyPowerTestRunner.idleUntil(prefs::isAdmin);
    }

    /** Submits a verse as a user (not as admin) and returns its date, the submission's key. */
    public static String submitVerse(String content, String reference) {
        Context context = RuntimeEnvironment.getApplication();
        Verse verse = new Verse.VerseBuilder().content(content).reference(reference)
                .authorId(new SharedPreferencesManager(context).getUsername()).build();
        AtomicBoolean done = new AtomicBoolean();
        new VerseUploader(context, new VerseUploaderListener() {
            @Override
            public void onStartVerseUpload() {
            }

            @Override
            public void onUploadingVerseSuccessful(Verse uploaded) {
                done.set(true);
            }

            @Override
            public void onUploadingVerseFailed(Throwable throwable) {
                throw new AssertionError(throwable);
            }
        }).submitVerse(verse);
        DailyPowerTestRunner.idleUntil(done::get);
        return find(StandIns.submittedVerses(), "content", content).get("date").getAsString();
    }

    /** The entry of a stand-in list whose field has the value, or null. */
    public static JsonObject find(Iterable<JsonElement> list, String field, String value) {
        for (JsonElement element : list) {
            JsonElement field1 = element.getAsJsonObject().get(field);
            if (field1 != null && !field1.isJsonNull() && field1.getAsString().equals(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }
}
