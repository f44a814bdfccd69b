/*
 * Offers a "Localize variable" quick assist for a selected symbol used inside a Block or Module
 * body that is not yet declared in its locals list. findSelectedExpression narrows the root
 * expression at the selection start down to the innermost expression spanning the selection.
 * createProposalsIfApplicable then checks that this expression is a symbol and finds its enclosing
 * module. It also rejects offsets in the locals list, already declared symbols, whitespace starts
 * and empty selections. Applying the proposal appends the symbol's text to the locals list through
 * ModelRewrite, writes the change to the document and reparses it.
 */
package com.fenvetra.eclipse.source.quickassists;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaDocument;
import com.fenvetra.eclipse.MEET.editors.quickassist.IQuickAssistFactory;
import com.fenvetra.eclipse.MEET.editors.quickassist.QuickAssistCompletionProposal;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.mathematica.sourcemodel.rewrite.ModelRewrite;

import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;

public class MakeLocalVariableFactory implements IQuickAssistFactory {

	@SuppressWarnings("unchecked")
	public List createProposalsIfApplicable(ITextViewer viewer, int offset,
			MathematicaDocument doc, IResource resource) {
		List retVal = new java.util.ArrayList();
		
		ISelectionProvider selectionProvider = viewer.getSelectionProvider();
		if (selectionProvider != null)
		{
			ISelection selection = selectionProvider.getSelection();
			if (selection instanceof ITextSelection)
			{
				ITextSelection textSelection = (ITextSelection) selection;
				
				MathematicaSourceModel model = doc.getSourceModel();
				Expression expr = findSelectedExpression(textSelection, model, doc);
				if (expr == null) {
					return retVal;
				}
				// Only a symbol can be localized, so a selection covering a larger expression
				// yields nothing.
				if (!expr.symbolQ()) {
					return retVal;
				}
				
				Expression module = ExpressionElementUtils.checkInsideBlockModule(expr);
				if (module == null) {
					return retVal;
				}
				
				Expression locals = module.part(1);
				if (inside(offset, locals)) {
					return retVal;
				}
				
				// Declaring the same symbol twice is avoided by checking both plain and
				// initialised entries.
				if ( localFound(locals, expr) ) {
					return retVal;
				}
				
				try {
					if (Character.isWhitespace(doc.getChar(textSelection.getOffset()))) {
						return retVal;
					}
				} catch (BadLocationException e) {
					MEETPlugin.log(IStatus.WARNING, e.getMessage(), e);
				}
				
				if (textSelection.getLength() > 0) {
					retVal.add(new MakeLocalVariable(viewer, doc, textSelection, expr, module));
				}
			}
		}
		
		return retVal;
	}	

	/**
	 * Holds the document, selection, enclosing module and the symbol to declare.
	 */
	class MakeLocalVariable extends QuickAssistCompletionProposal {

		private MathematicaDocument fDoc_;
		private ITextSelection fTextSelection;
		private Expression fModule;
		private Expression fVar;

		/**
		 * Replaces non-overlapping occurrences from left to right and returns input itself when
		 * nothing matches: replacing "x" with "y" in "x+xx" gives "y+yy".
		 */
		String replace(String input, String oldText, String newText) {
			int len = input.length();
			StringBuffer res = null;
			
			for ( int i=0; i<len; i++ ) {
				if ( input.startsWith(oldText, i) ) {
					if ( res == null ) {
						res = new StringBuffer(input.substring(0, i));
					}
					res.append(newText);
					if ( oldText.length() > 0 ) {
						i += oldText.length()-1;
					}
				} else if ( res != null ) {
					res.append(input.charAt(i));
				}
			}
			
			return (res == null) ? input : res.toString();
		}
		
