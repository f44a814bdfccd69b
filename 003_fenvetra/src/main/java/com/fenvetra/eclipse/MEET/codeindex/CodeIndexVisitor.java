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
 * A visitor for AST expression for the source code index
 */
public class CodeIndexVisitor implements MExprVisitor
{
	public final String SET_ATTRIBUTES = "SetAttributes";
	private static final Object SET_OPTIONS = "SetOptions";

	Vector functionDefinitions = new Vector();	// Vector of DefinitionLocator objects
	Vector messageDefinitions = new Vector();	// Vector of DefinitionLocator objects
	Vector packageReferences = new Vector();	// Vector of strings

	String 					filename;
	String					context;
	String					publicPackageName = "";
	boolean					inPrivateContext = false;

	public CodeIndexVisitor (String filename_)
	{
		filename = filename_;
	}

	public String getPackageName ()
	{
		return publicPackageName;
	}

	public Enumeration getFunctionDefinitions ()
	{
		return functionDefinitions.elements();
	}

	public Enumeration getMessageDefinitions ()
	{
		return messageDefinitions.elements();
	}

	public Enumeration getPackageReferences ()
	{
		return packageReferences.elements();
	}

	/**
	 * Given a message name expression in lhs and an optional usage message, add a definition of
	 * the message for the code index.  It's ok for the rhs to be null.
	 */

	boolean addMessageName (MNormal e, MExpr rhs)
	{
		// Message statements are of the form
		//		General::"usage" = "Usage message 1"
		//		Message::"usage"  = "Usage message 2"
		// usage == MSymbol
		// "usage" == MString
		if(e.length() != 2 || (!(e.part(1) instanceof MSymbol)) || (!(e.part(2) instanceof MString)))
			return false;
		//
		// Add a new message definition.
		//
		String msgName = ((MString)e.part(2)).toJavaString();
		String symbolName = ((MSymbol)e.part(1)).symbolName();
		String usageMessage = "";
		// The usage text is kept only for ::usage messages; other messages get an empty usage
		// string.
		if(msgName.trim().equals("usage") && rhs != null)
			usageMessage = StringUtilities.stripQuotes(rhs.toString());
		// The locator position is the start of the MessageName expression.
		DefinitionLocator loc = new DefinitionLocator(symbolName, filename, null, e.getCharStart(), publicPackageName, usageMessage, "", "");
		messageDefinitions.add(loc);
		return false;	// Don't visit the children since we've already seen them.
	}

	/**
	 * Main visit method.  We add definitions to the code index.
	 */

