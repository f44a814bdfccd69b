/*
 * Offers an "Assign to local variable" quick assist inside a Module or Block and applies it by
 * rewriting the source model. createProposalsIfApplicable requires an expression at the caret, an
 * enclosing Module or Block with the caret outside its first part, a caret not on whitespace and
 * an empty selection, then creates one AssignToLocal. Its apply picks a fresh name, appends it to
 * the locals list and prefixes either the whole body or the compound-expression element containing
 * the caret with that name and an equals sign. It writes the edits through DocumentRewriteHandler,
 * reparses, and links every occurrence of the new name; inside serves both the check and apply.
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

import java.util.ArrayList;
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

/**
 * A class to handle Assign To Local if applicable.
 * 
 * This is available inside of a Module or Block, outside its locals list,
 * when nothing is selected and the caret is not on whitespace.
 * 
 */
public class AssignToLocalFactory implements IQuickAssistFactory
{

	public AssignToLocalFactory()
	{
	}

	public List createProposalsIfApplicable(ITextViewer viewer, int offset, MathematicaDocument doc, IResource resource)
	{
		List retValue = new ArrayList();
		ISelectionProvider selectionProvider = viewer.getSelectionProvider();	
		if (selectionProvider != null)
		{
			ISelection selection = selectionProvider.getSelection();
			
			if (selection instanceof ITextSelection)
			{
				ITextSelection textSelection = (ITextSelection)selection;
				MathematicaSourceModel model = doc.getSourceModel();
				Expression expr = model.getExpressionForOffset(offset);
				if (expr == null)
					return retValue;
				
				// The search starts from the expression's parent, so the nearest enclosing Module
				// or Block is used.
				Expression module= ExpressionElementUtils.checkInsideBlockModule(expr);
				if (module == null)
					return retValue;
				
				//Make sure we're not inside the locals of Module
				Expression locals = module.part(1);
				// Part 1 of the Module or Block is its locals list; inside counts both end offsets
				// of its range, so a caret on either end is excluded too.
				if (inside(offset, locals) )
					return retValue;
				
				try {
					// The character tested is at the selection's offset, not the offset passed in;
					// if reading it fails the error is logged and the proposal can still be
					// offered.
					if (Character.isWhitespace(doc.getChar(textSelection.getOffset())))
						return retValue;
				} catch (BadLocationException e) {
					MEETPlugin.log(IStatus.WARNING, e.getMessage(), e);
				}

				// Only an empty selection, meaning a plain caret, gets a proposal.
				if (textSelection.getLength() < 1)
				{
					retValue.add(
							new AssignToLocal(viewer, doc, textSelection, expr, module)
					);					
				}
					
			}
		}
		return retValue;
	}
	
	class AssignToLocal extends QuickAssistCompletionProposal
	{
		private MathematicaDocument fDoc_;
		private ITextSelection fTextSelection;
		private Expression fModule;
		
		public void apply(IDocument document)
		{
			
			try
			{	//Assuming it checks out; get the local definitions
				Expression localDefs = fModule.part(1);
				Expression block = fModule.part(2);
				
				//get the model to rewrite
				MathematicaSourceModel sourceModel = fDoc_.getSourceModel();
				ModelRewrite rewrite = ModelRewrite.create(sourceModel);
				//get a valid new local variable name:
				String newLocal = ToLocalUtils.createNewLocalVariableName(localDefs);
				Expression compoundExpression = getCompoundExpression( block );
				// Without a compound expression the whole body, part 2, is rewritten as newLocal =
				// body.
				if( compoundExpression == null )
				{
					rewrite.appendList(localDefs, newLocal);
					rewrite.replace(block,
							newLocal + " = " + block.getText(false)
					);
				}
				else
				{
					// Collects the elements of the compound expression whose range contains the
					// caret offset, using the factory's inside check; the first match is the one
					// rewritten.
					List theExpr = compoundExpression.elementsForPredicate(
							new AbstractExpressionPredicate()
							{
								 protected boolean evaluateForExpression(Expression expr) 
								 {
									return AssignToLocalFactory.this.inside(fTextSelection.getOffset(), expr);
								 }
							}
					);
					// With no matching element no edit is queued, yet the rewrite below still
					// runs.
					if( theExpr.size() > 0)
					{
						rewrite.appendList(localDefs, newLocal);
						Expression toReplace = (Expression)theExpr.get(0);
						rewrite.replace(toReplace, newLocal + " = " + toReplace.getText(false));
					}
				}
				rewrite.setRewriteHandler(new DocumentRewriteHandler());
				rewrite.rewrite(fDoc_);
				//Add tab group support
				sourceModel.forceReparse(true);
				List symbolPositions = sourceModel.getSymbolPositions(newLocal);
				if (symbolPositions != null && symbolPositions.size() > 0)
				{
					List groupList = new ArrayList();
					List posList = new ArrayList();
					for (Iterator iter = symbolPositions.iterator(); iter.hasNext();)
					{
						int[] currPos = (int[]) iter.next();
						// Model ranges hold inclusive start and end offsets while linked positions
						// need start and length, so [10, 14] becomes offset 10, length 5.
						posList.add(new int[]{currPos[0], currPos[1] - currPos[0] + 1});
					}
					// All occurrences go into one group, so they are linked for editing together.
					groupList.add(createLinkedPositionGroup(document, posList));
					setupLinkedModel(groupList, document);
				}
			}
			catch (IllegalArgumentException e)
			{ MEETPlugin.log(IStatus.ERROR, e.getMessage(), e); }
		}

		/**
		 * The search walks upward and stops at the first Module or Block, so a CompoundExpression outside
		 * the enclosing Module or Block is never used.
		 */
		private Expression getCompoundExpression( Expression block )
		{
			if( "CompoundExpression".equals( block.getHead()) )
			{
				return block;
			}
			Expression parent = block;
			while( ( parent = parent.getParent() ) != null)
			{
				if( "CompoundExpression".equals(parent.getHead() ))
				{
					return parent;
				}
				
				if( "Module".equals(parent.getHead() ) || "Block".equals(parent.getHead() ))
				{
					return null;
				}
			}
			
			return null;
		}

		public AssignToLocal(ITextViewer viewer, MathematicaDocument doc, ITextSelection textSelection, Expression expr, Expression module)
		{
			super(viewer, "Assign to local variable");
			fDoc_ = doc;
			fTextSelection = textSelection;
			fModule = module;
		}
	}

	/**
	 * Checks whether the offset lies within the source range of the given expression.
	 */
	protected boolean inside(int offset, Expression locals)
	{
		// Both ends are inclusive: for a range [5, 9], offsets 5 through 9 return true and 10
		// returns false; a null range returns false.
		int [] sourceRangeCorrect = locals.getSourceRangeCorrect();
		if (sourceRangeCorrect != null)
			if ( offset >= sourceRangeCorrect[0] && 
					offset <= sourceRangeCorrect[1])
				return true;
		return false;
	}
	
	
}
