package de.dorrovia.dailypower.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Map;

import de.dorrovia.dailypower.DailyPowerTestRunner;
import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.dates.DateManager;
import de.dorrovia.dailypower.infomessage.InfoMessageDbManager;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;
import de.dorrovia.dailypower.stubs.ShadowFirebaseMessaging;
import de.dorrovia.dailypower.stubs.StandIns;
import de.dorrovia.dailypower.widget.VerseWidget;

import static de.dorrovia.dailypower.DailyPowerTestRunner.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(DailyPowerTestRunner.class)
public class FirebaseMessageListenerServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call creates a new service through Robolectric, so its onCreate has run, and passes
     * msg_state and message as the message's data payload.
     */
    private void receive(String state, String message) {
        FirebaseMessageListenerService service = Robolectric.buildService(FirebaseMessageListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com")
                .setData(Map.of("msg_state", state, "message", message)).build());
    }

    /**
     * Reads the posted notification with that id from the NotificationManager shadow; null when
     * none is posted or it was cancelled.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void versesMessageStoresVersesShowsNotificationAndUpdatesWidget() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Places a VerseWidget with the root layout; ShadowWidgetHost passes updates sent to the
        // provider on to this widget.
        int widgetId = widgets.createWidget(VerseWidget.class, R.layout.verse_widget_root);
        // The placed widget first loads today's verse from the server.
        idleUntil(() -> widgetContent(widgets, widgetId) != null);
        // The pushed verse is dated today, the day whose verse the widget first loaded.
        String today = new DateManager().getTodaysDate();

        receive("0", "[{\"date\":\"" + today + "\",\"content\":\"Pushed content\",\"reference\":\"Pushed 1,1\","
                + "\"translation\":\"Luther 1912\",\"author\":\"Dailypower\",\"authorId\":\"\",\"state\":0}]");

        // The notification can be posted after further looper work, so the test waits for it; its
        // title must be the verse's reference.
        idleUntil(() -> notification(1305) != null);
        assertEquals("Pushed 1,1", notification(1305).extras.getString(Notification.EXTRA_TITLE));
        idleUntil(() -> "Pushed content".equals(widgetContent(widgets, widgetId)));
    }

    /**
     * Reads the content text from the widget's current view; null while that view has no such
     * TextView.
     */
    private static String widgetContent(ShadowAppWidgetManager widgets, int widgetId) {
        TextView content = widgets.getViewFor(widgetId).findViewById(R.id.widget_tv_content);
        return content == null ? null : content.getText().toString();
    }

    @Test
    public void infoMessageIsStoredAndNotifiedAndItsDeleteActionRemovesIt() throws Exception {
        receive("1", "{\"info_message_state\":2,\"date\":\"2024-05-01 00:00:00\",\"title\":\"No verses left\",\"content\":\"Submit one\"}");

        InfoMessageDbManager db = new InfoMessageDbManager(context);
        // Asserted without idling, so the row and the notification must exist as soon as
        // onMessageReceived returns.
        assertEquals("No verses left", db.getAllInfoMessages().get(0).getTitle());
        Notification info = notification(2412);
        assertEquals("No verses left", info.extras.getString(Notification.EXTRA_TITLE));

        // Fires the first action's PendingIntent as a tap would; the row must go and notification
        // 2412 must be cancelled.
        info.actions[0].actionIntent.send();
        idleUntil(() -> db.getAllInfoMessages().isEmpty());
        assertNull(notification(2412));

        // Removed meanwhile, e.g. on the messages screen: the action still takes the notification away.
        receive("1", "{\"info_message_state\":2,\"date\":\"2024-05-02 00:00:00\",\"title\":\"Second\",\"content\":\"Read it\"}");
        // The second message reuses id 2412, which the first message no longer holds; its row is
        // deleted before the action runs.
        db.deleteInfoMessage("2024-05-02 00:00:00");
        notification(2412).actions[0].actionIntent.send();
        idleUntil(() -> notification(2412) == null);
    }

    @Test
    public void newTokenUpdatesUserOnServer() {
        // Starting MainActivity makes the app register a user; the token test needs that saved
        // user.
        Robolectric.buildActivity(MainActivity.class).setup();
        SharedPreferencesManager prefs = new SharedPreferencesManager(context);
        idleUntil(prefs::isUserSaved);

        // Deleting the token makes FirebaseMessaging issue a new one; the shadow's current token
        // is then handed to onNewToken as a new token would be.
        FirebaseMessaging.getInstance().deleteToken();
        String newToken = ShadowFirebaseMessaging.currentToken();
        Robolectric.buildService(FirebaseMessageListenerService.class).create().get().onNewToken(newToken);

        idleUntil(() -> StandIns.users().asList().stream().map(JsonElement::getAsJsonObject).anyMatch(user ->
                user.get("username").getAsString().equals(prefs.getUsername()) && user.get("token").getAsString().equals(newToken)));
    }
}
