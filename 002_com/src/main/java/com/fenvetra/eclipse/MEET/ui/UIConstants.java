/*
 * Holds bundle-relative icon paths for alphabetic sorting, message and non-public filters, and
 * notebook creation.
 */
package com.fenvetra.eclipse.MEET.ui;

public class UIConstants {
	public static final String ALPHA_SORT = "icons/alphab_sort_co.gif";
	public static final String MESSAGES_FILTER = "icons/outline/filtermessages.gif";
	public static final String NONPUBLIC_FILTER = "icons/outline/nonpublic.gif";
	public static final String NOTEBOOK_CREATE = "icons/MathematicaNotebook.gif";

}
