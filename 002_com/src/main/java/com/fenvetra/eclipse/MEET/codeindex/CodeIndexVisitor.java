package com.fenvetra.eclipse.MEET.codeindex;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.QualifiedSymbolName;
import com.fenvetra.eclipse.MEET.utilities.StringUtilities;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MOperator;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;
import com.fenvetra.mexpr.visitors.MExprVisitor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Visitor that collects function definitions, message definitions and
 * package references from MExpr trees.
 */
public class CodeIndexVisitor implements MExprVisitor
{
	/**
	 * Held as an Object, yet equals against a String still compares the text.
	 */
	private final static Object SET_OPTIONS = "SetOptions";
	public final String SET_ATTRIBUTES = "SetAttributes";

	Vector functionDefinitions = new Vector();
	Vector messageDefinitions = new Vector();
	Vector packageReferences = new Vector();
	String filename;
	String context;

	// TODO handle multiple package definitions in the same file?
	String publicPackageName = "";

	/**
	 * Set by Begin on a "Private`" context and cleared by any End. While set, Needs calls are not
	 * recorded.
	 */
	boolean inPrivateContext = false;

	public CodeIndexVisitor(String filename){
		this.filename = filename;
	}

	public String getPackageName(){ return publicPackageName; }

	public Enumeration getFunctionDefinitions()
	{
		return functionDefinitions.elements();
	}

	public Enumeration getMessageDefinitions()
	{
		return messageDefinitions.elements();
	}

	public Enumeration getPackageReferences()
	{
		return packageReferences.elements();
	}

	/**
	 * Accepts only MessageName[symbol, "string"]. It always returns false, so the assignment body
	 * is not visited.
	 */
	boolean addMessageName(MNormal e, MExpr rhs){
		if ((e.length() != 2) ||
			(!(e.part(1) instanceof MSymbol)) ||
			(!(e.part(2) instanceof MString)))
			return false;

		String msgName = (((MString)e.part(2)).toJavaString());
		String symbolName = ((MSymbol)e.part(1)).symbolName();

		// If this is ::usage, keep the usage text in the new locator:
		String usageMessage = "";
		if (msgName.trim().equals("usage") && (rhs != null))
			usageMessage = StringUtilities.stripQuotes(rhs.toString());

		DefinitionLocator loc = new DefinitionLocator(
			symbolName,
			filename,
			null,
			e.getCharStart(),
			publicPackageName,
			usageMessage,
			"",
			""
			);
		messageDefinitions.add(loc);
		return false; // terminate visitation of function
	}

