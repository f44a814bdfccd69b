package com.fenvetra.mathematica.evaluator;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;

/**
 * Evaluate a predefined MNormal
 */
/**
 * @invisible
 * @undocumented
 */
public interface MNormalEvaluator
{
    /**
     * @param e
     * @return MExpr
     */
    MExpr evaluate(MNormal e, EvaluatorEnvironment fun);
}
