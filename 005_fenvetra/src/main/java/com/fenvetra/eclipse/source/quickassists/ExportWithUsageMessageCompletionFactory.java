package com.fenvetra.eclipse.source.quickassists;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaDocument;
import com.fenvetra.eclipse.MEET.editors.quickassist.IQuickAssistFactory;
import com.fenvetra.eclipse.MEET.editors.quickassist.QuickAssistCompletionProposal;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Package;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.FunctionDefinition;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.graphics.Point;

/**
 * For packages, offers to export a selected symbol, or a function defined at
 * the offset that is not yet exported.
 * 
 * In so doing, the user gets
 * 
 * 		$symbol::usage ="$symbol $args"
 * 
 * 			w/linked edit mode on the documentation text
 * 
 * inserted after the last public expression of the package.
 */
public class ExportWithUsageMessageCompletionFactory implements IQuickAssistFactory
{
	public ExportWithUsageMessageCompletionFactory()
	{
	}

	public List createProposalsIfApplicable(ITextViewer viewer, int offset,
			MathematicaDocument doc, IResource resource)
	{
		return checkIfApplicableAndInitialize(viewer, doc.getSourceModel(), doc, offset);
	}
	
	/**
	 * Collects the export proposals for the current selection or the
	 * function definition at the offset.
	 * @return a List of results.
	 */
	public List checkIfApplicableAndInitialize(ITextViewer viewer, MathematicaSourceModel model, IDocument doc, int offset )
	{
		List retVal = new ArrayList();
		if (!model.isPackage())
			return retVal;
		
		//We are a package...
		//Is the selection a symbol? if so should say: 
		// 		Export 'symbol' from package
		Point p = viewer.getSelectedRange();
		try
		{
			// A selected symbol takes priority over the definition at the offset. A bad range is
			// logged, and the search falls through to the function check.
			String txt = doc.get(p.x,p.y);
			if (model.isRegionAtSymbol(p.x, p.y))
			{
				retVal.add(new ExportWithUsageMessageCompletionProposal(viewer,
				//TODO: externalize the strings
					"Export symbol from package",
					model,txt));
				return retVal;
			}
		} catch (BadLocationException e) { MEETPlugin.log(IStatus.ERROR, "Bad Location", e); }
		

		//Is the function defined under offset pointing to a function that is already exported?
		//		i.e. are we pointing to: x[] := ... where x is in public -> show nothing
		List packages = model.getPackage();
		// This assumes a package model has at least one package entry, since isPackage was checked
		// above.
		Package pack = (Package) packages.get(0);
		//Is the offset pointing to a FunctionDefinition?
		Expression exprAtOffset = model.getRootExpressionForOffset(offset);
		if (exprAtOffset != null)
		{
			if (exprAtOffset.isA(FunctionDefinition.FUNCTION_PREDICATE))
			{
				FunctionDefinition def = new FunctionDefinition(exprAtOffset);
				String name  = def.getFunctionHeadName();
				// Only functions whose trimmed name is not already in the public namespace are
				// offered.
				if (!pack.getPublicContext().getNamespace().exists(name.trim()))
				{
					retVal.add(new ExportWithUsageMessageCompletionProposal(viewer,
						//TODO: externalize the strings
							"Export function from package",
							model,name));
					return retVal;
				}
			}
		}
		
		return retVal;
	}
	
	class ExportWithUsageMessageCompletionProposal extends QuickAssistCompletionProposal
	{
		private MathematicaSourceModel model_;
		private String functionName_;

		public ExportWithUsageMessageCompletionProposal( ITextViewer viewer,
								   String msg,
								   MathematicaSourceModel model,
								   String funcName)
		{
			super(viewer, msg);
			model_=model;
			functionName_=funcName;
		}
				
		/**
		 * Applies the symbol export and the usage message initialization
		 *
		 */
		void applyExportSymbol(IDocument document, int startPos)
		{
			try
			{
				// $function::usage = "$function "
				String startUsageDef = "\n\n" + 
					functionName_ + 
					"::usage = " + 
					"\"" + functionName_+ " ";
				
				//$FUNCTION $args
				document.replace(startPos,0, startUsageDef + " \"");
				
				//link
				List groupList = new ArrayList();
				List posList = new ArrayList();
				// This link points at the space left after the name inside the usage string.
				posList.add(new int[]{startPos+startUsageDef.length(), 1});
				groupList.add(createLinkedPositionGroup(document, posList));

				//TODO: editing argument sits there immediately; gotta figure out how
				//to set the text wait to zero so we can do this magic
				//Though both doesn't look bad if we're smart and only enable it 
				//in explicit situations.
				posList = new ArrayList();
				// The offset +3 is past the space, the closing quote and one more character after
				// it; the zero-length stop there serves as the exit position of the linked edit.
				posList.add(new int[]{startPos + startUsageDef.length() + 3, 0});
				groupList.add(createLinkedPositionGroup(document, posList));
			
				setupLinkedModel(groupList, document);
			}
			catch (BadLocationException e)
			{ MEETPlugin.log(IStatus.ERROR, e.getMessage(), e); }
		}

		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.text.contentassist.ICompletionProposal#apply(org.eclipse.jface.text.IDocument)
		 */
		public void apply(IDocument document)
		{
			if (model_.isPackage())
			{
				List packages = model_.getPackage();
				Package pack = (Package) packages.get(0);
				
				//offset for export::usage 
				//TODO: note: this can be improved by these:
				//		1 offset of (End or EndPackage) -2
				//		2 look for existing .::usage messages
				//		3 make that the start position and insert with new packages at the proper place
				//
				List pubExpr = pack.getPublicExpressions();
				//In the case of above, 2 then 3 will be slightly more complex:
				//Have to look for existing, then insert at the end as needed
				//also note on prematurely formatted messages (completion, bah!)
				Expression last = null;
				// When there are no public expressions, the usage text goes right after
				// BeginPackage.
				if (pubExpr.size() > 0)
					last = (Expression) pubExpr.get(pubExpr.size() - 1);
				else 
					last = pack.getBeginPackage();
				
				int[] sourceRange = last.getSourceRange();
				// The end of the source range is inclusive, so insertion starts one character past
				// the last expression.
				int startPos = sourceRange[1] + 1;
				applyExportSymbol(document, startPos);				
			}
		}
	}

}
