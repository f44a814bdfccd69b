/*
 * Rewrites Mathematica source text by pattern. Each visited expression inside the locator's range
 * is matched, and the first match's captures are read back as source text. FindBindingVisitor puts
 * those texts in place of the pattern-variable symbols in the matching template model, and the
 * rewritten template text is recorded as an edit against the original model. Captures keep their
 * relative indentation and nearby line comments, and when nesting is on a fresh visitor rewrites
 * them first. FindBindingVisitor also reports the shape of a top-level binding, which replace uses
 * to choose Sequence[...] or parenthesis wrapping. Edits are only collected here; a Rewriter
 * applies them.
 */
package com.fenvetra.mathematica.sourcemodel.replace;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.utilities.StringSourceBufferImpl;
import com.fenvetra.mathematica.sourcemodel.matcher.MatchResult;
import com.fenvetra.mathematica.sourcemodel.matcher.Matcher;
import com.fenvetra.mexpr.IMExprToken;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MNormalSpecial;
import com.fenvetra.mexpr.MOperator;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;
import com.fenvetra.mexpr.formatter.MExprPrecedence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

public class ReplaceAllTextVisitor extends ReplaceParentVisitor {
    Matcher fMatcher;
    FindBindingVisitor fBindingVisitor;
    MathematicaSourceModel fModel;
    /**
     * Indexed by MatchResult.getPatternIndex, so it must hold one template model per pattern of
     * fMatcher.
     */
    MathematicaSourceModel[] fTemplateModels;
    Rewriter fRewriter;
    /**
     * Optional range filter; when null every visited expression is a candidate.
     */
    MExprLocator fLocator;
    /**
     * When true, capture texts are searched for matches and rewritten before substitution; see
     * relpaceRecursive.
     */
    boolean fNested;

    boolean handleIndentation = true;
    boolean handleComments = true;

    public ReplaceAllTextVisitor(Matcher matcher, MathematicaSourceModel model,
            MathematicaSourceModel[] templateModels, MExprLocator locator, boolean nested) {
        fMatcher = matcher;
        fBindingVisitor = new FindBindingVisitor();
        fModel = model;
        fTemplateModels = templateModels;
        fRewriter = new Rewriter();
        fLocator = locator;
        fNested = nested;
    }

    /**
     * Returns true only when e is in range and no pattern matches. Both a match and an
     * out-of-range expression give false, which visitNormal passes on.
     */
    boolean replace(MExpr e) {
        if (fLocator != null && !fLocator.contains(fModel.findFullFormRange(e)))
            return false;
        MatchResult[] m = fMatcher.matchSingle(e);
        if (m == null)
            return true;
        // Only the first match result is used; any further results are ignored.
        MatchResult m1 = m[0];
        int index = m1.getPatternIndex();
        MathematicaSourceModel templateModel = fTemplateModels[index];

        HashMap newBindings = processBindings(m1);

        // setArguments clears the previous match's edits, so the shared FindBindingVisitor must be
        // reset before each template walk.
        fBindingVisitor.setArguments(newBindings, templateModel);
        templateModel.visitRootExpression(fBindingVisitor);
        // Each substituted capture is indented to the column where its edit starts in the
        // template. Edits recorded through addParentEdit live in the parent map and are not
        // reindented here.
        if (handleIndentation) {
            for (Iterator iter = fBindingVisitor.fEdits.iterator(); iter.hasNext();) {
                ReplaceEdit edit = (ReplaceEdit) iter.next();
                String edit_text = edit.fText;
                edit.fText = indent(templateModel, edit.fOffset, edit_text);
            }
        }
        MExpr templateHead = digForHead(templateModel.getRoot());
        // The template model itself stays unchanged; the edits are applied to a copy of its
        // contents held in rep.
        StringBufferReplace rep = new StringBufferReplace(templateModel.getContents());
        fRewriter.applyEdits(fBindingVisitor, templateModel, rep);
        boolean isSequence = fBindingVisitor.fBindingIsSequence;
        ParentHolder holder = getParentNoParen();
        // A top-level sequence binding has no enclosing call to absorb its commas. So when e also
        // sits at top level or directly in a Package, the text is wrapped as Sequence[...].
        // Otherwise the binding head is checked against e's nearest non-paren parent to decide on
        // parentheses.
        String txt = rep.toString();
        // add parethesis only if holder's parent has the same precedence or higher than the bindings Head
        if (isSequence && (holder == null || isPackage(holder.fParent))) {
            // at toplevel (parent == null) or in a package(parent.head() == Package)
            txt = "Sequence[ " + txt + "]";
        } else if (fBindingVisitor.fBindingHead != null) {
            if (holder != null && !isPackage(holder.fParent)
                    && MExprPrecedence.needsParen(fBindingVisitor.fBindingHead, holder.fParent.head())) {
                txt = "(" + txt + ")";
            }
        }

        if (handleIndentation) {
            // The whole result, which may now span several lines, is shifted to the column where e
            // starts in the source model.
            txt = indent(fModel, fModel.startPositionFromTokenIndex(e), txt);
        }

        MExpr changeExpr = e;
        ParentHolder parent = getParent();
        // A root expression without a parent records no edit.
        if (parent != null) {
            // skip parens.
            if (MExpr.PARENexpr.sameQ(parent.fParent.head())) {
                // When e sits directly inside parentheses, the edit covers the whole argument of
                // the nearest non-paren parent, so the old parentheses are replaced along with e.
                // Whether new ones are needed was decided above.
                changeExpr = (holder == null) ? e : holder.fParent.part(holder.fArgument);
            }
            addChangeEdit(fModel, changeExpr, templateHead, txt, this, isSequence, holder);
        }
        return false;
    }

