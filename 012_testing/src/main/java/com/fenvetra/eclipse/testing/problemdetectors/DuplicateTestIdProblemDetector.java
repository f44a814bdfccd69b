/*
 * Reports each Test whose string TestId value repeats one seen earlier in the same test file.
 * Tests are visited in the order getAllExpressionsWith returns them; the first occurrence of each
 * id is accepted and each later one is flagged at the range of its TestId rule. Tests directly
 * inside a function definition are skipped, as are ids whose value is not a string.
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IResource;

/**
 * Ensures there are no duplicate TestID options in Test expressions
 *
 */
public class DuplicateTestIdProblemDetector implements IProblemDetector
{
	/**
	 * Problem Type ID
	 */
	public static final String DUPLICATE_TESTID_PROBLEM_ID = "com.fenvetra.eclipse.testing.problems.DuplicateTestIsProblemDetector";

	@Override
	public List detect(IResource resource, MathematicaSourceModel model, MathematicaProjectModel projModel,
			ProblemDetectorEvent event)
	{
		ArrayList list = new ArrayList();
		
		// Files whose extension is not mt, mt0 or wlt get an empty list, not null.
		if (!CommonTestIdUtils.isTestResource(resource))
			return list;
		
		List allTests = model.getAllExpressionsWith(TestUtilities.TestQ);
		Set testIdsSoFar = new HashSet();
		Iterator iter = allTests.iterator();
		while (iter.hasNext())
		{
			Expression currTest = (Expression) iter.next();
			
			// Ignore non-Test[] expressions
			if (!TestUtilities.isTestExpression(currTest))
				continue;
			
			boolean ignore = false;
			// Only the immediate parent is checked, so a Test nested deeper inside a definition is
			// still counted.
			Expression parent = currTest.getParent();
			if (parent != null)
				ignore = parent.isA(FunctionDefinition.FUNCTION_PREDICATE);
			
			if (ignore)
				continue;
			
			Expression testId = CommonTestIdUtils.getTestIdExpression(currTest);
			
			// The length check guards part(2), so a rule with no right side is skipped.
			if (testId != null && testId.length() > 1)
			{
				Expression testIdRhs = testId.part(2);
				if (testIdRhs.stringQ())
				{
					String testIdString = testIdRhs.toJavaString();
					// With ids "a", "b", "a", "a" in that order, the third and fourth are
					// reported, because the set keeps only the first "a".
					if (testIdsSoFar.contains(testIdString))
					{
						int linenum = model.getLineOfOffset(testId.getSourceRange()[0]);
						// The problem carries the rule's range and the line of its start offset,
						// with the same text as both messages.
						list.add(new DefaultProblem(DUPLICATE_TESTID_PROBLEM_ID, testId.getSourceRange(), "Duplicated TestID", "Duplicated TestID", 5, linenum));
					}
					else
					{
						// add this string to the set since it doesn't exist yet
						testIdsSoFar.add(testIdString);
					}
				}
			}
			
			
		}
		
		return list;
	}

}
