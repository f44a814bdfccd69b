package com.fenvetra.mexpr.formatter;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MNormalSpecial;
import com.fenvetra.mexpr.MOperator;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;
import com.fenvetra.mexpr.visitors.MExprVisitor;

/**
 * <p>Formatting visitor for <code>MExpr</code>.</p>
 * To use, create a FormattingVisitor object and accept or visit
 * an <code>MExpr</code> that that has been parsed from an input string
 * with charStart and charEnd information attached.
 * 
 */
public class FormattingVisitor implements MExprVisitor {

    /**
     * Created only by setInput; until it is called, toString and every append throw
     * NullPointerException.
     */
    private StringBuffer fBuffer;
    /**
     * You will need to set this to the actual input string in advance by calling 
     * setInput.
     */
    String fInputString;

    /**
     * <code>MExpr</code> begin and end markers.
     * Used by the {@link appendStringFilter appendStringFilter} method.
     */
    public static final int STARTEXPR = -1, ENDEXPR = -2, BEFOREENDEXPR = -3;

    /**
     * Output the result of the formatting visit as a string.
     * @return the output as a plain string.
     */
    @Override
    public String toString() {
        return (fBuffer.toString());
    }

    /**
     * Sets the input string to be some expression string. Resets the output buffer.
     * @param input The input expression string, to be parsed into MExpr.
     */
    public void setInput(String input) {
        fInputString = input;
        fBuffer = new StringBuffer();
    }

    /**
     * <p>Appends an atom MExpr to the output string or buffer using the proper spacing.</p>
     * <p>The atom is taken from the fInputString buffer if the 
     * MExpr has its charStart and charEnd positions set.<p>
     * <p>This method should only be used for atomic MExpr that have
     * no internal spacing.</p>
     *
     * @param e The atom (atomic MExpr) to be appended
     */
    void addAtom(MExpr e) {
        // A charStart of -1 means the atom has no source position, so nothing is written for it.
        if (e.getCharStart() == -1) {
            return;
        }
        // charEnd is inclusive, hence the +1; an atom at 3..5 copies characters 3, 4 and 5.
        String contents = fInputString.substring(
            e.getCharStart(), e.getCharEnd() + 1);
        // just append using the input string to get spacing right.
        appendStringAtom(contents);
    }

    /**
     * Visit an <code>MExpr</code> and produced a reformatted output string. This method 
     * is used for an top-level <code>MExpr</code>. For sub-parts, the method
     * <code>visit</code> will also be called, but not the reformat method.
     * @param e Top-level <code>MExpr</code> to be reformatted.
     */
    public void reformat(MExpr e) {
        int start = 0;
        int end = e.getCharStart();
        if (end == -1) {
            // no position information: copy the input unchanged
            appendString(fInputString);
            return;
        }
        // Copy the text before and after the top-level expression so leading and trailing input,
        // such as whitespace, survives unchanged.
        addBetween(start, end);
        e.accept(this);
        start = e.getCharEnd() + 1;
        end = fInputString.length();
        addBetween(start, end);
    }

    /**
     * Returns the portion of the input string (substring) that corresponds to
     * an <code>MExpr</code>. The expression should have its charStart and
     * charEnd fields set; otherwise null is returned.
     * A typical call of this method would look like
     * <pre>
     * FormattingVisitor fv = new FormattingVisitor();
     * ...
     * fv.setInput(exprString);
     * return fv.getExprString(parsedExpression);
     * </pre>
     * The input expression must be a sub-part or part that comes from 
     * the same expression that is being visited, otherwise meaningless results will occur.
     * 
     * @param e Expression which has charStart and charEnd positions set
     * @return Substring of the input string with the subexpression text.
     */
    public String getExprString(MExpr e) {
        // Positions index fInputString, so e must come from the string last passed to setInput.
        if (e.getCharStart() == -1) {
            return null;
        }
        String contents = fInputString.substring(
            e.getCharStart(), e.getCharEnd() + 1);
        return contents;
    }

