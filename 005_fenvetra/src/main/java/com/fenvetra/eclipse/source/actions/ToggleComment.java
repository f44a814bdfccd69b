package com.fenvetra.eclipse.source.actions;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaDocument;
import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Comment;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.mexpr.IMExprToken;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ltk.core.refactoring.DocumentChange;
import org.eclipse.text.edits.InsertEdit;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.ReplaceEdit;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * Toggles block comments: wraps a selection, removes a comment around the caret, or comments out
 * the expression at the caret.
 */
public class ToggleComment extends BaseActionAndCommandHandler
{

	// The execution event here is not used. It is just there to conform to the eclipse command framework
	@Override
	Object runWithEditor(ExecutionEvent event, MathematicaSourceEditor activeEditor)
	{
		
		ISelection selection = null;
		if (null != activeEditor) {
			MathematicaSourceEditor sourceEditor = activeEditor;
			selection = (sourceEditor.getSelectionProvider().getSelection());
			// The cast assumes the editor's selection is always textual.
			ITextSelection currentTextSelection = (ITextSelection) selection;
			int offset = currentTextSelection.getOffset();
			int len = currentTextSelection.getLength();
			IDocumentProvider docProvider = sourceEditor.getDocumentProvider();
			IDocument doc = docProvider.getDocument(sourceEditor.getEditorInput());
			Object adapter = sourceEditor.getAdapter(MathematicaSourceModel.class);
			if (adapter instanceof MathematicaSourceModel) {
				MathematicaSourceModel sourceModel = (MathematicaSourceModel) adapter;
				if (doc instanceof MathematicaDocument) {
					MathematicaDocument mdoc = (MathematicaDocument) doc;
					// Pending edits are flushed and the model reparsed so token and expression
					// offsets match the current text.
					mdoc.flushEvents();
				}
				sourceModel.forceReparse(true);
				IMExprToken token = sourceModel.getTokenForOffset(offset);
				// 140 is the token type of a block comment
				boolean isComment = (token != null) && (token.getType() == 140);
				// A non-empty selection outside a comment is wrapped as is; otherwise the caret
				// position decides what to do.
				if (len > 0 && !isComment) {
					try {
						DocumentChange change = new DocumentChange("Comment Selection", doc);
						MultiTextEdit multi = new MultiTextEdit();
						change.setEdit(multi);
						multi.addChild(new InsertEdit(offset + len, "*)"));	// Do the end first so the offsets are still valid
						multi.addChild(new InsertEdit(offset, "(*"));
						change.perform(new NullProgressMonitor());
					} catch (CoreException e) {
						MEETPlugin.log(IStatus.WARNING, e.getMessage(), e);
					}
				} else {
					// Order matters: an existing comment is removed first, then a
					// CompoundExpression element is tried, and the whole root expression only if
					// both decline.
					if (!removeSurroundingComment(offset, doc, sourceModel)
							&& !wrapCompoundExpressionElement(offset, doc, sourceModel)) {
						commentOutRootExpressionAtOffset(offset, doc, sourceModel);
					}
				}
			}
		}

		return null;
	}

