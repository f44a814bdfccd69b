package com.fenvetra.mathematica.sourcemodel.matcher;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElement;
import com.fenvetra.mathematica.evaluator.EvaluatorEnvironment;
import com.fenvetra.mathematica.evaluator.MExprDefs;
import com.fenvetra.mathematica.sourcemodel.matcher.patternobjects.Alternatives;
import com.fenvetra.mathematica.sourcemodel.matcher.patternobjects.Condition;
import com.fenvetra.mathematica.sourcemodel.matcher.patternobjects.Except;
import com.fenvetra.mathematica.sourcemodel.matcher.patternobjects.HoldPattern;
import com.fenvetra.mathematica.sourcemodel.matcher.patternobjects.MExprPattern;
import com.fenvetra.mathematica.sourcemodel.matcher.patternobjects.MultiPattern;
import com.fenvetra.mathematica.sourcemodel.matcher.patternobjects.NamedPattern;
import com.fenvetra.mathematica.sourcemodel.matcher.patternobjects.Optional;
import com.fenvetra.mathematica.sourcemodel.matcher.patternobjects.PatternBindings;
import com.fenvetra.mathematica.sourcemodel.matcher.patternobjects.PatternCreateException;
import com.fenvetra.mathematica.sourcemodel.matcher.patternobjects.PatternFactory;
import com.fenvetra.mathematica.sourcemodel.matcher.patternobjects.PatternTest;
import com.fenvetra.mathematica.sourcemodel.matcher.patternobjects.SingleBlank;
import com.fenvetra.mathematica.sourcemodel.matcher.patternobjects.Verbatim;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Matcher {

	private String fPattern;
	private MExpr fParsedPattern;

	private MExpr fMultiPatternExpr;
	private List fMultiPatternBindings;  // list of PatternBindings
	private List fConditionList;  // list of conditions -- to check after match.  These are not bound into pattern.   This reflects the state bindings at the moment
	
	// marks start of a sequence in a AST for code
	
	public MExpr fSequenceExpr; 
	
	/**
	 * Counter behind getPatternNameNumber; after processPattern it equals the number of distinct
	 * pattern names, which sizes each PatternBindings.
	 */
	int fPatternNameNumber;  // The final count of the number of patterns
	Map fPatternNumberTable;  // Map from variable name to number
		
	// temporary, this should always be false, then remove the fMatchParens
	boolean fMatchParens = false;

	
	MExprParser fParser;

	MExpr[] fTemplates;
		
	// We will use a single EvaluatorEnvironmentInstance 
	EvaluatorEnvironment fEvaluatorEnvironment = null;
	
	
	public static Matcher create( String pattern) {
		return new Matcher( pattern);
	}
	
	
	private Matcher( String pattern) 				
	{
		fPattern = pattern;
		// Both symbols live in the Matcher` context so they are distinguished from ordinary user
		// symbols.
		fSequenceExpr = new MSymbol("Matcher`Sequence");
		fMultiPatternExpr = new MSymbol( "Matcher`MultiPattern");
		fMultiPatternBindings = null;
		fParser = new MExprParser( false);
		fTemplates = null;
	}
	

	
	// If a parse error is found then the resulting expression are not defined and should not be used.
	public void setTemplates( String []templates) throws PatternCreateException {
		// On a parse error the exception is thrown with the array only partly filled, so
		// getTemplate may then return null entries.
		fTemplates = new MExpr[ templates.length];

		for( int i=0;i< templates.length;i++) {
			MExpr e = fParser.generate(templates[i]);
			if( fParser.isParseError()) {
				throw new PatternCreateException(new MString(templates[i]), "The input is not valid Wolfram Language input.");
			}
			fTemplates[i] = e;						
		}
		
	}
	MExpr parseString( String str) throws PatternCreateException {
		MExpr e = fParser.generate(str);
		if( fParser.isParseError()) {
			throw new PatternCreateException(new MString(str), "The input is not valid Wolfram Language input.");
		}
		return e;
		
	}
	
	
	boolean isOptional( MExpr e) {
		MExpr h = e.head();
		if( h.sameQ( MExpr.OPTIONALexpr) && e.length()==2)
			return true;
		return false;
	}
	

	/**
	 * Turns a parsed pattern into a tree in which pattern constructs are replaced by MExprPattern
	 * objects; atoms come back unchanged.
	 */
	public MExpr processPattern( MExpr expr) throws PatternCreateException {
		
		if ( !(expr instanceof MNormal)) {
			return expr;
		}
		
		MExpr head = expr.head();
		
		// A single-argument paren group is unwrapped so grouping parens do not have to appear in
		// the matched code.
		if( ! fMatchParens && head.sameQ(MExpr.PARENexpr) && expr.length()==1) {
			return processPattern( expr.part(1));
		}
		
		if( head.sameQ(MExpr.BLANKexpr))
			return new SingleBlank( this, expr);
		if( head.sameQ( MExpr.PATTERNexpr))
			return new NamedPattern( this, expr);
		if( head.sameQ( MExpr.BLANKSEQUENCEexpr))
			return new SingleBlank( this, expr);
		if( head.sameQ( MExpr.BLANKNULLSEQUENCEexpr))
			return new SingleBlank( this, expr);
		if( head.sameQ( PatternFactory.fHoldPattern))
			return new HoldPattern( this, expr);
		if( head.sameQ( PatternFactory.fExcept))
			return new Except( this, expr);
		if( head.sameQ( MExpr.ALTERNATIVESexpr))
			return new Alternatives( this, expr);
		if( head.sameQ( fMultiPatternExpr))
			return new MultiPattern( this, expr);
		if( head.sameQ( MExpr.CONDITIONexpr))
			return new Condition( this, expr);
		if( head.sameQ( MExpr.PATTERNTESTexpr))
			return new PatternTest( this, expr);
		if( head.sameQ( PatternFactory.fVerbatim))
			return new Verbatim( this, expr);
		
		// Check for optionals and sequences among the arguments
		// don't handle recursive
		boolean seqFound = false;
		// The first Optional argument takes over the whole expression; sequences are only looked
		// for on this level, not in nested arguments.
		for( int i=1;i<=expr.length();i++) {
			MExpr ei = expr.part(i);
			if( isOptional( ei)) {
				return new Optional( this, expr, i);
			}
			if( PatternFactory.isSequence( ei)) {
				seqFound = true;
			}
		}	
		
		if( seqFound) {
			return PatternFactory.createSequence( this, expr);
		} 
		
		// Plain expression: process head and arguments
		MNormal res = new MNormal(processPattern( head));
		for( int i=1;i<=expr.length();i++) {
			MExpr ei = processPattern( expr.part(i));				
			res.append( ei);
		}
		return res;
		
	}
	
	/**
	 * Returns the number assigned to a pattern name, assigning the next one if the name is new.
	 * 
	 * @param name
	 * @return
	 */
	public int getPatternNameNumber( String name) {
		Integer num = (Integer) fPatternNumberTable.get( name);
		if( num != null)
			return num.intValue();
		
		// Numbers start at 1: the counter is reset to 0 before the pattern is processed and
		// incremented before use.
		fPatternNameNumber++;  // start with 1
		fPatternNumberTable.put( name, new Integer( fPatternNameNumber));
		return fPatternNameNumber;
	}
	
	
	/**
	 * Matches the expression against the pattern, head and arguments included.
	 * Returns the expression on a match, null otherwise.
	 */
	
	public MExpr matchRecursive( MExpr expr, MExpr pattern, PatternBindings bindings) {
		
		// Pattern objects do their own matching and may record bindings.
		if ( pattern instanceof MExprPattern) {
			return ((MExprPattern) pattern).matchPattern( expr, bindings);
		} 
		
		if( !(expr instanceof MNormal)) {
			return expr.sameQ( pattern) ? expr : null;
		}
		
		// Arguments can only line up one to one when the lengths are equal, since sequence
		// patterns were already turned into pattern objects.
		if(  expr.length() != pattern.length())
			 return null;
		 
		// Starts at 0 so the head is matched as well as each argument.
		for( int i=0;i<=expr.length();i++) {
			MExpr e = matchRecursive( expr.part(i), pattern.part(i), bindings);
			if( e==null)
				return null;
		}
		return expr;
	}
	
	
	public MExpr applyBindings( MExpr expr, PatternBindings bindings) {
		ApplyBindingVisitor visitor = new ApplyBindingVisitor( bindings);
		expr.accept( visitor);
		return visitor.getExpr();
	}
	
	
	public void addCondition( MExpr cond) {
		if( fConditionList == null)
			fConditionList = new ArrayList();
		
		fConditionList.add( cond);
	}
	
	/**
	 * Top level method to match a single expr to the pattern
	 * 
	 * @param expr Expression to perform the pattern match on
	 * @return list of matches
	 */
	
	public MatchResult[] matchSingle( MExpr expr) {

		if( expr == null)
			return null;
		
		try {
		// Initialize the parsedPattern and set up the binding language
		if( fParsedPattern == null) {
			fPatternNameNumber = 0;
			fPatternNumberTable = new HashMap();
			fParsedPattern = processPattern( parseString( fPattern));
		}
		} catch (PatternCreateException e) {
			// This needs to be logged
			return null;
		}
		
		// Per-match state is cleared so conditions and multi-pattern bindings from an earlier
		// match do not leak into this one.
		fMultiPatternBindings = null;	
		fConditionList = null;		// Set based on condition.  For now reset list each time

		PatternBindings bindings = new PatternBindings( fPatternNameNumber, fPatternNumberTable);
		MExpr res = matchRecursive( expr, fParsedPattern, bindings);
		if( res == null) {
		return null;
		}
		
		// Conditions are gathered while matching and evaluated only after the structural match
		// succeeds.
		boolean b = testConditions();
		if( ! b)
			return null;
		
		// If there is a multi-pattern binding then it is a top level and we should return the set of matches
		if( fMultiPatternBindings != null) {
			int len = fMultiPatternBindings.size();
			MatchResult[] matchRes = new MatchResult[ len];
			for( int i=0;i<len;i++) {
				matchRes[i] = new MatchResult( expr,  (PatternBindings) fMultiPatternBindings.get(i));
			}
			return matchRes;
			
		} else {
			return new MatchResult[] { new MatchResult( expr, bindings) };
			
		}
	}
	
	// For this version nothing is clear until the match is performed
	public MatchResult  matchSingle( String str) {
		MExpr e;
		try {
		e = parseString(str);
		} catch( PatternCreateException e1) {
			return null;
		}
		MatchResult[] mRes = matchSingle( e);
		if( mRes == null)
			return null;
		// Only the first result is returned, so further multi-pattern results are dropped here.
		return mRes[0];
	}
	
	
	/**
	 * Match all the subexpressions of expr against the pattern
	 * 
	 * @param expr Match this expression
	 * @return list of match results
	 */
	
	public List matchRepeated( MExpr expr) {
		// Every node, the root included, is tried against the pattern in visit order.
		MatchRepeatedVisitor visitor = new MatchRepeatedVisitor();
		expr.accept( visitor);
		return visitor.getReults();
	}
	
	public List matchRepeated( String str) {
		
		MExpr e;
		try {
		e = parseString(str);
		} catch( PatternCreateException e1) {
			return null;
			
		}
		return matchRepeated( e);
	}
	
	
	class MatchRepeatedVisitor implements MExprVisitor {
		List fResults = new ArrayList();
		
		// accessor to match results
		List getReults() { return fResults; };
		
		void matchTest( MExpr e) {
			MatchResult[] m = Matcher.this.matchSingle( e);
			if( m != null) {
				for( int i=0;i<m.length;i++) {
					fResults.add( m[i]);
				}
				return;				
			}
		}

	
		public void visit(MInteger node) {
			matchTest( node);
		}
		
		public boolean visit(MNormal node) {
			matchTest( node);
			// Returning true lets the visitor go on into the children so nested subexpressions are
			// matched too.
			return true;
		}
		
		public void visit(MReal node) {
			matchTest( node);			
		}
		
		public void visit(MString node) {
			matchTest( node);
		}
		
		public void visit(MSymbol node) {
			matchTest( node);
		}
		
		public void visit(MTypeset node) {
			matchTest( node);			
		}
	}
	
	public void clearMatch() {
		fConditionList = null;
	}
	
	/**
	 * @return the EvaluatorEnvironment
	 */
	EvaluatorEnvironment getEvaluatorEnvironment()
	{
		if (fEvaluatorEnvironment == null)
		{
			fEvaluatorEnvironment = new EvaluatorEnvironment();
		}
		return fEvaluatorEnvironment;
	}
	
	
	
	// This is the evaluator evaluation method 
	public boolean testConditions() {
		if( fConditionList == null)
			return true;
		EvaluatorEnvironment env = getEvaluatorEnvironment();
		
		// All conditions must evaluate to True; the first other result ends the test, and a value
		// that is neither True nor False is also logged.
		for( int i=0;i<fConditionList.size();i++) {
			MExpr condExpr = (MExpr) fConditionList.get(i);
			MExpr evalExpr = env.evaluateExpr( condExpr);
			if( ! evalExpr.sameQ( MExprDefs.True)) {
				if( ! evalExpr.sameQ( MExprDefs.False))
					MEETPlugin.log( 1, "Condition did not evaluate to True/False.", null);
				return false;
			}
	     }

		return true;
	}
	
	public boolean evaluate( ModelElement el) {
		
		return false;
	}
		
	public void addMultiPatternBinding( PatternBindings binding) {
		if( fMultiPatternBindings == null)
			fMultiPatternBindings = new ArrayList();
		
		fMultiPatternBindings.add( binding);
	}
	
	
	public static String createMultiPattern( String [] patts) {
		// For example, the array a_ and f[x_] gives Matcher`MultiPattern[a_,f[x_]].
		StringBuffer buff = new StringBuffer("Matcher`MultiPattern[");
		for( int i=0;i<patts.length;i++) {
			if( i!= 0)
			    buff.append( ',');
			buff.append( patts[i]);
		}
		buff.append(']');
		 
		return buff.toString();

	}
	
	public MExpr getTemplate( int ind) {
		if( fTemplates == null)
			return null;
		// Returns null when no templates were set; the index must be within the array given to
		// setTemplates.
		return fTemplates[ind];
	}

    public boolean evaluateTest( MExpr expr) {
    	   EvaluatorEnvironment env = getEvaluatorEnvironment();
    	   MExpr evalExpr = env.evaluateExpr( expr);
    	   // Only an exact True counts; any other evaluation result gives false.
    	   return evalExpr.sameQ( MExprDefs.True);
      }
	
	
}