    /**
     * Output an integer with spacing.
     * @param e Integer atom to be appended into the buffer.
     */
    public void visit(MInteger e) {
        addAtom(e);
    }

    /**
     * Append an atomic expression string.
     * This operation can be redefined to filter the atom string in a special way.
     * @param contents String to be appended.
     */
    public void appendStringAtom(String contents) {
        appendString(contents);
    }

    /**
     * Special string append used for the text between subexpressions.
     * Appends the string unchanged.
     * This operation can be redefined to filter the string in a special way.
     * @param contents String to be appended.
     * @param context Object returned by the padInitialize method.
     * @param index Position of the subexpression in <code>MExpr</code> being appended.
     */
    public void appendStringFilter(String contents, Object context, int index) {
        appendString(contents);
    }

    /**
     * Appends a String to the output string or buffer in the MExpr.
     * Calls <code>appendStringHook</code>.
     * 
     * @param contents The string to be appended.
     */
    public final void appendString(String contents) {
        // Every append path ends here, and the hook runs before the text reaches the buffer; final
        // keeps subclasses from bypassing the hook.
        appendStringHook(contents);
        fBuffer.append(contents);
    }

    /**
     * Add parts from the input string in between the given positions.
     * Does not visit children.
     * @param start The start position in the input string.
     * @param end Ending position in the input string
     */
    void addBetween(int start, int end) {
        // add the leftover input in between subexpressions
        String contents = fInputString.substring(start, end);
        appendString(contents);
    }

    /**
     * Context initialization method for certain MExpr. returns null,
     * but may be overridden to return supportive information for a MNormal expression head.
     * 
     * @param head MExpr which is necessary for initialization.
     * @param e The super MNormal expression.
     */
    public Object padInitialize(MExpr head, MNormal e) {
        // The returned object is passed unchanged to every appendStringFilter and padOutput call
        // for the same expression.
        return null;
    }

    /**
     * Hook called with each string before it is appended to the output.
     * Does nothing, may be overridden.
     * @param contents String about to be appended
     */
    public void appendStringHook(String contents) {
    }

    /**
     * Output hook called after the text before a subexpression has been appended.
     * May be overridden to append special strings.
     * Does nothing.
     * @param context The context that was returned by padInitialize
     * @param index Position of subexpression, or
     * <code>FormattingVisitor.BEFOREENDEXPR</code> / <code>FormattingVisitor.ENDEXPR</code>
     * around the expression end.
     */
    public void padOutput(Object context, int index) {
    }

    /**
     * Used to localize special treatment of subexpressions.
     * Visits a MNormalSpecial, writing its first part, then its head, then an optional second part.
     * @param e The super expression.
     */
    void visitSpecial(MNormal e) {
        MExpr e2 = null;
        MExpr h = e.head();

        MExpr e1 = e.part(1);
        // Part 1 is read unconditionally, so e needs at least one part; only a length of exactly 2
        // adds a second part.
        if (e.length() == 2) {
            e2 = e.part(2);
        }
        // The head sits between the parts in the source, so output is part 1, gap, head, gap, part
        // 2. Gaps go through addBetween, so appendStringFilter and padOutput are not called, and
        // text before part 1 or after the last part is not written here.
        int start, end;
        e1.accept(this);
        start = e1.getCharEnd() + 1;
        end = h.getCharStart();
        addBetween(start, end);
        h.accept(this);
        if (e2 != null) {
            start = h.getCharEnd() + 1;
            end = e2.getCharStart();
            addBetween(start, end);
            e2.accept(this);
        }
    }

    /**
     * Special handler. May run the formatter on special expressions which may have extended data.
     * Does nothing but return false.
     * @param e The extended <code>MNormal</code> to handle.
     * @return Return true if this expression was handled using special handling
     */
    public boolean visitExtended(MNormal e) {
        return false;
    }

