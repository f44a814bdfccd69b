/*
 * Base for outline leaves that each wrap one source Expression; subclasses only choose an icon
 * path, while equality, hashing, label and source range all come from the wrapped expression's
 * text and range.
 */
package com.fenvetra.eclipse.testing.outline;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;

abstract public class TestOutlineElement
{
	protected final Expression fExpression;
	
	public TestOutlineElement(Expression expression)
	{
		this.fExpression = expression;
	}
	
	@Override
	public int hashCode()
	{
		// The hash is built from the same text that equals compares, so equal elements hash alike.
		if (fExpression != null)
			return fExpression.getText(true).hashCode();
		
		return super.hashCode();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Only the text is compared, so a TestCondition and a TestResult wrapping identical text
		// are equal.
		if (obj instanceof TestOutlineElement)
		{
			TestOutlineElement other = (TestOutlineElement)obj;
			if (fExpression != null && other.fExpression != null)
				return fExpression.getText(true).equals(other.fExpression.getText(true));
		}
		
		return false;
	}
	
	protected Expression getExpression()
	{
		return fExpression;
	}
	
	@Override
	public String toString()
	{
		return fExpression.getText(true);
	}
	
	public int[] getSourceRange()
	{
		return fExpression.getSourceRange();
	}

	abstract public String getImageURL();

}
