package com.fenvetra.mexpr.formatter;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MOperator;

import java.util.HashMap;
import java.util.Map;

/**
 * Some static utilities to aid printing of <code>MExpr</code>.
 * The main method is <code>needsParen</code> which tests for the need for
 * parenthesis.
 */
public class MExprPrecedence {
    /**
     * Returns true whether the brackets in a <code>a*(b+c)</code>-like
     * expression with given inner and outer heads is actually necessary
     * or likewise of the form <code>a*b+c</code> where the head-level 
     * brackets are superfluous.<br>
     * @param innerHead The head of the inner expression, e.g. <code>Plus</code>
     * @param outerHead The head of the outer, e.g. <code>Times</code>
     */
    public static boolean needsParen(MExpr innerHead, MExpr outerHead) {
        // Only two operator heads are compared; any other combination never asks for parentheses.
        if ((innerHead instanceof MOperator) && (outerHead instanceof MOperator)) {
            // Heads are looked up by their toString, which must match a table key exactly.
            int precInner = getPrecedence(innerHead.toString());
            int precOuter = getPrecedence(outerHead.toString());
            // The checks run in this order: MAXVALUE on either side decides first, and a NOVALUE
            // entry, including an unknown name, wins over NOPAREN.
            if (precInner == MAXVALUE) {
                return false;
            } else if (precOuter == MAXVALUE) {
                return true;
            } else if ((precInner == NOVALUE) || (precOuter == NOVALUE)) {
                return true;
            } else if ((precInner == NOPAREN) || (precOuter == NOPAREN)) {
                return false;
            }
            // Lower or equal inner precedence keeps the parentheses: Plus (310) inside Times (400)
            // gives true, as in a*(b+c); Times inside Plus gives false. Equal values, as Plus
            // inside Subtract, also give true.
            return precInner <= precOuter;
        }
        return false;
    }

    /**
     * Map keeping the precedence table, from operator name to precedence value.
     */
    static Map fPrecedenceTable = null;

    /**
     * Hard-coded values.
     * MAXVALUE means no parentheses.
     * Look at documentation of <code>needsParens</code> for further details.
     */
    final static int MAXVALUE = -1;
    /**
     * Hard-coded values.
     * NOVALUE means always parenthesis.
     * Look at documentation of <code>needsParens</code> for further details.
     */
    final static int NOVALUE = -2;
    /**
     * Hard-coded values.
     * NOPAREN means no parenthesis.
     * Look at documentation of <code>needsParens</code> for further details.
     */
    final static int NOPAREN = -3;

    /**
     * Get Mathematica precedence value for an operator head.
     * @param name The operator name of the operator head.
     */
    static int getPrecedence(String name) {
        // The table is built on the first lookup.
        if (fPrecedenceTable == null) {
            initialize();
        }
        Integer entry = (Integer) fPrecedenceTable.get(name);
        if (entry == null) {
            return NOVALUE; // unknown token
        }
        return entry.intValue();
    }

    /**
     * sets up the values once.
     */
    static void initialize() {
        // Higher numbers bind tighter; the special constants are negative so they never collide
        // with a real precedence.
        fPrecedenceTable = new HashMap();

        add("Parenthesis", NOPAREN);
        add("List", NOPAREN);

        add("Blank", 760);
        add("BlankSequence", 760);
        add("BlankNullSequence", 760);

        add("MessageName", 750);
        add("Slot", 740);

        add("Get", 720);
        add("Put", 720);
        add("PutAppend", 720);

        add("PatternTest", 680);
        add("Information", 680);
        add("InformationLong", 680);

        add("Part", 670);

        add("Increment", 660);
        add("PreIncrement", 660);
        add("PreDecrement", 660);
        add("Decrement", 660);

        add("Map", 620);
        add("MapAll", 620);
        add("Apply", 620);
        add("ApplyOne", 620);

        add("Factorial", 610);
        add("Factorial2", 610);

        add("Derivative", 605);
        add("Derivative1", 605);

        add("Join", 600);

        add("Power", 590);

        add("Dot", 490);

        add("Minus", 480);

        add("Divide", 470);
        add("Reciprocal", 470);

        add("Times", 400);

        add("Plus", 310);
        add("Subtract", 310);

        add("Span", 305);

        add("Equal", 290);
        add("Unequal", 290);
        add("Greater", 290);
        add("Less", 290);
        add("GreaterEqual", 290);
        add("LessEqual", 290);

        add("SameQ", 260);
        add("UnsameQ", 260);

        add("Not", 230);

        add("And", 215);
        add("Or", 215);

        add("Repeated", 170);
        add("RepeatedNull", 170);

        add("Alternatives", 160);

        add("Pattern", 150);
        add("Optional", 140);
        add("Condition", 130);

        add("Rule", 120);
        add("RuleDelayed", 120);

        add("ReplaceAll", 110);

        add("AddTo", 100);
        add("SubtractFrom", 100);
        add("TimesBy", 100);
        add("DivideBy", 100);

        add("Function", 90);

        add("Set", 40);
        add("SetDelayed", 40);
        add("UpSet", 40);
        add("UpSetDelayed", 40);
        add("TagSet", 40);
        add("TagSetDelayed", 40);
        add("Put", 30);

        add("CompoundExpression", 10);

        // StringJoin and StringExpression always get parentheses
        add("StringJoin", -2);
        // -2 is NOVALUE, so these act exactly like names missing from the table.
        add("StringExpression", -2);
    }

    /**
     * Inserts a pair of operator head and precedence value
     * into the static map. Used in the initialize function.
     */
    static void add(String name, int precedence) {
        // The raw map holds Integer values; getPrecedence casts them back.
        fPrecedenceTable.put(name, new Integer(precedence));
    }

}
