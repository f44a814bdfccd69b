/*
 * Moves the caret to the counterpart of a bracket, quote or comment delimiter in a Mathematica
 * document. setupAction captures the document and the selection provider from the editor. run
 * reads the selection and uses findMatchCharacterAt to pick the matchable character at or just
 * before the caret. It then either jumps between the two ends of a type-140 token, which the code
 * treats as a comment, or descends the source model's expression tree with findMatchingChar to
 * find the opposite end. moveAndSelect applies the result as a zero-length selection.
 */
package com.fenvetra.eclipse.MEET.actions;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaDocument;
import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.mexpr.IMExprToken;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.IDocumentProvider;

public class MatchingAction extends Action implements IEditorActionDelegate {
	/**
	 * Null until setupAction sees a MathematicaDocument; run does nothing while it is null.
	 */
	MathematicaDocument fMathematicaDocument = null;
	ISelectionProvider fSelectionProvider;

	public MatchingAction() {
	}

	public MatchingAction(MathematicaSourceEditor editor) {
		setupAction(editor);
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
		run();
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/**
	 * The document is kept only if it is a MathematicaDocument, while the selection provider is
	 * taken whenever the editor has a document provider.
	 */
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
	 * Action that jumps to the matching bracket.
	 */
	public void run() {
		if (fMathematicaDocument == null) {
			return;
		}
		TextSelection tselection = getTextSelection();

		// Where the text selection starts. Will be changed from this position.
		int pos = tselection.getOffset();
		// Lengths 0 and 1 fall through to single-character matching, and anything longer than two
		// does nothing.
		int len = tselection.getLength();
		// a two-character selection may be a comment delimiter '(*' or '*)'.
		if (len == 2) {
			matchMoveComment(pos);
			return;
		} else if (len > 2) {
			return;		
		}
		
		char selectedChar;

		try {
			// pos may move back by one: in "a[b]" with the caret at 4, just after ']', offset 3 is
			// returned, provided the source model has a token there whose type is neither 99 nor
			// 140.
			pos = findMatchCharacterAt(fMathematicaDocument, pos, len);
			if (pos < 0)
				return;

			selectedChar = fMathematicaDocument.getChar(pos);

		} catch (BadLocationException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			return;
		}
		MathematicaSourceModel model = fMathematicaDocument.getSourceModel();
		IMExprToken tok = model.getTokenForOffset(pos);
		// A type-140 token under the matched character is resolved from its own start and end
		// offsets, without the expression tree.
		if (tok != null && tok.getType() == 140) { // comment token
			matchMoveCommentToken(tok, pos);
			return;
		}
		// Haven't found a simple comment. go to Expression-based bracket finder 

		Expression rootExpr = model.getRootExpressionForOffset(pos);
		if (rootExpr == null)
			return;
		int otherPos = findMatchingChar(fMathematicaDocument, pos, selectedChar, rootExpr);
		if (otherPos >= 0) {
			moveAndSelect(otherPos, 0);
		}

	}
	
	/** Finds the position of the character that matches the character at 
	 *  startPosition. If no match found, then the function returns -1.
	 *  
	 * @param mathDoc the document to be searched.
	 * @param pos the character offset of the starting point.
	 * @param selectedChar the character at 'pos' offset
	 * @param rootExpr the root expression containing 'pos'
	 * @return - the character offset of the match.
	 */
	public static int findMatchingChar(MathematicaDocument mathDoc, int pos, char selectedChar, 
		Expression rootExpr) {
		MathematicaSourceModel sourceModel = mathDoc.getSourceModel();
		if(sourceModel == null)
			return -1;
		IMExprToken tok = sourceModel.getTokenForOffset(pos);
		// For a type-140 token, an opening '(' maps to the token end and any other character maps
		// to its start.
		if (tok != null && tok.getType() == 140) { // comment token
			if (selectedChar ==	 '(') {
				return tok.getCharEnd();
			} else {
				return tok.getCharStart();
			}
		}
		
		rootExpr = findExpression(rootExpr, pos);
		if (rootExpr == null)
			return -1;	
		
		int otherPos = -1;
		int[] rng = rootExpr.getSourceRangeCorrect();
		if (rng == null)
			return -1;
		int start = rng[0];
		int end = rng[1];
		
		// Opening characters map to the expression's end, and a closing '}' or ')' maps to its
		// start; ']' instead scans forward from just after the head for the first '['.
		if (selectedChar == '[') {
			otherPos = end;
		} else if (selectedChar == ']') {
			otherPos = findStartPositionBracket(rootExpr, mathDoc, pos);
		} else if (selectedChar == '{') {	
			otherPos = end;
		} else if (selectedChar == '}') {
			otherPos = start;	
		} else if (selectedChar == '(') {	
			otherPos = end;
		} else if (selectedChar == ')') {
			otherPos = start;
		} else if (selectedChar == '"') {
			// A quote only matches from one end of the expression to the other; a pos strictly
			// inside the range gives -1.
			if (pos == start)
				otherPos = end;
			else if (pos == end)
				otherPos = start;
			else
				return -1;
		} else
			return -1;
		return otherPos;
	}
	
	/**
	 * Looks first at pos and then at pos - 1, so a caret just after a bracket still finds it. A
	 * '*' followed by ')' yields the offset of the ')', and a '*' at pos - 1 preceded by '('
	 * yields the offset of the '('. The result is -1 when nothing qualifies or there is no source
	 * model.
	 */
	public static int findMatchCharacterAt(MathematicaDocument doc, int pos, int len) throws BadLocationException {
		MathematicaSourceModel model = doc.getSourceModel();
		int docLen = doc.getLength();
		
		if(model == null)
			return -1;
		
		char currChar = 0;
		// At the end of the document currChar stays 0, which matches nothing, so only the previous
		// character is tested.
		if(pos < docLen)
			currChar = doc.getChar(pos);
		if(isMatchingCharacter(currChar) && isTokenMatch(currChar, model, pos))
			return pos;
		if(currChar == '*') {
			if(pos < docLen - 1) {
				if(doc.getChar(pos + 1) == ')')
					return pos + 1;
			}
		}
		if(pos == 0) {
			return -1;
		}
		pos--;
		currChar = doc.getChar(pos);
		if(isMatchingCharacter(currChar) && isTokenMatch(currChar, model, pos))
			return pos;
		if(currChar == '*') {
			if(pos > 0) {
				if(doc.getChar(pos - 1) == '(')
					return pos - 1;
			}
		}		return -1;
	}

	/**
	 * With no token, a single character never matches. Inside a type 99 or 140 token only its
	 * first or last offset counts, so a bracket in the middle of such a token is skipped. Any
	 * other token counts as a match.
	 */
	static boolean isTokenMatch(char currChar, MathematicaSourceModel model, int pos) {
		IMExprToken tok = model.getTokenForOffset(pos);
		if(tok == null) {
			// No token. Single characters only match if selected.
			return false;
		}
		else if(tok.getType() == 99 || tok.getType() == 140) { // string or comment token
			// Single characters in strings could be "\"[\""
			return (pos == tok.getCharStart() || pos == tok.getCharEnd());
		}
		else {
			// The char must represent everything in the token..
			return true;
		}
	}

	
	void matchMoveComment(int pos) {
		if(fMathematicaDocument == null)
			return;
		MathematicaSourceModel model = fMathematicaDocument.getSourceModel();
		try {
			// For "*)" pos moves onto the ')' before the token lookup; any pair other than the two
			// delimiters returns.
			String contents = fMathematicaDocument.get(pos, 2);
			if("*)".equals(contents))
				pos++;	// switch to match end of comment.
			else if(!"(*".equals(contents))
				return;	// not a comment delimiter.
			IMExprToken tok = model.getTokenForOffset(pos);
			if(tok == null || tok.getType() != 140)
				return;
			matchMoveCommentToken(tok, pos);
		} catch (BadLocationException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}

	}

	void matchMoveCommentToken(IMExprToken tok, int pos) {
		int otherPos;
		// From the token's start the caret goes to getCharEnd() - 1, and from getCharEnd() it goes
		// back to getCharStart(); any other offset leaves the caret where it is.
		if(pos == tok.getCharStart())
			otherPos = tok.getCharEnd() - 1;
		else if(pos == tok.getCharEnd())
			otherPos = tok.getCharStart();
		else
			return;
		moveAndSelect(otherPos, 0);
	}
	
	void moveAndSelect(int otherPos, int len) {
		TextSelection tselection = new TextSelection(fMathematicaDocument, otherPos, len);
		fSelectionProvider.setSelection(tselection);
	}


	static boolean isMatchingCharacter(char selectedChar) {
		if (selectedChar == '[' || selectedChar == ']'
			|| selectedChar == '{' || selectedChar == '}'
			|| selectedChar == '(' || selectedChar == ')'
			|| selectedChar == '"') {
			return true;
		}
		return false;
	}
		
	/**
	 * Scans from one past the head's range end, or one past the expression's start when the head
	 * has no range, up to but not including pos, and returns the first '['. It returns -1 if there
	 * is none or if the document read fails.
	 */
	private static int findStartPositionBracket(Expression e, IDocument doc, int pos) {
		Expression head = e.part(0);
		int startingPoint;
		int[] rng = head.getSourceRangeCorrect();
		if (rng == null) {
			rng = e.getSourceRangeCorrect();
			if (rng == null)
				return -1;
			startingPoint = rng[0] + 1;  // the first '['
		} else {
			startingPoint = rng[1] + 1; // next spot after head type
		}
		
		// forward search for the first open bracket
		try {
			for (int i = startingPoint; i < pos; i++) {
				char testChar = doc.getChar(i);
				if (testChar == '[') {
					return i; 
				}
			}
		} catch (BadLocationException e1) {
			MEETPlugin.log(IStatus.ERROR, e1.getMessage(), e1);
		}

		return -1;
	}
	
	/**
	 * Non-normal expressions are returned without descending. Parts 0 through length() are
	 * checked, part 0 being the head, and parts without a range are skipped. The first part whose
	 * range holds pos is descended into; if none holds it, e itself is the answer.
	 */
	private static Expression findExpression(Expression e, int pos) {
		if (!e.normalQ())
			return e;
		for (int i = 0; i <= e.length(); i++) {
			Expression ei = e.part(i);
			int[] rng = ei.getSourceRangeCorrect();
			if (rng == null)
				continue;
			if (rng[0] <= pos && pos <= rng[1])
				return findExpression(ei, pos);			
		}
		return e;
	}
}
