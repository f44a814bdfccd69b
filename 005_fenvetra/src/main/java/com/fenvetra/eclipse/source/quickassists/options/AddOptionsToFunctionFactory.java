package com.fenvetra.eclipse.source.quickassists.options;

import com.fenvetra.eclipse.MEET.editors.MathematicaDocument;
import com.fenvetra.eclipse.MEET.editors.quickassist.IQuickAssistFactory;
import com.fenvetra.eclipse.MEET.editors.quickassist.QuickAssistCompletionProposal;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.FunctionDefinition;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.ListExpression;
import com.fenvetra.eclipse.MEET.utilities.StringUtilities;
import com.fenvetra.eclipse.source.quickassists.DocumentRewriteHandler;
import com.fenvetra.mathematica.sourcemodel.rewrite.ModelRewrite;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;

/**
 * Offers "Add Options" only when the root expression at the caret is a function definition.
 */
public class AddOptionsToFunctionFactory implements IQuickAssistFactory {

	@Override
	public List createProposalsIfApplicable(ITextViewer viewer, int startOffset,
			MathematicaDocument doc, IResource resourceContext) {
		List retVal = new ArrayList();
		MathematicaSourceModel sourceModel = doc.getSourceModel();
		Expression exprAtOffset = sourceModel
				.getRootExpressionForOffset(startOffset);
		// If this is a function definition
		// i.e msg[a_, opts___?OptionQ] := f, and opts___ does not exist, add an option
		// i.e msg[a_] := f, add opts___?OptionQ
		if( exprAtOffset == null || !exprAtOffset.isA( FunctionDefinition.FUNCTION_PREDICATE ) )
			return retVal;
		
		FunctionDefinition def = new FunctionDefinition( exprAtOffset );
		String name = def.getFunctionHeadName();
		retVal.add(new AddOptionsToFunction(viewer, startOffset, doc, name));
		return retVal;
	}
	
	class AddOptionsToFunction extends QuickAssistCompletionProposal
	{
		
		
		private MathematicaDocument fDoc;
		private int fOffset;
		private String fFunctionName;
		
		
		@Override
		public void apply(IDocument document)
		{
			MathematicaSourceModel sourceModel = fDoc.getSourceModel();
			ModelRewrite rewrite = ModelRewrite.create(sourceModel);
			rewrite.setRewriteHandler(new DocumentRewriteHandler());
			// Do we already have defaults for option names?
			// If so, we can adjust them here
			// otherwise we will create proposal
			// Options[MyFunc] = {Option1 -> Default, Option2 -> 1}
			String defaultInsert = "Name -> Default";
			// only needed for Linked Editing
			int optionInsertionOffset = -1;
			boolean optionExists = false;
			
			// Get the offset for all Options assignments in the file
			List allExpressionsWithHead = sourceModel.getAllExpressionsWithHead("Options");
			if( allExpressionsWithHead.size() > 0 ) {
				Iterator iter = allExpressionsWithHead.iterator();
				while (iter.hasNext()) {
					Expression currOptions = (Expression) iter.next();
					// Search for the options assignments
					if( currOptions.length() > 0 ) {
						Expression expression = currOptions.part(1); 
						// Strip quotes around symbols or strings so that
						// we have a plain Java string first
						String toJavaString = StringUtilities.stripQuotes(expression.getText(true));
						if( toJavaString != null) {
							// now compare the strings
							if( toJavaString.equals(fFunctionName) ) {
								// Get the list of options for assignement (i.e {Opt1 -> ..., Opt2 -> ...}
								Expression setExpr = currOptions.getParent();  // we want to know what it's assigned equal to
								// get the list of options assigned to and append to that
								Expression list = setExpr.part(2);
								if( list.isA(ListExpression.LIST_PREDICATE) ) {
									// General appendList algorithm will determine further if it needs to insert a comma before it
									rewrite.appendList(list, defaultInsert);
									
									// This does not include any added whitespace or added comma, just the entire expression
									Expression part = list.part(list.length());
									int[] sourceRange = part.getSourceRange();
									// Three past the end of the last element skips the ", " that
									// appendList puts before the new text, so this lands on the
									// "N" of "Name -> Default", assuming the separator is exactly
									// two characters.
									optionInsertionOffset = sourceRange[1] + 3;
									optionExists = true;
									// Only the first matching Options list with a list on its
									// right-hand side gets the new entry.
									break;
								}
							}
						}

					}
					
				}
			}
			
			if( !optionExists ) {
				// We still need to do work
				// We need to locate the entire expression to add the Options call,
				// which may not be where we triggered the quick assist
				Expression rootExpr = sourceModel.getRootExpressionForOffset(fOffset);
				int[] sourceRange = rootExpr.getSourceRange();
				String prefix = "\nOptions[" + fFunctionName + "] = {";
				// The new Options block goes before the start of the root expression that holds
				// the trigger offset, so it lands above the definition rather than at the caret.
				int insertOffset = sourceRange[0];
				rewrite.insert(insertOffset, prefix + defaultInsert + "}\n\n");
			}
			
			// Next step, add options to the relevant definitions of msg
			// Easiest way to get to the definitions is to tap the source model viaa function definitions
			List allDefs = sourceModel.getAllExpressionsWith(FunctionDefinition.FUNCTION_PREDICATE);
			Iterator iter = allDefs.iterator();
			while (iter.hasNext()) {
				Expression currFunctionExpression = (Expression) iter.next();
				FunctionDefinition def = new FunctionDefinition( currFunctionExpression );
				if( fFunctionName.equals(def.getFunctionHeadName()) ) 
				{
					// Make sure we have the ability to add an opts___
					addOptionsToPatternList(rewrite, currFunctionExpression);
				}
			}
			
			// All inserts are queued on the rewrite and applied to the document in one step here.
			rewrite.rewrite(document);
			
			// First option name
			// the 4 here is the length of the string "Name"
			if( optionInsertionOffset >= 0) {
				List groupList = new ArrayList();
				List posList = new ArrayList();
				posList.add(new int[] { optionInsertionOffset, 4 });
				groupList.add(createLinkedPositionGroup(document, posList));
				
				// Default value, 7 being the length of "Default"
				posList = new ArrayList();
				// Skips "Name" (4) and " -> " (4) to reach "Default", e.g. an insertion at 100
				// puts the value group at 108 with length 7.
				posList.add(new int[] { optionInsertionOffset + 4 + 4, 7});
				groupList.add(createLinkedPositionGroup(document, posList));
				setupLinkedModel(groupList, document);
			}
			
		}
		
