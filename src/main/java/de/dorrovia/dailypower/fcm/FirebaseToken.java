package de.dorrovia.dailypower.fcm;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Fetches the current Firebase Cloud Messaging token of this installation.
 */
public class FirebaseToken {

    /**
     * The listener is called on the main thread once the request completes. A failed request hands
     * on null instead of a token, so a registration or update still reaches the server; the token
     * is sent again with the next user update.
     */
    public void getToken(OnTokenReceivedListener listener) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task ->
                listener.onTokenReceived(task.isSuccessful() ? task.getResult() : null));
    }

    public interface OnTokenReceivedListener {

        void onTokenReceived(String token);
    }
}
