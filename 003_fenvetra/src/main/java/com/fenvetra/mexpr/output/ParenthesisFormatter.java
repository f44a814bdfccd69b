package com.fenvetra.mexpr.output;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MOperator;

/**
 * Formats a single-argument operator expression by wrapping its argument in parentheses.
 */
public class ParenthesisFormatter implements OutputFormatter {

	/**
	 * For Parenthesis[e]
	 * @return true if handled
	 */
	public boolean processOutput(InputFormVisitor visitor, MNormal e) {
		MExpr h = e.head();

        // Only a single-argument operator expression is wrapped; any other shape returns false and
        // is left unhandled.
        if (h instanceof MOperator && e.length() == 1) {
            visitor.addOutput("(");
            e.part(1).accept(visitor);
            visitor.addOutput(")");
			return true;
		}
		return false;
	}
}
