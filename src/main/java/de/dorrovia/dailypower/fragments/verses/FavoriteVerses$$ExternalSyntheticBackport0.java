package de.dorrovia.dailypower.fragments.verses;

/**
 * Holds no members, so it has no state or behaviour of its own.
 */
public final class FavoriteVerses$$ExternalSyntheticBackport0 {
}
