/*
 * Stores two info messages in the local database, starts MainActivity with the OPEN_INFO_MESSAGES
 * action, and checks ordering, navigation and swipe deletion. Cards show newest first by date, and
 * tapping each message opens a different fragment. Going back rebuilds the list, so the test looks
 * up the RecyclerView again after each return. Swiping both cards away empties the database and
 * shows the empty-state error view with its title.
 */
package de.dorrovia.dailypower.fragments.infomessages;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import de.dorrovia.dailypower.DailyPowerTestRunner;
import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.fragments.admin.AdminSubmittedVerses;
import de.dorrovia.dailypower.fragments.submit.SubmitVerses;
import de.dorrovia.dailypower.infomessage.InfoMessage;
import de.dorrovia.dailypower.infomessage.InfoMessageDbManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(DailyPowerTestRunner.class)
public class InfoMessagesTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * RecyclerView only creates view holders during layout, so it is measured and laid out in
     * fixed 1000 by 3000 bounds before the holder is looked up.
     */
    private static String title(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.info_card_tv_title)).getText().toString();
    }

    @Test
    public void storedMessagesShowNewestFirstOpenByStateAndSwipeAway() {
        InfoMessageDbManager db = new InfoMessageDbManager(RuntimeEnvironment.getApplication());
        db.saveInfoMessage(new InfoMessage(1, "2024-02-01 00:00:00", "Submitted", "New verses to check"));
        db.saveInfoMessage(new InfoMessage(2, "2024-03-01 00:00:00", "No more verses", "Submit one"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(MainActivity.OPEN_INFO_MESSAGES)).setup().get();
        idle();

        RecyclerView list = activity.findViewById(R.id.rv_info_messages);
        // "2024-03-01" is later than "2024-02-01", so position 0 holds "No more verses".
        assertEquals("No more verses", title(list, 0));
        assertEquals("Submitted", title(list, 1));

        // The "No more verses" message leads to SubmitVerses, while the "Submitted" one below
        // leads to AdminSubmittedVerses.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mcv_info_message_card_root).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentTarget) instanceof SubmitVerses);
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();

        RecyclerView shown = activity.findViewById(R.id.rv_info_messages);
        shown.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.mcv_info_message_card_root).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentTarget) instanceof AdminSubmittedVerses);
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();

        RecyclerView again = activity.findViewById(R.id.rv_info_messages);
        // Called only for its layout side effect, so the holders below exist.
        title(again, 0);
        // The ItemTouchHelper is expected to be the list's first item decoration. Its mCallback
        // field is read so onSwiped can be called directly without touch gestures.
        ItemTouchHelper.Callback swipe = ReflectionHelpers.getField(again.getItemDecorationAt(0), "mCallback");
        // Both holders are captured before any swipe, because removing one shifts the adapter
        // positions.
        RecyclerView.ViewHolder newest = again.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder oldest = again.findViewHolderForAdapterPosition(1);
        // A left swipe deletes the newest message, leaving "Submitted" as the only stored entry.
        swipe.onSwiped(newest, ItemTouchHelper.LEFT);
        assertEquals("Submitted", db.getAllInfoMessages().get(0).getTitle());
        // A right swipe deletes as well.
        swipe.onSwiped(oldest, ItemTouchHelper.RIGHT);

        assertTrue(db.getAllInfoMessages().isEmpty());
        assertTrue(activity.findViewById(R.id.ll_error_verses).isShown());
        assertEquals(activity.getString(R.string.error_no_info_message_title),
                ((TextView) activity.findViewById(R.id.tv_error_title)).getText().toString());
    }
}
