/*
 * Exception built from a Retrofit response, whose message is the status message, a comma and the
 * code, e.g. "Not Found, 404".
 */
package de.dorrovia.dailypower.network;

import retrofit2.Response;

public class ServerErrorException extends Exception {

    public ServerErrorException(String message, int responseCode) {
        super(message + ", " + responseCode);
    }

    public static ServerErrorException create(Response<?> response) {
        return new ServerErrorException(response.message(), response.code());
    }

}
