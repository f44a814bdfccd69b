package com.fenvetra.eclipse.MEET.editors;

import com.fenvetra.eclipse.MEET.editors.quickassist.AddFrontEndHyperlinkProposal;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Quick assist processor for the comment partition. Inside a comment it offers to insert a
 * hyperlink to the notebook (and cell) selected in the front end, which the hyperlink detector
 * later opens.
 */
public class MCommentContentProcessor implements IContentAssistProcessor {

	private IEditorPart editor_;

	public MCommentContentProcessor(IEditorPart editor) {
		editor_ = editor;
	}

	/**
	 * The link is found relative to a workspace file, so other inputs get no proposal.
	 */
	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
		IDocument doc = viewer.getDocument();
		// Both casts below rely on these checks: the proposal needs a MathematicaDocument, and a
		// non-workspace input gets an empty array, not null.
		if (!(doc instanceof MathematicaDocument) || !(editor_.getEditorInput() instanceof FileEditorInput)) {
			return new ICompletionProposal[0];
		}
		// When both checks pass there is always exactly one proposal, built for the caret offset
		// the request gives.
		return new ICompletionProposal[] { new AddFrontEndHyperlinkProposal(editor_, viewer, (MathematicaDocument) doc, offset) };
	}

	/**
	 * Context information and auto-activation are not supported, so each of these returns null.
	 */
	public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
		return null;
	}

	public char[] getCompletionProposalAutoActivationCharacters() {
		return null;
	}

	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	public String getErrorMessage() {
		// No error message is given, even when an empty array was returned.
		return null;
	}

	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}
}
