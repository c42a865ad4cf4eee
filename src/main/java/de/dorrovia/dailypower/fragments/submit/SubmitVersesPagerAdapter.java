/*
 * Supplies the two pages of the verse submission pager, image selection and details, each built
 * fresh from the same verse and mode string given at construction.
 */
package de.dorrovia.dailypower.fragments.submit;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import de.dorrovia.dailypower.verses.Verse;

public class SubmitVersesPagerAdapter extends FragmentStateAdapter {

    private final Verse verse;
    private final String mode;


    SubmitVersesPagerAdapter(Fragment fragment,
                             Verse verse,
                             String mode) {
        super(fragment);
        this.verse = verse;
        this.mode = mode;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Only the position equal to the image-selection constant gets the picker; every other
        // position, here the remaining one of the two, gets the details form.
        if (position == CreateVerses.IMAGE_SELECTION_PAGE) {
            return SubmitVersesImageSelection.newInstance(verse, mode);
        } else {
            return SubmitVersesDetails.newInstance(verse, mode);
        }
    }

    @Override
    public int getItemCount() {
        return 2;
    }
}