		/**
		 * Appends ", opts___?OptionQ" after the last argument pattern unless that argument is
		 * already an opts___ sequence pattern.
		 */
		private void addOptionsToPatternList(ModelRewrite rewrite,
				Expression exprAtOffset) {
			if( exprAtOffset != null && exprAtOffset.isA( FunctionDefinition.FUNCTION_PREDICATE ) ) {
				Expression def = exprAtOffset.part(1);
				// A definition with no arguments, such as f[] := ..., is left unchanged.
				if( def.length() > 0 ) {
					// For something like f[x_, y_?NumberQ] we want to check y_
					
					Expression lastPattern = def.part( def.length() );
					Expression lastArgument = lastPattern;
					// For x_?test the pattern being tested is examined, so the insert goes after
					// the whole test expression.
					if( "PatternTest".equals(lastPattern.getHead()) ) {
						// If this is the case, then we're in a pattern test case
						// but still need the same definition
						lastPattern = lastPattern.part(1);
					}
					if( "Pattern".equals( lastPattern.getHead() ) ) {
						// A named pattern; it may already be the opts___ pattern
						Expression name = lastPattern.part(1);
						Expression type = lastPattern.part(2);
						String patternName = name.getText(true);
						
						// Skip when an opts___ pattern is already there
						if( !"opts".equals(patternName.trim()) || !type.getHead().equals("BlankNullSequence") ) {
							// Is this not the case that the type has already been set?
							if( !("BlankNullSequence".equals(lastPattern.getHead())) ) {
								// Just insert the pattern after the last argument
								int[] sourceRangeCorrect = lastArgument.getSourceRangeCorrect();
								int endOffset = sourceRangeCorrect[1];
								// One past the end offset of the last argument, so the text goes
								// right after it and before the closing bracket.
								rewrite.insert(endOffset + 1, ", opts___?OptionQ"); 
							}
						}
						
					}
					else {
						
						if( !("BlankNullSequence".equals(lastPattern.getHead())) ) {
							int[] srcRange = lastArgument.getSourceRangeCorrect();
							rewrite.insert(srcRange[1] + 1, ", opts___?OptionQ");
						}
					}
				}
			}
		}
		
		public AddOptionsToFunction(ITextViewer viewer, int offset  ,
				MathematicaDocument doc, String name) {
			super(viewer, "Add Options");
			fDoc = doc;
			fOffset = offset;
			fFunctionName = name;
		}
	}

}
