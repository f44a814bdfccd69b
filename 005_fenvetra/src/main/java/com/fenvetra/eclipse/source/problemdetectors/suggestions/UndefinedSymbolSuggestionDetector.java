/*
 * Computes "Undefined symbol" suggestions for one source file by starting from every symbol the
 * source model reports and removing, in a fixed sequence, those explained some other way: system
 * symbols, symbols the project model resolves to a qualified name, function, message and top-level
 * assignment heads, rule left-hand sides, capitalised names, a fixed set of names, and names with
 * special prefixes or under two characters. The surviving names are mapped to their source ranges.
 * The range at each local variable's own token is dropped. Every remaining range becomes one
 * problem unless isLongnamesWorkaround exempts it.
 */
package com.fenvetra.eclipse.source.problemdetectors.suggestions;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.AssignedVariable;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.FunctionDefinition;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.MessageDefinition;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.QualifiedSymbolName;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.variables.VariableData;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.DefaultProblem;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.IProblemDetector;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorEvent;
import com.fenvetra.mexpr.MExpr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;

/**
 * Flags symbols in a source file that are neither system symbols, public symbols,
 * defined, assigned nor local variables.
 */
public class UndefinedSymbolSuggestionDetector implements IProblemDetector
{

    /**
     * Problem id given to every suggestion this detector reports.
     */
    public static String SUGGESTION_ID = "com.fenvetra.eclipse.source.problems.suggestion.UndefinedSymbolSuggestionDetector";
	
	public UndefinedSymbolSuggestionDetector()	{ }

