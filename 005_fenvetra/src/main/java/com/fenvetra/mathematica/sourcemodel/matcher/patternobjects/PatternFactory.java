package com.fenvetra.mathematica.sourcemodel.matcher.patternobjects;

import com.fenvetra.mathematica.sourcemodel.matcher.Matcher;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MSymbol;

import java.util.ArrayList;
import java.util.List;

/**
 * A class to store common info for pattern objects and return 
 * some needed infofmation
 * about them.
 * 
 *
 */

public class PatternFactory {
    
    /**
     * MSymbol for HoldPattern.
     */
    public static MExpr  fHoldPattern = new MSymbol("HoldPattern");
    
    /**
     * MSymbol for Except.
     */
    public static MExpr fExcept = new MSymbol("Except");
    
    /**
     * MSymbol for Verbatim.
     */
    public static MExpr fVerbatim = new MSymbol("Verbatim");
    
    /**
     * Form a Sequence object from the <code>expr</code> pattern.  The
     * arguments of <code>expr</code> that are sequence forms (see
     * isSequence()) are counted:
     * <ul>
     * <li> Exactly one sequence form: a UnarySequencePattern is created.
     * <li> Exactly two sequence forms, both without a head (see
     *      isNoHeadSequence()), in an expression with more than two
     *      arguments: a BinarySequencePattern is created.
     * </ul>
     * 
     * @param matcher The matcher.
     * 
     * @param expr The pattern expression.
     * 
     * @return The constructed pattern object.
     * 
     * @throws PatternCreateException Thrown if <code>expr</code> does not have the right
     * form.
     * 		
     * 
	 */

    public static MExprPattern createSequence(Matcher matcher, MExpr expr) 
	throws PatternCreateException
	{

	// Counts the arguments that are sequence forms and records their positions in order.
	int seqCnt = 0;
	int len = expr.length();
	List seqPos = new ArrayList();
	
	for (int i = 1; i <= len; i++) {
	    if (isSequence(expr.part(i))) {
		seqCnt++;
		seqPos.add(Integer.valueOf(i));
	    }
	}

	// Handle one sequence
	if (seqCnt == 1) {
	    // With one sequence form the length of expr does not matter; UnarySequencePattern handles
	    // any number of fixed parts.
	    int s1 = ((Integer)seqPos.get(0)).intValue();
	    return new UnarySequencePattern(matcher, expr, s1);
	} 
	
	// handle two sequences
	if (seqCnt == 2 && len > 2) {
	    int s1 = ((Integer)seqPos.get(0)).intValue();
	    int s2 = ((Integer)seqPos.get(1)).intValue();
	    
	    // Binary sequences are handled only if both sequences
	    // have no head.
	    if (isNoHeadSequence(expr.part(s1)) &&
		isNoHeadSequence(expr.part(s2))) {
		return new BinarySequencePattern(matcher, expr, s1, s2);
	    }
	}

	// Reached for zero, three or more sequence forms, or two that do not qualify.
	throw new PatternCreateException(expr,
	    "Cannot create pattern expression");
    }


    /**
     * Return true if <code>e</code> is of the form:
     * <ul>
     * <li> BlankSequence or BlankNullSequence with Length[<code>e</code>] = 0
     * <li> Pattern[pat, no-head-sequence-form]
     * </ul>
     */
    public static boolean isNoHeadSequence(MExpr e) {
	MExpr h = e.head();
	// Only a bare __ or ___ counts; __h, which has length 1, has a head and is excluded.
	if ((e.length() == 0) && (h.sameQ(MExpr.BLANKNULLSEQUENCEexpr) ||
	    h.sameQ(MExpr.BLANKSEQUENCEexpr))) {
	    return true;
	}

	// Looks through a named pattern, so x__ counts as no-head but x__h does not.
	if (h.sameQ(MExpr.PATTERNexpr) && e.length() == 2) {
	    return isNoHeadSequence(e.part(2));
	}

	return false;
    }


    /**
     * True if <code>e</code> is a Sequence form:
     * <ul>
     * <li> BlankSequence
     * <li> BlankNullSequence
     * <li> Pattern[x, Sequence-form]
     * <li> PatternTest[Sequence-form, test]
     * <li> Paren[Sequence-form]
     * </ul>
     */
    public static boolean isSequence(MExpr e) {
	MExpr h = e.head();
	// Any BlankSequence or BlankNullSequence counts, with or without a head.
	if (h.sameQ(MExpr.BLANKNULLSEQUENCEexpr) ||
	    h.sameQ(MExpr.BLANKSEQUENCEexpr)) {
	    return true;
	}

	if (h.sameQ(MExpr.PATTERNexpr) && e.length() == 2) {
	    return isSequence(e.part(2));
	}

	if (h.sameQ(MExpr.PATTERNTESTexpr) && e.length() == 2) {
	    return isSequence(e.part(1));
	}

	// Paren is unwrapped only when it holds exactly one argument.
	if (h.sameQ(MExpr.PARENexpr) && e.length() == 1) {
	    return isSequence(e.part(1));
	}

	return false;
    }


