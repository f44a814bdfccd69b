/*
 * Walks a normal expression bottom-up, letting an ExprFunction evaluate the head, then each part,
 * then the node itself, and copies a node only when something below it changed.
 */
package com.fenvetra.mathematica.evaluator;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;

/**
 * Eclipse Evaluator Tools
 */
/**
 * @invisible
 * @undocumented
 */
public class EvaluatorTools
{
	/**
	 * @param eArg
	 * @return MExpr
	 */
	MExpr exprRecurse(MExpr eArg, ExprFunction fun)
	{
		if (!(eArg instanceof MNormal))
		{
			return fun.processExpr(eArg);
		}

		MNormal arg = (MNormal) eArg;

		MNormal ef = null;
		MExpr h = arg.head();
		MExpr evaled = fun.processElem(h);

		if (h != evaled)
		{
			ef = new MNormal(evaled);
		}

		for (int i = 1; i <= arg.length(); i++)
		{
			MExpr ei = arg.part(i);
			evaled = fun.processElem(ei);

			if (ef != null)
			{
				ef.append(evaled);
			} else
			{
				// Parts are compared by identity. For f[a, b, c] where only b changes, copyto
				// builds f[a, b'] and the loop then appends c.
				if (evaled != ei)
				{
					ef = copyto(arg, i, evaled);
				}
			}
		}

		if (ef == null)
		{
			ef = arg;
		}

		return fun.processExpr(ef);
	}

	/**
	 * @param arg
	 * @param lastPos
	 * @param e
	 * @return MNormal
	 */
	MNormal copyto(MNormal arg, int lastPos, MExpr e)
	{
		MNormal ef = new MNormal(arg.head());

		for (int i = 1; i < lastPos; i++)
		{
			ef.append(arg.part(i));
		}

		ef.append(e);

		return ef;
	}
}
