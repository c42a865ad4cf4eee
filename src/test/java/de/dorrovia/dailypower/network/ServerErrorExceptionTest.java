/*
 * Checks that a failed HTTP response reaches AdminLoader's failure callback as a
 * ServerErrorException. Its message joins the reason phrase and the status code with a comma, as
 * in "Unauthorized, 401". The callback runs later on the looper, so the throwable is captured and
 * the test waits for it.
 */
package de.dorrovia.dailypower.network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import de.dorrovia.dailypower.DailyPowerTestRunner;
import de.dorrovia.dailypower.admin.AdminInfo;
import de.dorrovia.dailypower.admin.AdminLoader;
import de.dorrovia.dailypower.admin.AdminLoaderListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(DailyPowerTestRunner.class)
public class ServerErrorExceptionTest {

    @Test
    public void httpErrorBecomesServerErrorWithMessageAndCode() {
        // An AtomicReference gives the listener a holder it can fill, which the waiting lambda and
        // the assertions then read.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // No admin: the stand-in answers 401.
        new AdminLoader(RuntimeEnvironment.getApplication(), new AdminLoaderListener() {
            @Override
            public void onStartLoadingAdminInfo() {
            }

            @Override
            public void onLoadingAdminInfoSuccessful(AdminInfo body) {
                // Success without an admin key fails the test.
                throw new AssertionError("loaded without admin key");
            }

            @Override
            public void onLoadingAdminInfoFailed(Throwable t) {
                failure.set(t);
            }
        }).getAdminInfo();
        // Idles until the failure callback has stored something.
        DailyPowerTestRunner.idleUntil(() -> failure.get() != null);

        assertTrue(failure.get() instanceof ServerErrorException);
        assertEquals("Unauthorized, 401", failure.get().getMessage());
    }
}
