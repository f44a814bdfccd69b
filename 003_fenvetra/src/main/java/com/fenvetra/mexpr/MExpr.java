package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;
import com.fenvetra.mexpr.visitors.ToStringBufferVisitor;

/**
 * Abstract Mathematica expression: an atom (<code>MSymbol</code>, <code>MString</code>,
 * <code>MInteger</code>, <code>MReal</code>, <code>MTypeset</code>) or a normal expression
 * <code>MNormal</code> with a head and parts.
 * <p>
 * A parsed expression carries the source range it came from in charStart and charEnd; both are
 * inclusive, and -1 means the expression has no source position (it was built in code). What the
 * numbers count is up to the parser: character offsets of the input string, or indices into the
 * token list when the tree was parsed from a token list.
 * </p>
 * The constants below are the heads that operator syntax produces. They are
 * <code>MOperator</code> objects shared by all trees, so a head may be compared with them by
 * identity as well as with sameQ. equals is identity, so the nodes of a tree can key a map;
 * structural comparison is sameQ. <code>NULLexpr</code> also stands for an empty expression, as
 * after the last ; in <code>a;</code>.
 */
public abstract class MExpr {

	/**
	 * These instances are shared by every tree, so setCharStart, setError or setSymbolName on one
	 * of them changes it everywhere it appears.
	 */
	public static final MOperator PACKAGEexpr = new MOperator("Package");
	public static final MOperator LISTexpr = new MOperator("List");
	public static final MOperator PARENexpr = new MOperator("Parenthesis");
	public static final MOperator NULLexpr = new MOperator("Null");
	public static final MOperator COMPOUNDEexpr = new MOperator("CompoundExpression");
	public static final MOperator SEQUENCEexpr = new MOperator("Sequence");
	public static final MOperator SETexpr = new MOperator("Set");
	public static final MOperator SETDELAYEDexpr = new MOperator("SetDelayed");
	public static final MOperator UPSETexpr = new MOperator("UpSet");
	public static final MOperator UPSETDELAYEDexpr = new MOperator("UpSetDelayed");
	public static final MOperator TAGSETexpr = new MOperator("TagSet");
	public static final MOperator TAGSETDELAYEDexpr = new MOperator("TagSetDelayed");
	public static final MOperator UNSETexpr = new MOperator("Unset");
	public static final MOperator TAGUNSETexpr = new MOperator("TagUnset");
	public static final MOperator RULEexpr = new MOperator("Rule");
	public static final MOperator RULEDELAYEDexpr = new MOperator("RuleDelayed");
	public static final MOperator PATTERNexpr = new MOperator("Pattern");
	public static final MOperator BLANKexpr = new MOperator("Blank");
	public static final MOperator BLANKSEQUENCEexpr = new MOperator("BlankSequence");
	public static final MOperator BLANKNULLSEQUENCEexpr = new MOperator("BlankNullSequence");
	public static final MOperator OPTIONALexpr = new MOperator("Optional");
	public static final MOperator CONDITIONexpr = new MOperator("Condition");
	public static final MOperator PATTERNTESTexpr = new MOperator("PatternTest");
	public static final MOperator ALTERNATIVESexpr = new MOperator("Alternatives");
	public static final MOperator REPEATEDNULLexpr = new MOperator("RepeatedNull");
	public static final MOperator FUNCTIONexpr = new MOperator("Function");
	public static final MOperator MESSAGENAMEexpr = new MOperator("MessageName");
	public static final MOperator STRINGJOINexpr = new MOperator("StringJoin");

	/**
	 * Heads of the atoms: <code>head()</code> of an atom returns one of these.
	 */
	public static final MSymbol SYMBOLexpr = new MSymbol("Symbol");
	/**
	 * These are plain MSymbols, not MOperators. An MTypeset has its own head outside this set.
	 */
	public static final MSymbol STRINGexpr = new MSymbol("String");
	public static final MSymbol INTEGERexpr = new MSymbol("Integer");
	public static final MSymbol REALexpr = new MSymbol("Real");

