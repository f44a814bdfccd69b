/*
 * Reports an unused-argument problem for each variable error in the source model that is flagged
 * as an argument, and skips the rest. Each kept error goes through the base class's addProblem,
 * which turns its character range and texts into a severity-5 problem on the line where it starts.
 * The list comes back empty when no argument errors exist.
 */
package com.fenvetra.eclipse.source.problemdetectors;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.VariableError;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.IProblemDetector;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IResource;

public class UnusedArgumentProblemDetector extends UnusedLocalsProblemDetectorBase implements IProblemDetector {
	
	public static final String PROBLEM_ID = "com.fenvetra.eclipse.source.problems.suggestion.UnusedArgumentProblem";

	
	
	public List detect(IResource resource, MathematicaSourceModel model, MathematicaProjectModel projModel, ProblemDetectorEvent event) {
		
		List suggestions = new ArrayList();
		
		Collection variableErrors = model.getVariableErrors();
		for (Iterator iter = variableErrors.iterator(); iter.hasNext();) {
			VariableError currVarError = (VariableError)iter.next();
			// Non-argument errors are skipped here; the local-variable detector applies the
			// opposite test to the same collection.
			if (!currVarError.isArgument())
				continue;
			addProblem(model, suggestions, currVarError,PROBLEM_ID );
		}

		return suggestions;
	}
}
