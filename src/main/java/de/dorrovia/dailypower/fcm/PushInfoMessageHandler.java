/*
 * Turns an info-message push into a stored InfoMessage and a system notification. handle parses
 * the JSON with Gson, saves the message through InfoMessageDbManager and then shows it through
 * NotificationHandler.
 */
package de.dorrovia.dailypower.fcm;

import android.content.Context;

import com.google.gson.Gson;

import de.dorrovia.dailypower.infomessage.InfoMessage;
import de.dorrovia.dailypower.infomessage.InfoMessageDbManager;
import de.dorrovia.dailypower.notification.NotificationHandler;

public class PushInfoMessageHandler implements PushHandler {

	private final Context context;

	PushInfoMessageHandler(Context context) {
		this.context = context;
	}

	@Override
	public void handle(String messageJson) {
		try {
			InfoMessage infoMessage = new Gson().fromJson(messageJson, InfoMessage.class);

			// The save runs before the notification is shown.
			saveNotificationMessage(infoMessage);
			showInfoNotification(infoMessage);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void saveNotificationMessage(InfoMessage infoMessage) {
		new InfoMessageDbManager(context).saveInfoMessage(infoMessage);
	}

	private void showInfoNotification(InfoMessage infoMessage) {
		new NotificationHandler(context).showInfoNotification(infoMessage);
	}

}
