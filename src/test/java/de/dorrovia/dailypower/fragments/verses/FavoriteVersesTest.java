/*
 * Checks that favoriting a recent verse puts it on the favorites screen as the only entry, and
 * that searching there for another recent verse's reference ends in the no-results error. The
 * search therefore stays within favorites even though that verse is stored locally too. Screens
 * are switched by clicking navigation items and idling the main looper, and each fragment is found
 * by its tag.
 */
package de.dorrovia.dailypower.fragments.verses;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;

import de.dorrovia.dailypower.DailyPowerTestRunner;
import de.dorrovia.dailypower.MainActivity;
import de.dorrovia.dailypower.R;
import de.dorrovia.dailypower.verses.Verse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(DailyPowerTestRunner.class)
public class FavoriteVersesTest {

    @Test
    public void favoritedVerseAppearsInFavoritesAndSearchStaysWithinThem() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.nav_recent_verses).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecentVerses recent = (RecentVerses) activity.getSupportFragmentManager().findFragmentByTag("RecentVerses");
        RecyclerView recentList = recent.requireView().findViewById(R.id.rv_verses);
        // Waits for the first page of 10 verses and for at least one bound row, so that row 0 can
        // be clicked.
        DailyPowerTestRunner.idleUntil(() -> recentList.getChildCount() > 0 && recent.getVerseList().size() == 10);
        Verse favorite = recent.getVerseList().get(0);
        Verse other = recent.getVerseList().get(1);
        // Row 0 is taken to show verse 0, since the list has not been scrolled.
        recentList.getChildAt(0).findViewById(R.id.verse_card_iv_favorite).performClick();

        activity.findViewById(R.id.nav_favorite_verses).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FavoriteVerses screen = (FavoriteVerses) activity.getSupportFragmentManager().findFragmentByTag("FavoriteVerses");
        RecyclerView list = screen.requireView().findViewById(R.id.rv_verses);
        DailyPowerTestRunner.idleUntil(() -> list.getChildCount() > 0);
        assertEquals(1, screen.getVerseList().size());
        assertEquals(favorite.getContent(), text(list.getChildAt(0), R.id.verse_card_tv_content));

        // The other verse is stored too, but it is no favorite.
        EditText search = screen.requireView().findViewById(R.id.et_search_verse);
        search.setText(other.getReference());
        // idleFor advances the main looper clock by 250 ms rather than only running due tasks, so
        // work scheduled after the text change also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        View errorView = screen.requireView().findViewById(R.id.ll_error_verses);
        assertTrue(errorView.isShown());
        assertEquals(activity.getString(R.string.error_no_search_results_title), text(errorView, R.id.tv_error_title));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
