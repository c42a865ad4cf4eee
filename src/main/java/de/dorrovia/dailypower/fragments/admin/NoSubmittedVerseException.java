/*
 * Checked exception used only to mark the empty state of the submitted-verses list.
 */
package de.dorrovia.dailypower.fragments.admin;

public class NoSubmittedVerseException extends Exception {
}
