/*
 * Turns a token stream into MExpr trees: expr(minPrec) reads an operand, then keeps applying infix
 * and postfix operators while their precedence exceeds minPrec, and reads two operands side by
 * side as Times. The parser reads one token ahead: LT fills fLA, consume moves it into fLast, and
 * span uses fLast as the end of the node just built. group pushes the expected closer on fClosers
 * and raises fDepth, so nested groups know which closers belong to enclosing ones. Call setParser
 * and setErrorListener before topexpr or firstexpr; without a listener, errors are dropped.
 */
package com.fenvetra.mexprparser;

import antlr.TokenStream;
import antlr.TokenStreamException;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MExprFactory;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MNormalSpecial;
import com.fenvetra.mexpr.MOperator;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses Mathematica tokens into <code>MExpr</code> trees by precedence climbing. The
 * precedences are those of <code>MExprPrecedence</code>. Each node carries the range of its
 * tokens: token indices, or character offsets when set up by <code>MExprParser</code>. Syntax
 * errors go to the error listener and the parse goes on, so every input gives a tree.
 */
public class MExprANTLRParser {

	/**
	 * Closer of a Part group: ]] or \[RightDoubleBracket].
	 */
	static final int PARTCLOSE = -1;

	/**
	 * Precedence of both * and juxtaposition; expr compares minPrec with it so that an operand
	 * read at 400 or above takes no implicit product.
	 */
	static final int TIMES_PREC = 400;

	/**
	 * Named character operators: head, precedence and whether they group to the right (1) or
	 * are flat (2).
	 */
	static final Map NAMED_INFIX = new HashMap();

	static {
		// Triples of name, precedence and kind. Kind 0 reads the right operand at the same
		// precedence, so a chain groups to the left: a∈b∈c becomes Element[Element[a, b], c].
		Object[] ops = { "Element", 250, 0, "NotElement", 250, 0, "Cross", 399, 2, "Union", 300, 2,
				"Intersection", 305, 2, "Implies", 200, 1, "Equivalent", 205, 2, "CircleTimes", 420,
				2, "CirclePlus", 330, 2, "Distributed", 250, 0, "Subset", 250, 0, "Superset", 250, 0,
				"SubsetEqual", 250, 0, "SupersetEqual", 250, 0, "Xor", 215, 2, "Nand", 215, 2,
				"Nor", 215, 2, "Function", 90, 1, "TensorProduct", 495, 2, "Wedge", 440, 2, "Vee",
				440, 2, "Congruent", 290, 0, "TildeTilde", 295, 0 };
		for (int i = 0; i < ops.length; i += 3) {
			// Stored as {precedence, kind} under the bare name, which namedInfix takes from the
			// token text.
			NAMED_INFIX.put(ops[i], new int[] { ((Integer) ops[i + 1]).intValue(),
					((Integer) ops[i + 2]).intValue() });
		}
	}

	/**
	 * The source that next() pulls tokens from.
	 */
	TokenStream fInput;
	/**
	 * One-token lookahead; null means not read yet.
	 */
	MExprToken fLA;
	/**
	 * The token consumed last, or null before the first consume; spans end here, and missing and
	 * group look at its type.
	 */
	MExprToken fLast;
	ErrorListener fErrorListener;
	/**
	 * No limit by default.
	 */
	int fMaxParseDepth = Integer.MAX_VALUE;
	/**
	 * How many groups are open now, compared with fMaxParseDepth.
	 */
	int fDepth;
	boolean fCharPositions;
	/**
	 * Closer types (Integer) of the open groups, innermost last; while it is non-empty, next()
	 * skips line breaks.
	 */
	List fClosers = new ArrayList();
	/**
	 * Only its fixStringChars is used, on the text of STRING tokens.
	 */
	MExprFactory fFactory = new MExprFactory();

	public MExprANTLRParser(TokenStream input) {
		setParser(input);
	}

	/**
	 * Reads the tokens from the given stream.
	 */
	public void setParser(TokenStream input) {
		// Clearing fLA and fLast keeps a token of an earlier stream from being read or used as a
		// span end.
		fInput = input;
		fLA = null;
		fLast = null;
	}

	public void setErrorListener(ErrorListener listener) {
		fErrorListener = listener;
	}

	/**
	 * The deepest nesting of brackets, braces and parentheses parsed; deeper groups are skipped
	 * and reported with <code>seriousParseError</code>.
	 */
	public void setMaxParseDepth(int depth) {
		fMaxParseDepth = depth;
	}

	/**
	 * Parses a whole file: nothing gives <code>MExpr.NULLexpr</code>, one expression gives that
	 * expression, several give Package[e1, e2, ...].
	 */
	public MExpr topexpr() throws TokenStreamException {
		// Collects the top-level expressions; its range runs from the first positioned expression
		// to the end of the latest one.
		MNormal pkg = new MNormal(MExpr.PACKAGEexpr);
		while (true) {
			MExprToken t = LT();
			int type = t.getType();
			if (type == MExprANTLRLexer.EOF) {
				break;
			}
			// At top level a line break separates expressions, so it is dropped here, between
			// them.
			if (type == MExprANTLRLexer.NEWLINE) {
				consume();
			} else if (isCloser(type) || type == MExprANTLRLexer.COMMA) {
				// No group is open at top level, so a closer or comma here is stray; it is
				// consumed and reported, e.g. } gives 4.
				consume();
				error(strayError(type), t, t);
			} else {
				MExpr e = expr(0);
				pkg.append(e);
				// Only a token that neither starts an operand nor is an operator, such as
				// TOKEN_ERROR, leaves LT unchanged. The Null from missing is already appended;
				// consuming the token here keeps the loop from spinning on it forever.
				if (LT() == t) {
					// nothing could be read here
					error(0, consume(), t);
				} else if (e.getCharStart() >= 0) {
					range(pkg, pkg.getCharStart() >= 0 ? pkg.getCharStart() : e.getCharStart(),
							e.getCharEnd());
				}
			}
		}
		// An empty input or one expression gives no Package wrapper.
		if (pkg.length() == 0) {
			return MExpr.NULLexpr;
		}
		if (pkg.length() == 1) {
			return pkg.part(1);
		}
		return pkg;
	}

