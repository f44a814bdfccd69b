/*
 * Offers to generate a function stub when the source model is a package and the offset lies within
 * one of its public message definitions. The factory wraps every public expression of the first
 * package that matches MessageDefinition.MESSAGE_DEFINITION_PREDICATE. It picks the first whose
 * range contains the offset and passes that definition's symbol and message text to the proposal.
 * Applying the proposal looks for the first root expression Begin["`Private`"]. It then inserts a
 * commented Module stub named after the symbol just after that expression.
 */
package com.fenvetra.eclipse.source.quickassists;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaDocument;
import com.fenvetra.eclipse.MEET.editors.quickassist.IQuickAssistFactory;
import com.fenvetra.eclipse.MEET.editors.quickassist.QuickAssistCompletionProposal;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.MessageDefinition;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;

public class ImplementExportedFunctionCompletionFactory implements IQuickAssistFactory {

	@SuppressWarnings("unchecked")
	public List createProposalsIfApplicable(ITextViewer viewer, int offset,
			MathematicaDocument doc, IResource resource) {
		List retValue = new java.util.ArrayList();
		MathematicaSourceModel model = doc.getSourceModel();
		
		if (model.isPackage()) {
			// Get the package and get the message of expression of the document
			List packages = model.getPackage();
			// Only the first package in the list is consulted.
			com.fenvetra.eclipse.MEET.editors.sourcemodel.Package pack = (com.fenvetra.eclipse.MEET.editors.sourcemodel.Package)packages.get(0);
			List publicExprs = pack.getPublicExpressions();
			List msgDefinitions = new java.util.ArrayList();
			Iterator iter = publicExprs.iterator();
			
			while (iter.hasNext()) {
				Expression currExpr = (Expression) iter.next();
				if (currExpr.isA(MessageDefinition.MESSAGE_DEFINITION_PREDICATE)) {
					msgDefinitions.add(new MessageDefinition(currExpr));
				}
			}
			
			MessageDefinition usageMsgDef = null;
			
			Iterator iter1 = msgDefinitions.iterator();
			while (iter1.hasNext()) {
				MessageDefinition msgDef = (MessageDefinition) iter1.next();
				int[] range = msgDef.getSourceRange();
				// Both ends of the range are inclusive, and the first definition containing the
				// offset wins.
				if ( (offset >= range[0]) && (offset <= range[1]) ) {
					usageMsgDef = msgDef;
					break;
				}
			}
			
			// if there is a message definition under the cursor then offer the 
			// autogeneration of an implementation for the given function. 
			
			if (usageMsgDef != null) {
				// For symbol foo the proposal is displayed as "Create function called foo[]".
				String symbolName = usageMsgDef.getSymbolOfMessage().toString();
				retValue.add(new ImplementExportedFunctionCompletionProposal(viewer,
						"Create function called " + symbolName + "[]", symbolName, 
						usageMsgDef.getMessage().toString(),model));
			} 
			
			return retValue;
		} else {
			return retValue;
		}
	}
	
	class ImplementExportedFunctionCompletionProposal extends QuickAssistCompletionProposal {
		
		private String msgName_, msg_;

		private MathematicaSourceModel model_;
		
		public ImplementExportedFunctionCompletionProposal(ITextViewer viewer,
				String displayString, String msgName, String msg, 
				MathematicaSourceModel model) {
			super(viewer, displayString);
			msgName_ = msgName;
			msg_ = msg;
			model_ = model;
		}
		
		public void apply(IDocument document) {
			try {
				// Find the private begin block		
				List exprs = model_.getAllRootExpressions();
				Expression anchorExpression = null;
				Expression currExpr;
				
				Iterator iter = exprs.iterator();
				while (iter.hasNext()) {
					currExpr = (Expression) iter.next();
					// The argument text is trimmed and compared with the string literal, quotes
					// included.
					if ( currExpr.getHead().equals("Begin") && 
							currExpr.part(1).toString().trim().equals("\"`Private`\"") ) {
						anchorExpression = currExpr;
						break;
					}
				}
				
				// If no Begin["`Private`"] root expression exists, the document is left unchanged.
				if (anchorExpression != null) {
					// find point to insert function definition
					int startPos = anchorExpression.getSourceRange()[1];
					String func =  "\n\n\n(* " + msg_ + " *)\n" + msgName_ 
						+ "[] :=\n    Module[{},\n        1\n    ]\n\n";
					// A replace of length 0 is a pure insertion.
					document.replace(startPos + 1,0,func);
				}
			} catch (Exception e) {
				MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			}
		}

	}

}