	/**
	 * Comment out the element that is within a Compound Expression without commenting out the entire thing.
	 */
	private boolean wrapCompoundExpressionElement(int offset, IDocument doc, MathematicaSourceModel sourceModel) {

		Expression expressionForOffset = sourceModel.getExpressionForOffset(offset);
		
		if(expressionForOffset != null) {
			Expression parent = expressionForOffset.getParent();
			if(parent == null) {
				return false;
			}
			Expression tmpExpression = expressionForOffset;
			String head = parent.getHead();
			// Climbs until the parent is a CompoundExpression, leaving tmpExpression as the direct
			// child of it, or the root if none is found.
			while(!head.equals("CompoundExpression")) {
				tmpExpression = parent;
				parent = tmpExpression.getParent();
				if(parent == null) {
					break;
				}
				head =  parent.getHead();
			}
			
			if(tmpExpression != null) {
				// Compound
				int[] sourceRangeCorrect = tmpExpression.getSourceRangeCorrect();
				int start = sourceRangeCorrect[0];
				int end = sourceRangeCorrect[1];

				Expression tempParent = tmpExpression.getParent();
				// A root expression with no CompoundExpression above it is left to
				// commentOutRootExpressionAtOffset.
				if(tempParent == null) {
					return false;
				}
				
				// Find the end of the compound expression (either the end of the first argument or the beginning of the next one)
				Expression part = tmpExpression.getParent().part(1);
				// For the first element the range is extended up to the next sibling's start so
				// its trailing separator is commented too; a first element without a sibling is
				// not handled here.
				if(part.sameQ(tmpExpression)) {
					Expression nextSibling = tmpExpression.getNextSibling();
					if(nextSibling == null) {
						return false;
					}
					int[] nextSourceRange = nextSibling.getSourceRangeCorrect();
					if(nextSourceRange == null) {
						return false;
					}
					end = nextSourceRange[0] - 1;
				}

				try {
					DocumentChange change = new DocumentChange("Comment Selection", doc);
					MultiTextEdit multi = new MultiTextEdit();
					change.setEdit(multi);
					// The end insertion is one past the range because the range end is inclusive.
					multi.addChild(new InsertEdit(end + 1, "*)"));	// Do the end first so the offsets are still valid
					multi.addChild(new InsertEdit(start, "(*"));
					change.perform(new NullProgressMonitor());
					return true;
				} catch (CoreException e) {
					MEETPlugin.log(IStatus.WARNING, e.getMessage(), e);
					// Returns true even on failure so the caller does not also comment out the
					// root expression.
					return true;
				}
			} else {
				return false;
			}
		}

		// With no expression at the offset it reports handled, so no root expression is commented.
		return true;
	}

	/**
	 * Removes any comments that surround the offset.
	 */
	private boolean removeSurroundingComment(int offset, IDocument doc, MathematicaSourceModel sourceModel) {
		List allComments = sourceModel.getAllComments();
		for (Iterator iter = allComments.iterator(); iter.hasNext();) {
			Comment currComment = (Comment) iter.next();
			int[] sourceRange = currComment.getSourceRange();
			// Relies on getAllComments returning comments sorted by start offset.
			if(sourceRange[0] > offset) {
				// The comments are sorted by start offset. This comment starts after the given offset and thus no further comments will
				// surround the offset. Break out of the loop.
				break;
			}
			
			// The comment surrounds our offset
			if(sourceRange[0] <= offset && offset <= sourceRange[1]) {
				// Delete the comment
				try {
					DocumentChange change = new DocumentChange("Remove Comment", doc);
					MultiTextEdit multi = new MultiTextEdit();
					change.setEdit(multi);
					// The range end is the last character, so the closing "*)" starts one before
					// it.
					multi.addChild(new ReplaceEdit(sourceRange[1] - 1, 2, ""));	// Do the end first so the offsets are still valid
					multi.addChild(new ReplaceEdit(sourceRange[0], 2, ""));
					change.perform(new NullProgressMonitor());
				} catch (CoreException e) {
					MEETPlugin.log(IStatus.WARNING, e.getMessage(), e);
				}
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Always returns true; a missing root expression simply leaves the document unchanged.
	 */
	private boolean commentOutRootExpressionAtOffset(int offset, IDocument doc, MathematicaSourceModel sourceModel) {
		Expression rootExpressionForOffset = sourceModel.getRootExpressionForOffset(offset);
		if(rootExpressionForOffset != null) {
			int[] sourceRangeCorrect = rootExpressionForOffset.getSourceRangeCorrect();
			
			try {
				DocumentChange change = new DocumentChange("Comment Selection", doc);
				MultiTextEdit multi = new MultiTextEdit();
				change.setEdit(multi);
				multi.addChild(new InsertEdit(sourceRangeCorrect[1] + 1, "*)"));	// Do the end first so the offsets are still valid
				multi.addChild(new InsertEdit(sourceRangeCorrect[0], "(*"));
				change.perform(new NullProgressMonitor());
			} catch (CoreException e) {
				MEETPlugin.log(IStatus.WARNING, e.getMessage(), e);
			}
		}
		
		return true;
	}

	@Override
	String getCommandId() {
		return "com.fenvetra.eclipse.source.actions.ToggleComment";
	}


}
