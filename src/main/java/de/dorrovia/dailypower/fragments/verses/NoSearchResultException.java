package de.dorrovia.dailypower.fragments.verses;

/**
 * Thrown, when no search results are found for a specific search query
 */
class NoSearchResultException extends Exception {
}
