/*
 * Holds one app version number, a beta flag and its changelog lines in German and English.
 * VersionApi returns it, and NewAppVersionDialog picks one of the changelog arrays by language.
 * The getters hand out the stored arrays themselves.
 */
package de.dorrovia.dailypower.versions;

import androidx.annotation.NonNull;

/**
 * A version representation.
 */
public class Version {

    private int version;
    private boolean beta;
    private String[] changelogDe;
    private String[] changelogEn;

    public Version(int version, boolean beta, @NonNull String[] changelogDe, @NonNull String[] changelogEn) {
        this.version = version;
        this.beta = beta;
        this.changelogDe = changelogDe;
        this.changelogEn = changelogEn;
    }

    public int getVersion() {
        return version;
    }

    public boolean isBeta() {
        return beta;
    }


    public String[] getChangelogDe() {
        return changelogDe;
    }

    public String[] getChangelogEn() {
        return changelogEn;
    }
}
