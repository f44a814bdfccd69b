package com.fenvetra.eclipse.source.quickassists;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;

public class ExpressionElementUtils
{
	/**
	 * Returns the enclosing Module[...], or null if there is none.
	 */
	public static Expression checkInsideModule(Expression start)
	{
		Expression parent = start;
		// The search starts at the parent, so a start that is itself a Module is not returned.
		while( ( parent = parent.getParent() ) != null)
		{
			if( "Module".equals(parent.getHead() ))
			{
				return parent;
			}
		}
		return null;
	}
	
	/**
	 * Returns the enclosing Module[...] or Block[...], or null if there is none.
	 */
	public static Expression checkInsideBlockModule(Expression start)
	{
		Expression parent = start;
		// The nearest enclosing Module or Block is returned, whichever comes first going upward.
		while( ( parent = parent.getParent() ) != null)
		{
			if( "Module".equals(parent.getHead() ))
			{
				return parent;
			}
			if("Block".equals(parent.getHead()))
			{
				return parent;
			}
		}
		return null;
	}
}
