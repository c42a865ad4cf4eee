package de.dorrovia.dailypower.verses;

/**
 * Checked, so every caller must catch or declare it.
 */
public class NoFavoriteException extends Exception {
    // no functionality or members - just the reason for the exception
}
