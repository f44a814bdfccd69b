package com.fenvetra.mexpr.output;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MOperator;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;
import com.fenvetra.mexpr.formatter.MExprPrecedence;
import com.fenvetra.mexpr.visitors.MExprVisitor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Writes an expression in input form.
 * <p>
 * A normal expression whose head is an <code>MOperator</code> is written in its operator syntax
 * (<code>a + b</code>, <code>{a, b}</code>, <code>x_</code>, <code>f[x_] := y</code>), and an
 * operand that is itself an operator expression gets parentheses when
 * <code>MExprPrecedence.needsParen</code> asks for them. Any other head, and operators this class
 * does not know, give bracket form <code>head[part1, part2]</code>, so <code>Plus[a, b]</code>
 * built with the symbol Plus is written as such. An <code>OutputFormatter</code> registered
 * for a head name is asked first; Parenthesis is handled so by <code>ParenthesisFormatter</code>.
 * </p>
 */
public class InputFormVisitor implements MExprVisitor {

	/**
	 * Output accumulates across visits and is never cleared; toString returns everything written
	 * so far.
	 */
	protected StringBuffer fBuffer = new StringBuffer();

	Map fFormatters = new HashMap();

	/**
	 * Infix operators: head name to the text between the operands.
	 */
	static Map fInfix = new HashMap();
	/**
	 * Prefix operators: head name to the text before the single operand.
	 */
	static Map fPrefix = new HashMap();
	/**
	 * Postfix operators: head name to the text after the single operand.
	 */
	static Map fPostfix = new HashMap();
	/**
	 * Operator heads whose syntax needs no parentheses before brackets.
	 */
	static Set fTightHeads = new HashSet(Arrays.asList(new String[] {"Parenthesis", "List",
		"Association", "Part", "Slot", "SlotSequence", "Out", "Derivative", "Blank",
		"BlankSequence", "BlankNullSequence"}));

	static {
		// Pairs of head name and text. Spacing belongs to the text itself, so Plus gives a + b and
		// Times gives a*b.
		String[] infix = {
			"CompoundExpression", "; ", "Set", " = ", "SetDelayed", " := ", "UpSet", " ^= ",
			"UpSetDelayed", " ^:= ", "AddTo", " += ", "SubtractFrom", " -= ", "TimesBy", " *= ",
			"DivideBy", " /= ", "ReplaceAll", " /. ", "ReplaceRepeated", " //. ", "Rule", " -> ",
			"RuleDelayed", " :> ", "Condition", " /; ", "Alternatives", " | ",
			"StringExpression", " ~~ ", "Or", " || ", "And", " && ", "SameQ", " === ",
			"UnsameQ", " =!= ", "Equal", " == ", "Unequal", " != ", "Greater", " > ",
			"Less", " < ", "GreaterEqual", " >= ", "LessEqual", " <= ", "Span", ";;",
			"Plus", " + ", "Subtract", " - ", "Times", "*", "Divide", "/", "Dot", ".",
			"Power", "^", "StringJoin", " <> ", "Map", " /@ ", "MapAll", " //@ ", "Apply", " @@ ",
			"ApplyOne", " @@@ ",
			"PatternTest", "?", "MessageName", "::", "Put", " >> ", "PutAppend", " >>> ",
			"NonCommutativeMultiply", "**", "Composition", "@*", "RightComposition", "/*"};
		for (int i = 0; i < infix.length; i += 2) {
			fInfix.put(infix[i], infix[i + 1]);
		}
		String[] prefix = {"Not", "!", "Minus", "-", "PreIncrement", "++", "PreDecrement", "--",
			"Get", "<<", "Information", "?", "InformationLong", "??"};
		for (int i = 0; i < prefix.length; i += 2) {
			fPrefix.put(prefix[i], prefix[i + 1]);
		}
		String[] postfix = {"Function", " &", "Factorial", "!", "Factorial2", "!!",
			"Increment", "++", "Decrement", "--", "Repeated", "..", "RepeatedNull", "...",
			"Unset", " =.", "Derivative", "'"};
		for (int i = 0; i < postfix.length; i += 2) {
			fPostfix.put(postfix[i], postfix[i + 1]);
		}
	}

