/*
 * Declares an empty public class with no fields or methods.
 */
package com.fenvetra.eclipse.source.actions;

public class PatternReplaceInfo {
}