	public boolean visit (MNormal e)
	{
		MExpr head = e.getHead();

		// BeginPackage["Ctx`", {"A`", "B`"}] and BeginPackage["Ctx`", "A`", "B`"] both record A`
		// and B` as package references.
		if("BeginPackage".equals(head.toString()) && e.length() > 0)
		{
			publicPackageName = StringUtilities.stripQuotes(e.getElem(0).toString());
			if(e.length() > 1)
			{
				MExpr refsExpr = e.part(2);
				if(refsExpr.head().equals(MExpr.LISTexpr))
				{
					MExpr list = refsExpr;
					for (int i = 1; i <= list.length(); i++)
					{
						MExpr currReference = list.part(i);
						packageReferences.add(StringUtilities.stripQuotes(currReference.toString()));
					}
				} else {
					for(int i = 2; i <= e.length(); i++)
					{
						MExpr currReference = e.part(i);
						// todo:  ignore expressions that are not strings?
						packageReferences.add(StringUtilities.stripQuotes(currReference.toString()));
					}
				}
			}
		}
		// Needs calls inside a Private` context are not recorded as package references.
		if(!inPrivateContext && "Needs".equals(head.toString()) && e.length() > 0)
		{
			packageReferences.add(StringUtilities.stripQuotes(e.part(1).toString()));
		}
		if("Begin".equals(head.toString()) && e.length() > 0)
		{
			String name = e.getElem(0).toString();
			// Any context name containing "Private`" counts, so Begin["`Private`"] switches the
			// flag on until the next End.
			if(name.indexOf("Private`") > -1)
				inPrivateContext = true;
		}
		if("End".equals(head.toString()))
			inPrivateContext = false;
		if(SET_ATTRIBUTES.equals(head.toString()) && e.length() > 1)
		{
			// Symbol name can be a list
			MExpr symbolNameElement = e.getElem(0);
			java.util.List symbolNames = new ArrayList();
			if(symbolNameElement.head().sameQ(MExpr.LISTexpr))
			{
				// Loops from 1 to length-1 and then adds the last element on its own, so a
				// one-element list still yields one name.
				for(int i = 1; i < symbolNameElement.length(); i++)
					symbolNames.add(symbolNameElement.part(i).toString());
				MExpr last = symbolNameElement.part(symbolNameElement.length());	// The loop above stops before the last element
				symbolNames.add(last.toString());
			}
			else
				symbolNames.add(symbolNameElement.toString());
			String attributeName = e.getElem(1).toString();	// [todo] this could be a list too
			Iterator iterator = symbolNames.iterator();
			while(iterator.hasNext())
			{
				String currName = (String) iterator.next();
				// One locator per symbol, all sharing the SetAttributes call's start position and
				// the same attribute text.
				DefinitionLocator loc = new DefinitionLocator(currName, filename, null, e.getCharStart(), publicPackageName, "", "Attributes[" + currName  + "]", attributeName);
				functionDefinitions.add(loc);
			}
		}
		// SET_OPTIONS is typed Object, so this equals call compares against the String held in it.
		if(SET_OPTIONS.equals(head.toString()) && e.length() > 1)
		{
			// SetOptions can take multiple arguments
			String symbol = e.getElem(0).toString();
			// Collect the option rules that follow the symbol argument
			StringBuffer valueBuffer = new StringBuffer();
			// Option rules start at argument 2 because argument 1 is the symbol whose options are
			// set.
			formatOptionsEntry(e, 2, valueBuffer);
			DefinitionLocator loc = new DefinitionLocator(symbol, filename, null, e.getCharStart(), publicPackageName, "", "Options[" + symbol + "]", valueBuffer.toString());
			functionDefinitions.add(loc);
		}

		// Want to only visit Set, SetDelayed, UpSet, UpSetDelayed, TagSet, and TagSetDelayed

		MExpr lhsBase = null;
		MExpr rhs = null;

		if(head.sameQ(MExpr.SETexpr) ||
			head.sameQ(MExpr.SETDELAYEDexpr) ||
			head.sameQ(MExpr.UPSETexpr) ||
			head.sameQ(MExpr.UPSETDELAYEDexpr))
		{
			// An assignment with no arguments yields nothing to index, so the children are still
			// visited.
			if(e.length() < 1)
				return true;
			lhsBase = e.getElem(0);
			if(e.length() > 1)
				rhs = e.getElem(1);
			// Deal with messages -- we add their names as a message definition
			if(lhsBase.head().sameQ(MExpr.MESSAGENAMEexpr) && lhsBase instanceof MNormal)
				return addMessageName ((MNormal)lhsBase, rhs);
		}
		else if(head.sameQ(MExpr.TAGSETexpr) ||	head.sameQ(MExpr.TAGSETDELAYEDexpr))
		{
			// TagSet and TagSetDelayed keep the lhs in argument 2; argument 1 is the tag symbol.
			// rhs stays null, so Options and Attributes handling below never applies to them.
			if(e.length() < 2)
				return true;
			lhsBase = e.getElem(1);
		}
		else
			return true;

		if(lhsBase == null)
			return true;

		// It's a basic assignment of some sort.  Try to find the symbol that is being assigned
		// to.  If there is no such symbol, then we don't care about it.

		if(lhsBase instanceof MSymbol)
		{
			// Plain symbol assignments are not indexed
			return true;
		}

		MNormal functionLhs = null;		// The full "lhs" of the definition
		// Strips heads until a non-normal is reached. f[x_][y_] := ... ends at f, and functionLhs
		// holds the innermost normal f[x_]. A Condition is unwrapped to its first argument rather
		// than its head.
		while(lhsBase instanceof MNormal)
		{
			MNormal lhs = (MNormal) lhsBase;
			functionLhs = lhs;
			MExpr tempHead = lhs.getHead();
			// Look through a Condition to the pattern it wraps
			if(tempHead.sameQ(MExpr.CONDITIONexpr) && lhs.length() > 0)
				lhsBase = lhs.getElem(0);
			else
				lhsBase = tempHead;
		}

		if((lhsBase instanceof MSymbol) == false)
			return true;	// It wasn't a symbol assignment

		//
		// Find a template for the function
		// Unless the assignment was "=", use the full lhs as the template
		//

		StringBuffer functionTemplate = new StringBuffer();
		// Plain Set does not get a template, except for the Options and Attributes cases below,
		// which add one themselves.
		if(!head.sameQ(MExpr.SETexpr))
			functionTemplate.append(functionLhs.toString());

		String functionName = ((MSymbol)lhsBase).symbolName();

		//
		// Options and attributes need to be handled specially
		//	Options[f] = X
		//	Attributes[g] = X
		//  Use f or g as the function name
		//

		StringBuffer valueBuffer = new StringBuffer();

		if(rhs != null)
		{
			// Options[f] = {...} is indexed under f, not under Options, with the option rules as
			// its value.
			if("Options".equals(functionName))
			{
				if(functionLhs.length() > 0)
				{
					functionName = functionLhs.getElem(0).toString();
					formatOptionsEntry (rhs, 1, valueBuffer);
					functionTemplate.append(functionLhs.toString());
				}
			}
			else if("Attributes". equals(functionName))
			{
				if(functionLhs.length() > 0)
				{
					functionName = functionLhs.getElem(0).toString();
					valueBuffer.append(rhs.toString());
					functionTemplate.append(functionLhs.toString());
				}
			}
		}

		// This check comes after functionName is computed but before anything is recorded, so
		// operator heads never reach the index.
		if(lhsBase instanceof MOperator)
		{
			// Operators are not added as definitions
			return false;
		}

		// The position comes from the resolved head symbol, not from the whole assignment.
		DefinitionLocator loc = new DefinitionLocator(functionName, filename, null, lhsBase.getCharStart(), publicPackageName, "", functionTemplate.toString(), valueBuffer.toString());
		functionDefinitions.add(loc);

		return false;
	}

