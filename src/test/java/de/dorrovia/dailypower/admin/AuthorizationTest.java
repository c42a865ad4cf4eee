/*
 * Checks that Authorization.getApiKey builds its header text by appending the stored API key to
 * "apikey: ".
 */
package de.dorrovia.dailypower.admin;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.dorrovia.dailypower.storage.SharedPreferencesManager;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AuthorizationTest {

    @Test
    public void headerIsPrefixAndStoredKey() {
        Context context = RuntimeEnvironment.getApplication();
        // With no key stored yet, the result is the bare prefix, so the key counts as empty.
        assertEquals("apikey: ", Authorization.getApiKey(context));

        new SharedPreferencesManager(context).setApiKey("4f2a9c");
        assertEquals("apikey: 4f2a9c", Authorization.getApiKey(context));
    }
}
