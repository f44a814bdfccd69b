package com.fenvetra.eclipse.MEET.editors;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.VariableLocator;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.variables.VariableDataResult;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;

/**
 * This is the default text scanner and colors Mathematica source code
 * depending on the rules. 
 */
public class MathematicaScanner extends RuleBasedScanner {
	
	/**
	 * These tokens are static and reassigned by every constructor call, so the colors of the most
	 * recently constructed scanner apply to all users of these fields.
	 */
	public static IToken fSystemSymbol; // make static token so other classes can
										// use them
	public static IToken fLocalVariable;
	public static IToken fConflictLocalVariable;

	MathematicaSourceModel fSourceModel;
	
	VariableLocator fVarLocator = null;
	boolean fColorLocalVariables;
	
	private Token fUsercodeSymbol;
	private final MathematicaProjectModel fProjectModel;
	private IToken fLocalHeldVariable;
	private Set fSymbolTable = new HashSet();
	private String fFileName;
	
	
	/**
	 * Word detector for Mathematica identifiers: a word starts with a letter
	 * and continues with letters, digits or '$'.
	 */
	public class IdentifierWordDetector implements IWordDetector {

		public boolean isWordPart(char c) {

			if ((Character.isLetterOrDigit(c) ) || (c == '$')) {
				return true;
				

			}

			return false;

		}

		public boolean isWordStart(char c) {

			if (Character.isLetter(c) ) {
				return true;
			}

			return false;

		}

	}

	/**
	 * Construct a rule based scanner for Mathematica source code.
	 */
	public MathematicaScanner(ColorManager manager,
			MathematicaProjectModel projModel, MathematicaSourceModel sourceModel, String fileName) {
		
		fFileName = fileName;
		fProjectModel = projModel; 
		fSourceModel = sourceModel;

        IToken fDefaultToken = new Token(new TextAttribute(manager
                .getColor(IMathematicaColorConstants.DEFAULT)));

		IToken fNumberToken = new Token(new TextAttribute(manager
				.getColor(IMathematicaColorConstants.NUMERICAL_LITERAL)));

		IToken fIdentToken = new Token(new TextAttribute(manager
				.getColor(IMathematicaColorConstants.UNDEFINED_IDENTIFIER)));

		fSystemSymbol = new Token(new TextAttribute(manager.getColor(
				IMathematicaColorConstants.SYSTEM_SYMBOL)));

		IToken fPrivateSymbol = new Token(new TextAttribute(manager.getColor(
				IMathematicaColorConstants.PRIVATE_NON_SYSTEM_SYMBOL)));

			
		fUsercodeSymbol = new Token(new TextAttribute(manager.getColor(
				IMathematicaColorConstants.PUBLIC_NON_SYSTEM_SYMBOL)));

		fLocalVariable= new Token(new TextAttribute(manager.getColor(
				IMathematicaColorConstants.LOCAL_VARIABLE)));

		fConflictLocalVariable= new Token(new TextAttribute(manager.getColor(
				IMathematicaColorConstants.CONFLICTLOCAL_VARIABLE)));

		fColorLocalVariables = false;
		IRule[] rules;

		// rules contains the number rule & the word rule

		List rulesList = new ArrayList();

		rulesList.add(new NumberRule(fNumberToken));

		SyntaxWordRule wordRule = new SyntaxWordRule(sourceModel, projModel, fFileName, fSystemSymbol, fUsercodeSymbol,fIdentToken, fPrivateSymbol, this);
		rulesList.add(wordRule);
		
		rules = new IRule[rulesList.size()];
		rulesList.toArray(rules);
		setRules(rules);

	}
	
	/**
	 * Created on first use, so startScan, nextToken and getLockObject all share one locator.
	 */
	VariableLocator getVariableLocator()
	{
		if(fVarLocator==null)
			fVarLocator=new VariableLocator(fSourceModel);
		return fVarLocator;
	}
	
	/**
	 * Returns the next token in this Scanner's RuleSet.
	 * @return IToken the current token in this Scanner's RuleSet
	 */
	public IToken nextToken() {
		// Local-variable coloring runs only when a source model exists and the last startScan
		// enabled it. Otherwise every token comes from the number and word rules.
		if (fSourceModel != null && fColorLocalVariables) {
			VariableDataResult varResult = getVariableLocator().getLength(fOffset);
		
			if (varResult == null) {
				return super.nextToken();
			} else { // we have a result
				int len = varResult.fLength;
				
				// A length of -1 means no variable starts at this offset, so the ordinary rules
				// decide.
				if(len==-1)
					return super.nextToken();

				// the simplest check: so we are inside a varlist, not at a variable
				int ch = read();
				// read followed by unread peeks at the next character without moving fOffset. Only
				// a letter, '#', '$' or '\\' can start a highlighted variable. Any other character
				// goes to the rules, even inside a variable list.
				unread();
				if(!Character.isLetter((char) ch) && ch!='#' && ch!='$' && ch!='\\')
					return super.nextToken();

				// The whole variable of len characters is taken as one token without reading it.
				// fColumn is reset because the offset jumped past characters the scanner never
				// read.
				fTokenOffset = fOffset;
				fColumn = UNDEFINED;
				fOffset += len;

				// type 1 marks a local variable that conflicts with another symbol
				if (varResult.fType == 1) {
					return fConflictLocalVariable;
				}
					
				return fLocalVariable;
			}
		}
		return super.nextToken();
	}
	
	/**
	 * Call this before scanning a region so the locator starts at the region's offset. The
	 * coloring flag stays set until the next call.
	 */
	public void startScan(ITypedRegion region, boolean colorLocalVariable) {
		fColorLocalVariables = colorLocalVariable;
		
		getVariableLocator().startScan(region.getOffset());
		
	}

	public Object getLockObject() {
		return getVariableLocator().getLockObject();
	}
	
	public void setSymbolTable(Set symTable)
	{
		this.fSymbolTable = symTable;
	}
	
	public Set getSymbolTable()
	{
		return fSymbolTable;
	}
}
