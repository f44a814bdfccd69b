package com.fenvetra.mathematica.evaluator;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MSymbol;

/**
 * Default mexpr values
 */
/**
 * @invisible
 * @undocumented
 */
public class MExprDefs
{
    /**
     * Shared symbol constants for building and comparing results. They are public and non-final,
     * so reassigning one changes it for every user.
     */
    public static MExpr True = new MSymbol("True");

    /**
     * false definition
     */
    public static MExpr False = new MSymbol("False");

    /**
     * tostring definition
     */
    public static MExpr ToString = new MSymbol("ToString");

    /**
     * string match definition
     */
    public static MExpr StringMatchQ = new MSymbol("StringMatchQ");

    /**
     * ToExpression definition
     */
    public static MExpr ToExpression = new MSymbol("ToExpression");

    /**
     * $Failed Definition
     */
    public static MExpr DollarFailed = new MSymbol("$Failed");

    /**
     * StringQ Definition
     */
    public static MSymbol StringQ = new MSymbol("StringQ");

    /**
     * OptionQ definition
     */
    public static MSymbol OptionQ = new MSymbol("OptionQ");

    /**
     * NumberQ Definition
     */
    public static MSymbol NumberQ = new MSymbol("NumberQ");

    /**
     * NumericQ Definition
     */
    public static MSymbol NumericQ = new MSymbol("NumericQ");

    /**
     * @param e
     * @return boolean
     */
    public static boolean listQ(MExpr e)
    {
        // Needs a non-null head; an atom is a list only if its head is the same as List.
        return e.head().sameQ(MExpr.LISTexpr);
    }

}