	public boolean visit(MNormal e)
	{
		MExpr head = e.getHead();

		if ("BeginPackage".equals(head.toString()) && (e.length() > 0))
		{
			// The first argument becomes the package name. A later BeginPackage in the same file
			// overwrites it.
			publicPackageName = StringUtilities.stripQuotes(e.getElem(0).toString());
			if (e.length() > 1){
				// It's a dependency list
				MExpr refsExpr = e.part(2);
				if (refsExpr.head().equals(MExpr.LISTexpr)){
					// BeginPackage with a dependency list of packages:
					MExpr list = refsExpr;
					// MExpr parts are 1-based, so this walks every list element.
					for (int i = 1; i <= list.length(); i++){
						MExpr currReference = list.part(i);
						packageReferences.add(StringUtilities.stripQuotes(currReference.toString()));
					}
				} else {
					// BeginPackage with the dependencies given as separate arguments:
					for (int i = 2; i <= e.length(); i++){
						MExpr currReference = e.part(i);
						packageReferences.add(StringUtilities.stripQuotes(currReference.toString()));
					}
				}
			}
		}

		if (!inPrivateContext && "Needs".equals(head.toString()) && e.length() > 0)
			packageReferences.add(StringUtilities.stripQuotes(e.part(1).toString()));

		if ("Begin".equals(head.toString()) && e.length() > 0){
			String name = e.getElem(0).toString();
			if (name.indexOf("Private`") > -1)
				inPrivateContext = true;
		}

		if ("End".equals(head.toString()))
			inPrivateContext = false;

		if ("SetAttributes".equals(head.toString()) && e.length() > 1){

			// For SetAttributes, we expect either:
			// SetAttributes[x,Listable] or
			// SetAttributes[{x1,x2,x3}, attribName]

			MExpr symbolNameElement = e.getElem(0);
			List symbolNames = new ArrayList();

			if (symbolNameElement.head().sameQ(MExpr.LISTexpr)){
				// Adds elements 1 to length-1 and then the last one, so every list member is
				// included.
				for (int i = 1; i < symbolNameElement.length(); i++)
					symbolNames.add(symbolNameElement.part(i).toString());

				MExpr last = symbolNameElement.part(symbolNameElement.length());
				symbolNames.add(last.toString());
			} else {
				symbolNames.add(symbolNameElement.toString());
			}

			String attributeName = e.getElem(1).toString();

			// Now, for each symbol, add an attributes entry:
			Iterator iterator = symbolNames.iterator();
			while (iterator.hasNext()) {
				String currName = (String) iterator.next();
				DefinitionLocator loc = new DefinitionLocator(
						currName,
						filename,
						null,
						e.getCharStart(),
						publicPackageName,
						"",
						"Attributes["+currName+"]",
						attributeName
						);
				functionDefinitions.add(loc);
			}
		}

		if (SET_OPTIONS.equals(head.toString()) && e.length() > 1){
			String symbol = e.getElem(0).toString();
			StringBuffer valueBuffer = new StringBuffer();
			// Options start at part 2, after the symbol.
			formatOptionsEntry(e, 2, valueBuffer);
			DefinitionLocator newLocation = new DefinitionLocator(
					symbol,
					filename,
					null,
					e.getCharStart(),
					publicPackageName,
					"",
					"Options["+symbol+"]",
					valueBuffer.toString()
					);
			functionDefinitions.add(newLocation);
		}

		MExpr lhsBase = null;
		MExpr rhs = null;
		// For Set-like heads the lhs is element 0. For TagSet forms it is element 1, after the
		// tag.
		if (head.sameQ(MExpr.SETexpr) ||
			head.sameQ(MExpr.SETDELAYEDexpr) ||
			head.sameQ(MExpr.UPSETexpr) ||
			head.sameQ(MExpr.UPSETDELAYEDexpr))
		{
			if (e.length() < 1) return true;
			lhsBase = e.getElem(0);
			if (e.length() > 1) rhs = e.getElem(1);

			if (lhsBase.head().sameQ(MExpr.MESSAGENAMEexpr) && (lhsBase instanceof MNormal)){
				return addMessageName((MNormal)lhsBase, rhs);
			}
		}
		else if (head.sameQ(MExpr.TAGSETexpr) || head.sameQ(MExpr.TAGSETDELAYEDexpr)){
			if (e.length() < 2) return true;
			lhsBase = e.getElem(1);
		}

		if (lhsBase == null) return true;

		if (lhsBase instanceof MSymbol){
			// Plain symbol assignments are not indexed.
			return true;
		}

		// Decompose the lhs expression until we get the symbol that forms
		// the function. Save the lhs expr to use in the function template:
		MNormal functionLhs = null;
		// Unwraps heads down to the defining symbol. Example: f[x][y] gives f. A Condition goes
		// into its first element instead, so (f[x_] /; x>0) gives f.
		while (lhsBase instanceof MNormal){
			MNormal lhs = (MNormal)lhsBase;
			functionLhs = lhs;
			MExpr tempHead = lhs.getHead();
			if (tempHead.sameQ(MExpr.CONDITIONexpr) && lhs.length() > 0)
				lhsBase = lhs.getElem(0);
			else
				lhsBase = tempHead;
		}

		if (!(lhsBase instanceof MSymbol)) return true;

		// The function template is the lhs as written (not used for plain Set):
		StringBuffer functionTemplate = new StringBuffer();
		// A plain Set gets no template, except for the Options and Attributes cases below.
		if (!head.sameQ(MExpr.SETexpr))
			functionTemplate.append(functionLhs.toString());

		String functionName = ((MSymbol)lhsBase).symbolName();

		StringBuffer valueBuffer = new StringBuffer();

		// Take care of the "special" values like Options and Attributes
		if (rhs != null){
			// Options[f] = {...} and Attributes[f] = ... are indexed under f, not under Options or
			// Attributes.
			if ("Options".equals(functionName)){
				if (functionLhs.length() > 0){
					functionName = functionLhs.getElem(0).toString();
					formatOptionsEntry(rhs, 1, valueBuffer);
					functionTemplate.append(functionLhs.toString());
				}
			} else if ("Attributes".equals(functionName)) {
				if (functionLhs.length() > 0){
					functionName = functionLhs.getElem(0).toString();
					valueBuffer.append(rhs.toString());
					functionTemplate.append(functionLhs.toString());
				}
			}
		}
		if (!(lhsBase instanceof MOperator)){
			// The first time we hit a non-operator head, use this as the function name:
			DefinitionLocator newLocation =
				new DefinitionLocator(
					functionName,
					filename,
					null,
					lhsBase.getCharStart(),
					publicPackageName,
					"",
					functionTemplate.toString(),
					valueBuffer.toString()
				);
			functionDefinitions.add(newLocation);
		}

		/* Returning false causes us to bail out of visiting the function---we don't
		 * explore the function body for definitions. */
		return false;
	}

