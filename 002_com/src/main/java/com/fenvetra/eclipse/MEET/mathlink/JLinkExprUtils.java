package com.fenvetra.eclipse.MEET.mathlink;

import com.fenvetra.jlink.Expr;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MExprFactory;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;

/**
 * Utility class to convert com.fenvetra.jlink expressions to com.fenvetra.mexpr expressions
 */
public class JLinkExprUtils {

    static MExprFactory factory = new MExprFactory();

    /**
     * Converts recursively; atoms map to symbol, string, integer or real, and anything else
     * becomes an MNormal built from its converted head and parts 1..length.
     */
    public static MExpr ExprtoMExpr(Expr e) {
        if (e.symbolQ()) {
            MSymbol symbol = new MSymbol(e.toString());
            return symbol;
        } else if (e.stringQ()) {
            // Convert to a string
            String text = e.toString();

            // Fix the text
            text = factory.fixStringChars(text);

            // Now represent this as an MString
            MString string = new MString(text);
            return string;

        } else if (e.integerQ()) {
            return new MInteger(e.toString());
        } else if (e.realQ()) {
            return new MReal(e.toString());
        } else {
        	// It's a normal expression
        	MNormal res = new MNormal(ExprtoMExpr(e.head()));
        	// Parts are 1-based as in JLink, so an expression f[a,b] appends converted a then b
        	// after the head f.
        	for (int i=1; i<=e.length(); i++) {
        		res.append(ExprtoMExpr(e.part(i)));
        	}
        	return res;
        }
    }
}
