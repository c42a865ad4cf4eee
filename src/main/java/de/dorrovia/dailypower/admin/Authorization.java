/*
 * Builds the Authorization header value by prefixing the API key from shared preferences.
 */
package de.dorrovia.dailypower.admin;

import android.content.Context;

import de.dorrovia.dailypower.storage.SharedPreferencesManager;

public class Authorization {

    private static final String API_KEY_PREFIX = "apikey: ";

    @SuppressWarnings("ConstantConditions")
    public static String getApiKey(Context context) {
        String apiKey = new SharedPreferencesManager(context).getApiKey();

        // For example, a stored key k yields "apikey: k".
        return API_KEY_PREFIX + apiKey;
    }

}