	/**
	 * The first expression of the input, or null if there is none.
	 */
	MExpr firstexpr() throws TokenStreamException {
		// Reads one expression and leaves the rest of the input unread.
		while (LT().getType() == MExprANTLRLexer.NEWLINE) {
			consume();
		}
		if (LT().getType() == MExprANTLRLexer.EOF) {
			return null;
		}
		return expr(0);
	}

	// ------------------------------------------------------------------ tokens

	/**
	 * The next token, not read yet.
	 */
	MExprToken LT() throws TokenStreamException {
		// The token is fetched only when first needed and kept until consume.
		if (fLA == null) {
			fLA = next();
		}
		return fLA;
	}

	/**
	 * The next token; inside a group, line breaks (there only within &lt;| |&gt;) are passed
	 * over and the token after them is marked.
	 */
	MExprToken next() throws TokenStreamException {
		// The flag on the token after the skipped line breaks lets expr warn (17) when a product
		// runs across lines.
		MExprToken t = (MExprToken) fInput.nextToken();
		if (!fClosers.isEmpty() && t.getType() == MExprANTLRLexer.NEWLINE) {
			while (t.getType() == MExprANTLRLexer.NEWLINE) {
				t = (MExprToken) fInput.nextToken();
			}
			t.fNewlineBefore = true;
		}
		return t;
	}

	/**
	 * Setting fLast here is what lets span find the end of a node after its last token is read.
	 */
	MExprToken consume() throws TokenStreamException {
		MExprToken t = LT();
		fLast = t;
		fLA = null;
		return t;
	}

	boolean adjacent(MExprToken a, MExprToken b) {
		// True when no character lies between the tokens: a ending at 4, b starting at 5. It uses
		// character offsets even when ranges are token indices.
		return a.getCharEnd() + 1 == b.getCharStart();
	}

	int start(MExprToken t) {
		return fCharPositions ? t.getCharStart() : t.getTokenIndex();
	}

	int end(MExprToken t) {
		return fCharPositions ? t.getCharEnd() : t.getTokenIndex();
	}

	static void range(MExpr e, int start, int end) {
		e.setCharStart(start);
		e.setCharEnd(end);
	}

	/**
	 * Gives e the range from the start of first (or of the token from, if first has no position)
	 * to the end of the last token read.
	 */
	MExpr span(MExpr e, MExpr first, MExprToken from) {
		// Synthetic nodes carry -1, so the start falls back to the token; span must run after the
		// node's last token is consumed.
		int s = (first != null && first.getCharStart() >= 0) ? first.getCharStart() : start(from);
		range(e, s, end(fLast));
		return e;
	}

	MExpr atom(MExpr e, MExprToken t) {
		range(e, start(t), end(t));
		return e;
	}

	void error(int type, MExprToken from, MExprToken to) {
		// The message is always "Syntax error"; the token text comes from from.
		if (fErrorListener != null) {
			fErrorListener.errorHappened("Syntax error", from.getText(), type, from, to);
		}
	}

	// ------------------------------------------------------------------ expressions

	/**
	 * An expression whose operators bind tighter than minPrec.
	 */
	MExpr expr(int minPrec) throws TokenStreamException {
		// The left operand grows in place as each operator is applied.
		MExpr left = operand();
		while (true) {
			MExprToken t = LT();
			int prec = infixPrecedence(t, left);
			// No operator: side by side operands. For 2 x y, expr(400) returns only x, since 400
			// <= 400 stops it, and flat then appends y, giving Times[2, x, y].
			if (prec < 0) {
				if (!startsOperand(t.getType()) || TIMES_PREC <= minPrec) {
					break;
				}
				if (t.fNewlineBefore) {
					error(17, t, t);
				}
				left = flat("Times", left, expr(TIMES_PREC), t);
				continue;
			}
			// An operator of equal precedence is left to the caller, so a-b-c gives
			// Subtract[Subtract[a, b], c]; infix passes prec - 1 where it wants right grouping.
			if (prec <= minPrec) {
				break;
			}
			left = infix(left, prec);
		}
		return left;
	}