		public void apply(IDocument document) {
			try {
				Expression localDefs = fModule.part(1);
				
				MathematicaSourceModel sourceModel = fDoc_.getSourceModel();
				ModelRewrite rewrite = ModelRewrite.create(sourceModel);
				
				// The symbol's string form is the exact text added to the locals list.
				String varAdd = fVar.toString();

				rewrite.appendList(localDefs, varAdd);
				
				rewrite.setRewriteHandler(new DocumentRewriteHandler());
				rewrite.rewrite(fDoc_);
				sourceModel.forceReparse(false);
				
			} catch (IllegalArgumentException e) {
				MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			}
		}

		
		/**
		 * Walks from the given expression up through its parents and returns the first
		 * CompoundExpression, stopping at the first Module; returns null if none is found.
		 */
		private Expression getCompoundExpression(Expression block) {
			if ( "CompoundExpression".equals(block.getHead()) )
				return block;
			
			Expression parent = block;
			while ( (parent = parent.getParent()) != null ) {
				if ( "CompoundExpression".equals(parent.getHead()) ) {
					return parent;
				}
				
				if ( "Module".equals(parent.getHead()) ) {
					break;
				}
			}
			
			return null;
		}

		public MakeLocalVariable(ITextViewer viewer, MathematicaDocument doc, ITextSelection textSelection, Expression expr, Expression module) {
			super(viewer, "Localize variable");
			fDoc_ = doc;
			fTextSelection = textSelection;
			fModule = module;
			fVar = expr;
		}
		
	}

	/**
	 * Find the innermost expression enclosing the given selection
	 */
	Expression findSelectedExpression(ITextSelection selection, MathematicaSourceModel model, IDocument doc) {
		int pos=selection.getOffset();
		int len=selection.getLength();
				
		Expression rootExpr = model.getRootExpressionForOffset(pos);
		if (rootExpr == null) {
			return null;
		}
		
		int left=pos;
		int right=pos;
		if ( len > 0 ) {
			// Makes right inclusive: offset 10 with length 3 gives [10, 12]; an empty selection
			// gives left = right = offset.
			right += len-1;
		}
		return findSelectedExpressionImpl(doc, rootExpr, left, right);
	}

	/**
	 * Find the innermost expression whose source range contains [left...right].
	 * This will return null if e does not contain the selection.
	 * @param doc - the document were the expression will be replaced
	 * @param e - the parent expression
	 * @param left - the left side starting position of the selection
	 * @param right - the right side ending position of the selection (inclusive)
	 * @return the innermost expression spanning [left...right]
	 */
	Expression findSelectedExpressionImpl(IDocument doc, Expression e, int left, int right) {
		int[] rng = e.getSourceRange();
		// An exact range match is returned at once without searching children.
		if ( (left == rng[0]) && (right == rng[1]) ) {
			return e;
		}
		
		// When e contains the selection, parts 0 (the head) through length are searched, and the
		// first child containing it is returned. If none does, e itself is the innermost match.
		if ( (left >= rng[0]) && (rng[1] >= right) ) {
			if ( e.normalQ() ) {
				int len = e.length();
				for ( int i=0; i<=len; i++ ) {
					Expression ei = findSelectedExpressionImpl(doc, e.part(i), left, right);
					if ( ei != null ) {
						return ei;
					}
				}
				return e;
			} else {
				
				return e;
			}
		}
		
		return null;
	}
	
	/**
	 * Checks parts 1 through length of the locals list, unwrapping two-argument Set entries. In {x
	 * = 1, y} both x and y count as declared.
	 */
	protected boolean localFound(Expression locals, Expression var) {
		for (int i=1; i<=locals.length(); i++) {
			Expression ei = locals.part(i);
			if ( ei.length() == 2 && ei.getHead().equals("Set")) {
				ei = ei.part(1);
			}
			
			if ( ei.sameQ(var) ) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Both ends inclusive on getSourceRangeCorrect; a null range means not inside.
	 */
	protected boolean inside(int offset, Expression locals) {
		int[] sourceRangeCorrect = locals.getSourceRangeCorrect();
		if ( sourceRangeCorrect != null ) {
			if ( (offset >= sourceRangeCorrect[0]) && (offset <= sourceRangeCorrect[1]) ) {
				return true;
			}
		}
		return false;
	}
	
}