    /**
     * Maps every pattern variable of the match to its capture's source text, prepared for
     * insertion. The text is made relative to its own start column, extended with adjacent line
     * comments and, when nested, rewritten recursively.
     */
    private HashMap processBindings(MatchResult m1) {
        // extract captures
        HashMap bindings = new HashMap();
        for (Iterator iter = m1.getKeys().iterator(); iter.hasNext();) {
            String pat_var_name = (String) iter.next();
            MExpr capture = m1.getCapture(pat_var_name);
            String capture_text = getText(fModel, capture);

            if (handleIndentation) {
                capture_text = unindent(fModel, fModel.startPositionFromTokenIndex(capture), capture_text);
            }

            if (handleComments) {
                // Comments before the capture lie inside the matched expression only when the
                // capture starts after the match starts, and likewise at the end. Only then are
                // they carried along with the capture text.
                boolean preserve_precomments = capture.getCharStart() > m1.getExpr().getCharStart();
                boolean preserve_postcomments = capture.getCharEnd() < m1.getExpr().getCharEnd();
                capture_text = preserveComments(capture, capture_text, preserve_precomments, preserve_postcomments);
            }

            if (fNested) {
                capture_text = relpaceRecursive(capture_text);
            }

            bindings.put(pat_var_name, capture_text);
        }
        return bindings;
    }

    /**
     * Parses the capture text into its own model and runs a fresh visitor over it with no locator
     * and nesting on. This rewrites matches inside captures at any depth, and returns the capture
     * text with those edits applied.
     */
    private String relpaceRecursive(String text) {
        MathematicaSourceModel model = new MathematicaSourceModel(
                new StringSourceBufferImpl(text));

        StringBufferReplace handler = new StringBufferReplace(text);

        ReplaceAllTextVisitor visitor = new ReplaceAllTextVisitor(fMatcher, model, fTemplateModels,
                null, true);
        model.visitRootExpression(visitor);

        Rewriter rewriter = new Rewriter();
        rewriter.applyEdits(visitor, model, handler);

        return handler.toString();
    }

    private String indent(MathematicaSourceModel model, int startPos, String txt) {
        return indentImpl(model, startPos, txt, true);
    }

    private String unindent(MathematicaSourceModel model, int startPos, String txt) {
        return indentImpl(model, startPos, txt, false);
    }

    private static final int TAB_WIDTH = 4;

    /**
     * Text without a newline is returned unchanged. Otherwise the characters between startPos and
     * the previous newline give the column: tabs are kept and count TAB_WIDTH, and any other
     * character becomes a space. With ind set the indent is added to every line after the first;
     * without it, removeLeadingWS removes it. The first line is never touched. For example, a line
     * prefix of a tab and "x = " yields indentStr of a tab plus four spaces and ws_length 8.
     */
    private String indentImpl(MathematicaSourceModel model, int startPos, String txt, boolean ind) {
        String newline = "\n";
        if (txt.indexOf(newline) != -1) {
            String indentStr = new String("");
            int ws_length = 0;
            for (int pos = startPos - 1; pos > 0; --pos) {
                String text = model.getText(pos, 1);
                if (text.equals(newline)) {
                    break;
                } else {
                    if (text.equals("\t")) {
                        indentStr = text + indentStr;
                        ws_length += TAB_WIDTH;
                    } else {
                        indentStr = " " + indentStr;
                        ws_length += 1;
                    }
                }
            }
            String processed_txt = "";
            // StringTokenizer treats consecutive newlines as one delimiter, so blank lines do not
            // appear in the result.
            StringTokenizer st = new StringTokenizer(txt, newline);
            if (st.hasMoreTokens()) {
                processed_txt += st.nextToken();
            }
            for (; st.hasMoreTokens();) {
                String tok = st.nextToken();
                if (ind)
                    processed_txt += newline + indentStr + tok;
                else
                    processed_txt += newline + removeLeadingWS(tok, indentStr, ws_length);
            }
            return processed_txt;
        } else {
            return txt;
        }
    }

