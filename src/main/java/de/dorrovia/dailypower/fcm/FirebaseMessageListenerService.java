/*
 * Receives Firebase Cloud Messaging pushes and sends each one to a handler chosen by its message
 * state. onMessageReceived first checks that both the "msg_state" and "message" data keys are
 * present, then parses the state and passes the raw JSON to PushVerseHandler or
 * PushInfoMessageHandler. When the device gets a new token, the user record is updated through
 * UserClient.
 */
package de.dorrovia.dailypower.fcm;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.dorrovia.dailypower.users.OnUserRegistrationListener;
import de.dorrovia.dailypower.users.UserClient;

public class FirebaseMessageListenerService extends FirebaseMessagingService {

	private static final String MESSAGE = "message";
	private static final int MESSAGE_VERSE = 0;
	private static final int MESSAGE_NOTIFICATION = 1;
	private static final String MESSAGE_STATE = "msg_state";

	@Override
	public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		// A push that lacks either key is dropped without any handling.
		if (isValidPushMessage(remoteMessage)) {
			// msg_state has to hold an integer string, because Integer.parseInt reads it.
			int messageState = Integer.parseInt(remoteMessage.getData().get(MESSAGE_STATE));
			String messageJson = remoteMessage.getData().get(MESSAGE);
			handleMessage(messageState, messageJson);
		}
	}

	private boolean isValidPushMessage(RemoteMessage remoteMessage) {
		return remoteMessage.getData().containsKey(MESSAGE_STATE) && remoteMessage.getData().containsKey(MESSAGE);
	}

	private void handleMessage(int messageState, String messageJson) {
		// The switch has no default, so a state other than 0 or 1 is ignored.
		switch (messageState) {
			case MESSAGE_VERSE:
				new PushVerseHandler(this).handle(messageJson);
				break;
			case MESSAGE_NOTIFICATION:
				new PushInfoMessageHandler(this).handle(messageJson);
				break;
		}
	}

	@Override
	public void onNewToken(@NonNull String token) {
		super.onNewToken(token);
		// updateUser is given the service as a Context, not the token argument.
		new UserClient(new OnUserRegistrationListener(this)).updateUser(this);
	}

}