	/**
	 * The precedence of t as an infix or postfix operator after left, or -1.
	 */
	int infixPrecedence(MExprToken t, MExpr left) {
		// Postfix operators are also here; prefix-only ones are not, so they end the loop.
		switch (t.getType()) {
		case MExprANTLRLexer.MESSAGENAME:
			return 750;
		case MExprANTLRLexer.PATTERNTEST:
			return 680;
		case MExprANTLRLexer.LBRACKET:
		case MExprANTLRLexer.LPART:
			return 670;
		case MExprANTLRLexer.INCREMENT:
		case MExprANTLRLexer.DECREMENT:
			return 660;
		case MExprANTLRLexer.PREFIX:
			return 640;
		case MExprANTLRLexer.INFIX:
			return 630;
		case MExprANTLRLexer.COMPOSITION:
		case MExprANTLRLexer.RIGHTCOMPOSITION:
			return 625;
		case MExprANTLRLexer.MAP:
		case MExprANTLRLexer.MAPALL:
		case MExprANTLRLexer.APPLY:
		case MExprANTLRLexer.APPLY1:
			return 620;
		case MExprANTLRLexer.EXCL:
		case MExprANTLRLexer.EXCL2:
			return 610;
		case MExprANTLRLexer.DERIVATIVE:
			return 605;
		case MExprANTLRLexer.STRINGJOIN:
			return 600;
		case MExprANTLRLexer.POWER:
			return 590;
		case MExprANTLRLexer.NONCOMMUTATIVEMULTIPLY:
			return 510;
		case MExprANTLRLexer.DOT:
			return 490;
		case MExprANTLRLexer.DIVIDE:
			return 470;
		case MExprANTLRLexer.TIMES:
			return TIMES_PREC;
		case MExprANTLRLexer.PLUS:
		case MExprANTLRLexer.MINUS:
			return 310;
		case MExprANTLRLexer.SPAN:
			return 305;
		case MExprANTLRLexer.EQUAL:
		case MExprANTLRLexer.UNEQUAL:
		case MExprANTLRLexer.LESS:
		case MExprANTLRLexer.GREATER:
		case MExprANTLRLexer.LESSEQUAL:
		case MExprANTLRLexer.GREATEREQUAL:
			return 290;
		case MExprANTLRLexer.SAMEQ:
		case MExprANTLRLexer.UNSAMEQ:
			return 260;
		case MExprANTLRLexer.AND:
			return 215;
		case MExprANTLRLexer.OR:
			// the table gives And and Or 215; Or is taken a step lower so that a && b || c
			// groups as (a && b) || c
			return 214;
		case MExprANTLRLexer.NAMEDINFIX:
			return namedInfix(t)[0];
		case MExprANTLRLexer.REPEATED:
		case MExprANTLRLexer.REPEATEDNULL:
			return 170;
		case MExprANTLRLexer.ALTERNATIVES:
			return 160;
		case MExprANTLRLexer.COLON:
			// The left operand picks the meaning: x_:0 gives 140, read as Optional[x_, 0], while
			// x:_ gives 150, read as Pattern[x, _].
			return isPattern(left) ? 140 : 150;
		case MExprANTLRLexer.STRINGEXPRESSION:
			return 135;
		case MExprANTLRLexer.CONDITION:
			return 130;
		case MExprANTLRLexer.RULE:
		case MExprANTLRLexer.RULEDELAYED:
			return 120;
		case MExprANTLRLexer.REPLACEALL:
		case MExprANTLRLexer.REPLACEREPEATED:
			return 110;
		case MExprANTLRLexer.ADDTO:
		case MExprANTLRLexer.SUBTRACTFROM:
		case MExprANTLRLexer.TIMESBY:
		case MExprANTLRLexer.DIVIDEBY:
			return 100;
		case MExprANTLRLexer.FUNCTION:
			return 90;
		case MExprANTLRLexer.POSTFIX:
			return 70;
		case MExprANTLRLexer.SET:
		case MExprANTLRLexer.SETDELAYED:
		case MExprANTLRLexer.UPSET:
		case MExprANTLRLexer.UPSETDELAYED:
		case MExprANTLRLexer.TAGSET:
		case MExprANTLRLexer.UNSET:
			return 40;
		case MExprANTLRLexer.PUT:
		case MExprANTLRLexer.PUTAPPEND:
			return 30;
		case MExprANTLRLexer.SEMI:
			return 10;
		default:
			return -1;
		}
	}

	/**
	 * "\[Element]" loses its first two and last character and gives "Element".
	 */
	int[] namedInfix(MExprToken t) {
		String text = t.getText();
		return (int[]) NAMED_INFIX.get(text.substring(2, text.length() - 1));
	}

	/**
	 * MINUS and PLUS are left out, so a - b is read as Subtract rather than a times -b; spanPart
	 * admits them itself.
	 */
	static boolean startsOperand(int type) {
		switch (type) {
		case MExprANTLRLexer.SYMBOL:
		case MExprANTLRLexer.INTEGER:
		case MExprANTLRLexer.REAL:
		case MExprANTLRLexer.STRING:
		case MExprANTLRLexer.TYPESET:
		case MExprANTLRLexer.SLOT:
		case MExprANTLRLexer.OUT:
		case MExprANTLRLexer.BLANK:
		case MExprANTLRLexer.BLANKSEQUENCE:
		case MExprANTLRLexer.BLANKNULLSEQUENCE:
		case MExprANTLRLexer.BLANKOPTIONAL:
		case MExprANTLRLexer.LPAREN:
		case MExprANTLRLexer.LBRACE:
		case MExprANTLRLexer.LASSOC:
		case MExprANTLRLexer.GET:
		case MExprANTLRLexer.INFORMATION:
			return true;
		default:
			return false;
		}
	}

	static boolean isCloser(int type) {
		return type == MExprANTLRLexer.RPAREN || type == MExprANTLRLexer.RBRACKET
				|| type == MExprANTLRLexer.RBRACE || type == MExprANTLRLexer.RASSOC
				|| type == MExprANTLRLexer.RPART;
	}

	/**
	 * Error numbers for a stray token; 0 for any kind with no number of its own.
	 */
	static int strayError(int type) {
		switch (type) {
		case MExprANTLRLexer.COMMA:
			return 3;
		case MExprANTLRLexer.RBRACE:
			return 4;
		case MExprANTLRLexer.RBRACKET:
		case MExprANTLRLexer.RPART:
			return 6;
		case MExprANTLRLexer.RPAREN:
			return 7;
		default:
			return 0;
		}
	}

	static boolean isPattern(MExpr e) {
		MExpr h = e.head();
		return e.normalQ()
				&& (h == MExpr.PATTERNexpr || h == MExpr.BLANKexpr || h == MExpr.BLANKSEQUENCEexpr
						|| h == MExpr.BLANKNULLSEQUENCEexpr || h == MExpr.OPTIONALexpr);
	}