	/**
	 * Given a rhs of form A -> B ..., append the Rule entries starting at startOffset
	 * to the valuebuffer, separated by commas.
	 */

	private void formatOptionsEntry(MExpr rhs, int startOffset, StringBuffer valueBuffer)
	{
		// All parts but the last are followed by a comma; the last part is appended with none.
		// Parts whose head is not Rule are skipped, but their comma is still written.
		for(int i = startOffset; i <= rhs.length() - 1; i++)
		{
			MExpr expr = rhs.part(i);
			appendOption(valueBuffer, expr);
			valueBuffer.append(",");
		}
		// Always reads the last part, so rhs must have at least one argument.
		MExpr expr = rhs.part(rhs.length());
		appendOption(valueBuffer, expr);
	}

	private void appendOption(StringBuffer valueBuffer, MExpr expr)
	{
		if("Rule".equals(expr.head().toString()))
			valueBuffer.append(expr.toString());
	}

	/**
	 * Create an expression suitable for the template. Given a particular element (that is not a normal), we have:
	 * The element could be a symbol.  In this case we just use it.
	 * If the element is a Pattern, then we use the element that is being patterned matched against.  That could
	 * be an entire pattern, ie (x__, y) or it could just be a symbol.  No need to do further descending.  We are by
	 * definition at the top level of the function.  
	 * Finally, we may be a blank, blank sequence, etc.  We should switch over on these to produce a symbol.
	 */

	public String buildFunctionTemplateElement(MExpr expr)
	{
		if(expr instanceof MSymbol)
			return expr.toString();		// ie, x
		MExpr head = expr.head();
		String headString = head.toString();
		// For x_ the pattern's second part is the blank, so it gives "_", not the name x.
		if("Pattern".equals(headString))
			return buildFunctionTemplateElement(expr.part(2));
		else if("Blank".equals(headString))
			return "_";
		else if("BlankSequence".equals(headString))
			return "__";
		else if("BlankNullSequence".equals(headString))
			return "___";
		else
			return "_";	// Match against everything
	}

	public void visit(MInteger integer)
	{
	}

	public void visit(MString string)
	{
	}

	public void visit(MReal real)
	{
	}

	public void visit(MSymbol symbol)
	{
		// We only process qualified symbols.  That is, symbols with package names

		String symbolName = symbol.symbolName();
		if(symbolName == null)
			return;

		int backtickPos = symbolName.indexOf('`');
		// A leading backtick marks a context-relative name, and it adds no package reference.
		if(backtickPos == 0)
			return;		// Local symbol only

		QualifiedSymbolName qname = new QualifiedSymbolName(symbolName);
		if(!"".equals(qname.getPackageName()))
			packageReferences.add(qname.getPackageName());
	}

	public void visit(MTypeset typeset)
	{
	}
}
