/*
 * Receives the user's decision to accept or decline a checked verse.
 */
package de.dorrovia.dailypower.verses.duplicates;

import de.dorrovia.dailypower.verses.Verse;

public interface OnDuplicateFoundListener {

    void onAccept(Verse verse);

    void onDecline(Verse verse);
}
