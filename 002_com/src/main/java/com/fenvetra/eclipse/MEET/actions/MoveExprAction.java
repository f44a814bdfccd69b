package com.fenvetra.eclipse.MEET.actions;

import com.fenvetra.eclipse.MEET.editors.MathematicaDocument;
import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.IDocumentProvider;

public class MoveExprAction extends Action implements IEditorActionDelegate {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int UP = 2;
	public static final int DOWN = 3;
	MathematicaDocument fMathematicaDocument = null;
	ISelectionProvider fSelectionProvider;
	int direction_;
	
	public MoveExprAction() {
	}

	public MoveExprAction(MathematicaSourceEditor editor, int dir) {
		setupAction(editor);
		direction_ = dir;
	}

	/**
	 * @see IEditorActionDelegate#setActiveEditor(IAction, IEditorPart)
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		setupAction(targetEditor);
	}

	/**
	 * @see IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		// The direction comes from the command id. Unknown ids do nothing.
		String id = action.getActionDefinitionId();
		if(id.equals("com.fenvetra.eclipse.MEET.action.SelectNextElement"))
			direction_ = RIGHT;
		else if(id.equals("com.fenvetra.eclipse.MEET.action.SelectPreviousElement"))
			direction_ = LEFT;
		else if(id.equals("com.fenvetra.eclipse.MEET.action.SelectContainingElement"))
			direction_ = UP;
		else if(id.equals("com.fenvetra.eclipse.MEET.action.SelectChildElement"))
			direction_ = DOWN;
		else
			return;
		run();
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

	void setupAction(IEditorPart targetEditor) {
		if (targetEditor instanceof MathematicaSourceEditor) {
			MathematicaSourceEditor editor = (MathematicaSourceEditor) targetEditor;
			IDocumentProvider documentProvider = editor.getDocumentProvider();
			if (documentProvider != null) {
				IDocument doc = documentProvider.getDocument(editor.getEditorInput());
				if (doc instanceof MathematicaDocument) {
					fMathematicaDocument = (MathematicaDocument) doc;
				}

				fSelectionProvider = editor.getSelectionProvider();
			}
		}
	}
	
	TextSelection getTextSelection() {
		ISelection selection = fSelectionProvider.getSelection();
		if (!(selection instanceof TextSelection))
			return null;
		return (TextSelection)selection;
	}

	/**
	 * Moves the selection to the next, previous, containing or child expression,
	 * depending on the current direction.
	 */
	public void run() {
		if (fMathematicaDocument == null) {
			return;
		}
		TextSelection tselection = getTextSelection();

		int pos = tselection.getOffset();
		int len = tselection.getLength();
		// An empty caret can only expand to the containing expression. Other directions need a
		// selection to move from.
		if(len == 0 && direction_ != UP)
			return;	// no surrounding expression!
		
		MathematicaSourceModel model = fMathematicaDocument.getSourceModel();
		if(model != null) {
			Expression rootExpr = model.getRootExpressionForOffset(pos);	
			if(rootExpr == null)
				return;
			int left = pos;
			// right is inclusive. For example, offset 5 with length 3 gives left 5 and right 7.
			int right = pos + len - 1;
			Expression eTest = findSelectedExpression(fMathematicaDocument, rootExpr, left, right);
			if(eTest == null)
				return;
			int[] rng = eTest.getSourceRange();
			// Sibling, parent and child moves only happen when the selection covers an expression
			// exactly. Otherwise UP selects the innermost enclosing expression, and the other
			// directions do nothing.
			if(left == rng[0] && right == rng[1]) {
				// The selection covers exactly this expression.
				Expression eNext = null;
				if(direction_ == RIGHT)
					eNext = eTest.getNextSibling();
				else if(direction_ == LEFT)
					eNext = eTest.getLastSibling();
				else if(direction_ == UP)
					eNext = eTest.getParent();
				else if(direction_ == DOWN) {
					// select the first part that has a source range
					for(int i = 0; i <= eTest.length(); i++) {
						eNext = eTest.part(i);
						rng = eNext.getSourceRange();
						if(rng[0] !=0 || rng[1] != 0)
							break;
					}
				}
				if(eNext == null)
					return;
				rng = eNext.getSourceRange();
				// A range of {0, 0} is treated as having no source position.
				if(rng[0] == 0 && rng[1] == 0)
					return;			
				// Converts the inclusive range to a length. For example, {4, 9} selects 6
				// characters.
				moveAndSelect(rng[0], rng[1] - rng[0] + 1);
			}
			else {
				if(direction_ == UP) {
					// the current char selected is not a complete expression. So the inner-most
					// expression containing the current range is selected.
					moveAndSelect(rng[0], rng[1] - rng[0] + 1);
				}
			}
		}
	}

	void moveAndSelect(int otherPos, int len) {
		TextSelection tselection = new TextSelection(fMathematicaDocument, otherPos, len);
		fSelectionProvider.setSelection(tselection);
	}
	


	/** 
	 * Recursively finds the expression matching the selection.
	 * @param doc the document 
	 * @param e the expression found thus far
	 * @param left the starting index for the selection
	 * @param right the ending index for the selection
	 * @return one of the following:
	 * 	1) the expression whose source range is exactly 'left' to 'right'.
	 *  2) the smallest expression containing 'left' and 'right'. 
	 *  3) null if 'left' and 'right' do not lie within 'e'.
	 */
	Expression findSelectedExpression(IDocument doc, Expression e, int left, int right) {
		// Parts are searched in order and the first exact or containing match wins. Atoms and
		// containing expressions without a finer match return e itself.
		int[] rng = e.getSourceRange();
		if(left == rng[0] && right == rng[1])	// finest-grain selection.
			return e;
		if(left >= rng[0] && rng[1] >= right) {
			if(e.normalQ()) {
				int len = e.length();
				for(int i = 0; i <= len; i++) {
					Expression ei = findSelectedExpression(doc, e.part(i), left, right);
					if(ei != null)
						return ei;
				}
				return e;
			}
			else
				return e;
		}
		return null;	// not contained.
	}

}
