/*
 * Outline leaf for a Test's first argument, shown with the test-condition icon path.
 */
package com.fenvetra.eclipse.testing.outline;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;

public class TestCondition extends TestOutlineElement
{
	
	public TestCondition(Expression expression)
	{
		super(expression);
	}

	@Override
	public String getImageURL()
	{
		return "icons/testCondition.png" ;
	}

}
