package com.fenvetra.eclipse.MEET.editors.sourcemodel.utils;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;
import com.fenvetra.mexpr.formatter.MExprFormatter;
import com.fenvetra.mexpr.formatter.TypesetStrippingVisitor;
import com.fenvetra.mexpr.visitors.MExprVisitor;

/**
 * Return MExpr in InputForm based on boxes in MExpr. Example: x^2 -> y
 * MExprFactory mfactory = new MExprFactory(); String inputString = "x^2 -> y";
 * MExpr e = mfactory.fromInputFormString(inputString);
 * BoxesToMExpr boxesToMExpr = new BoxesToMExpr(); String result =
 * boxesToMExpr.convertBoxes(e);
 */
public class BoxesToMExpr {

    boolean fLinearSyntax;
    ConvertBoxFramework fConvertBoxFramework;
    boolean fError;
    MExpr styleBoxExpr;

    /**
     * default constructor
     */
    public BoxesToMExpr() {
        this(false);
    }

    /**
     * constructor
     * 
     * @param linearSyntax
     *            if true, output string is Linear Syntax
     */
    public BoxesToMExpr(boolean linearSyntax) {
        fLinearSyntax = linearSyntax;
        fConvertBoxFramework = new ConvertBoxFramework();
        fError = false;
        // Head compared against in stripStyleBoxes.
        styleBoxExpr = new MSymbol("StyleBox");
    }

    /**
     * Convert boxes in MExpr to InputForm string
     * 
     * @param e
     *            the MExpr containing the boxes
     * @return the InputForm string
     */
    public String convertBoxes(MExpr e) {
        StringBuffer buffer = new StringBuffer();
        // StyleBox wrappers are removed before visiting, so their styling never reaches the
        // output.
        e = stripStyleBoxes(e);
        BoxesToMExprVisitor visitor = new BoxesToMExprVisitor(
                fConvertBoxFramework, buffer);
        e.accept(visitor);
        // fError is sticky: once any conversion reports an error, it stays true for every later
        // call on this instance.
        if (visitor.getError())
            fError = true;
        return buffer.toString();
    }

    /**
     * if true, error occurred during conversion
     * 
     * @return boolean
     */
    public boolean getError() {
        return fError;
    }

    /**
     * Recursively replaces StyleBox[x, ...] with x and drops the style arguments. A StyleBox with
     * no arguments is rebuilt like any other expression. Atoms are returned unchanged. Parts are
     * 1-based, so part(1) is the first argument.
     */
    MExpr stripStyleBoxes(MExpr e) {
        if (!(e instanceof MNormal))
            return e;
        MExpr head = e.head();
        int len = e.length();
        if (head.sameQ(styleBoxExpr) && len > 0)
            return stripStyleBoxes(e.part(1));
        head = stripStyleBoxes(head);
        MNormal result = new MNormal(head);
        for (int i = 1; i <= len; i++)
            result.append(stripStyleBoxes(e.part(i)));
        return result;
    }

    // visitor class used to do the conversion
    class BoxesToMExprVisitor implements MExprVisitor {
        StringBuffer fBuffer;
        ConvertBoxFramework fConvertBoxFramework;
        boolean fError;

        // MExprFormatter set to not output typeset expressions literally;
        // it will do further processing on the string.
        MExprFormatter fFormatter;

        // visitor used with MExprFormatter to pull out undesired boxes.
        TypesetStrippingVisitor fFormattingVisitor;

        BoxesToMExprVisitor(ConvertBoxFramework convertBoxFramework,
                StringBuffer buffer) {
            fBuffer = buffer;
            fFormatter = new MExprFormatter(true);
            fFormattingVisitor = new TypesetStrippingVisitor();
            fConvertBoxFramework = convertBoxFramework;
            fError = false;
        }

        boolean getError() {
            return fError;
        }

        public void visit(MTypeset typeset) {
            // In linear-syntax mode the typeset text is passed through untouched.
            if (fLinearSyntax) {
                fBuffer.append(typeset.toString());
            } else {
                try {
                    String reformatted = fFormatter.reformat(
                            fFormattingVisitor, typeset.toString());
                    if (fFormatter.getError())
                        fError = true;
                    fBuffer.append(reformatted);
                } catch (StringIndexOutOfBoundsException e) {
                    fBuffer.append(typeset.toString());
                    fError = true;
                }
            }
        }

        public void visit(MInteger integer) {
            fBuffer.append(integer.toString());
        }

        public void visit(MSymbol symbol) {
            fBuffer.append(symbol.toString());
        }

        public boolean visit(MNormal normal) {
            ConvertBoxFramework.ConvertBox convertObj = fConvertBoxFramework
                    .getConvertBox(normal);
            // Expressions with no registered converter are written in their default string form.
            if (convertObj == null) {
                fBuffer.append(normal.toString());
                return false;
            }
            convertObj.convert(this, fBuffer, normal);
            return false;
        }

        public void visit(MReal real) {
            fBuffer.append(real.toString());
        }

        public void visit(MString string) {
            String text = string.toJavaString();
            // Long character names are converted before the quote trimming below.
            text = NamedCharacters.convertEscapedLongName(text);
            text = filterStringExpr(text);
            fBuffer.append(text);
        }

        /**
         * Trims only when the text starts and ends with a double quote, and the quotes are put
         * back; for example, "\<abc\>" in quotes becomes "abc" in quotes.
         */
        String filterStringExpr(String contents) {
            // strip off \\< and \\> at end of string expressions
            if (contents.startsWith("\"") && contents.endsWith("\"")) {
                int len = contents.length();
                contents = contents.substring(1, len - 1);
                if (contents.startsWith("\\<"))
                    contents = contents.substring(2);
                len = contents.length();
                if (contents.endsWith("\\>"))
                    contents = contents.substring(0, len - 2);
                return "\"" + contents + "\"";
            }
            return contents;
        }
    }
}