	public InputFormVisitor() {
		// A later addFormatter("Parenthesis", ...) replaces this default.
		addFormatter("Parenthesis", new ParenthesisFormatter());
	}

	/**
	 * Registers a formatter for normal expressions whose head has the given name.
	 */
	public void addFormatter(String headName, OutputFormatter formatter) {
		fFormatters.put(headName, formatter);
	}

	/**
	 * Appends text to the output.
	 */
	public void addOutput(String text) {
		fBuffer.append(text);
	}

	public String toString() {
		return fBuffer.toString();
	}

	public void visit(MInteger e) {
		addOutput(e.toString());
	}

	public void visit(MReal e) {
		addOutput(e.toString());
	}

	public void visit(MString e) {
		addOutput(e.toString());
	}

	/**
	 * A symbol is written by name; an <code>MOperator</code> Null standing as a part is the empty
	 * expression and writes nothing.
	 */
	public void visit(MSymbol e) {
		// Only an MOperator Null is skipped, so CompoundExpression[a, Null] is written as "a; ". A
		// plain symbol Null is written by name.
		if (e instanceof MOperator && e.sameQ(MExpr.NULLexpr)) {
			return;
		}
		addOutput(e.symbolName());
	}

	public void visit(MTypeset e) {
		addOutput(e.toString());
	}

	public boolean visit(MNormal e) {
		MExpr h = e.head();
		if (h instanceof MSymbol) {
			// A formatter that returns false leaves e to the operator and bracket output below.
			OutputFormatter formatter = (OutputFormatter) fFormatters.get(((MSymbol) h).symbolName());
			if (formatter != null && formatter.processOutput(this, e)) {
				return false;
			}
		}
		// Short-circuiting means the cast to MSymbol is reached only when h is an MOperator. Names
		// without operator syntax, or with the wrong length, fall back to bracket form.
		if (!(h instanceof MOperator) || !visitOperator(e, ((MSymbol) h).symbolName())) {
			visitBracketForm(e);
		}
		return false;
	}

	/**
	 * Writes <code>head[part1, part2]</code>; a head that is itself an operator expression is put
	 * in parentheses, unless its syntax binds at least as tightly as the brackets, as
	 * <code>f'</code>, <code>#</code>, <code>{f, g}</code> or <code>(f)</code> do.
	 */
	void visitBracketForm(MNormal e) {
		MExpr h = e.head();
		// For example, (a + b)[x] needs parentheses, while f'[x], #[x] and {f, g}[x] do not.
		if (h instanceof MNormal && ((MNormal) h).head() instanceof MOperator
				&& !fTightHeads.contains(((MNormal) h).head().toString())) {
			addOutput("(");
			h.accept(this);
			addOutput(")");
		} else {
			h.accept(this);
		}
		addOutput("[");
		visitSequence(e, 1, ", ");
		addOutput("]");
	}

	/**
	 * Writes the parts from start on with the separator between them, without parentheses.
	 */
	void visitSequence(MNormal e, int start, String separator) {
		for (int i = start; i <= e.length(); i++) {
			if (i > start) {
				addOutput(separator);
			}
			e.part(i).accept(this);
		}
	}

	/**
	 * Writes an operand of the operator expression e, in parentheses if its precedence asks
	 * for them.
	 */
	void visitOperand(MNormal e, MExpr operand) {
		if (operand instanceof MNormal
				&& MExprPrecedence.needsParen(((MNormal) operand).head(), e.head())) {
			addOutput("(");
			operand.accept(this);
			addOutput(")");
		} else {
			operand.accept(this);
		}
	}