    /**
     * Strips the exact indent string when the line starts with it. Otherwise it strips leading
     * whitespace up to ws_length columns, with tabs counting TAB_WIDTH. If a tab crosses the
     * boundary, spaces are put back for the overshoot. For example, with ws_length 6 a line of two
     * tabs then x reaches 8 columns, so two spaces are restored. A line with less leading
     * whitespace just loses what it has.
     */
    private String removeLeadingWS(String tok, String indentStr, int ws_length) {
        if (tok.startsWith(indentStr))
            return tok.substring(indentStr.length());

        int strlen = tok.length();
        int found_ws = 0;
        int index = 0;
        for (; found_ws < ws_length && index < strlen; ++index) {
            char currChar = tok.charAt(index);
            if (!Character.isWhitespace(currChar))
                break;
            if (currChar == '\t')
                found_ws += TAB_WIDTH;
            else
                found_ws += 1;
        }

        String correction = "";
        if (found_ws > ws_length) {
            for (; found_ws-- > ws_length;)
                correction += " ";
        }

        return correction + tok.substring(index);
    }

    private static final int TK_LINECOMMENT = 140;

    /**
     * The start and end values of expr serve as token indexes into fModel. Consecutive
     * TK_LINECOMMENT tokens right before expr are prepended, each followed by a newline. Those
     * right after it are appended, starting a new line only when a comment begins on a later line
     * than the previous text ended. Each comment is unindented from its own column.
     */
    private String preserveComments(MExpr expr, String text, boolean preserve_precomments,
            boolean preserve_postcomments) {
        if (preserve_postcomments || preserve_precomments) {
            String newline = "\n";
            String ret = text;

            if (preserve_precomments) {
                int edit_index_start = expr.getCharStart();
                if (edit_index_start > 0) {
                    int cur_tk_index = edit_index_start - 1;
                    for (IMExprToken cur_token = fModel.getToken(cur_tk_index); cur_token
                            .getType() == TK_LINECOMMENT; cur_token = fModel.getToken(cur_tk_index)) {
                        String comment = unindent(fModel, cur_token.getCharStart(), cur_token
                                .getText());
                        ret = comment + newline + ret;
                        // Token 0 is never examined; reaching it ends the backward walk.
                        if (--cur_tk_index == 0)
                            break;
                    }
                }
            }

            if (preserve_postcomments) {
                int edit_index_end = expr.getCharEnd();
                if (edit_index_end > 0) {
                    int last_line_nr = fModel.getLineOfOffset(fModel.endPositionFromTokenIndex(expr));
                    int cur_token_line = last_line_nr;
                    int cur_tk_index = edit_index_end + 1;
                    // Stops at the first non-comment token or when the model returns no token for
                    // the index.
                    for (IMExprToken cur_token = fModel.getToken(cur_tk_index); cur_token != null
                            && cur_token.getType() == TK_LINECOMMENT; cur_token = fModel
                            .getToken(++cur_tk_index)) {
                        cur_token_line = fModel.getLineOfOffset(cur_token.getCharStart());
                        String opt_newline = "";
                        if (cur_token_line != last_line_nr) {
                            opt_newline = newline;
                            last_line_nr = fModel.getLineOfOffset(cur_token.getCharEnd());
                        }
                        String comment = unindent(fModel, cur_token.getCharStart(), cur_token
                                .getText());
                        ret = ret + opt_newline + comment;
                    }
                }
            }

            return ret;
        } else {
            return text;
        }
    }

    /**
     * For example, Package[Paren[Plus[a, b]]] gives Plus, while a Paren with more than one
     * argument yields its Paren head.
     */
    MExpr digForHead(MExpr e) {
        MExpr h = e.head();
        // skip the pseudo-heads Paren and Package
        if (e.length() == 1
                && (h.sameQ(MExpr.PARENexpr) || h.sameQ(MExpr.PACKAGEexpr))) {
            return digForHead(e.part(1));
        }
        return h;
    }

