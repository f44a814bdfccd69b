/*
 * Checks a parsed expression against a format specification made of Rule[name, pattern]
 * expressions. The constructor parses the spec, caches rule bodies by name and registers one
 * parser factory per pattern head. check resolves a rule name or pattern to a factory and hands
 * the expression to the Parser it creates. Parsers call back into check for sub-patterns, so every
 * inner class shares fNonTerminals, fParserDefinitions and the emptyExpr sentinel. Each result
 * carries a pass flag, a name or message, a source range and the next element index that sequence
 * parsers use to skip elements consumed by Repeated or Empty.
 */
package com.fenvetra.dse.formatchecker;

import com.fenvetra.eclipse.source.utils.MExprUtilities;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexprparser.MExprParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DSESpec
{
	/**
	 * Sentinel passed to element patterns once an expression has run out of elements;
	 * AnythingParser compares it by identity, so only this instance counts as empty.
	 */
	private MExpr emptyExpr;
	
	private MExpr fSpec;
	/**
	 * Pattern head text to ParserFactory, filled once in initializeRules.
	 */
	private Map fParserDefinitions;
	/**
	 * Lazily built map from rule name text to rule body; see getNonTerminals.
	 */
	private Map fNonTerminals;
	private List fRules;
	
	/**
	 * Outcome of one match. fNextIndex is the element index reached in the parent, which sequence
	 * parsers jump to when it differs from their own index; fErrors gathers failing results
	 * carried along a chain of checks.
	 */
	public class ResultObject
	{
		private final int[] fSourceRange;
		private final boolean fResult;
		private final String fRuleName;
		private int fNextIndex;
		private List fErrors;
		private String fUserReadableErrorMessage;
		
		public ResultObject(boolean result,  String ruleName, int[] sourceRange, int nextIndex, String userMessage)
		{
			fResult = result;
			fRuleName = ruleName;
			fSourceRange = sourceRange;
			fNextIndex = nextIndex;
			fErrors = new ArrayList();
			fUserReadableErrorMessage = userMessage;
		}
		
		/**
		 * The user message defaults to the rule name.
		 */
		public ResultObject(boolean result,  String ruleName, int[] sourceRange, int nextIndex)
		{
			this(result, ruleName, sourceRange, nextIndex, ruleName);
		}
		
		public int[] getSourceRange()
		{
			return fSourceRange;
		}
		
		public boolean isCorrect()
		{
			return fResult;
		}
		
		public String getRuleName()
		{
			return fRuleName;
		}
		
		public int getNextIndex()
		{
			return fNextIndex;
		}
		
		protected void setNextIndex(int index)
		{
			fNextIndex = index;
		}
		
		public List getErrors()
		{
			return fErrors;
		}
		
		public String getUserReadableErrorMessage()
		{
			return fUserReadableErrorMessage;
		}

		public void setCorrect(boolean correct) {
		}
	}
	
	public DSESpec(InputStream inputStream)
	{
		this(MExprUtilities.getInputStreamAsString(inputStream));
	}
	
	public DSESpec(String FformatSpec)
	{
		this(parse(FformatSpec));
	}
	
	/**
	 * fSpec must be set before getNonTerminals runs, because that method reads fSpec and caches
	 * its result on first use.
	 */
	public DSESpec(MExpr exprSpec)
	{
		fSpec = exprSpec;
		emptyExpr = new MSymbol("com`fenvetra`EmptyExpr");
		initializeRules(getNonTerminals());
	}
	
	private void initializeRules(Map nonTerminals)
	{
		fParserDefinitions = new HashMap();
		
		// Blank and Anything share one factory; String and StringLiteral share a parser that tells
		// them apart by head; Repeated and RepeatedNull share one whose parser reads the head to
		// decide whether zero matches pass.
		AnythingParserFactory ap = new AnythingParserFactory();
		fParserDefinitions.put("Blank", ap);
		fParserDefinitions.put("Anything", ap);
		fParserDefinitions.put("Empty", new EmptyParserFactory());
		fParserDefinitions.put("RootPatternSequence", new RootPatternSequenceParserFactory());
		fParserDefinitions.put("PatternSequence", new PatternSequenceParserFactory());
		fParserDefinitions.put("StringLiteral", new StringLiteralParserFactory());
		fParserDefinitions.put("String", new StringLiteralParserFactory());
		fParserDefinitions.put("ExprLiteral", new ExprLiteralFactory());
		fParserDefinitions.put("Regexp", new RegexParserFactory());
		fParserDefinitions.put("Alternatives", new ChoiceParserFactory());
		fParserDefinitions.put("Parenthesis", new ParenthesisParserFactory());
		fParserDefinitions.put("Repeated", new RepeatedParserFactory());
		fParserDefinitions.put("RepeatedNull", new RepeatedParserFactory());
	}
	
	/**
	 * Keeps only top-level parts with head Rule and exactly two arguments, keyed by the text of
	 * the left side; a later rule with the same name replaces an earlier one. A null spec caches
	 * an empty map.
	 */
	public Map getNonTerminals()
	{
		if (fNonTerminals == null)
		{
			HashMap tmp = new HashMap();
			if (fSpec != null)
			{
				List nonTerminals = getRules();
				Iterator iterator = nonTerminals.iterator();
				while(iterator.hasNext())
				{
					MExpr expr = (MExpr)iterator.next();
					if ("Rule".equals(expr.head().toString()))
					{
						if (expr.length() == 2)
						{
							tmp.put(expr.part(1).toString(), expr.part(2));
						}
					}
					
				}
				
			}
			
			fNonTerminals = tmp;
		}
		
		return fNonTerminals;
	}
	
	/**
	 * MExpr parts are 1-based, so parts 1 through length are copied; a spec with three rules gives
	 * a list of three.
	 */
	public List getRules()
	{
		if (fRules == null)
		{
			List tmp = new ArrayList();
			if (fSpec != null)
			{
				for (int i = 1; i <= fSpec.length(); i++)
				{
					tmp.add(fSpec.part(i));
				}
			}
			fRules = tmp;
		}
		
		return fRules;
	}

	/**
	 * An unknown rule name yields a passing result with a zero-width range at the expression start
	 * and next index 1. When the rule body's head has no factory, that head is looked up once more
	 * as a rule name and its body used instead.
	 */
	public ResultObject check(String ruleName, MExpr expr)
	{
		MExpr rule = (MExpr)getNonTerminals().get(ruleName);
		if (rule == null) return new ResultObject(true, ruleName, new int [] {expr.getCharStart(), expr.getCharStart() }, 1);
		
		String ruleHead = rule.head().toString();
		
		ParserFactory fact = (ParserFactory)getParserFactories().get(ruleHead);
		if (fact == null)
		{
			// user defined rule
			rule = (MExpr)getNonTerminals().get(ruleHead);
			ruleHead = rule.head().toString();
			fact = (ParserFactory)getParserFactories().get(ruleHead);
		}
		
		return fact.create(rule).parse(expr, null, 1);
	}
	
	public ResultObject check(MExpr rule, MExpr expr)
	{
		return check(rule, expr, null, 1, null);
	}
	
	/**
	 * If the rule's head names a defined rule, the factory is chosen by the head of that rule's
	 * body and the parser is built from the body; otherwise the rule itself is the pattern. A head
	 * with no factory gives a failing result named by that head.
	 */
	public ResultObject check(MExpr rule, MExpr expr, MExpr parent, int index, ResultObject previousResultObject)
	{
		ResultObject result;
		String ruleHead = rule.head().toString();
		
		MExpr ruleExpr = (MExpr)getNonTerminals().get(ruleHead);
		if (ruleExpr == null)
		{
			ruleExpr = rule;
		}
		else
		{
			MExpr rhsRule = (MExpr)getNonTerminals().get(ruleHead);
			ruleHead = rhsRule.head().toString();
		}
		
		ParserFactory fact = (ParserFactory)getParserFactories().get(ruleHead);
		if (fact != null)
		{
			result = fact.create(ruleExpr).parse(expr, parent, index);
		}
		else result = new ResultObject(false, ruleHead, new int [] {expr.getCharStart(), expr.getCharStart() }, index);
		
		// Carrying the previous errors forward lets a sequence of element checks accumulate every
		// failure in the last result; a failing result also lists itself.
		if (previousResultObject != null) if (previousResultObject.getErrors().size() > 0) result.getErrors().addAll(previousResultObject.getErrors());
		if (!result.isCorrect()) result.getErrors().add(result);
		
		return result;
	}
	
	
	private Map getParserFactories()
	{
		return fParserDefinitions;
	}
	
	/**
	 * MString gets its Java string form; any other expression uses its text.
	 */
	private String toJavaString(MExpr part)
	{
		if (part instanceof MString) return ((MString)part).toJavaString();
		return part.toString();
	}
	
	/**
	 * Drops the first and last characters, expecting a quoted string.
	 */
	private String stripQuotes(String ruleName)
	{
		return ruleName.substring(1, ruleName.length()-1);
	}
	
	public interface ParserFactory
	{
		public Parser create(final MExpr expr);
 	}
	
	public interface Parser
	{
		public ResultObject parse(MExpr expr, MExpr parent, int index);
	}
	
	public class ExprLiteralFactory implements ParserFactory
	{
		public Parser create(final MExpr expr) { return new ExprLiteral(expr); }
	}
	
	/**
	 * Matches a rule of the form ExprLiteral[headPattern, elementPattern..., Orderless -> True]:
	 * part 1 is checked against the expression head, parts 2 onward against elements 1 onward, and
	 * an optional trailing Orderless rule sorts the expression first.
	 */
	class ExprLiteral implements Parser
	{
		private final MExpr fRule;
		
		public ExprLiteral(MExpr rule)
		{
			super();
			fRule = rule;
		}
		
		public ResultObject parse(MExpr expr, MExpr parent, int index)
		{
			String ruleName = fRule.part(1).toString();
			
			// A package expression is replaced by its first part, which also becomes the parent
			// for the element checks.
			if (expr.head() == MExpr.PACKAGEexpr)
			{
				// unpack it
				expr = expr.part(1);
				parent = expr;
			}
			
			boolean orderless = false;
			if (fRule.length() > 1)
			{
				MExpr lastRuleElement = fRule.part(fRule.length());
				if (lastRuleElement.length() == 2 && lastRuleElement.head().toString().equals("Rule"))
				{
					MExpr name = lastRuleElement.part(1);
					MExpr value = lastRuleElement.part(2);
					if (name.toString().equals("Orderless"))
					{
						// Only a value whose trimmed text is True turns ordering off.
						orderless = value.toString().trim().equals("True");
					}
				}
			}
			
			// The head is checked at index 0 with no previous result.
			boolean headEqualsSpec = check(fRule.part(1), expr.head(), parent, 0, null).isCorrect();
			if (headEqualsSpec)
			{
				ResultObject result = null;
				boolean correct = true;
				int iterationIndex = 2;
				int exprIterationIndex = 1;
				String message = ruleName;
				
				int ruleLength = fRule.length();

				if (orderless)
				{
					// the trailing Orderless option is not an element pattern
					ruleLength = ruleLength - 1;
					// Sorting reorders the elements so matching no longer depends on their written
					// order.
					expr = expr.sort();
				}
				
				// Example: rule ExprLiteral[f, Anything, Anything] against f[a, b] checks a at 1
				// and b at 2, leaving exprIterationIndex at 3; since 3 - 1 is not less than 2, it
				// passes. Against f[a, b, c] it fails with too many elements.
				while (iterationIndex <= ruleLength)
				{
					MExpr rulePart = fRule.part(iterationIndex);
					
					if (exprIterationIndex <= expr.length())
					{
						MExpr exprPart = expr.part(exprIterationIndex);
						
						result = check(rulePart, exprPart, expr, exprIterationIndex, result);
						if (!result.isCorrect())
						{
							message = rulePart.toString();
							if (orderless)
							{
								message = "Illegal element";
							}
							correct = false;
							break;
						}
					}
					else
					{
						// With no element left, the rule part is checked against emptyExpr so
						// Empty or RepeatedNull can still pass while Anything fails; the loop
						// keeps going over the remaining rule parts.
						result = check(rulePart, emptyExpr, expr, exprIterationIndex, result);
						if (!result.isCorrect())
						{
							message = rulePart.toString();
							correct = false;
						}
					}
					
					// Empty returns index - 1 so no element is consumed after the increment;
					// Repeated returns the index of the last sibling it matched.
					if (result.getNextIndex() != exprIterationIndex)
						exprIterationIndex = result.getNextIndex();
					
					iterationIndex++;
					exprIterationIndex++;
					
				}
				
				if (exprIterationIndex-1 < expr.length())
				{
					message = "Too many elements in " + expr.head();
					correct = false;
				}
				
				// The range is zero-width at the expression start; errors from the last element
				// check are copied across.
				ResultObject retValue = new ResultObject(correct, message, new int [] {expr.getCharStart(), expr.getCharStart()}, index);
				if (result != null) retValue.getErrors().addAll(result.getErrors());
				return retValue;
			}
			else return new ResultObject(false, ruleName, new int [] {expr.getCharStart(), expr.getCharStart() }, index);
		}
	}
	
	/**
	 * Matches an expression whose text satisfies Regexp[pattern]; String.matches requires the
	 * whole value to match, not just a substring.
	 */
	public class RegexpParser implements Parser
	{
		private final MExpr fRule;

		public RegexpParser(MExpr expr) {
			fRule = expr;

			// A Regexp without an argument is rejected when the parser is created, before any
			// parse.
			if(fRule.length() < 1) {
				throw new IllegalArgumentException("Missing argument - the first argument of Regexp is a String holding the Regexp.");
			}
		}

		public ResultObject parse(MExpr expr, MExpr parent, int index)
		{
			if (fRule.length() > 0)
			{
				String regexp = toJavaString(fRule.part(1)); // this is most likely a string "abc" or regular MExpr symbol
				
				String value = toJavaString(expr);
				boolean result = value.matches(regexp);
				String errorMessage = result ? "" : "String needs to match this regular expression "+regexp;
				return new ResultObject(result, fRule.toString(), new int [] {expr.getCharStart(), expr.getCharStart() }, index, errorMessage);
			}
			
			return new ResultObject(false, fRule.toString(), new int [] {expr.getCharStart(), expr.getCharStart() }, index);
		}
	}
	
	public class RegexParserFactory implements ParserFactory
	{
		public Parser create(final MExpr expr) { return new RegexpParser(expr); }
	}
	
	/**
	 * Tries the alternatives of the rule in order and returns the first passing result unchanged,
	 * including its next index; failing attempts are discarded, and no alternatives means failure.
	 */
	public class ChoiceParser implements Parser
	{
		private final MExpr fRule;
		
		public ChoiceParser(MExpr expr)
		{
			fRule = expr;
		}
		
		public ResultObject parse(MExpr expr, MExpr parent, int index)
		{
			if (fRule.length() > 0)
			{
				for (int i = 1; i <= fRule.length(); i++)
				{
					MExpr tmpPart = fRule.part(i);
					
					ResultObject checkResult = check(tmpPart, expr, parent, index, null);
					
					if (checkResult.isCorrect())
					{
						return checkResult;
					}
				}
			}
			return new ResultObject(false, fRule.toString(), new int [] {expr.getCharStart(), expr.getCharStart() }, index);
		}
	}
	
	public class ChoiceParserFactory implements ParserFactory
	{
		public Parser create(final MExpr expr) { return new ChoiceParser(expr); }
	}
	
	public class ParenthesisParser implements Parser
	{
		private final MExpr fRule;
		
		public ParenthesisParser(MExpr expr)
		{
			fRule = expr;
		}
		
		public ResultObject parse(MExpr expr, MExpr parent, int index)
		{
			// Exactly one argument is checked as a pattern; any other count behaves as Anything.
			if (fRule.length() != 1)
			{
				Parser anyParser = new AnythingParserFactory().create(fRule);
				return anyParser.parse(expr, parent, index);
			}
			return check(fRule.part(1), expr, parent, index, null);
		}
	}
	
	public class ParenthesisParserFactory implements ParserFactory
	{
		public Parser create(final MExpr expr) { return new ParenthesisParser(expr); }
	}
	
	/**
	 * Ignores the expression it is given and scans the parent's elements from index while each
	 * matches the rule's first argument, using the two-argument check.
	 */
	public class RepeatedParser implements Parser
	{
		private final MExpr fRule;
		private boolean zeroAllowed;
		
		public RepeatedParser(MExpr expr)
		{
			fRule = expr;
			zeroAllowed = expr.head().sameQ(MExpr.REPEATEDNULLexpr); 
		}
		
		public ResultObject parse(MExpr expr, MExpr parent, int index)
		{
			List matched = new ArrayList();
			int numMatched = 0;
			if (parent != null)
			{
				// consume consecutive siblings that match the repeated pattern
				while (index <= parent.length())
				{
					// Example: parent g[x, x, y] from index 1 with a pattern matching x: indexes 1
					// and 2 pass, 3 fails, index drops back to 2 and numMatched is 2, so the
					// sequence resumes at y. If every remaining sibling matches, index ends one
					// past the last element.
					ResultObject checkResult = check(fRule.part(1), parent.part(index));
					if (!checkResult.isCorrect())
					{
						index--;
						break;
					}
					index++;
					numMatched++;
				}
			}
			
			boolean goodMatch = true;
			// With no parent nothing is scanned, so only RepeatedNull passes.
			if (numMatched == 0 && !zeroAllowed) goodMatch = false;
			
			ResultObject resultObject = new ResultObject(goodMatch, fRule.toString(), new int [] {expr.getCharStart(), expr.getCharStart() }, index);
			
			return resultObject;
		}
	}
	
	public class RepeatedParserFactory implements ParserFactory
	{
		public Parser create(final MExpr expr) { return new RepeatedParser(expr); }
	}
	
	public class StringLiteralParser implements Parser
	{
		private final MExpr fRule;
		
		public StringLiteralParser(MExpr expr)
		{
			fRule = expr;
		}
		
		public ResultObject parse(MExpr expr, MExpr parent, int index)
		{
			// For String the expression text must equal the rule's own text without its first and
			// last characters; for StringLiteral both the expression text and the rule's first
			// argument lose their outer characters before comparing.
			if (fRule.head().toString().equals("String"))
			{
				if (expr.toString().equals(stripQuotes(fRule.toString())))
				{
					return new ResultObject(true, fRule.toString(), new int [] {expr.getCharStart(), expr.getCharStart() }, index);
				}
			}
			else if (fRule.head().toString().equals("StringLiteral"))
			{
				String strippedExpr = stripQuotes(expr.toString());
				if (fRule.length() > 0)
				{
					if (strippedExpr.equals(stripQuotes(fRule.part(1).toString())))
					{
						return new ResultObject(true, fRule.toString(), new int [] {expr.getCharStart(), expr.getCharStart() }, index);
					}
				}
			}
			return new ResultObject(false, fRule.toString(), new int [] {expr.getCharStart(), expr.getCharStart() }, index);
		}
	}
	
	public class StringLiteralParserFactory implements ParserFactory
	{
		public Parser create(final MExpr expr) { return new StringLiteralParser(expr); }
	}
	
	public class AnythingParser implements Parser
	{
		public ResultObject parse(MExpr expr, MExpr parent, int index)
		{
			// this will accept anything other than an empty expr
			
			if (expr == emptyExpr)
			{
				return new ResultObject(false, "Anything", new int [] {expr.getCharStart(), expr.getCharStart() }, index);
			}
			else
			{
				return new ResultObject(true, "Anything", new int [] {expr.getCharStart(), expr.getCharStart() }, index);
			}
		}
	}
	
	public class AnythingParserFactory implements ParserFactory
	{
		public Parser create(final MExpr expr) { return new AnythingParser(); }
	}
	
	public class EmptyParser implements Parser
	{
		public ResultObject parse(MExpr expr, MExpr parent, int index)
		{
			// this will accept an empty expr
			return new ResultObject(true, "Empty", new int [] {expr.getCharStart(), expr.getCharStart() }, index-1);
		}
	}
	
	public class EmptyParserFactory implements ParserFactory
	{
		public Parser create(final MExpr expr) { return new EmptyParser(); }
	}
	
	/**
	 * Matches the elements of an expression against the rule's parts in order: the root form
	 * starts at element 1, PatternSequence at the caller's index.
	 */
	public class RootPatternSequenceParser implements Parser
	{
		private final MExpr fRule;
		private boolean fRootPatternSequence = true;
		
		public RootPatternSequenceParser(MExpr expr)
		{
			fRule = expr;
		}
		
		public RootPatternSequenceParser(MExpr expr, boolean root)
		{
			this(expr);
			fRootPatternSequence = root;
		}
		
		public ResultObject parse(MExpr expr, MExpr parent, int index)
		{
			ResultObject result = null;
			boolean correct = true;

			int iterationIndex;
			int exprIterationIndex;
			if (fRootPatternSequence) { iterationIndex = 1; exprIterationIndex = 1;} 
			else { iterationIndex = 1; exprIterationIndex = index; }
			
			while (iterationIndex <= fRule.length())
			{
				MExpr rulePart = fRule.part(iterationIndex);

				if (exprIterationIndex <= expr.length())
				{
					MExpr exprPart = expr.part(exprIterationIndex);

					result = check(rulePart, exprPart, expr, exprIterationIndex, result);
					if (!result.isCorrect())
					{
						correct = false;
					}
				}
				else
				{
					// more rule parts than expression elements
					correct = false;
					
					ResultObject tmpError = new ResultObject(correct, "Root", new int [] {expr.getCharStart(), expr.getCharStart() }, index);
					if (result == null) result = tmpError;
					
					result.getErrors().add(new ResultObject(correct, "Root", new int [] {expr.getCharStart(), expr.getCharStart() }, index));
					break;
				}

				if (result.getNextIndex() != exprIterationIndex)
					exprIterationIndex = result.getNextIndex();

				iterationIndex++;
				exprIterationIndex++;
			}
			
			// Elements left after the last rule part make the sequence fail without adding an
			// error entry.
			if (exprIterationIndex-1 < expr.length()) correct = false;
			ResultObject retValue = new ResultObject(correct, "Root", new int [] {expr.getCharStart(), expr.getCharStart()}, index);
			if (result != null) retValue.getErrors().addAll(result.getErrors());
			return retValue;
		}
	}
	
	public class RootPatternSequenceParserFactory implements ParserFactory
	{
		public Parser create(final MExpr expr) { return new RootPatternSequenceParser(expr); }
	}
	
	public class PatternSequenceParserFactory implements ParserFactory
	{
		public Parser create(final MExpr expr) { return new RootPatternSequenceParser(expr, false); }
	}
	
	
	/**
	 * Static because the constructor chain calls it inside this(...), before an instance exists.
	 */
	private static final MExpr parse(String fformatSpec)
	{
		MExpr tmp = new MExprParser().generate(fformatSpec);
		return tmp;
	}

	/**
	 * Parses the source text and checks it against the named rule.
	 */
	public ResultObject check(String rulename, String source) {
		return check(rulename, new MExprParser().generate(source));
	}
	
}
