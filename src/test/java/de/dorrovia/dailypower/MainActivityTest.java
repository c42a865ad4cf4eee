package de.dorrovia.dailypower;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

@RunWith(DailyPowerTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTodaysVerseScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView verses = activity.findViewById(R.id.rv_verses);
        View errorView = activity.findViewById(R.id.ll_error_verses);

        DailyPowerTestRunner.idleUntil(() -> hasVerseCard(verses) || errorView.isShown());

        assertEquals(activity.getString(R.string.title_today), activity.getTitle().toString());
    }

    private static boolean hasVerseCard(RecyclerView verses) {
        return verses.findViewById(R.id.verse_card_tv_content) != null;
    }
}
