/*
 * Receives an upload's start, then either the server's returned Verse or the failure.
 */
package de.dorrovia.dailypower.verses.submit;

import de.dorrovia.dailypower.verses.Verse;

public interface VerseUploaderListener {
    void onStartVerseUpload();
    void onUploadingVerseSuccessful(Verse verse);
    void onUploadingVerseFailed(Throwable throwable);
}
