/*
 * Uses the platform's text-file document provider unchanged.
 */
package com.fenvetra.eclipse.MEET.editors;

import org.eclipse.ui.editors.text.TextFileDocumentProvider;

public class MathematicaDocumentProvider extends TextFileDocumentProvider {

}