	/**
	 * An operand: an atom, a group or a prefix operator with its operand. Where none stands, the
	 * error is reported and an empty Null is given.
	 */
	MExpr operand() throws TokenStreamException {
		// Line breaks before an operand are passed over, so a + on one line and b on the next
		// still form a sum.
		while (LT().getType() == MExprANTLRLexer.NEWLINE) {
			consume();
		}
		MExprToken t = LT();
		switch (t.getType()) {
		case MExprANTLRLexer.SYMBOL: {
			consume();
			MExpr sym = atom(new MSymbol(t.getText()), t);
			MExprToken b = LT();
			// x_ with no gap is Pattern[x, Blank[]]; x _ with a gap stays a symbol and the blank
			// becomes a factor of Times.
			if (isBlank(b.getType()) && adjacent(t, b)) {
				MExpr blank = blank();
				if (blank.head() == MExpr.OPTIONALexpr) {
					// x_. puts the pattern inside Optional, using the Blank[] that blank() built
					// inside its Optional.
					MExpr pattern = span(new MNormal(MExpr.PATTERNexpr, sym, blank.part(1)), sym, t);
					return span(new MNormal(MExpr.OPTIONALexpr, pattern), sym, t);
				}
				return span(new MNormal(MExpr.PATTERNexpr, sym, blank), sym, t);
			}
			return sym;
		}
		case MExprANTLRLexer.INTEGER:
			return atom(new MInteger(consume().getText()), t);
		case MExprANTLRLexer.REAL:
			return atom(new MReal(consume().getText()), t);
		case MExprANTLRLexer.STRING:
			// The token text still holds its quotes when passed to fixStringChars.
			return atom(new MString(fFactory.fixStringChars(consume().getText())), t);
		case MExprANTLRLexer.TYPESET:
			return atom(new MTypeset(consume().getText()), t);
		case MExprANTLRLexer.SLOT:
			return slot(consume());
		case MExprANTLRLexer.OUT:
			return out(consume());
		case MExprANTLRLexer.BLANK:
		case MExprANTLRLexer.BLANKSEQUENCE:
		case MExprANTLRLexer.BLANKNULLSEQUENCE:
		case MExprANTLRLexer.BLANKOPTIONAL:
			return blank();
		case MExprANTLRLexer.LPAREN: {
			consume();
			MNormal paren = new MNormal(MExpr.PARENexpr);
			// Parentheses take no commas; a comma inside is reported (3) but parsing goes on.
			group(paren, t, MExprANTLRLexer.RPAREN, false);
			// () gives error 15 only when the ) was actually read; an unclosed ( has already been
			// reported by group.
			if (paren.length() == 0 && fLast.getType() == MExprANTLRLexer.RPAREN) {
				error(15, t, fLast);
				paren.setError(true);
			}
			return paren;
		}
		case MExprANTLRLexer.LBRACE:
			consume();
			return group(new MNormal(MExpr.LISTexpr), t, MExprANTLRLexer.RBRACE, true);
		case MExprANTLRLexer.LASSOC:
			consume();
			return group(new MNormal(new MOperator("Association")), t, MExprANTLRLexer.RASSOC,
					true);
		case MExprANTLRLexer.LBRACKET:
		case MExprANTLRLexer.LPART: {
			consume();
			// A bracket with no expression before it is reported (5); its contents are still read,
			// up to the matching closer, so later tokens stay in step.
			error(5, t, t);
			MNormal bad = new MNormal(MExpr.SEQUENCEexpr);
			group(bad, t, t.getType() == MExprANTLRLexer.LPART ? PARTCLOSE
					: MExprANTLRLexer.RBRACKET, true);
			bad.setError(true);
			return bad;
		}
		case MExprANTLRLexer.MINUS: {
			consume();
			MExprToken n = LT();
			// Read at 480: tighter than Times and Divide, looser than Dot and Power.
			MExpr e = expr(480);
			// Folds to a negative literal only when the operand is exactly the number token that
			// follows: -5 gives the integer -5, but -5^2 gives Minus[Power[5, 2]] because fLast is
			// then 2, not 5.
			if ((e instanceof MInteger || e instanceof MReal) && e.getCharStart() == start(n)
					&& fLast == n) {
				String text = "-" + n.getText();
				e = (e instanceof MInteger) ? (MExpr) new MInteger(text) : new MReal(text);
				return span(e, null, t);
			}
			return span(new MNormal(new MOperator("Minus"), e), null, t);
		}
		case MExprANTLRLexer.PLUS:
			consume();
			return prefix("Plus", t, 480);
		case MExprANTLRLexer.EXCL:
			consume();
			return prefix("Not", t, 230);
		case MExprANTLRLexer.EXCL2: {
			consume();
			// !! is a single token, so !!x is Not[Not[x]].
			MExpr not = prefix("Not", t, 230);
			return span(new MNormal(new MOperator("Not"), not), null, t);
		}
		case MExprANTLRLexer.INCREMENT:
			consume();
			return prefix("PreIncrement", t, 660);
		case MExprANTLRLexer.DECREMENT:
			consume();
			return prefix("PreDecrement", t, 660);
		// ? and ?? at the start of an operand ask for information about what follows.
		case MExprANTLRLexer.PATTERNTEST:
			consume();
			return prefix("Information", t, 680);
		case MExprANTLRLexer.INFORMATION:
			consume();
			return prefix("InformationLong", t, 680);
		case MExprANTLRLexer.GET:
			consume();
			// The lexer hands over the word after << as a STRING token.
			return span(new MNormal(new MOperator("Get"), fileName()), null, t);
		case MExprANTLRLexer.SPAN:
			consume();
			// ;;b is Span[1, b]; the 1 has no position, so the range starts at the ;; token.
			return spanOperator(synthetic(new MInteger("1")), t);
		default:
			// The token is left unread for the caller to deal with.
			return missing(t);
		}
	}

	/**
	 * Reports a missing operand before t and gives an empty Null in its place.
	 */
	MExpr missing(MExprToken t) {
		// With nothing read yet, this counts as the start of a line.
		int lastType = (fLast == null) ? MExprANTLRLexer.NEWLINE : fLast.getType();
		boolean afterOperator;
		switch (lastType) {
		case MExprANTLRLexer.GET:
		case MExprANTLRLexer.INFORMATION:
			afterOperator = true;
			break;
		case MExprANTLRLexer.NEWLINE:
		case MExprANTLRLexer.COMMA:
		case MExprANTLRLexer.LPAREN:
		case MExprANTLRLexer.LBRACKET:
		case MExprANTLRLexer.LBRACE:
		case MExprANTLRLexer.LASSOC:
		case MExprANTLRLexer.LPART:
			afterOperator = false;
			break;
		default:
			// After an operand or a closer the gap is not the fault of an operator, so the error
			// goes on t (1); after an operator it goes on the operator (2). E.g. a + at the end of
			// input reports 2 on the +.
			afterOperator = !startsOperand(lastType) && !isCloser(lastType);
		}
		if (afterOperator) {
			error(2, fLast, fLast);
		} else {
			error(1, t, t);
		}
		MExpr e = new MOperator("Null");
		e.setError(true);
		return e;
	}

