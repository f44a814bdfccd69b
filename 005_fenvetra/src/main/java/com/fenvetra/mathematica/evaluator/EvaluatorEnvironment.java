/*
 * Evaluates expression trees by rewriting from the leaves up. evaluateExpr hands the tree to
 * EvaluatorTools.exprRecurse, which calls back processElem for the head and every part, then
 * processExpr on each rebuilt node. processExpr looks up the node's head symbol in a table of
 * named evaluators and lets the matching one compute the node's value. toExpr wraps a string in a
 * ToExpression call, so the registered ToExpression evaluator does the conversion.
 */
package com.fenvetra.mathematica.evaluator;

import com.fenvetra.mathematica.evaluator.logical.Not;
import com.fenvetra.mathematica.evaluator.string.StringMatchQ;
import com.fenvetra.mathematica.evaluator.string.StringQ;
import com.fenvetra.mathematica.evaluator.string.ToExpression;
import com.fenvetra.mathematica.evaluator.string.ToString;
import com.fenvetra.mathematica.evaluator.structural.Dimensions;
import com.fenvetra.mathematica.evaluator.structural.Equal;
import com.fenvetra.mathematica.evaluator.structural.Head;
import com.fenvetra.mathematica.evaluator.structural.NumberQ;
import com.fenvetra.mathematica.evaluator.structural.NumericQ;
import com.fenvetra.mathematica.evaluator.structural.OptionQ;
import com.fenvetra.mathematica.evaluator.structural.SameQ;
import com.fenvetra.mathematica.evaluator.structural.Unequal;
import com.fenvetra.mathematica.evaluator.structural.UnsameQ;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;

import java.util.HashMap;
import java.util.Map;

/**
 * Evaluates functions for Eclipse; knows how to apply
 */
/**
 * @invisible
 * @undocumented
 */
public class EvaluatorEnvironment implements ExprFunction
{
    /**
     * known MNormal rules
     */
    public static Map/* String, MNormalEvaluator */fNormalEvalRules;

    /**
     * evaluator tools
     */
    EvaluatorTools fTools = new EvaluatorTools();

    public EvaluatorEnvironment()
    {
        // The table is static, so each new instance replaces the map seen through every instance;
        // all instances hold the same entries.
        fNormalEvalRules = new HashMap();
        fNormalEvalRules.put("ToString", new ToString());
        fNormalEvalRules.put("ToExpression", new ToExpression());
        fNormalEvalRules.put("StringMatchQ", new StringMatchQ());
        
        fNormalEvalRules.put("Not", new Not());
        
        fNormalEvalRules.put("Equal", new Equal());
        fNormalEvalRules.put("SameQ", new SameQ());
        fNormalEvalRules.put("Dimensions", new Dimensions());
        fNormalEvalRules.put("StringQ", new StringQ());
        fNormalEvalRules.put("OptionQ", new OptionQ());
        
        fNormalEvalRules.put("NumericQ", new NumericQ());
        fNormalEvalRules.put("NumberQ", new NumberQ());
        fNormalEvalRules.put("Head", new Head());
        fNormalEvalRules.put("Unequal", new Unequal());
        fNormalEvalRules.put("UnsameQ", new UnsameQ());
    }

    /**
     * evaluates an expression, applying the known rules recursively
     */
    public MExpr evaluateExpr(MExpr arg)
    {
        return fTools.exprRecurse(arg, this);
    }

    /**
     * @see com.fenvetra.mathematica.evaluator.ExprFunction#processElem(com.fenvetra.mexpr.MExpr)
     */
    public MExpr processElem(MExpr arg)
    {
        // Recursing here makes nested calls evaluate first: in Not[SameQ[a, b]] the SameQ
        // evaluator runs on the inner node before the Not evaluator sees its result.
        return fTools.exprRecurse(arg, this);
    }

    /**
     * Apply any evaluation rules for MNormal
     * 
     * @see com.fenvetra.mathematica.evaluator.ExprFunction#processExpr(com.fenvetra.mexpr.MExpr)
     */
    public MExpr processExpr(MExpr arg)
    {
        if (!(arg instanceof MNormal))
        {
            return arg;
        }

        MNormal e = (MNormal) arg;
        MExpr h = e.head();

        // Heads that are not symbols, such as the compound head in f[x][y], skip the lookup. A
        // symbol with no registered evaluator, such as Plus, is also returned unchanged.
        if (h instanceof MSymbol)
        {
            // The key is the head's toString text, compared against the names registered in the
            // constructor.
            MNormalEvaluator eval = (MNormalEvaluator) fNormalEvalRules.get(h.toString());
            if (eval != null)
            {
                return eval.evaluate(e, this);
            }
        }

        return arg;
    }

    /**
     * evaluates an expression string
     * 
     * @param input
     * @return MExpr
     */
    public MExpr toExpr(String input)
    {
        MString eStr = new MString(input);
        // ToExpression["input"] is then evaluated like any other tree: the string atom passes
        // through unchanged, and the rule runs on the wrapping node.
        MNormal norm = new MNormal(MExprDefs.ToExpression, eStr);

        return evaluateExpr(norm);
    }
}
