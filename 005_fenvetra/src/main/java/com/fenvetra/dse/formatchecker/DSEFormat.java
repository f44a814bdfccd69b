/*
 * Wraps a format specification held as an MExpr tree and answers queries over its top-level
 * elements: two-argument Rule settings such as RootRule, Name and Validation, and sections headed
 * ExpressionSpec, KeywordDocumentation, RuleErrorMessages and RestrictTo. isApplicable decides
 * from the RestrictTo section whether the spec fits a file. As a side effect it records the head
 * and Set-LHS restrictions that check later reads, so isApplicable must run before check for those
 * restrictions to take effect. check hands the selected expressions, or the whole model root, to
 * the DSESpec built from the ExpressionSpec section, starting at the RootRule name. Several
 * lookups add to instance maps and sets that are never cleared.
 */
package com.fenvetra.dse.formatchecker;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.AbstractASTVisitor;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.utilities.StringUtilities;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;
import com.fenvetra.mexpr.visitors.MExprVisitor;
import com.fenvetra.mexprparser.MExprParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DSEFormat {
	
	/**
	 * This is the MExpr representation of the format spec.
	 */
	private MExpr fSpec;
		
	/**
	 * These members are used to restrict a format spec's applicability 
	 * to certain file names, file extensions and/or heads.
	 */
	
	Set fRestrictToFileNames = new HashSet();
	Set fRestrictToFileExtensions = new HashSet();
	Set fRestrictToHeads = new HashSet();
	
	/**
	 * Filled by isApplicable from SetExpressionWithLhsHead entries. When non-empty and no head
	 * restriction is recorded, check validates the assigned value of each matching Set instead of
	 * the whole root.
	 */
	private Set fRestrictToSetExpressionsWithLhsHead = new HashSet();
	
	/**
	 * Filled by errorMessageForRule from the RuleErrorMessages section, keyed by the string form
	 * of each LHS; later calls overwrite equal keys.
	 */
	private Map fRulenameToErrorMessages = new HashMap();
	
	/**
	 * Optional; check passes the model root through it only in its unrestricted branch.
	 */
	private DSEMExprAdapter fMExprAdapter = null;
	
	private Set fAutoCompletionsCache;
	
	/**
	 * Filled by getDocMessageMap; entries are added on each call and never removed.
	 */
	private Map fKeywordToDoc = new HashMap();
	
	
	/**
	 * The text is parsed with MExprParser and also kept as-is for getSource.
	 */
	public DSEFormat(String formatSpec) {
		fFormatSpec = formatSpec;
		fSpec = new MExprParser().generate(fFormatSpec);
	}
	
	/**
	 * A head equal to MExpr.PACKAGEexpr is unwrapped to its first part, so queries work whether or
	 * not the spec is wrapped; the source text is left empty.
	 */
	public DSEFormat(MExpr spec)
	{
		fFormatSpec = "";
		if (spec.head() == MExpr.PACKAGEexpr) {
			fSpec = spec.part(1);
		}
		else {
			fSpec = spec;
		}
	}
	
	public void setMExprAdapter(DSEMExprAdapter adapter)
	{
		fMExprAdapter = adapter;
	}
	
	/**
	 * Returns the quote-stripped RHS of the top-level RootRule rule, or an empty string when there
	 * is none; check uses it as the entry rule name.
	 */
	public String getRootRuleName()
	{
		return getRuleRhsByName("RootRule");
	}
	
	/**
	 * Delegates to the MExpr constructor, then replaces its empty source text with the given
	 * contents.
	 */
	public DSEFormat(MExpr root, String contents) {
		this(root);
		fFormatSpec = contents;
	}

	/**
	 * The scan does not stop at a match, so with several ExpressionSpec elements the last one
	 * wins; with none, the previously stored spec (null at first) is returned.
	 */
	public DSESpec getExpressionSpec()
	{
		for (int i=0; i<=fSpec.length(); i++)
		{
			MExpr tmpElement = fSpec.part(i);
			
			if ("ExpressionSpec".equals(tmpElement.head().toString())) {
				// A fresh DSESpec is built on every call, so callers do not share its state
				// through this method.
				fExprSpec = new DSESpec(tmpElement);
			}
		}
		
		return fExprSpec;
	}
	
	/**
	 * @param ruleName The name of a rule. String and StringLiteral keys have to 
	 * match an entry in the KeywordDocumentation section comprised of a String or StringLiteral on the LHS
	 *  of a Rule expression and the documentation itself on the RHS.
	 * @return The language documentation string for the given rule name.
	 */
	public String docTextMessageForSymbolOrStringLiteral(String ruleName)
	{
		Map docMessageMap = getDocMessageMap();
		// Surrounding whitespace in the key is ignored; unknown keys give null.
		Object tmp = docMessageMap.get(ruleName.trim());
		if (tmp != null) {
			return tmp.toString();
		}
		return null;
	}
	
	/**
	 * Only the first KeywordDocumentation element is read. Each two-argument Rule in it adds an
	 * entry whose value is the RHS's string form. A String key is used quote-stripped, and a
	 * StringLiteral key contributes its first argument; other keys are skipped. The returned map
	 * is a read-only view of the shared field.
	 */
	public Map getDocMessageMap()
	{
		for (int i=0; i<=fSpec.length(); i++)
		{
			MExpr tmpElement = fSpec.part(i);
			
			if ("KeywordDocumentation".equals(tmpElement.head().toString()))
			{
				for (int msgIndex=1; msgIndex<=tmpElement.length(); msgIndex++)
				{
					MExpr currExpr = tmpElement.part(msgIndex);
					if ((currExpr.length() == 2) && ("Rule".equals(currExpr.head().toString()))) 
					{
						MExpr key = currExpr.part(1);						
						String name = null;
						if (key.head().toString().equals("String"))
						{
							name = StringUtilities.stripQuotes(key.toString());
						}
						if (key.head().toString().equals("StringLiteral"))
						{
							// A StringLiteral with no arguments yields no name, so that entry is
							// skipped.
							if (key.length() > 0)
							{
								name = key.part(1).toString();
							}
						}
						if (name != null) {
							fKeywordToDoc.put(name, currExpr.part(2).toString());
						}
					}
				}			
				break;
			}
		}
		return Collections.unmodifiableMap(fKeywordToDoc);
	}

	/**
	 * @param ruleName
	 * @return  For a given rule, returns the error message that should be
	 * used if the rule match fails.
	 */
	public String errorMessageForRule(String ruleName)
	{
		for (int i=0; i<=fSpec.length(); i++)
		{
			MExpr tmpElement = fSpec.part(i);
			
			if ("RuleErrorMessages".equals(tmpElement.head().toString()))
			{
				for (int msgIndex=1; msgIndex<=tmpElement.length(); msgIndex++)
				{
					MExpr currExpr = tmpElement.part(msgIndex);
					if ((currExpr.length() == 2) && ("Rule".equals(currExpr.head().toString()))) 
					{
						MExpr e1 = currExpr.part(1);
						String name = e1.toString();
						
						MExpr e2 = currExpr.part(2);
						// MString values are converted with toJavaString; other RHS forms keep
						// their MExpr string form.
						String val = 
							e2 instanceof MString ? 
									((MString) e2).toJavaString() 
									: 
										e2.toString();
									
							fRulenameToErrorMessages
									.put(name, val);
						}
					}
					
					// Only the first RuleErrorMessages element is read.
					break;
			}
		}
		
		
		// Lookup tries the trimmed name, then the name with [] appended, so an entry written as
		// Foo[] also answers Foo. With no entry, the rule name itself comes back unchanged.
		Object tmp = fRulenameToErrorMessages.get(ruleName.trim());
		
		if (tmp == null) {
			tmp = fRulenameToErrorMessages.get(ruleName.trim() + "[]");
		}
		
		
		if (tmp != null) {
			return tmp.toString();
		}
		
		return ruleName;
	}

	private DSESpec fExprSpec;
	
	/**
	 * Walks the whole spec tree and collects strings from it. These are every MString reached, the
	 * head names given to ExprLiteral (each branch of an Alternatives), string arguments of
	 * ExprLiteral, and StringLiteral contents. The result is empty when fSpec is null.
	 */
	public Set getAllExpressionHeads()
	{
		final Set retVal = new HashSet();
		if (fSpec != null) {
			fSpec.accept(new MExprVisitor() {

				public boolean visit(MNormal node) {
					if (node.head().toString().equals("ExprLiteral"))
					{
						MExpr expr = node.part(1);						
						if (expr.head().toString().equals("Alternatives"))
						{
							for (int i=1; i<=expr.length(); i++)
							{
								retVal.add(StringUtilities.stripQuotes(expr.part(i).toString()));
							}
						}
						else
						{
							retVal.add(StringUtilities.stripQuotes(node.part(1).toString()));
						}
						for (int i=1; i<=node.length(); i++) {
							MExpr part = node.part(i);
							if (part.head().equals(MExpr.STRINGexpr))
							{
								retVal.add(StringUtilities.stripQuotes(part.toString()));
							}
						}
						return true;
					}
					if (node.head().toString().equals("StringLiteral"))
					{
						if (node.length() > 0)
						{
							// The literal's first argument is added without quote stripping;
							// returning false keeps its children from being visited.
							retVal.add(node.part(1).toString());
							return false;
						}
					}
					
					if (node.head().toString().equals("Regexp")) 
					{
						if (node.length() > 0) 
						{
							// A Regexp with arguments is not descended into, so its pattern
							// strings are not collected.
							return false;
						}
					}
					return true;
				}
	
				public void visit(MInteger value) {
					
				}
	
				public void visit(MString value) {
					retVal.add(StringUtilities.stripQuotes(value.toJavaString()));					
				}
	
				public void visit(MReal value) {
					
				}
	
				public void visit(MSymbol value) {
					
				}
	
				public void visit(MTypeset value) {
					
				}
				
			});
		}
		return retVal;
	}
	
	public boolean isApplicable(final String fileName, final String fileExtension, final MathematicaSourceModel model)
	{
		// A one-element array lets the anonymous visitor write the result; it stays false when the
		// spec has no RestrictTo element.
		final boolean [] retVal = new boolean[1];
		
		fSpec.accept(new AbstractASTVisitor() {

			public boolean visit(MNormal e) {
				if (e.getHead().toString().equals("RestrictTo") && e.length() > 0)
				{
					// Each recognised entry overwrites retVal[0], so with several entries the
					// outcome is that of the last one handled; unrecognised keys leave it
					// unchanged.
					for (int ruleIndex=1; ruleIndex<=e.length(); ruleIndex++)
					{						
						MExpr rule = e.part(ruleIndex);
						if (rule.length() == 2)
						{
							MExpr valueExpr = rule.part(2);
							List valueStrings = new ArrayList();
							
							// check for single alternative instance, or multiple alternatives
							if (valueExpr.head().toString().equals("Alternatives") && valueExpr.length() > 0)
							{
								for (int i=1; i<=valueExpr.length(); i++)
								{
									valueStrings.add(StringUtilities.stripQuotes(valueExpr.part(i).toString()));
								}
							}
							else
							{
								valueStrings.add(StringUtilities.stripQuotes(valueExpr.toString()));
							}							
							
							if (rule.part(1).toString().equals("FileName"))
							{
								// These additions persist across calls and are what check consults
								// later.
								fRestrictToFileNames.addAll(valueStrings);
								// For FileExtension -> "m" | "nb" the values become m and nb after
								// quote stripping, and an extension of exactly nb gives true; the
								// match is case-sensitive equality.
								retVal[0] = checkValues(valueStrings, fileName);								
							}
							else if (rule.part(1).toString().equals("FileExtension"))
							{
								fRestrictToFileExtensions.addAll(valueStrings);
								retVal[0] = checkValues(valueStrings, fileExtension);
							}
							else if (rule.part(1).toString().equals("Head"))
							{								
								fRestrictToHeads.addAll(valueStrings);
								for (Iterator iterator = valueStrings.iterator(); iterator.hasNext();) {
									String head = (String) iterator.next();
									// The Head restriction holds as soon as the model contains at
									// least one expression with any listed head.
									List expressions = model.getAllExpressionsWithHead(head);
									retVal[0] = expressions.size() > 0;
									if (retVal[0]) break;
								}
							}
							else if (rule.part(1).toString().equals("SetExpressionWithLhsHead"))
							{
								fRestrictToSetExpressionsWithLhsHead.addAll(valueStrings);
								
								for (Iterator iterator = valueStrings.iterator(); iterator.hasNext();) {
									String head = (String) iterator.next();
									List expressions = model.getAllExpressionsWithHead(head);
									
									for (Iterator iterator2 = expressions.iterator(); iterator2
											.hasNext();) {
										Expression currExpr = (Expression) iterator2.next();
										
										// An expression counts when its parent is a Set and it
										// sits at argument position 1, the left-hand side. Every
										// such expression overwrites the result, so the last one
										// found for a head decides it.
										if (currExpr.getParent() != null
												&& currExpr.getParent().getHead().equals("Set")) {										
											retVal[0] = currExpr.getArgumentNumber() == 1;
										}
									}
									
									if (retVal[0]) break;
								}
								
								
							}
						}
					}
					
					return false; // don't go down deeper
				}
				
				return true;
			}
			
			private boolean checkValues(List valueStrings, String value) {
				for (Iterator iterator = valueStrings.iterator(); iterator.hasNext();) {
					String currValue = (String) iterator.next();
					if (currValue.equals(value)) {
						return true;
					}
				}
				
				return false;
			}			
		});		
		return retVal[0];
	}
	
	/**
	 * Three modes are tried in order: head restrictions, then Set-LHS restrictions, then the whole
	 * model root. The list holds one DSESpec.ResultObject per checked expression. It is empty when
	 * a restriction is recorded but no expression matches.
	 */
	public List check(MathematicaSourceModel model)
	{		
		List retVal = new ArrayList();
		

		if (fRestrictToHeads.size() > 0)
		{
			Iterator iterator = fRestrictToHeads.iterator();
			while (iterator.hasNext()) {
				String currHead = (String) iterator.next();
				List allExprsWithHead = model.getAllExpressionsWithHead(currHead, false);
				for (Iterator iterator2 = allExprsWithHead.iterator(); iterator2
				.hasNext();) {
					Expression currExpression = (Expression) iterator2.next();
					// Each matching expression is checked from its own root node against the
					// RootRule.
					DSESpec.ResultObject result = getExpressionSpec().check(getRootRuleName(), currExpression.getRootNode());
					retVal.add(result);
				}
			}
			return retVal;
		}
		
		if (fRestrictToSetExpressionsWithLhsHead.size() > 0)
		{
			Iterator iterator = fRestrictToSetExpressionsWithLhsHead.iterator();
			while (iterator.hasNext()) {
				String currHead = (String) iterator.next();
				List allExprsWithHead = model.getAllExpressionsWithHead(currHead, false);
				for (Iterator iterator2 = allExprsWithHead.iterator(); iterator2
				.hasNext();) {
					Expression currExpr = (Expression) iterator2.next();
					Expression parent = currExpr.getParent();
					// A length above 1 guarantees part 2 exists; the Set's second part, the
					// assigned value, is what gets validated, not the matched expression.
					if (parent != null && parent.getHead().equals("Set")
							&& parent.length() > 1) {
						DSESpec.ResultObject result = getExpressionSpec().check(getRootRuleName(), parent.part(2).getRootNode());
						retVal.add(result);
					}
				}
			}
			return retVal;
		}
		
		MExpr e = model.getRoot();
		
		// The adapter applies only here; expressions chosen by the restriction branches are
		// checked unadapted.
		if (fMExprAdapter != null)
		{
			e = fMExprAdapter.adaptExpr(e);
		}
		
		DSESpec.ResultObject result = getExpressionSpec().check(getRootRuleName(), e);
		retVal.add(result);
		
		return retVal;
	}
	
	
	private String getFormatNameRule()
	{
		return getRuleRhsByName("Name");
	}
	
	/**
	 * Validation stays on unless the Validation rule's RHS is exactly Off after trimming; a
	 * missing rule yields an empty string and so leaves it on.
	 */
	public boolean isValidating()
	{
		String validation = getRuleRhsByName("Validation");
		if ("Off".equals(validation.trim())) return false;
			
		return true;
	}
	
	
	
	/**
	 * Only top-level two-argument Rule elements are compared, by the string form of their LHS. The
	 * first match wins and its RHS is returned quote-stripped; an empty string means no match.
	 */
	private String getRuleRhsByName(String name)
	{
		String retVal = "";
		for (int i=0; i<=fSpec.length(); i++)
		{
			MExpr tmpElement = fSpec.part(i);

			if ("Rule".equals(tmpElement.head().toString()) 
					&& tmpElement.length() == 2)
			{
				String currRule = tmpElement.part(1).toString();
				if (currRule.equals(name))
				{					
					return StringUtilities.stripQuotes(tmpElement.part(2).toString());
				}
			}
		}
		
		return retVal;
	}

	/**
	 * Reads the Name rule; empty when there is no spec tree.
	 */
	public String getFormatName()
	{
		if (fSpec != null) {
			return getFormatNameRule();
		}
		
		return "";
	}
	
	private String fFormatSpec;

	public String getSource() {
		return fFormatSpec;
	}

	/**
	 * Returns the first top-level element whose head name equals name, or null.
	 */
	private MExpr findFormatMetadataElement(String name)
	{
		for (int i=0; i<=fSpec.length(); i++)
		{
			MExpr tmpElement = fSpec.part(i);

			if (name.equals(tmpElement.head().toString())) {
				return tmpElement;
			}
		}
		
		return null;
	}

	/**
	 * Reads the spec directly, so unlike fRestrictToHeads it does not depend on isApplicable
	 * having run; only the first RestrictTo element is consulted.
	 */
	public Set getRestrictToHeads()
	{
		Set valueStrings = new HashSet();

		MExpr tmpElement = findFormatMetadataElement("RestrictTo");
		if (tmpElement != null) {

			for (int msgIndex=1; msgIndex<=tmpElement.length(); msgIndex++)
			{
				MExpr currExpr = tmpElement.part(msgIndex);
				if ((currExpr.length() == 2) && 
						("Rule".equals(currExpr.head().toString())) && 
						("Head".equals(currExpr.part(1).toString()))) 
				{							
					MExpr valueExpr = currExpr.part(2);
					
					// check for single alternative instance, or multiple alternatives
					if (valueExpr.head().toString().equals("Alternatives") && valueExpr.length() > 0)
					{
						for (int el=1; el<=valueExpr.length(); el++)
						{
							valueStrings.add(StringUtilities.stripQuotes(valueExpr.part(el).toString()));
						}
					}
					else
					{
						valueStrings.add(StringUtilities.stripQuotes(valueExpr.toString()));
					}							
				}
			}

			return valueStrings;

		}
		
		return valueStrings;
	}
	
	
	/**
	 * Same extraction as getRestrictToHeads, but for SetExpressionWithLhsHead entries.
	 */
	public Set getRestrictToSetExpressionsWithLhsHeads()
	{
		Set valueStrings = new HashSet();

		MExpr tmpElement = findFormatMetadataElement("RestrictTo");
		if (tmpElement != null) {

			for (int msgIndex=1; msgIndex<=tmpElement.length(); msgIndex++)
			{
				MExpr currExpr = tmpElement.part(msgIndex);
				if ((currExpr.length() == 2) && 
						("Rule".equals(currExpr.head().toString())) && 
						("SetExpressionWithLhsHead".equals(currExpr.part(1).toString()))) 
				{							
					MExpr valueExpr = currExpr.part(2);
					
					// check for single alternative instance, or multiple alternatives
					if (valueExpr.head().toString().equals("Alternatives") && valueExpr.length() > 0)
					{
						for (int el=1; el<=valueExpr.length(); el++)
						{
							valueStrings.add(StringUtilities.stripQuotes(valueExpr.part(el).toString()));
						}
					}
					else
					{
						valueStrings.add(StringUtilities.stripQuotes(valueExpr.toString()));
					}							
				}                                                           
			}

			return valueStrings;

		}
		
		return valueStrings;
	}
	
	
	/**
	 * Returns a Set of Strings which represent expression templates.
	 * <p>
	 * If an expression is defined by a Regexp, then the template is
	 * <code>""</code>.
	 * <p>
	 * If an expression is defined by a StringLiteral, then the template is the literal.
	 * <p>
	 * For an ExprLiteral with head List the template is <code>{}</code>; with head Rule
	 * the template is <code>lhs -> ""</code> (and <code>lhs -> rhs</code> if both sides are strings).
	 */
	public Set getAutoCompleteTemplates()
	{
		if (true || fAutoCompletionsCache == null)
		{
			// A LinkedHashSet keeps templates in rule order and drops duplicates.
			Set retVal = 
				new LinkedHashSet();
			
			DSESpec expressionSpec = 
				getExpressionSpec();
						
			List rules = 
				expressionSpec.getRules();
			
			for (Iterator iterator = rules.iterator(); iterator.hasNext();) {
				MExpr currRule = 
					(MExpr) iterator.next();
				
				// Each rule is taken to hold its RHS at part 2; the RHS head picks the template
				// kind, and rules with other heads contribute nothing.
				MExpr ruleRhs = currRule.part(2);
				
				if ("Regexp".equals(ruleRhs.head().toString())) {
					// a Regexp rule gets an empty string as template
					retVal.add("\"\"");
					continue;					
				}
				
				if ("StringLiteral".equals(ruleRhs.head().toString())) {
					retVal.add(ruleRhs.part(1).toString());
					continue;
				}
				
				if ("ExprLiteral".equals(ruleRhs.head().toString())) {

					String head = StringUtilities.stripQuotes(ruleRhs.part(1).toString());
					
					if ("List".equals(head))
					{
						retVal.add("{}");
						continue;
					}
					
					if ("Rule".equals(head))
					{
						// For ExprLiteral["Rule", "a", "b"] both sides are strings, giving a -> b;
						// the else branch below then also adds a -> "", so two templates result.
						if (ruleRhs.part(2).head().equals(MExpr.STRINGexpr)
								&& ruleRhs.part(3).head().equals(MExpr.STRINGexpr))
						{
							retVal.add(
									StringUtilities.stripQuotes(ruleRhs.part(2).toString())
									+ " -> "
									+ StringUtilities.stripQuotes(ruleRhs.part(3).toString()));
						}
						if (ruleRhs.part(2).head().toString().equals("StringLiteral"))
						{
							// A StringLiteral LHS contributes its first argument without quote
							// stripping.
							retVal.add(ruleRhs.part(2).part(1).toString() + " -> " + "\"\"");
						}
						else
						{
							retVal.add(StringUtilities.stripQuotes(ruleRhs.part(2).toString()) + " -> " + "\"\"");
						}
						continue;
					}
				}
			}
			
			fAutoCompletionsCache = retVal;
		}
		
		return fAutoCompletionsCache;
	}
	
}
