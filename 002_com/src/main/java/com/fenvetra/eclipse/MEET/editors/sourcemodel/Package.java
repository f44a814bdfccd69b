/*
 * Derives package information from a source model's root expressions. The package name and
 * referenced packages come from the first BeginPackage expression and from Needs calls among the
 * public expressions. The public expressions are those before the first Begin; the class also
 * gathers their non-system symbols and the contexts opened by Begin. Each root expression is
 * unwrapped to its first term before its head is tested. Results are computed on first request and
 * cached in fields, and apart from the symbol set, which a new environment clears, this class
 * never clears them.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.Context;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.ListExpression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.utils.MathematicaUtils;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MSymbol;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Package extends ModelElement {

	private MathematicaSourceModel model_;
	private final static String HEAD_BEGIN_PACKAGE = "BeginPackage"; //$NON-NLS-1$
	private String packageName_;
	/**
	 * The Expression returned by BeginPackage[]
	 */
	private Expression beginPackage_;
	/**
	 * List of Strings
	 */
	private List referencedPackages_;
	private List referencedPackageExprs_;
	private Context context_;
	private List contextNameList;
	private List fPublicExpressions_;
	private Set fPublicSymbols;

	private MEnvironment fMEnvironment = null;
	
	protected Package(MExpr masterSource, MathematicaSourceModel model) {
		model_ = model;
	}

	public void setMEnvironment(MEnvironment env) {
		// Passing the same environment again is a no-op, so the cached symbols survive. A
		// different environment clears them, because which symbols count as system symbols depends
		// on the environment.
		if (env == fMEnvironment) {
			return;
		}
		fMEnvironment = env;
		fPublicSymbols = null;
	}
	
	public List getPublicExpressions() {
		List cachedPublicExpressions = getCachedPublicExpressions();
		// an extra copy is done to prevent external modification of the cached list
		List exprs = new ArrayList();
		exprs.addAll(cachedPublicExpressions);
		return exprs;
	}
	
	/**
	 * Walks root expressions in source order, stops at the first Begin, and skips BeginPackage and
	 * EndPackage. The unwrapped first term is what gets stored, so for a compound statement of two
	 * usage assignments only the first assignment is kept.
	 */
	private List getCachedPublicExpressions() {
		if (fPublicExpressions_ == null) {
			List tempPublicExpressions = new ArrayList();
			List rootExprs = model_.getAllRootExpressions();
			Iterator iter = rootExprs.iterator();
			while (iter.hasNext()) {
				Expression currExpr = (Expression)iter.next();
				currExpr = skipCompoundExpression(currExpr);
				if (currExpr.getHead().equals("Begin")) { //$NON-NLS-1$
					break;
				}
				if (currExpr.getHead().equals("BeginPackage") || currExpr.getHead().equals("EndPackage")) { //$NON-NLS-1$ //$NON-NLS-2$
					// do nothing
				} else {
					tempPublicExpressions.add(currExpr);
				}
			}
			// The cache is assigned only after the full pass, so an exception mid-walk leaves it
			// unset and the next call walks again.
			fPublicExpressions_ = tempPublicExpressions;
		}
		return fPublicExpressions_;
	}
	
	public List getPublicSymbolNames() {
		// The set is computed once per environment and copied into a new list on each call.
		if (fPublicSymbols == null) {
			fPublicSymbols = collectPublicSymbols();
		}
		List symbols = new ArrayList();
		symbols.addAll(fPublicSymbols);
		return symbols;
	}
	
	/**
	 * The visitor answers true for every normal node and records each symbol that the environment
	 * does not report as a system symbol. With no environment set, nothing is recorded and the
	 * result is empty.
	 */
	private Set collectPublicSymbols() {
		final Set tempPublicSymbols = new HashSet();
		List publicExprs = getCachedPublicExpressions();
		Iterator iter = publicExprs.iterator();
		while (iter.hasNext()) {
			Expression currExpr = (Expression)iter.next();
			MExpr root = currExpr.getRootNode();
			if (root != null) {
				root.accept(new AbstractASTVisitor() {

					public boolean visit(MNormal e) {
						return true;
					}
					
					public void visit(MSymbol e) {
						String name = e.symbolName();
						if (fMEnvironment != null && !fMEnvironment.isSystemSymbol(name)) {
							tempPublicSymbols.add(e.symbolName());
						}
					}
				});
			}
		}
		return tempPublicSymbols;
	}
	
	/**
	 * Both referenced-package lists stay null until the model contains a BeginPackage expression,
	 * and until then every call rescans the model.
	 */
	public List getReferencedPackages() {
		updateDataFromBeginPackage();
		return referencedPackages_;
	}
	public List getReferencedPackageExprs() {
		updateDataFromBeginPackage();
		return referencedPackageExprs_;
	}
	public String getPackageName() {
		// When a BeginPackage was found, the name is re-extracted from that cached expression on
		// every call.
		updateDataFromBeginPackage();
		if (beginPackage_ != null) {
			packageName_ = extractPackageName(beginPackage_);
		}
		return packageName_;
	}

	public Expression getBeginPackage() {
		updateDataFromBeginPackage();
		return beginPackage_;
	}

	/**
	 * An expression matched by the list predicate is expanded recursively, element by element.
	 * Anything else is appended as an expression to lExpr and as its string form to lString,
	 * keeping the two lists index-aligned.
	 */
	void addExpressiontoList(List lString, List lExpr, Expression e) {
		if (e.isA(ListExpression.LIST_PREDICATE)) {
			for (int i = 1; i <= e.length(); i++) {
				addExpressiontoList(lString, lExpr, e.part(i));
			}
		} else {
			lExpr.add(e);
			lString.add(e.toString());
		}
	}

	private void updateDataFromBeginPackage() {
		// The scan runs only while the name or the referenced list is null. If the first
		// BeginPackage has no arguments, the name is set to null and the lists stay empty, so the
		// scan repeats on every later call.
		if (packageName_ == null || referencedPackages_ == null) {
			List beginPackageList = model_.getAllExpressionsWithHead(HEAD_BEGIN_PACKAGE);
			if (beginPackageList.size() > 0) {
				beginPackage_ = (Expression)beginPackageList.get(0);
				// Fresh lists are made on each scan, so repeating it does not append duplicates.
				referencedPackages_ = new ArrayList();
				referencedPackageExprs_ = new ArrayList();
				if (beginPackage_.length() > 0) {						
					packageName_ = extractPackageName(beginPackage_);
					extractReferencedPackageNames();
				} else {
					packageName_ = null;
				}			
			}
		}

	}

	private void extractReferencedPackageNames() {
		// Argument 1 of BeginPackage is the package's own name, so references start at argument 2.
		// For example, with three arguments, parts 2 and 3 are added.
		if (beginPackage_.length() > 1) {

			for (int i = 2; i <= beginPackage_.length(); i++) {
				addExpressiontoList(referencedPackages_, referencedPackageExprs_, beginPackage_.part(i));	
			}
		}
		//assume the package is in a public context and see if there are any Needs expressions there
		List publicExpressions = getCachedPublicExpressions();
		// The first argument of each Needs call among the public expressions is added after the
		// BeginPackage arguments.
		Iterator iterator = publicExpressions.iterator();
		while (iterator.hasNext()) {
			Expression currExpr = (Expression)iterator.next();
			Expression needsExpr = skipCompoundExpression(currExpr);
			if ("Needs".equals(needsExpr.getHead()) && needsExpr.length() > 0) { //$NON-NLS-1$	
				Expression pkgName = needsExpr.part(1);
				addExpressiontoList(referencedPackages_, referencedPackageExprs_, pkgName);
			}
		}

	}

	/**
	 * Takes the first argument's filtered source text, falls back to its AST string when no text
	 * is available, and strips quotes. An expression with no arguments yields the empty string.
	 */
	private String extractPackageName(Expression beginPackage) {
	    Expression beginExpression = skipCompoundExpression(beginPackage);
		if (beginExpression.length() > 0) {
			Expression part = beginExpression.part(1);
			String text = part.getText(true);
			if (text == null) {
				text = part.toString();
			}
			return MathematicaUtils.stripQuotes(text);
		}
		return ""; //$NON-NLS-1$
	}

	public ModelElement getContainer() {
		return null;
	}

	public int[] getSourceRange() {
		return DEFAULT_SOURCE_RANGE;
	}

	public SymbolLookup getNamespace() {
		return null;
	}

	public Context getPublicContext() {
		// The context is built once, on first request, from the package name, the public
		// expressions and the BeginPackage expression, and then reused.
		if	(context_ == null) {
			context_ = new Context(getPackageName(), getPublicExpressions(), getBeginPackage());
		}
		return context_;
	}

	
	/**
	 * Returns a List of the contexts in the order found in the source.
	 * @return List of Strings.
	 */
	public List getContextNames() {
		// Collects the first argument of each top-level Begin, trimmed and unquoted, in source
		// order. The cached list itself is returned, not a copy.
		if (contextNameList == null) {
			contextNameList = new ArrayList();
			List rootExprs = model_.getAllRootExpressions();
			Iterator iter = rootExprs.iterator();
			while (iter.hasNext()) {
				Expression currExpr = (Expression)iter.next();
				currExpr = skipCompoundExpression(currExpr);
				if (currExpr.getHead().equals("Begin") && currExpr.length() > 0) { //$NON-NLS-1$
					contextNameList.add(MathematicaUtils.stripQuotes(currExpr.part(1).toString().trim()));
				}
			}		
		}
		return contextNameList;
	}

	/**
	 * Finds the first Begin whose first argument matches the name ignoring case, then collects the
	 * following root expressions up to the next End, or to the last expression if there is none.
	 * Returns null when no Begin matches. Unlike the other queries, this rescans the model on
	 * every call.
	 */
	public Context getContextByName(String contextName) {
		Context retValue = null;
		List contextExpressions = new ArrayList();
		List rootExprs = model_.getAllRootExpressions();
		boolean found = false;
		Expression contextExpr = null;
		Iterator iter = rootExprs.iterator();
		while (iter.hasNext()) {
			Expression currExpr = (Expression)iter.next();
			currExpr = skipCompoundExpression(currExpr);
			// Once a context is found, a later Begin fails this test and is collected as an
			// ordinary expression of that context.
			if (currExpr.getHead().equals("Begin") && currExpr.length() > 0 && !found) { //$NON-NLS-1$
				if (contextName.equalsIgnoreCase(MathematicaUtils.stripQuotes(currExpr.part(1).toString().trim()))) {
					contextExpr = currExpr;
					found = true;
				}
			} else if (found) {
				if (currExpr.getHead().equals("End")) { //$NON-NLS-1$ 
					break;
				} else { 
					contextExpressions.add(currExpr);
				} 
			}
		}
		if (found) {
			retValue = new Context(getPublicContext(), contextName, contextExpressions, contextExpr);
		}
		return retValue;
	}
}