	/**
	 * Writes e in the operator syntax of its head name.
	 * @return false if the name and length have no operator syntax here.
	 */
	boolean visitOperator(MNormal e, String name) {
		int len = e.length();
		if (name.equals("List")) {
			addOutput("{");
			visitSequence(e, 1, ", ");
			addOutput("}");
			return true;
		}
		if (name.equals("Association")) {
			addOutput("<|");
			visitSequence(e, 1, ", ");
			addOutput("|>");
			return true;
		}
		if (name.equals("Out") && (len == 0 || (len == 1 && e.part(1) instanceof MInteger))) {
			// %, %% for Out[-2], %5 for Out[5]
			String n = (len == 1) ? e.part(1).toString() : "-1";
			if (!n.startsWith("-")) {
				addOutput("%" + n);
				return true;
			}
			for (int i = Integer.parseInt(n); i < 0; i++) {
				addOutput("%");
			}
			return true;
		}
		if (name.equals("Package")) {
			visitSequence(e, 1, "\n");
			return true;
		}
		if (name.equals("Blank") || name.equals("BlankSequence")
				|| name.equals("BlankNullSequence")) {
			// A blank with more than one part has no operator syntax and is written in bracket
			// form.
			if (len > 1) {
				return false;
			}
			addOutput(name.equals("Blank") ? "_" : name.equals("BlankSequence") ? "__" : "___");
			if (len == 1) {
				visitOperand(e, e.part(1));
			}
			return true;
		}
		if (name.equals("Pattern") && len == 2) {
			e.part(1).accept(this);
			MExpr p = e.part(2);
			// x_, x__h: the blank follows the name directly; any other pattern after a colon
			if (!(p instanceof MNormal && ((MNormal) p).head() instanceof MOperator
					&& (p.head().sameQ(MExpr.BLANKexpr) || p.head().sameQ(MExpr.BLANKSEQUENCEexpr)
							|| p.head().sameQ(MExpr.BLANKNULLSEQUENCEexpr)))) {
				addOutput(":");
			}
			visitOperand(e, p);
			return true;
		}
		// Optional[x_] gives x_. and Optional[x_, 0] gives x_:0.
		if (name.equals("Optional") && (len == 1 || len == 2)) {
			visitOperand(e, e.part(1));
			if (len == 1) {
				addOutput(".");
			} else {
				addOutput(":");
				visitOperand(e, e.part(2));
			}
			return true;
		}
		if ((name.equals("Slot") || name.equals("SlotSequence")) && len <= 1) {
			addOutput(name.equals("Slot") ? "#" : "##");
			if (len == 1) {
				e.part(1).accept(this);
			}
			return true;
		}
		// Part[a, 1, 2] gives a[[1, 2]]; the indices are written without parentheses.
		if (name.equals("Part") && len >= 1) {
			visitOperand(e, e.part(1));
			addOutput("[[");
			visitSequence(e, 2, ", ");
			addOutput("]]");
			return true;
		}
		if (name.equals("MessageName") && len >= 2) {
			visitOperand(e, e.part(1));
			for (int i = 2; i <= len; i++) {
				addOutput("::");
				MExpr tag = e.part(i);
				// String tags are written without quotes, so f::usage rather than f::"usage".
				addOutput(tag instanceof MString ? ((MString) tag).toJavaString() : tag.toString());
			}
			return true;
		}
		if ((name.equals("TagSet") || name.equals("TagSetDelayed")) && len == 3) {
			visitOperand(e, e.part(1));
			addOutput(" /: ");
			visitOperand(e, e.part(2));
			addOutput(name.equals("TagSet") ? " = " : " := ");
			visitOperand(e, e.part(3));
			return true;
		}
		if (name.equals("TagUnset") && len == 2) {
			visitOperand(e, e.part(1));
			addOutput(" /: ");
			visitOperand(e, e.part(2));
			addOutput(" =.");
			return true;
		}
		// Infix syntax needs at least two operands. A one-part Plus[a] has no prefix or postfix
		// entry either, so it ends in bracket form. "?" and "!" are told apart by length:
		// Information and Not take one part, PatternTest needs two.
		String op = (String) fInfix.get(name);
		if (op != null && len >= 2) {
			for (int i = 1; i <= len; i++) {
				if (i > 1) {
					addOutput(op);
				}
				// Each operand is checked against e's head, so Times[Plus[a, b], c] gives (a +
				// b)*c.
				visitOperand(e, e.part(i));
			}
			return true;
		}
		op = (String) fPrefix.get(name);
		if (op != null && len == 1) {
			addOutput(op);
			visitOperand(e, e.part(1));
			return true;
		}
		op = (String) fPostfix.get(name);
		if (op != null && len == 1) {
			visitOperand(e, e.part(1));
			addOutput(op);
			return true;
		}
		return false;
	}
}