	/**
	 * -1 marks a node with no source; span and topexpr skip it when picking a start.
	 */
	static MExpr synthetic(MExpr e) {
		range(e, -1, -1);
		return e;
	}

	MExpr prefix(String head, MExprToken t, int prec) throws TokenStreamException {
		// The operand takes only operators tighter than prec: !a && b gives And[Not[a], b], since
		// && at 215 is not above 230.
		MExpr e = expr(prec);
		return span(new MNormal(new MOperator(head), e), null, t);
	}

	static boolean isBlank(int type) {
		return type == MExprANTLRLexer.BLANK || type == MExprANTLRLexer.BLANKSEQUENCE
				|| type == MExprANTLRLexer.BLANKNULLSEQUENCE || type == MExprANTLRLexer.BLANKOPTIONAL;
	}

	/**
	 * _, __, ___ with an optional head symbol right after them, or _. (Optional[Blank[]]).
	 */
	MExpr blank() throws TokenStreamException {
		MExprToken t = consume();
		// _. takes no head symbol; both nodes share the token's range.
		if (t.getType() == MExprANTLRLexer.BLANKOPTIONAL) {
			MExpr b = atom(new MNormal(MExpr.BLANKexpr), t);
			return atom(new MNormal(MExpr.OPTIONALexpr, b), t);
		}
		MOperator head = MExpr.BLANKexpr;
		if (t.getType() == MExprANTLRLexer.BLANKSEQUENCE) {
			head = MExpr.BLANKSEQUENCEexpr;
		} else if (t.getType() == MExprANTLRLexer.BLANKNULLSEQUENCE) {
			head = MExpr.BLANKNULLSEQUENCEexpr;
		}
		MNormal b = new MNormal(head);
		MExprToken h = LT();
		// _h with no gap is Blank[h]; with a gap, h is left for the caller.
		if (h.getType() == MExprANTLRLexer.SYMBOL && adjacent(t, h)) {
			consume();
			b.append(atom(new MSymbol(h.getText()), h));
		}
		return span(b, null, t);
	}

	/**
	 * # (Slot[1]), #n, #name, ## (SlotSequence[1]), ##n. The argument shares the token's range.
	 */
	MExpr slot(MExprToken t) {
		String text = t.getText();
		// # gives Slot[1], #2 Slot[2], #name Slot["name"], ## SlotSequence[1], ##3
		// SlotSequence[3].
		boolean sequence = text.startsWith("##");
		String arg = text.substring(sequence ? 2 : 1);
		MExpr e;
		if (arg.length() == 0) {
			e = new MInteger("1");
		} else if (MExprANTLRLexer.isDigit(arg.charAt(0))) {
			e = new MInteger(arg);
		} else {
			e = new MString(arg);
		}
		atom(e, t);
		return atom(new MNormal(new MOperator(sequence ? "SlotSequence" : "Slot"), e), t);
	}

	/**
	 * % (Out[]), %% (Out[-2]), %n (Out[n]).
	 */
	MExpr out(MExprToken t) {
		String text = t.getText();
		MNormal e = new MNormal(new MOperator("Out"));
		if (text.length() > 1) {
			// The count of % signs becomes a negative index: %%% has length 3 and gives Out[-3];
			// %5 gives Out[5].
			String arg = (text.charAt(1) == '%') ? "-" + text.length() : text.substring(1);
			e.append(atom(new MInteger(arg), t));
		}
		return atom(e, t);
	}

	/**
	 * The file name after <<, >> or >>>, as a string.
	 */
	MExpr fileName() throws TokenStreamException {
		MExprToken t = LT();
		if (t.getType() != MExprANTLRLexer.STRING) {
			// Any other token is left unread and reported as a missing operand.
			return missing(t);
		}
		consume();
		return atom(new MString(fFactory.fixStringChars(t.getText())), t);
	}

	/**
	 * Span[a, b] or Span[a, b, c] after a ;; read just before; missing parts are All.
	 */
	MExpr spanOperator(MExpr a, MExprToken from) throws TokenStreamException {
		// The first ;; was consumed by the caller; a;; alone gives Span[a, All].
		MNormal e = new MNormal(new MOperator("Span"), a);
		e.append(spanPart());
		if (LT().getType() == MExprANTLRLexer.SPAN) {
			consume();
			e.append(spanPart());
		}
		return span(e, a, from);
	}

	MExpr spanPart() throws TokenStreamException {
		MExprToken t = LT();
		if (startsOperand(t.getType()) || t.getType() == MExprANTLRLexer.MINUS
				|| t.getType() == MExprANTLRLexer.PLUS) {
			// Read at 305 so that b+1 is taken whole (310) but a further ;; (305) stops the part
			// and is taken by spanOperator.
			return expr(305);
		}
		return synthetic(new MSymbol("All"));
	}

