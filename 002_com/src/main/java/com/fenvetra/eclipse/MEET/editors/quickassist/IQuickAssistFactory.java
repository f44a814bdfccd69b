/*
 * Contract for providers that QuickAssistContentProcessor creates from the extension point and
 * asks for proposals at an offset.
 */
package com.fenvetra.eclipse.MEET.editors.quickassist;

import com.fenvetra.eclipse.MEET.editors.MathematicaDocument;

import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.ITextViewer;

public interface IQuickAssistFactory {
	/**
	 * A null return adds nothing; doc and res may be null.
	 */
	List createProposalsIfApplicable(ITextViewer viewer, int offset, MathematicaDocument doc, IResource res);
}
