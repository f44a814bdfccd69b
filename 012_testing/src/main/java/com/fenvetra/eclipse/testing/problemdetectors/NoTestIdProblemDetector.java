/*
 * Warns about each Test in a test file that has no TestId rule among its arguments after the
 * first. Candidates come from getAllExpressionsWith(TestQ); non-Test matches and tests directly
 * inside a function definition are skipped, and the problem spans the whole Test expression rather
 * than one option.
 */
package com.fenvetra.eclipse.testing.problemdetectors;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.FunctionDefinition;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.DefaultProblem;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.IProblemDetector;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorEvent;
import com.fenvetra.eclipse.testing.TestUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IResource;

public class NoTestIdProblemDetector implements IProblemDetector
{
	/**
	 * Problem Type ID
	 */
	public static final String NO_TESTID_PROBLEM_ID = "com.fenvetra.eclipse.meet.problems.NoTestId";

	@Override
	public List detect(IResource resource, MathematicaSourceModel model, MathematicaProjectModel projModel,
			ProblemDetectorEvent event)
	{
		ArrayList list = new ArrayList();
		
		if (!CommonTestIdUtils.isTestResource(resource))
			return list;
		
		List allTests = model.getAllExpressionsWith(TestUtilities.TestQ);
		Iterator iter = allTests.iterator();
		while (iter.hasNext())
		{
			Expression currTest = (Expression) iter.next();
			
			// Ignore non-Test[] expressions
			if (!TestUtilities.isTestExpression(currTest))
				continue;
			
			boolean ignore = false;
			Expression parent = currTest.getParent();
			// Only the immediate parent is checked for being a function definition.
			if (parent != null)
				ignore = parent.isA(FunctionDefinition.FUNCTION_PREDICATE);
			
			if (ignore)
				continue;
			
			Expression testId = CommonTestIdUtils.getTestIdExpression(currTest);
			
			// The rule scan starts at part 2, so Test[TestID -> "x"], with the rule as its only
			// argument, still counts as missing an id.
			if (testId == null)
			{
				int linenum = model.getLineOfOffset(currTest.getSourceRange()[0]);
				// The line number comes from the start offset of the Test itself.
				list.add(new DefaultProblem(NO_TESTID_PROBLEM_ID, currTest.getSourceRange(), "A Test should have a TestID", "A Test should have a TestID", 5, linenum));
			}
		}
		
		return list;
	}
	

}