	/**
	 * The infix or postfix operator at LT(), of precedence prec, applied to left.
	 */
	MExpr infix(MExpr left, int prec) throws TokenStreamException {
		// Right operand at prec groups to the left; at prec - 1 an equal operator joins the right
		// side, so a^b^c is Power[a, Power[b, c]] and a=b=c is Set[a, Set[b, c]].
		MExprToken t = consume();
		switch (t.getType()) {
		case MExprANTLRLexer.PLUS:
			return flat("Plus", left, expr(prec), t);
		case MExprANTLRLexer.TIMES:
			return flat("Times", left, expr(prec), t);
		case MExprANTLRLexer.DOT:
			return flat("Dot", left, expr(prec), t);
		case MExprANTLRLexer.NONCOMMUTATIVEMULTIPLY:
			return flat("NonCommutativeMultiply", left, expr(prec), t);
		case MExprANTLRLexer.STRINGJOIN:
			return flat(MExpr.STRINGJOINexpr, left, expr(prec), t);
		case MExprANTLRLexer.STRINGEXPRESSION:
			return flat("StringExpression", left, expr(prec), t);
		case MExprANTLRLexer.ALTERNATIVES:
			return flat(MExpr.ALTERNATIVESexpr, left, expr(prec), t);
		case MExprANTLRLexer.AND:
			return flat("And", left, expr(prec), t);
		case MExprANTLRLexer.OR:
			return flat("Or", left, expr(prec), t);
		case MExprANTLRLexer.SAMEQ:
			return flat("SameQ", left, expr(prec), t);
		case MExprANTLRLexer.UNSAMEQ:
			return flat("UnsameQ", left, expr(prec), t);
		case MExprANTLRLexer.EQUAL:
			return flat("Equal", left, expr(prec), t);
		case MExprANTLRLexer.UNEQUAL:
			return flat("Unequal", left, expr(prec), t);
		case MExprANTLRLexer.LESS:
			return flat("Less", left, expr(prec), t);
		case MExprANTLRLexer.GREATER:
			return flat("Greater", left, expr(prec), t);
		case MExprANTLRLexer.LESSEQUAL:
			return flat("LessEqual", left, expr(prec), t);
		case MExprANTLRLexer.GREATEREQUAL:
			return flat("GreaterEqual", left, expr(prec), t);
		case MExprANTLRLexer.COMPOSITION:
			return flat("Composition", left, expr(prec), t);
		case MExprANTLRLexer.RIGHTCOMPOSITION:
			return flat("RightComposition", left, expr(prec), t);
		case MExprANTLRLexer.MINUS:
			return binary(new MOperator("Subtract"), left, expr(prec), t);
		case MExprANTLRLexer.DIVIDE:
			return binary(new MOperator("Divide"), left, expr(prec), t);
		case MExprANTLRLexer.CONDITION:
			return binary(MExpr.CONDITIONexpr, left, expr(prec), t);
		case MExprANTLRLexer.REPLACEALL:
			return binary(new MOperator("ReplaceAll"), left, expr(prec), t);
		case MExprANTLRLexer.REPLACEREPEATED:
			return binary(new MOperator("ReplaceRepeated"), left, expr(prec), t);
		case MExprANTLRLexer.PATTERNTEST:
			return binary(MExpr.PATTERNTESTexpr, left, expr(prec), t);
		case MExprANTLRLexer.POWER:
			return binary(new MOperator("Power"), left, expr(prec - 1), t);
		case MExprANTLRLexer.RULE:
			return binary(MExpr.RULEexpr, left, expr(prec - 1), t);
		case MExprANTLRLexer.RULEDELAYED:
			return binary(MExpr.RULEDELAYEDexpr, left, expr(prec - 1), t);
		case MExprANTLRLexer.SET:
			return binary(MExpr.SETexpr, left, expr(prec - 1), t);
		case MExprANTLRLexer.SETDELAYED:
			return binary(MExpr.SETDELAYEDexpr, left, expr(prec - 1), t);
		case MExprANTLRLexer.UPSET:
			return binary(MExpr.UPSETexpr, left, expr(prec - 1), t);
		case MExprANTLRLexer.UPSETDELAYED:
			return binary(MExpr.UPSETDELAYEDexpr, left, expr(prec - 1), t);
		case MExprANTLRLexer.ADDTO:
			return binary(new MOperator("AddTo"), left, expr(prec - 1), t);
		case MExprANTLRLexer.SUBTRACTFROM:
			return binary(new MOperator("SubtractFrom"), left, expr(prec - 1), t);
		case MExprANTLRLexer.TIMESBY:
			return binary(new MOperator("TimesBy"), left, expr(prec - 1), t);
		case MExprANTLRLexer.DIVIDEBY:
			return binary(new MOperator("DivideBy"), left, expr(prec - 1), t);
		case MExprANTLRLexer.MAP:
			return binary(new MOperator("Map"), left, expr(prec - 1), t);
		case MExprANTLRLexer.MAPALL:
			return binary(new MOperator("MapAll"), left, expr(prec - 1), t);
		case MExprANTLRLexer.APPLY:
			return binary(new MOperator("Apply"), left, expr(prec - 1), t);
		case MExprANTLRLexer.APPLY1:
			return binary(new MOperator("ApplyOne"), left, expr(prec - 1), t);
		case MExprANTLRLexer.NAMEDINFIX: {
			int[] info = namedInfix(t);
			String text = t.getText();
			String head = text.substring(2, text.length() - 1);
			// Kind 2 joins a chain into one node; kind 1 reads the right side at prec - 1 and
			// groups to the right.
			if (info[1] == 2) {
				return flat(head, left, expr(prec), t);
			}
			return binary(new MOperator(head), left, expr(info[1] == 1 ? prec - 1 : prec), t);
		}
		case MExprANTLRLexer.COLON:
			// prec was set by infixPrecedence from the left operand, so 140 here means the left
			// side was a pattern.
			return binary(prec == 140 ? MExpr.OPTIONALexpr : MExpr.PATTERNexpr, left, expr(prec), t);
		case MExprANTLRLexer.PREFIX:
			// f @ x is f[x]
			return span(new MNormal(left, expr(prec - 1)), left, t);
		case MExprANTLRLexer.INFIX: {
			// a ~f~ b is f[a, b]
			MExpr f = expr(prec);
			MExprToken second = LT();
			if (second.getType() != MExprANTLRLexer.INFIX) {
				error(2, fLast, fLast);
				return span(new MNormalSpecial(f, left), left, t);
			}
			consume();
			return span(new MNormalSpecial(f, left, expr(prec)), left, t);
		}
		case MExprANTLRLexer.POSTFIX:
			// x // f is f[x]
			return span(new MNormalSpecial(expr(prec), left), left, t);
		case MExprANTLRLexer.FUNCTION:
			return postfix(MExpr.FUNCTIONexpr, left, t);
		case MExprANTLRLexer.EXCL:
			return postfix(new MOperator("Factorial"), left, t);
		case MExprANTLRLexer.EXCL2:
			return postfix(new MOperator("Factorial2"), left, t);
		case MExprANTLRLexer.DERIVATIVE:
			return postfix(new MOperator("Derivative"), left, t);
		case MExprANTLRLexer.INCREMENT:
			return postfix(new MOperator("Increment"), left, t);
		case MExprANTLRLexer.DECREMENT:
			return postfix(new MOperator("Decrement"), left, t);
		case MExprANTLRLexer.REPEATED:
			return postfix(new MOperator("Repeated"), left, t);
		case MExprANTLRLexer.REPEATEDNULL:
			return postfix(MExpr.REPEATEDNULLexpr, left, t);
		case MExprANTLRLexer.UNSET:
			return postfix(MExpr.UNSETexpr, left, t);
		case MExprANTLRLexer.TAGSET:
			return tagSet(left, t);
		case MExprANTLRLexer.MESSAGENAME:
			return messageName(left, t);
		case MExprANTLRLexer.PUT:
			return span(new MNormal(new MOperator("Put"), left, fileName()), left, t);
		case MExprANTLRLexer.PUTAPPEND:
			return span(new MNormal(new MOperator("PutAppend"), left, fileName()), left, t);
		case MExprANTLRLexer.SPAN:
			return spanOperator(left, t);
		case MExprANTLRLexer.SEMI:
			return compound(left, t);
		case MExprANTLRLexer.LBRACKET:
			// Two [ tokens with no gap open a Part that must end in ]]; otherwise f[args] gives a
			// node whose head is left.
			if (LT().getType() == MExprANTLRLexer.LBRACKET && adjacent(t, LT())) {
				consume();
				return group(new MNormal(new MOperator("Part"), left), t, PARTCLOSE, true);
			}
			return group(new MNormal(left), t, MExprANTLRLexer.RBRACKET, true);
		case MExprANTLRLexer.LPART:
			return group(new MNormal(new MOperator("Part"), left), t, PARTCLOSE, true);
		default:
			return left;
		}
	}

