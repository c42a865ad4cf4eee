package de.dorrovia.dailypower.fcm;

/**
 * Implementations get the raw "message" data value and parse the JSON format they expect
 * themselves.
 */
public interface PushHandler {
	/**
	 * Handles incoming push messages
	 *
	 * @param messageJson The message content
	 */
	void handle(String messageJson);
}
