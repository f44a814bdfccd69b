/*
 * Offers an "Extract to local variable" quick assist for a non-empty selection inside the body of
 * a Block or Module expression. createProposalsIfApplicable finds the expression at the offset and
 * its enclosing module through ExpressionElementUtils.checkInsideBlockModule. It then rejects
 * offsets inside the locals list and selections that start on whitespace. When applied, the
 * ExtractToLocal proposal appends a fresh name to the module's locals list. It puts an assignment
 * of the selected text ahead of the code that contains the selection and swaps that name in for
 * each occurrence of the text. It then rewrites the document, reparses, and links every occurrence
 * of the new name so it can be renamed in one edit.
 */
package com.fenvetra.eclipse.source.quickassists;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaDocument;
import com.fenvetra.eclipse.MEET.editors.quickassist.IQuickAssistFactory;
import com.fenvetra.eclipse.MEET.editors.quickassist.QuickAssistCompletionProposal;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.AbstractExpressionPredicate;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.mathematica.sourcemodel.rewrite.ModelRewrite;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;

public class ExtractToLocalFactory implements IQuickAssistFactory {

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
				Expression expr = model.getExpressionForOffset(offset);
				if (expr == null) {
					return retVal;
				}
				
				// A null result means the expression is not inside a Block or Module, so no
				// proposal is offered.
				Expression module = ExpressionElementUtils.checkInsideBlockModule(expr);
				if (module == null) {
					return retVal;
				}
				
				// Part 1 of the module is its locals list; extraction is not offered when the
				// cursor sits inside that list.
				Expression locals = module.part(1);
				if (inside(offset, locals)) {
					return retVal;
				}
				
				try {
					// A BadLocationException here is only logged, and the method still goes on to
					// the length check.
					if (Character.isWhitespace(doc.getChar(textSelection.getOffset()))) {
						return retVal;
					}
				} catch (BadLocationException e) {
					MEETPlugin.log(IStatus.WARNING, e.getMessage(), e);
				}
				
				if (textSelection.getLength() > 0) {
					retVal.add(new ExtractToLocal(viewer, doc, textSelection, expr, module));
				}
			}
		}
		
		return retVal;
	}	

	/**
	 * Keeps the selection and module captured when the proposals were built; apply uses them
	 * against the document's current source model.
	 */
	class ExtractToLocal extends QuickAssistCompletionProposal {

		private MathematicaDocument fDoc_;
		@SuppressWarnings("unused")
		private int fOffset;
		private ITextSelection fTextSelection;
		@SuppressWarnings("unused")
		private Expression fExpr;
		private Expression fModule;

		/**
		 * Builds the result lazily, so input is returned unchanged when oldText never occurs.
		 * After a match the index skips past it, so matches do not overlap: replace("f[a]+a", "a",
		 * "t") gives "f[t]+t".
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
				//TODO: this is sort of ugly but it does replace the document correctly
				Expression localDefs = fModule.part(1);
				Expression block = fModule.part(2);
				
				MathematicaSourceModel sourceModel = fDoc_.getSourceModel();
				ModelRewrite rewrite = ModelRewrite.create(sourceModel);
		
				String newLocal = ToLocalUtils.createNewLocalVariableName(localDefs);
				
				rewrite.appendList(localDefs, newLocal);
				
				// Without a CompoundExpression the whole body is replaced; otherwise only the
				// statement holding the selection start is replaced.
				Expression compoundExpression = getCompoundExpression(block);
				if ( compoundExpression == null ) {
					// For a body "x^2 + 1" with selection "x^2" and new name n, the body becomes
					// "n = x^2; n + 1".
					String toInsert = newLocal + " = " + fTextSelection.getText() + "; ";
					String updatedBlock = replace(block.getText(false), fTextSelection.getText(), newLocal);
					
					toInsert += updatedBlock;
					rewrite.replace(block, toInsert);
				} else {
					// The first element accepted by the predicate is the one whose source range
					// contains the selection's start offset.
					List theExpr = compoundExpression.elementsForPredicate(new AbstractExpressionPredicate() {
						protected boolean evaluateForExpression(Expression e) {
							return inside(fTextSelection.getOffset(), e );
						}
					});
					
					// If no element matches, no code text is changed, but the new name is still
					// appended to the locals list when the rewrite runs.
					if ( theExpr.size() > 0 ) {
						Expression toReplace = (Expression) theExpr.get(0);
						
						String exprToReplaceCode = toReplace.getText(false);
						
						exprToReplaceCode.indexOf(fTextSelection.getText());
						exprToReplaceCode = replace(exprToReplaceCode, fTextSelection.getText(), newLocal);
						
						rewrite.replace(toReplace, newLocal + " = " + fTextSelection.getText() + "; " + exprToReplaceCode);
					}
				}
				
				rewrite.setRewriteHandler(new DocumentRewriteHandler());
				rewrite.rewrite(fDoc_);
				
				// Reparsing is needed so that getSymbolPositions sees the text that has just been
				// written.
				sourceModel.forceReparse(false);
				
				// we should determine where the local variable is used, so we can turn it into a rename symbol
				List symbolPositions = sourceModel.getSymbolPositions(newLocal);
				if ( (symbolPositions != null) && (symbolPositions.size() > 0) ) {
					java.util.List groupList = new java.util.ArrayList();
					java.util.List posList = new java.util.ArrayList();
					Iterator iter = symbolPositions.iterator();
					while ( iter.hasNext() ) {
						int[] currPos = (int[])iter.next();
						// Converts an inclusive [start, end] pair into [offset, length], so [10,
						// 12] becomes [10, 3].
						posList.add(new int[] {currPos[0], (currPos[1]-currPos[0])+1});
					}
					groupList.add(createLinkedPositionGroup(document, posList));
					setupLinkedModel(groupList, document);
				}
			} catch (IllegalArgumentException e) {
				MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			}
		}

		
		/**
		 * Walks up from the body and returns the first CompoundExpression, stopping at an
		 * enclosing Block or Module; returns null when none is found.
		 */
		private Expression getCompoundExpression(Expression block) {
			if ( "CompoundExpression".equals(block.getHead()) )
				return block;
			
			Expression parent = block;
			while ( (parent = parent.getParent()) != null ) {
				if ( "CompoundExpression".equals(parent.getHead()) ) {
					return parent;
				}
				
				if ( "Module".equals(parent.getHead()) || "Block".equals(parent.getHead()) ) {
					break;
				}
			}
			
			return null;
		}

		public ExtractToLocal(ITextViewer viewer, MathematicaDocument doc, ITextSelection textSelection, Expression expr, Expression module) {
			super(viewer, "Extract to local variable");
			fDoc_ = doc;
			fTextSelection = textSelection;
			fExpr = expr;
			fModule = module;
		}
		
	}
	
	/**
	 * Uses getSourceRangeCorrect with both ends inclusive, and returns false when that range is
	 * null.
	 */
	public boolean inside(int offset, Expression locals) {
		int[] sourceRangeCorrect = locals.getSourceRangeCorrect();
		if ( sourceRangeCorrect != null ) {
			if ( (offset >= sourceRangeCorrect[0]) && (offset <= sourceRangeCorrect[1]) ) {
				return true;
			}
		}
		return false;
	}

}
