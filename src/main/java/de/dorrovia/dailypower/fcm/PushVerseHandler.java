/*
 * Stores pushed verses and then refreshes what the user sees of today's verse. handle reads the
 * JSON as an array of Verse objects and gives them to VerseDbManager. After the save, the callback
 * updateVerseIfNecessary may show today's verse notification and always updates the home-screen
 * widget. A JSON string that is not an array of verses is caught and printed, and nothing is
 * saved.
 */
package de.dorrovia.dailypower.fcm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.dorrovia.dailypower.dates.DateManager;
import de.dorrovia.dailypower.notification.NotificationHandler;
import de.dorrovia.dailypower.storage.SharedPreferencesManager;
import de.dorrovia.dailypower.verses.Verse;
import de.dorrovia.dailypower.verses.VerseDbManager;
import de.dorrovia.dailypower.widget.WidgetUpdater;

import java.util.ArrayList;
import java.util.List;

public class PushVerseHandler implements PushHandler {

	private final Context context;

	PushVerseHandler(Context context) {
		this.context = context;
	}

	@Override
	public void handle(String messageJson) {
		try {
			// The anonymous TypeToken subclass keeps the generic type ArrayList<Verse>, which Gson
			// needs to build Verse elements.
			List<Verse> verses = new Gson().fromJson(messageJson, new TypeToken<ArrayList<Verse>>() {
			}.getType());
			// The notification and widget steps run only from the saved callback, so they read the
			// new verses rather than the old ones.
			saveVerses(verses, this::updateVerseIfNecessary);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void saveVerses(List<Verse> verses, VerseDbManager.VersesSavedListener versesSavedListener) {
		new VerseDbManager(context).saveVerses(verses, versesSavedListener);
	}

	private void updateVerseIfNecessary() {
		String currentDate = new DateManager().getTodaysDate();

		// The notification is shown only when SharedPreferencesManager returns true for today's
		// date string.
		if (new SharedPreferencesManager(context).displayVerseNotification(currentDate)) {
			showVerseNotification();
		}

		// The widget is updated whether or not a notification was shown.
		new WidgetUpdater(context).updateWidget();
	}

	private void showVerseNotification() {
		new NotificationHandler(context).showTodaysVerseNotification();
	}
}
