/*
 * Flags Test expressions in test files whose TestId value is empty or only whitespace. Unlike the
 * other test-id detectors it scans only the model's root expressions, so tests nested inside other
 * expressions are not examined, and it does not skip tests inside function definitions.
 */
package com.fenvetra.eclipse.testing.problemdetectors;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.DefaultProblem;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.IProblemDetector;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorEvent;
import com.fenvetra.eclipse.testing.TestUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IResource;

public class EmptyTestIdsProblemDetector implements IProblemDetector
{
	/**
	 * Problem Type ID
	 */
	public static final String EMPTY_TESTID_PROBLEM_ID = "com.fenvetra.eclipse.MEET.warnings.tests.EmptyTestId";

	@Override
	public List detect(IResource resource, MathematicaSourceModel model, MathematicaProjectModel projmodel,
			ProblemDetectorEvent event)
	{
		List retValue = new ArrayList();
		if (!CommonTestIdUtils.isTestResource(resource))
			return retValue;
		
		List allTests = model.getAllRootExpressions();
		Iterator iter = allTests.iterator();
		while (iter.hasNext())
		{
			Expression currTest = (Expression) iter.next();

			// A third part is required, matching the scan in getTestIdExpression that starts at
			// part 2; e.g. Test[x, 1, TestID -> ""] has length 3 and is checked.
			if (currTest.length() <= 2)
				continue;
			
			// Ignore non-Test[] expressions
			if (!TestUtilities.isTestExpression(currTest))
				continue;

			Expression testId = CommonTestIdUtils.getTestIdExpression(currTest);

			// Need to ensure that the TestId is a Rule expression
			if (testId != null && testId.getHead().equals("Rule"))
			{
				Expression testIdRhs = testId.part(2);
				String testIdString = testIdRhs.toJavaString();
				// No stringQ check is made here; a null result is skipped, and a value such as "
				// " trims to length 0 and is reported.
				if (testIdString != null && testIdString.trim().length() < 1)
				{
					// The line is taken from the TestId rule's start offset, and the problem spans
					// only that rule.
					int linenum = model.getLineOfOffset(testId.getSourceRange()[0]);
					retValue.add(new DefaultProblem(EMPTY_TESTID_PROBLEM_ID, testId.getSourceRange(), "Empty TestID",
							"The TestID is an empty string", 5, linenum));
				}
			}
		}
		return retValue;
	}
	
}