	/**
	 * Source range, inclusive at both ends; -1 when unknown.
	 */
	int fCharStart = -1;
	/**
	 * Inclusive end: an expression over offsets 5 to 7 has start 5 and end 7, and spans end -
	 * start + 1 = 3.
	 */
	int fCharEnd = -1;

	boolean fError = false;

	public int getCharStart() {
		return fCharStart;
	}

	public int getCharEnd() {
		return fCharEnd;
	}

	public void setCharStart(int charStart) {
		fCharStart = charStart;
	}

	public void setCharEnd(int charEnd) {
		fCharEnd = charEnd;
	}

	/**
	 * The head: <code>f</code> for <code>f[x]</code>, <code>Symbol</code>, <code>String</code>,
	 * <code>Integer</code> or <code>Real</code> for the atoms.
	 */
	public abstract MExpr head();

	/**
	 * Number of parts, not counting the head; 0 for atoms.
	 */
	public int length() {
		return 0;
	}

	/**
	 * Part i, counting from 1; part 0 is the head.
	 * @throws IndexOutOfBoundsException if there is no such part.
	 */
	public MExpr part(int i) {
		// Every expression has part 0, its head. An atom has no other part, so any other index
		// throws.
		if (i == 0) {
			return head();
		}
		// The message formats the whole expression through toString.
		throw new IndexOutOfBoundsException("No part " + i + " in " + toString());
	}

	/**
	 * Calls the visitor's <code>visit</code> method for this expression; for an
	 * <code>MNormal</code> the head and parts are visited too if visit returns true.
	 */
	public abstract void accept(MExprVisitor visitor);

	/**
	 * Structural identity, as the Mathematica SameQ: same kind of atom with the same value, or
	 * normals with SameQ heads and parts. Source positions and the MOperator/MSymbol
	 * distinction do not count, so <code>a+b</code> is SameQ to <code>Plus[a,b]</code>.
	 */
	public abstract boolean sameQ(MExpr e);

	/**
	 * sameQ down to the given depth: depth 1 compares atoms, and of normal expressions the heads
	 * and lengths; each further level also compares the parts one level deeper. Depth 0 or less
	 * compares nothing and gives true.
	 */
	public abstract boolean sameQ(MExpr e, int depth);

	/**
	 * True for a node the parser made in place of input it could not parse.
	 */
	public boolean isError() {
		return fError;
	}

	/**
	 * Marks this node as standing in for unparsable input.
	 */
	public void setError(boolean error) {
		fError = error;
	}

	/**
	 * The expression with its parts in canonical order, as the Mathematica Sort; an atom is
	 * returned as it is.
	 */
	public MExpr sort() {
		// Returns the same object, not a copy. Only MNormal.sort builds a new expression.
		return this;
	}

	public boolean atomQ() {
		return true;
	}

	public boolean normalQ() {
		// Derived from atomQ, so a subclass overrides atomQ alone.
		return !atomQ();
	}

	public boolean symbolQ() {
		return false;
	}

	public boolean stringQ() {
		return false;
	}

	public boolean integerQ() {
		return false;
	}

	public boolean realQ() {
		return false;
	}

	public boolean numberQ() {
		// True for MInteger and MReal, which override integerQ and realQ.
		return integerQ() || realQ();
	}

	/**
	 * True for a normal expression with head List.
	 */
	public boolean listQ() {
		return false;
	}

	/**
	 * The expression in input form, e.g. <code>f[x_] := Module[{y = x}, y^2]</code>.
	 */
	public String toString() {
		// MInteger, MReal, MString, MSymbol and MTypeset override this with their own text, so the
		// visitor runs here for normal expressions.
		ToStringBufferVisitor visitor = new ToStringBufferVisitor();
		accept(visitor);
		return visitor.toString();
	}
}