    /**
     * True if <code>e</code> can match the 0-length sequence, i.e.,
     * <code>e</code> has a BlankNullSequence Blank:
     * <ul>
     * <li> BlankNullSequence
     * <li> Pattern[x, Sequence-form]
     * <li> PatternTest[Sequence-form, test]
     * <li> Paren[Sequence-form]
     * </ul>
     */
    public static boolean isZeroLenSequence(MExpr e) {
	MExpr h = e.head();
	// Only ___ can match nothing; __ requires at least one element.
	if (h.sameQ(MExpr.BLANKNULLSEQUENCEexpr)) {
	    return true;
	}

	if (h.sameQ(MExpr.PATTERNexpr) && e.length() == 2) {
	    return isZeroLenSequence(e.part(2));
	}

	if (h.sameQ(MExpr.PATTERNTESTexpr) && e.length() == 2) {
	    return isZeroLenSequence(e.part(1));
	}

	if (h.sameQ(MExpr.PARENexpr) && e.length() == 1) {
	    return isZeroLenSequence(e.part(1));
	}

	return false;
    }


    /**
     * If the expression <code>e</code> is a pattern with head,
     * return the head.  Otherwise, return null.  The head can
     * occur in different places, depending on the pattern object
     * involved.
     */
    public static MExpr getSingleBlankHead(MExpr e) {
	MExpr h = e.head();

	// Pattern, Condition and PatternTest are unwrapped until a Blank is found; for x_Integer?test
	// the result is Integer.
	if (h.sameQ(MExpr.PATTERNexpr) && e.length() == 2) {
	    return getSingleBlankHead(e.part(2));
	}

	if (h.sameQ(MExpr.CONDITIONexpr) && e.length() == 2) {
	    return getSingleBlankHead(e.part(1));
	}

	if (h.sameQ(MExpr.PATTERNTESTexpr) && e.length() == 2) {
	    return getSingleBlankHead(e.part(1));
	}

	// Only a single Blank with a head returns a value; plain _ and sequence blanks give null.
	if (h.sameQ(MExpr.BLANKexpr) && e.length() == 1) {
	    return e.part(1);
	}

	return null;
    }


    /**
     * Return true if expr is a pattern object, i.e.,
     * headed by any of the heads of pattern objects.
     */
    public static boolean isPatternObject(MExpr e) {
	MExpr h = e.head();
	// Verbatim is not in this list, so Verbatim[...] is not treated as a pattern object here.
	if (h.sameQ(MExpr.PATTERNexpr) ||
	    h.sameQ(MExpr.BLANKexpr) ||
	    h.sameQ(MExpr.BLANKSEQUENCEexpr) ||
	    h.sameQ(MExpr.BLANKNULLSEQUENCEexpr) ||
	    h.sameQ(MExpr.CONDITIONexpr) ||
	    h.sameQ(MExpr.PATTERNTESTexpr) ||
	    h.sameQ(MExpr.OPTIONALexpr) ||
	    h.sameQ(MExpr.ALTERNATIVESexpr) ||
	    h.sameQ(fExcept) ||
	    h.sameQ(fHoldPattern)) {

	    return true;
	}

	return false;
    }


    /**
     * This routine checks to see if the result <code>res</code>
     * can be bound to the pattern variable <code>patternNumber</code>,
     * and does so if possible.  For binding an expression <code>res</code>
     * to a variable to be successful, one of two scenarios must occur:
     * <ol>
     * <li> The variable is not already present in the binding list.
     * <li> The variable is already present in the binding
     *      list, and is associated with the expression <code>res</code>,
     *      i.e., <code>res</code> has already been matched with
     *      the variable in the current pattern match.
     * </ol>
     * 
     * @param res The expression to bind the variable to.
     * 
     * @param bindings The bindings object.
     * 
     * @param patternNumber The number of the variable to bind to.
     * 
     * @return true if the binding was successful, false otherwise.
     */

    public static boolean setBindings(MExpr res, PatternBindings bindings,
				      int patternNumber) {
	// First check to see if the variable is already associated
	// with an expression.
	MExpr eTest = bindings.searchBindings(patternNumber);
	
	// A variable that occurs twice, as in f[x_, x_], must bind to sameQ-equal expressions both
	// times.
	if (eTest != null) { 
	    // Yep, the variable is already associated with something.  Check
	    // to see if it is the same as <res>.
	    if (!eTest.sameQ(res)) {
		// No it is not, so just return false, signaling an
		// inability to complete the binding.
		return false;
	    }
	} else {
	    // Set a new binding.
	    bindings.addToBindings(res, patternNumber);
	}

	return true;
    }
    
    /**
     * Strip a Paren[] wrapper from the expression
     * if present.  <code>e</code> is expected to have the form:
     * <ul>
     * <li> Paren[x]
     * <li> any normal expression
     * </ul>
     * 
     * @return If the first form matches, return "x".  Otherwise
     * return the entire expression <code>e</code>.
     */
    public static MExpr stripParen(MExpr e) {
        // Removes only one layer; Paren[Paren[x]] returns Paren[x].
        if (e.head().sameQ(MExpr.PARENexpr) &&
    	    e.length() == 1) {
    	    return e.part(1);
    	}
    	return e;	
    }

}
