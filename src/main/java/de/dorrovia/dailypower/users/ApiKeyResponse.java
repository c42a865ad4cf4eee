package de.dorrovia.dailypower.users;

/**
 * Created by Gson from the response of a toggle-admin request. The JSON key apiKey holds the key
 * the admin requests are authorized with.
 */
public class ApiKeyResponse {

    private final String apiKey;

    public ApiKeyResponse(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiKey() {
        return apiKey;
    }
}
