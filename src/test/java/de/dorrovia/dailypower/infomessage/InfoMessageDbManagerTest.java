/*
 * Saves four info messages, two of them on the same date. The test expects three rows ordered
 * newest date first, with the first save for a date kept. Deleting by date then leaves two rows.
 */
package de.dorrovia.dailypower.infomessage;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class InfoMessageDbManagerTest {

    @Test
    public void newestFirstAndOneMessagePerDate() {
        InfoMessageDbManager db = new InfoMessageDbManager(RuntimeEnvironment.getApplication());
        db.saveInfoMessage(new InfoMessage(0, "2023-12-31 00:00:00", "Old", "a"));
        db.saveInfoMessage(new InfoMessage(1, "2024-10-01 00:00:00", "New", "b"));
        db.saveInfoMessage(new InfoMessage(2, "2024-09-30 00:00:00", "Middle", "c"));
        // Shares its date with "New"; the checks below show the earlier row's title and state
        // survive and this one is not stored.
        db.saveInfoMessage(new InfoMessage(2, "2024-10-01 00:00:00", "Same day", "d"));

        List<InfoMessage> messages = db.getAllInfoMessages();
        assertEquals(3, messages.size());
        assertEquals("New", messages.get(0).getTitle());
        assertEquals(1, messages.get(0).getState());
        assertEquals("Middle", messages.get(1).getTitle());
        assertEquals("Old", messages.get(2).getTitle());

        // Deletion is keyed by the date string, so it removes "Middle".
        db.deleteInfoMessage("2024-09-30 00:00:00");
        assertEquals(2, db.getAllInfoMessages().size());
    }
}