	@Override
	public List detect(IResource resource, MathematicaSourceModel model,
					   MathematicaProjectModel projModel, ProblemDetectorEvent event)
	{
		// Returned on every path, so callers get an empty list rather than null when nothing is
		// flagged or the resource is skipped.
		List suggestions = new ArrayList();
		//testfiles don't have this problem
		if (resource == null || resource.getName().endsWith(".mt"))
			return suggestions;

		// With no model nothing is checked and the empty list is returned.
		if (model != null)
		{	Set allSymbols = model.getAllSymbols();
		
			//Get all symbols and remove the system symbols (outside of some pre-defined 
			//about which we're certain).
			
			//1 -- remove all system symbols and some we "don't care about".
			Set localSymbolsCopy = new HashSet();
			// Removals work on this copy, leaving the set returned by the model unchanged.
			localSymbolsCopy.addAll(allSymbols);

			localSymbolsCopy.removeAll(projModel.getAllSystemSymbols());
			
			//2 -- remove all public symbols
			List allPublicSymbols = new ArrayList();
			// Matches are collected first and removed after the loop, because removing from the
			// set while iterating it would throw ConcurrentModificationException; steps 7 and 10
			// use the same pattern.
			for (Iterator symbolIterator = localSymbolsCopy.iterator(); symbolIterator.hasNext();)
			{	String currSym = symbolIterator.next().toString();
				// A non-null result means the project model resolves the symbol to a qualified
				// name from this model's context, so it counts as public.
				QualifiedSymbolName ref = projModel.lookupQualifiedNameForSymbol(model,currSym);
				if (ref != null)
					allPublicSymbols.add(currSym);
			}
			localSymbolsCopy.removeAll(allPublicSymbols);
			
			//3 --find all function definitions
			List allExpressionsWith = model.getAllExpressionsWith(FunctionDefinition.FUNCTION_PREDICATE);
			for (Iterator functionIterator = allExpressionsWith.iterator(); functionIterator.hasNext();)
			{	FunctionDefinition currDef = new FunctionDefinition((Expression) functionIterator.next());
				String functionName = currDef.getFunctionHeadName();
				localSymbolsCopy.remove(functionName);
			}

			//4 --find all message definitions 
			List allMessageDefinitions = model.getAllExpressionsWith(MessageDefinition.MESSAGE_DEFINITION_PREDICATE);
			for (Iterator messageIterator = allMessageDefinitions.iterator(); messageIterator.hasNext();)
			{	MessageDefinition currDef = new MessageDefinition((Expression) messageIterator.next());
				String functionName = currDef.getSymbolOfMessage().toString();
				localSymbolsCopy.remove(functionName);
			}

			//5 --find all variable assignments
			List allAssignedVars = model.getAllExpressionsWith(AssignedVariable.ASSIGNED_VARIABLE_PREDICATE);
			for (Iterator assignedIterator = allAssignedVars.iterator(); assignedIterator.hasNext();)
			{	Expression currExpr = (Expression) assignedIterator.next();
				// Null entries in the result list are skipped rather than wrapped.
				if (currExpr == null)
					continue;
				//only top-level assignments count
				if (currExpr.getParent() != null)
					continue;
				AssignedVariable currDef = new AssignedVariable(currExpr);
				String functionName = currDef.getSymbol().toString();
				localSymbolsCopy.remove(functionName);
			}
			
			//6 --find all rules
			List allRules = model.getAllExpressionsWithHead("Rule");
			for (Iterator ruleIterator = allRules.iterator(); ruleIterator.hasNext();)
			{	Expression currExpr = (Expression) ruleIterator.next();
				// Only rules with more than one part have part 1 read; its whole text is removed,
				// which matches a set entry only when the left side is a plain symbol name.
				if (currExpr.length() > 1)
				{	String ruleLHS = currExpr.part(1).toString(); 
					localSymbolsCopy.remove(ruleLHS);
				}
			}
			
			//7 -- find variables that start with an uppercase letter
			// and remove them
			List allUpperCaseVarsToRemove = new ArrayList();
			for (Iterator upperCaseIterator = localSymbolsCopy.iterator(); upperCaseIterator.hasNext();)
			{	String currSym = upperCaseIterator.next().toString();
				// Example: Foo is dropped here while foo stays to be checked.
				if (Character.isUpperCase(currSym.charAt(0)))
					allUpperCaseVarsToRemove.add(currSym);
			}
			localSymbolsCopy.removeAll(allUpperCaseVarsToRemove);
			
			//8 -- remove "Test" symbols.
			localSymbolsCopy.remove("Test");
			localSymbolsCopy.remove("TestID");
			localSymbolsCopy.remove("TestId");
			localSymbolsCopy.remove("TestExecute");
			localSymbolsCopy.remove("ExactTest");
			
			//9 -- remove some annoying symbols that shouldn't be flagged.
			localSymbolsCopy.remove(":Dummy:");
			localSymbolsCopy.remove("Package");
			localSymbolsCopy.remove("Parenthesis");
			localSymbolsCopy.remove("Reciprocal");
			
			//10 -- remove stuff with special characters at the start
			List allSpecialCharactersToRemove = new ArrayList();
			for (Iterator specialIterator = localSymbolsCopy.iterator(); specialIterator.hasNext();)
			{	String currSym = specialIterator.next().toString();
				// The first test matches text beginning with a backslash and opening bracket; a
				// one-letter name such as x is dropped by the length test, while xy is kept.
				if (	currSym.startsWith("\\[") || currSym.startsWith("$") || 
						currSym.startsWith("`") || currSym.length() < 2 )
					allSpecialCharactersToRemove.add(currSym);
			}
			localSymbolsCopy.removeAll(allSpecialCharactersToRemove);
			
			//11 -- get all positions for a symbol for matching with
			//the local variables
			Map symbolPositionsToVerify = new HashMap();
			for (Iterator positionIterator = localSymbolsCopy.iterator(); positionIterator.hasNext();)
			{	String currSym = positionIterator.next().toString();
				// Keys are the remaining symbols and each value is the model's list of int[]
				// ranges for that symbol, element 0 being the start offset; step 12 edits these
				// lists in place and step 13 reports what is left.
				symbolPositionsToVerify.put(currSym, model.getSymbolPositions(currSym));
			}
			//12 -- get rid of things that are actually locals.
			List localVariables = model.getLocalVariables();
			for (Iterator localVarsIterator = localVariables.iterator(); localVarsIterator.hasNext();)
			{	VariableData currLocalVar = (VariableData) localVarsIterator.next();
				String currVarSymbol = currLocalVar.toString();
				// Locals whose name was already removed by an earlier step have no entry and are
				// skipped.
				List currSymbolRanges = (List) symbolPositionsToVerify.get(currVarSymbol);
				if (currSymbolRanges != null)
				{	for (ListIterator rangeIterator = currSymbolRanges.listIterator(); rangeIterator.hasNext();)
					{	int[] currSymbolRange = (int[]) rangeIterator.next();
						// Only the occurrence starting at the local variable's own token is
						// removed, together with any range whose start is negative; other uses of
						// the same name stay. Example: local x declared at offset 40 with ranges
						// starting at 40 and 55 leaves only the 55 range to report.
						if (currSymbolRange[0] == model.startPositionFromTokenIndex(currLocalVar.fVariable))
							rangeIterator.remove();
						else if (currSymbolRange[0] < 0)
							rangeIterator.remove();
					}
				}
			}
			
			//13 -- report every remaining occurrence
			for (Iterator keyIterator = symbolPositionsToVerify.keySet().iterator(); keyIterator.hasNext();)
			{	Object currKey = keyIterator.next();
				List currList = (List) symbolPositionsToVerify.get(currKey);
				// Each remaining range yields its own problem, so a symbol used three times
				// produces three suggestions.
				for (Iterator rangesIterator = currList.iterator(); rangesIterator.hasNext();)
				{	int[] currRange = (int[]) rangesIterator.next();
					//Workaround for longnames that currently aren't handled
					if (isLongnamesWorkaround(model, currRange))
						continue;							 	
					// The line number is the model's zero-based line of the start offset.
					suggestions.add(new DefaultProblem(	SUGGESTION_ID, currRange, 
						"Undefined symbol '" + currKey.toString() + "'", 
						"Undefined symbol '" + currKey.toString() + "'",
						0, model.getLineOfOffset(currRange[0])));
				}
			}
		
		}
		return suggestions;
	}

	//True if the range sits in a Times expression that contains a longname symbol.
	private boolean isLongnamesWorkaround(MathematicaSourceModel model,
			int[] sourceRange) {
		try
		{
			// Looks up the expression at the range's start offset; with no expression there, or a
			// parent whose head is not Times, the result is false.
			Expression exprFor = model.getExpressionForOffset(sourceRange[0]);
			if (exprFor != null)
			{
				Expression parent = exprFor.getParent();
				if (parent != null && parent.getHead().toString().equals("Times"))
				{	for (int i = 1; i <= parent.length(); i++)
					{
						Expression currTimesPart = parent.part(i);
						// Only parts whose root node is a symbol are tested; the first whose text
						// starts with a backslash and bracket makes the whole range exempt.
						if (currTimesPart.getRootNode().head() != MExpr.SYMBOLexpr)
							continue;
						if (currTimesPart.toString().startsWith("\\["))
							return true;
					}
					// A Times parent with no such part is not exempt.
					return false;
				}
			}
		}
		catch (Throwable t)
		{	MEETPlugin.log(IStatus.WARNING, t.getMessage(), t);
		}
		
		// Reached when there is no Times parent or after any Throwable has been logged as a
		// warning, so a failure here lets the occurrence be reported.
		return false;
	}


	
}