    boolean isPackage(MExpr e) {
        return e.head().sameQ(MExpr.PACKAGEexpr);
    }

    public void visit(MSymbol arg) {
        replace(arg);
    }

    public void visit(MInteger arg) {
        replace(arg);
    }

    @Override
    public boolean visitNormal(MNormal arg) {
        return replace(arg);
    }

    public void visit(MReal arg) {
        replace(arg);
    }

    public void visit(MString arg) {
        replace(arg);
    }

    public void visit(MTypeset arg) {
        replace(arg);
    }

    /**
     * Walks a template model and records an edit for every symbol whose name is a captured pattern
     * variable. For a binding at the template's top level or directly in a Package, it also
     * reports the shape through fBindingIsSequence and fBindingHead, which the outer replace uses
     * to decide wrapping.
     */
    class FindBindingVisitor extends ReplaceParentVisitor {
        MathematicaSourceModel fTemplateModel; // the template model
        boolean fBindingIsSequence;
        MExpr fBindingHead; // the head expr of the binding (if it is not a sequence)
        private HashMap fBindings;

        void setArguments(HashMap bindings, MathematicaSourceModel templateModel) {
            clearEdits();
            fTemplateModel = templateModel;
            fBindingIsSequence = false;
            fBindingHead = null;
            fBindings = bindings;
        }

        /**
         * The capture text is parsed back into an expression only to learn its head and whether it
         * is a multi-element sequence; the text itself is what gets inserted. A non-sequence
         * capture is parenthesized when MExprPrecedence.needsParen says so for its head inside the
         * parent head.
         */
        public void visit(MSymbol sym) {
            String name = sym.symbolName();
            String capture_text = (String) fBindings.get(name);
            if (capture_text != null) {
                MExpr capture = getExprFromString(capture_text);
                // A one-element sequence counts as a single expression.
                boolean isSequence = capture.head().sameQ(fMatcher.fSequenceExpr) && capture.length() != 1;

                ParentHolder holder = getParentNoParen();
                // parentHead comes from the nearest non-paren parent, whose whole argument is
                // replaced.
                MExpr parentHead = holder == null ? null : holder.fParent.head();
                MExpr captureHead = capture.head();
                if (holder == null || isPackage(holder.fParent)) {
                    fBindingIsSequence = isSequence;
                    fBindingHead = captureHead;
                }
                // add parethesis only if holder's parent has the same precedence or higher than
                // the bindings Head
                if (!isSequence) {
                    // allow nonbracket arguments to be replaced by
                    // either bracket or nonbracket
                    if (holder != null && !isPackage(holder.fParent)
                            && MExprPrecedence.needsParen(capture.head(), parentHead)) {
                        capture_text = "(" + capture_text + ")";
                    }
                }
                // Replacing the parent's whole argument rather than just the symbol means any
                // parentheses around the variable in the template are replaced too.
                MExpr changeExpr = (holder == null) ? sym : holder.fParent
                        .part(holder.fArgument);
                addChangeEdit(fTemplateModel, changeExpr, captureHead, capture_text, this,
                        isSequence, holder);
            }
        }

        /**
         * The text is read as a sequence only when a comma occurs before the first [ and { and the
         * top-level split yields several parts; each part is then parsed on its own. For example,
         * "a, f[b, c]" gives two elements. "f[a, b]" is parsed whole because [ comes first, and
         * "(a, b)" is parsed whole because its comma is nested.
         */
        private MExpr getExprFromString(String text) {
            MExpr mexpr = null;
            if (text.equals("")) {
                // special case: MNormal does not allow creation without arguments
                mexpr = new MNormal(new MSymbol("Matcher`Sequence"));
            } else {
                int c = text.indexOf(",");
                int b = text.indexOf("[");
                int cb = text.indexOf("{");
                ArrayList parts = splitTopLevel(text);
                if (c >= 0 && (b < 0 || c < b) && (cb < 0 || c < cb) && parts.size() > 1) {
                    MNormal mnorm = new MNormal(new MSymbol("Matcher`Sequence"));
                    for (Iterator it = parts.iterator(); it.hasNext();) {
                        String tok = (String) it.next();
                        mnorm.append(getExprFromString(tok));
                    }
                    mexpr = mnorm;
                } else {
                    mexpr = (new MathematicaSourceModel(new StringSourceBufferImpl(text))).getRoot()
                            .part(1);
                }
            }
            return mexpr;
        }

