/*
 * Strips the "(*" and "*)" delimiters from the block comment at the caret and keeps the text
 * inside. run reads the active editor's document and text selection, then asks the source model
 * for the token at the selection offset. It rewrites the document only when that token is a block
 * comment whose text really starts with "(*" and ends with "*)".
 */
package com.fenvetra.eclipse.source.actions;

import com.fenvetra.eclipse.MEET.editors.MathematicaDocument;
import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.mexpr.IMExprToken;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.IDocumentProvider;

public class RemoveComment implements IEditorActionDelegate {

	private IEditorPart editor_;

	public void setActiveEditor(IAction action, IEditorPart targetEditor)
	{
		editor_ = targetEditor;
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void run(IAction action)
	{
		MathematicaSourceEditor teditor = (MathematicaSourceEditor) editor_;
		IDocumentProvider docProvider = teditor.getDocumentProvider();
		IDocument doc = docProvider.getDocument(editor_.getEditorInput());
		// Only a MathematicaDocument provides the source model used below; any other document ends
		// the action.
		if (!(doc instanceof MathematicaDocument)) return;
		MathematicaDocument mdoc = (MathematicaDocument) doc;
		ISelection sel = teditor.getSelectionProvider().getSelection();
		if (!(sel instanceof ITextSelection)) { return; }
		ITextSelection tsel = (ITextSelection) sel;
		int offset = tsel.getOffset();
		MathematicaSourceModel model = mdoc.getSourceModel();
		IMExprToken token = model.getTokenForOffset(offset);
		// 140 is the token type of a block comment
		if (token == null || token.getType()!=140) return;
		try
		{
			int start = token.getCharStart();
			// end points at the "*" of the closing pair. For "(*x*)" starting at 10, end is 13 and
			// len is 13-10+2=5, so the kept text is the 1 character at offset 12, which replaces
			// all 5.
			int end = token.getCharEnd()-1;
			String startTxt = doc.get(start,2);
			String endTxt = doc.get(end,2);
			if (!startTxt.equals("(*")) return;
			if (!endTxt.equals("*)")) return;
			int len = end-start+2;
			String text = doc.get(start+2,len-4);
			doc.replace(start,len,text);
		}
		catch (BadLocationException e)
		{}
	}

}