	MExpr binary(MExpr head, MExpr left, MExpr right, MExprToken op) {
		return span(new MNormal(head, left, right), left, op);
	}

	MExpr postfix(MExpr head, MExpr left, MExprToken op) {
		return span(new MNormal(head, left), left, op);
	}

	MExpr flat(String head, MExpr left, MExpr right, MExprToken op) {
		return flat(new MOperator(head), left, right, op);
	}

	/**
	 * head[left, right], or left with right appended when left was made by the same operator.
	 */
	MExpr flat(MOperator head, MExpr left, MExpr right, MExprToken op) {
		MExpr h = left.head();
		// Extends left in place when it is a plain node of the same operator: Plus[a, b] with c
		// becomes Plus[a, b, c]. Nodes marked as errors and MNormalSpecial nodes get a new binary
		// node instead, as does a-b+c, where Subtract differs from Plus.
		if (left instanceof MNormal && !(left instanceof MNormalSpecial) && h instanceof MOperator
				&& ((MOperator) h).symbolName().equals(head.symbolName()) && !left.isError()) {
			((MNormal) left).append(right);
			return span(left, left, op);
		}
		return binary(head, left, right, op);
	}

	/**
	 * a; b; c is CompoundExpression[a, b, c]; a ; at the end gives a last part Null.
	 */
	MExpr compound(MExpr left, MExprToken op) throws TokenStreamException {
		MNormal e = new MNormal(MExpr.COMPOUNDEexpr, left);
		while (true) {
			MExprToken t = LT();
			int type = t.getType();
			// A ; with nothing after it before a line break, end, comma or closer adds Null: a;
			// gives CompoundExpression[a, Null].
			if (type == MExprANTLRLexer.NEWLINE || type == MExprANTLRLexer.EOF
					|| type == MExprANTLRLexer.COMMA || isCloser(type)) {
				e.append(MExpr.NULLexpr);
				break;
			}
			// Two ; with a blank between (a plain ;; is SPAN) add a Null each time: a; ; b gives
			// [a, Null, b].
			if (type == MExprANTLRLexer.SEMI) {
				e.append(MExpr.NULLexpr);
				consume();
				continue;
			}
			// Each part is read at 10, so an inner ; stops it and comes back here; a;b;c stays
			// flat instead of nesting.
			e.append(expr(10));
			if (LT().getType() != MExprANTLRLexer.SEMI) {
				break;
			}
			consume();
		}
		return span(e, left, op);
	}

	/**
	 * f /: lhs = rhs, f /: lhs := rhs, f /: lhs =.
	 */
	MExpr tagSet(MExpr tag, MExprToken op) throws TokenStreamException {
		// lhs is read at 40, so =, := and =. stop it; the value at 39 lets a further assignment
		// nest to the right.
		MExpr lhs = expr(40);
		MExprToken t = LT();
		switch (t.getType()) {
		case MExprANTLRLexer.SET:
			consume();
			return span(new MNormal(MExpr.TAGSETexpr, tag, lhs, expr(39)), tag, op);
		case MExprANTLRLexer.SETDELAYED:
			consume();
			return span(new MNormal(MExpr.TAGSETDELAYEDexpr, tag, lhs, expr(39)), tag, op);
		case MExprANTLRLexer.UNSET:
			consume();
			return span(new MNormal(MExpr.TAGUNSETexpr, tag, lhs), tag, op);
		default:
			// With no assignment after lhs, the last token read is blamed and TagSet[tag, lhs] is
			// marked as an error.
			error(2, fLast, fLast);
			MExpr e = span(new MNormal(MExpr.TAGSETexpr, tag, lhs), tag, op);
			e.setError(true);
			return e;
		}
	}