        /**
         * Splits at commas outside all brackets and string literals. Round, square and curly
         * brackets are counted alike, and inside a string a backslash skips the next character.
         * Empty pieces are dropped, so "a,,b" gives a and b.
         */
        private ArrayList splitTopLevel(String text) {
            ArrayList parts = new ArrayList();
            int depth = 0;
            boolean inString = false;
            int start = 0;
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                if (inString) {
                    if (ch == '\\')
                        i++;
                    else if (ch == '"')
                        inString = false;
                } else if (ch == '"') {
                    inString = true;
                } else if (ch == '[' || ch == '{' || ch == '(') {
                    depth++;
                } else if (ch == ']' || ch == '}' || ch == ')') {
                    depth--;
                } else if (ch == ',' && depth == 0) {
                    if (i > start)
                        parts.add(text.substring(start, i));
                    start = i + 1;
                }
            }
            if (text.length() > start)
                parts.add(text.substring(start));
            return parts;
        }

        /**
         * Only symbols are substituted, so the other atom visits do nothing.
         */
        public void visit(MInteger arg) {
        }

        @Override
        public boolean visitNormal(MNormal arg) {
            return true;
        }

        public void visit(MReal arg) {
        }

        public void visit(MString arg) {
        }

        public void visit(MTypeset arg) {
        }
    }

    /**
     * A sequence in head position or inside an MNormalSpecial parent is wrapped as Sequence[...]
     * so it stays one expression there. Non-empty text becomes a plain span edit unless it is a
     * sequence inside an operator other than List, and that edit is skipped when it equals the
     * current source text. Empty text and sequences inside operators go to addParentEdit, which
     * records them per parent argument.
     */
    void addChangeEdit(MathematicaSourceModel eOldModel, MExpr eOld, MExpr captureHead,
            String captureText, ReplaceParentVisitor visitor, boolean isSequence,
            ParentHolder holder) {
        if (isSequence
                && ((holder != null && holder.fArgument == 0) || ((holder != null && ((MExpr) holder.fParent) instanceof MNormalSpecial)))) {
            captureText = "Sequence[ " + captureText + "]";
        }
        MExpr parentHead = ((holder == null) ? null : holder.fParent.head());
        boolean isOperator = (holder != null && parentHead instanceof MOperator && !parentHead
                .sameQ(MExpr.LISTexpr));
        if (captureText.length() != 0 && (!isSequence || !isOperator)) {
            // identical?
            int start = eOldModel.startPositionFromTokenIndex(eOld);
            int end = eOldModel.endPositionFromTokenIndex(eOld);
            // Negative positions mean eOld has no source span, so the edit is added without
            // comparison.
            if (start < 0 || end < 0 || !captureText.equals(eOldModel.getText(start, end-start+1))) {
            	// not identical, add edit
            	visitor.addToEdits(new ReplaceEdit(eOldModel, eOld, captureText));
            }
        } else {
            visitor.addParentEdit(eOldModel, eOld, captureText, isSequence, holder);
        }
    }

    /**
     * A matcher sequence is rendered as its elements' source texts joined by ", ", skipping
     * elements with no source span. An empty sequence gives an empty string, and a one-element
     * sequence is treated as its element. Any other expression without a source span falls back to
     * toString.
     */
    String getText(MathematicaSourceModel eModel, MExpr e) {
        if (e.head().sameQ(fMatcher.fSequenceExpr)) {
            int len = e.length();
            if (len == 0) {
                return "";
            } else if (len != 1) {
                StringBuffer text = new StringBuffer();
                boolean started = false;
                for (int i = 1; i <= e.length(); i++) {
                    MExpr ei = e.part(i);
                    int start = eModel.startPositionFromTokenIndex(ei);
                    int end = eModel.endPositionFromTokenIndex(ei);
                    if (start >= 0 && end >= 0) {
                        if (started) {
                            text.append(", ");
                        }
                        started = true;
                        text.append(eModel.getText(start, end - start + 1));
                    }
                }
                return text.toString();
            } else {
                e = e.part(1);
            }
        }
        int start = eModel.startPositionFromTokenIndex(e);
        int end = eModel.endPositionFromTokenIndex(e);
        if (start >= 0 && end >= 0) {
            return eModel.getText(start, end - start + 1);
        } else {
            return e.toString();
        }
    }
}
