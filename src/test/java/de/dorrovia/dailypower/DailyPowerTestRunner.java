package de.dorrovia.dailypower;

import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.FirebaseApp;
import com.squareup.picasso.Picasso;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collection;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import de.dorrovia.dailypower.stubs.StandIns;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host's part: what a device does and Robolectric doesn't. It creates the manifest's
 * content providers at start (FirebaseApp, WorkManager's startup, Picasso), lets Retrofit deliver
 * its callbacks on the main looper as on Android, gives WorkManager an executor that runs the
 * app's enqueued work, and starts the server stand-ins (stubs/) the app's host names lead to.
 */
public class DailyPowerTestRunner extends RobolectricTestRunner {

    public DailyPowerTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // The environment lives in the sandbox's class loader.
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return HostLifecycle.class;
    }

    /**
     * Runs inside the sandbox, after the application was created.
     */
    public static class HostLifecycle extends DefaultTestLifecycle {

        @Override
        public void beforeTest(Method method) {
            StandIns.start();
            useAndroidPlatformForRetrofit();
            Context context = RuntimeEnvironment.getApplication();
            // A new process starts in the device's language, whatever the last test's app chose.
            Locale.setDefault(context.getResources().getConfiguration().getLocales().get(0));
            WorkManagerTestInitHelper.initializeTestWorkManager(context,
                    new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
            super.beforeTest(method);
        }

        /**
         * The next test starts the app anew, as a new process on a device would: without the
         * singletons of this one (Picasso's would keep loads the ended test cut off), and without
         * its activities, which stay resumed: AppCompat would recreate them on the next night mode
         * change, and their receivers would answer the next test's local broadcasts.
         */
        @Override
        public void afterTest(Method method) {
            FirebaseApp.clearInstancesForTest();
            try {
                Picasso picasso = (Picasso) clearStatic(Picasso.class, "singleton");
                if (picasso != null) {
                    picasso.shutdown();
                }
                clearStatic(LocalBroadcastManager.class, "mInstance");
                Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
                delegates.setAccessible(true);
                ((Collection<?>) delegates.get(null)).clear();
                Field nightMode = AppCompatDelegate.class.getDeclaredField("sDefaultNightMode");
                nightMode.setAccessible(true);
                nightMode.setInt(null, AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            super.afterTest(method);
        }

        /** Sets a static field to null and returns what it held. */
        private static Object clearStatic(Class<?> type, String name) throws ReflectiveOperationException {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(null);
            field.set(null, null);
            return value;
        }

        /**
         * Retrofit picks its Android platform (callbacks on the main looper) only on a "Dalvik"
         * VM. OkHttp decides first, so that it keeps its JVM platform.
         */
        private static void useAndroidPlatformForRetrofit() {
            ClassLoader loader = HostLifecycle.class.getClassLoader();
            String vmName = System.getProperty("java.vm.name");
            try {
                Class.forName("okhttp3.internal.platform.Platform", true, loader);
                System.setProperty("java.vm.name", "Dalvik");
                Class.forName("retrofit2.Platform", true, loader);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            } finally {
                System.setProperty("java.vm.name", vmName);
            }
        }
    }

    /**
     * Runs the main looper until the condition holds, as the device's would while the network
     * answers; fails after 20 seconds.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not reached in time");
            }
            // The device's clock goes on meanwhile: delayed work (Picasso's batches) comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
