/*
 * Stand-in for Google Play services' FCM token issuance: a Robolectric shadow of
 * com.google.firebase.messaging.FirebaseMessaging whose getToken() completes at once with a
 * generated registration token, shaped like a real one ("<instance id>:APA91b<...>") and stable
 * for the test's lifetime (each Robolectric sandbox gets a fresh one, like a fresh install).
 * getInstance() is shadowed too, so no FirebaseApp needs to be initialized in tests, and
 * deleteToken() drops the token so the next getToken() issues a new one.
 */
package de.dorrovia.dailypower.stubs;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.Base64;

@Implements(value = FirebaseMessaging.class, isInAndroidSdk = false)
public class ShadowFirebaseMessaging {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static FirebaseMessaging instance;
    private static String token;

    @Implementation
    protected static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = newInstanceWithoutConstructor();
        }
        return instance;
    }

    @Implementation
    protected Task<String> getToken() {
        return Tasks.forResult(currentToken());
    }

    @Implementation
    protected Task<Void> deleteToken() {
        synchronized (ShadowFirebaseMessaging.class) {
            token = null;
        }
        return Tasks.forResult(null);
    }

    /** The token getToken() hands out, issued on first use. */
    public static synchronized String currentToken() {
        if (token == null) {
            token = randomText(16) + ":APA91b" + randomText(100);
        }
        return token;
    }

    private static String randomText(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }

    /**
     * The real constructors need a running FirebaseApp. Robolectric can build an instrumented
     * class without them; if it cannot, the object is allocated without running any constructor
     * (all its methods used by the app are shadowed here).
     */
    private static FirebaseMessaging newInstanceWithoutConstructor() {
        try {
            return Shadow.newInstanceOf(FirebaseMessaging.class);
        } catch (RuntimeException e) {
            try {
                Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
                Field field = unsafeClass.getDeclaredField("theUnsafe");
                field.setAccessible(true);
                Object unsafe = field.get(null);
                return FirebaseMessaging.class.cast(
                        unsafeClass.getMethod("allocateInstance", Class.class).invoke(unsafe, FirebaseMessaging.class));
            } catch (ReflectiveOperationException inner) {
                IllegalStateException failure = new IllegalStateException("cannot create FirebaseMessaging", inner);
                failure.addSuppressed(e);
                throw failure;
            }
        }
    }
}
