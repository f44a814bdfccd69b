/*
 * Quick assist proposal that inserts, at a position fixed when the proposal is built, the text
 * returned by FrontEndLink.getSelectedNotebookDetails. apply only acts when the editor shows a
 * workspace file. It takes that file and its project from the editor input, flushes pending
 * document events, asks FrontEndLink for the text and inserts it without removing anything.
 */
package com.fenvetra.eclipse.MEET.editors.quickassist;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaDocument;
import com.fenvetra.eclipse.MEET.mathlink.FrontEndLink;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.FileEditorInput;

public class AddFrontEndHyperlinkProposal extends QuickAssistCompletionProposal {
	MathematicaDocument fMathDoc;
	IEditorPart fEditor;
	int fPosition;

	public AddFrontEndHyperlinkProposal(IEditorPart editor, ITextViewer viewer, MathematicaDocument doc, int pos) {
		super(viewer, "Add FrontEnd Hyperlink");
		this.fMathDoc = doc;
		this.fPosition = pos;
		this.fEditor = editor;
	}

	/**
	 * @see com.fenvetra.eclipse.MEET.editors.quickassist.QuickAssistCompletionProposal#apply(org.eclipse.jface.text.IDocument)
	 */
	public void apply(IDocument document) {
		IEditorInput input = fEditor.getEditorInput();
		// Inputs not backed by a workspace file give no project or file to pass on, so the
		// proposal quietly does nothing.
		if (!(input instanceof FileEditorInput)) return;
		FileEditorInput finput = (FileEditorInput) input;
		IFile file = finput.getFile();
		IProject proj = file.getProject();
		
		fMathDoc.flushEvents();
		String text = FrontEndLink.getSelectedNotebookDetails(proj, file);
		// A null result means there is nothing to insert, and the document is left unchanged.
		if (text == null) return;
		
		try {
			// Length 0 makes this a pure insertion at fPosition. A position outside the document
			// raises BadLocationException, which is logged as a warning and not rethrown.
			fMathDoc.replace(fPosition, 0, text);
		} catch (BadLocationException e) {
			MEETPlugin.log(IStatus.WARNING, e.getMessage(), e);
		}
	}
}