	/**
	 * a::b::c is MessageName[a, "b", "c"].
	 */
	MExpr messageName(MExpr left, MExprToken op) throws TokenStreamException {
		MNormal e = new MNormal(MExpr.MESSAGENAMEexpr, left);
		while (true) {
			MExprToken t = LT();
			if (t.getType() == MExprANTLRLexer.SYMBOL) {
				consume();
				// Names after :: become strings: a::b gives MessageName[a, "b"].
				e.append(atom(new MString(t.getText()), t));
			} else if (t.getType() == MExprANTLRLexer.STRING) {
				consume();
				e.append(atom(new MString(fFactory.fixStringChars(t.getText())), t));
			} else {
				// Anything else is left unread and a Null stands in its place.
				e.append(missing(t));
			}
			if (LT().getType() != MExprANTLRLexer.MESSAGENAME) {
				break;
			}
			consume();
		}
		return span(e, left, op);
	}

	/**
	 * The parts of a bracketed group after its opener, up to its closer, appended to e. Empty
	 * parts next to a comma are Null (warning 16). A closer that belongs to an enclosing group,
	 * or the end of the input, leaves the group open (reported); a closer of no open group is
	 * reported and skipped.
	 */
	MExpr group(MNormal e, MExprToken open, int closer, boolean commas)
			throws TokenStreamException {
		// Checked before anything is pushed; the skipped group's range starts at its head when
		// that has a position, else at the opener.
		if (fDepth >= fMaxParseDepth) {
			skipGroup();
			if (fErrorListener != null) {
				fErrorListener.seriousParseError("Brackets are nested deeper than "
						+ fMaxParseDepth + "; a group at " + open.getCharStart() + " is skipped");
			}
			e.setError(true);
			return span(e, e.head().getCharStart() >= 0 ? e.head() : null, open);
		}
		fDepth++;
		fClosers.add(new Integer(closer));
		// Where the range starts: for f[...] the head f, for Part its first part, for a list or
		// association none, so the opener is used.
		MExpr first = (e.head() instanceof MOperator) ? (e.length() > 0 ? e.part(1) : null)
				: e.head();
		boolean closed = false;
		// An empty group such as {} or f[] closes at once.
		if (acceptsCloser(closer, LT().getType())) {
			closed = closeGroup(open, closer);
		} else {
			parts: while (true) {
				MExprToken t = LT();
				int type = t.getType();
				// fLast is the opener or a later token here, never null.
				boolean lastComma = fLast.getType() == MExprANTLRLexer.COMMA;
				if (type == MExprANTLRLexer.COMMA
						|| (lastComma && (isCloser(type) || type == MExprANTLRLexer.EOF))) {
					// An empty slot: f[a,,b] gives f[a, Null, b], f[a,] gives f[a, Null], f[,a]
					// gives f[Null, a], each warned (16).
					error(16, lastComma ? fLast : t, lastComma ? fLast : t);
					e.append(MExpr.NULLexpr);
				} else if (!isCloser(type) && type != MExprANTLRLexer.EOF) {
					e.append(expr(0));
				}
				while (true) {
					t = LT();
					type = t.getType();
					if (type == MExprANTLRLexer.COMMA) {
						consume();
						if (!commas) {
							error(3, t, t);
						}
						continue parts;
					}
					if (acceptsCloser(closer, type)) {
						closed = closeGroup(open, closer);
						break parts;
					}
					// A closer of an enclosing group ends this one unclosed, so f[{a] reports the
					// brace (12) and the ] still closes f.
					if (type == MExprANTLRLexer.EOF || closesOuterGroup(type)) {
						break parts;
					}
					// Any other token is stray, consumed and reported: in {a )}, ) gets 7 and }
					// then closes the list.
					consume();
					error(isCloser(type) ? strayError(type) : 0, t, t);
				}
			}
		}
		// Popped before the error, so depth and closers match the enclosing group again.
		fClosers.remove(fClosers.size() - 1);
		fDepth--;
		if (!closed) {
			// The error range runs from the opener to the last token read.
			error(unterminatedError(closer), open, fLast);
			e.setError(true);
		}
		return span(e, first, open);
	}

	/**
	 * Reads the closer; for a Part, ]] (a single ] is reported). False if the group is not
	 * properly closed.
	 */
	boolean closeGroup(MExprToken open, int closer) throws TokenStreamException {
		MExprToken t = consume();
		// A Part may close with ]] or \[RightDoubleBracket]; a[[1] with one ] gives false, and
		// group reports it (8).
		if (closer == PARTCLOSE && t.getType() == MExprANTLRLexer.RBRACKET) {
			if (LT().getType() != MExprANTLRLexer.RBRACKET) {
				return false;
			}
			consume();
		}
		return true;
	}

	static boolean acceptsCloser(int closer, int type) {
		if (closer == PARTCLOSE) {
			return type == MExprANTLRLexer.RBRACKET || type == MExprANTLRLexer.RPART;
		}
		return closer == type;
	}

	boolean closesOuterGroup(int type) {
		// The last entry is the current group, so it is left out.
		for (int i = 0; i < fClosers.size() - 1; i++) {
			if (acceptsCloser(((Integer) fClosers.get(i)).intValue(), type)) {
				return true;
			}
		}
		return false;
	}

	static int unterminatedError(int closer) {
		switch (closer) {
		case MExprANTLRLexer.RBRACE:
			return 12;
		case MExprANTLRLexer.RPAREN:
			return 13;
		case MExprANTLRLexer.RASSOC:
			return 0;
		default:
			return 8;
		}
	}

	/**
	 * Passes over a group too deep to parse, up to its closer.
	 */
	void skipGroup() throws TokenStreamException {
		// The opener was consumed already, hence level 1; closers and openers of any kind count,
		// and the end of input stops the skip.
		int level = 1;
		while (level > 0 && LT().getType() != MExprANTLRLexer.EOF) {
			int type = consume().getType();
			if (type == MExprANTLRLexer.LPAREN || type == MExprANTLRLexer.LBRACKET
					|| type == MExprANTLRLexer.LBRACE || type == MExprANTLRLexer.LASSOC
					|| type == MExprANTLRLexer.LPART) {
				level++;
			} else if (isCloser(type)) {
				level--;
			}
		}
	}
}
