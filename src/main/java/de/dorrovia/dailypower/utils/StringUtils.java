/*
 * Case-insensitive substring check; a null argument throws NullPointerException.
 */
package de.dorrovia.dailypower.utils;

public class StringUtils {

    public boolean containsIgnoreCase(String text, String search) {
        return text.toLowerCase().contains(search.toLowerCase());
    }

}