	/**
	 * startOffset is 1-based. Parts that are not Rule are skipped, but their comma is still
	 * written. Example: {a->1, b} yields "a->1,".
	 */
	private void formatOptionsEntry(MExpr rhs, int startOffset, StringBuffer valueBuffer) {
		// Add all of the rules separated by commas, except
		// for the last one, which doesn't have a comma after it.
		for (int i = startOffset; i <= rhs.length() - 1; i++){
			MExpr expr = rhs.part(i);
			appendOption(valueBuffer, expr);
			valueBuffer.append(",");
		}
		// Now take care of the last option from the list:
		MExpr expr = rhs.part(rhs.length());
		appendOption(valueBuffer, expr);
	}

	private void appendOption(StringBuffer valueBuffer, MExpr expr) {
		if ("Rule".equals(expr.head().toString()))
			valueBuffer.append(expr.toString());
	}

	/**
	 * Reduces one argument pattern to its blank form. Example: x_ gives "_" and x__ gives "__";
	 * anything unrecognised gives "_".
	 */
	public String buildFunctionTemplateElement(MExpr expr){
		if (expr instanceof MSymbol)
			return expr.toString();

		MExpr head = expr.head();
		String headString = head.toString();

		if ("Pattern".equals(headString) ){
			MExpr operand = expr.part(2);
			return buildFunctionTemplateElement(operand);
		}

		// Match the string components making up that element:
		if ("Blank".equals(headString) )
			return "_";
		if ("BlankSequence".equals(headString) )
			return "__";
		if ("BlankNullSequence".equals(headString) )
			return "___";

		// If it's something more complex, just return a single blank:
		return "_";
	}

	public void visit(MInteger value){}
	public void visit(MString value){}
	public void visit(MReal value){}

	// Try to recognize package usage by symbols like Package`Sym
	public void visit(MSymbol symbol){
		String symbolName = symbol.symbolName();
		if (symbolName != null){
			int backtickPos = symbolName.indexOf('`');
			// A backtick at position 0 marks a context-relative name and is skipped. Names with no
			// backtick (-1) still pass; an empty package name then filters them out.
			if (backtickPos != 0){
				QualifiedSymbolName qname = new QualifiedSymbolName(symbolName);
				if (!"".equals(qname.getPackageName()))
					packageReferences.add(qname.getPackageName());
			}
		}
	}

	public void visit(MTypeset value){}
}
