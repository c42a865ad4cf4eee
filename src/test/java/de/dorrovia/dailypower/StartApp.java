package de.dorrovia.dailypower;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The start command (README): launches MainActivity on the host, lets it load from the
 * stand-ins and prints what the screen shows. Not part of the test run.
 */
@RunWith(DailyPowerTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 5_000;
        DailyPowerTestRunner.idleUntil(() -> System.currentTimeMillis() > end);

        System.out.println("== " + activity.getTitle() + " ==");
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
