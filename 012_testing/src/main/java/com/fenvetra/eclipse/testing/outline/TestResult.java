/*
 * Outline leaf for a Test's second argument, shown with the test-result icon path.
 */
package com.fenvetra.eclipse.testing.outline;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;

public class TestResult extends TestOutlineElement
{

	public TestResult(Expression expression)
	{
		super(expression);
	}

	@Override
	public String getImageURL()
	{
		return "icons/testResult.png";
	}

}