    /**
     * Append an <code>MNormal</code> subexpression.
     * Writes characteristic output tokens between expression parts.
     * Redirected to <code>visitSpecial</code> for subexpressions of type <code>MNormalSpecial</code>.
     * @param e The <code>MNormal</code> subexpression to be appended, or redirect.
     */
    public boolean visit(MNormal e) {
        // A true result means the override has already written e, so the default output is
        // skipped.
        if (visitExtended(e)) {
            return false;
        }
        if (e instanceof MNormalSpecial) {
            visitSpecial(e);
            return false;
        }
        MExpr h = e.head();
        int start, end;
        boolean isOperator = (h instanceof MOperator);

        MExpr elast = null;

        // get context for processing e it at this level
        Object context = padInitialize(h, e);

        // For an operator head the operator text lies in the gaps between parts and is copied from
        // there; any other head is part 0 and is visited like a part, as f in f[x].
        int i = isOperator ? 1 : 0;

        // process elements
        MExpr ei;
        for (; i <= e.length(); i++) {
            ei = e.part(i);
            // Parts without a position are skipped; the next gap then starts after the last
            // positioned part.
            if (ei.getCharStart() == -1) {
                continue;
            }
            // The first gap starts at e's own start, so a leading operator such as a prefix sign
            // is copied here. For "a + b" at 0..4 the gaps are "" before a, " + " before b and ""
            // at the end.
            start = ((elast == null) ? e.getCharStart() : elast.getCharEnd() + 1);
            end = ei.getCharStart();
            // add the leftover input in between subexpressions
            String contents = fInputString.substring(start, end);
            appendStringFilter(contents, context, i);
            // padOutput runs after the gap text and before the part, so an override can insert
            // text right in front of each part.
            padOutput(context, i);
            ei.accept(this);
            elast = ei;
        }
        // BEFOREENDEXPR is signalled before the closing text, such as a bracket, and ENDEXPR after
        // it.
        padOutput(context, BEFOREENDEXPR);
        start = ((elast == null) ? e.getCharStart() : elast.getCharEnd() + 1);
        end = e.getCharEnd() + 1;
        // add the leftover input in between subexpressions
        String contents = fInputString.substring(start, end);
        appendStringFilter(contents, context, ENDEXPR);
        padOutput(context, ENDEXPR);

        return false; // don't visit children
    }

    /**
     * Visit a Real and appends it into the output string or buffer.
     * @param e The Real to be appended.
     */
    public void visit(MReal e) {
        addAtom(e);
    }

    /**
     * Visit an <code>MString</code> and appends it into the output string or buffer.
     * @param e The <code>MString</code> to be appended.
     */
    public void visit(MString e) {
        addAtom(e);
    }

    /**
     * Visit an <code>MSymbol</code> and appends it into the output string or buffer.
     * @param e The <code>MSymbol</code> to appended
     */
    public void visit(MSymbol e) {
        addAtom(e);
    }

    /**
     * Visit an <code>MTypeset</code> and appends it into the output string or buffer.
     * @param e The <code>MTypeset</code> to appended
     */
    public void visit(MTypeset e) {
        addAtom(e);
    }

    /**
     * Returns the width of the input text between the last new line character
     * before position and position, counting each tab as tabsize and every other
     * character as 1. Returns 0 for positions at or before the start of the input.
     * @param pos Position to be checked.
     * @param tabsize Value to be added for each tab character. Reasonable values might be 4 or 8.
     */
    public int distanceFromNewLine(int pos, int tabsize) {
        if (pos <= 0) {
            return 0;
        }
        char[] chars = this.fInputString.toCharArray();
        // search for new line
        int retPos = -1;
        // The scan starts at pos itself, so a newline at pos gives 0. With no newline retPos stays
        // -1 and counting starts at index 0.
        for (int i = pos; (i >= 0); i--) {
            if (chars[i] == '\n') {
                retPos = i;
                break;
            }
        }
        int len = 0;
        // Example: input "ab\n\tc", pos 4, tabsize 4: the newline is at 2 and only the tab at 3 is
        // counted, giving 4.
        for (int i = retPos + 1; i < pos; i++) {
            if (chars[i] == '\t') {
                len += tabsize;
            } else {
                len++;
            }
        }
        return len;
    } // distanceFromNewLine
}
