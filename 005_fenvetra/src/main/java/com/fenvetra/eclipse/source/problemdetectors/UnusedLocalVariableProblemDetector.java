/*
 * Reports an unused-local-variable problem for each variable error in the source model that is not
 * flagged as an argument. Each kept error goes through the base class's addProblem, which builds a
 * severity-5 problem spanning its character range on the line where it starts. The list comes back
 * empty when no such errors exist.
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

public class UnusedLocalVariableProblemDetector extends UnusedLocalsProblemDetectorBase implements IProblemDetector {
	
	public static final String PROBLEM_ID = "com.fenvetra.eclipse.source.problems.suggestion.UnusedLocalVariableDeclarationProblem";

	
	
	public List detect(IResource resource, MathematicaSourceModel model, MathematicaProjectModel projModel, ProblemDetectorEvent event) {
		
		List suggestions = new ArrayList();
		
		Collection variableErrors = model.getVariableErrors();
		for (Iterator iter = variableErrors.iterator(); iter.hasNext();) {
			VariableError currVarError = (VariableError)iter.next();
			// Argument errors are left to the unused-argument detector, which keeps exactly these.
			if (currVarError.isArgument())
				continue;
			addProblem(model, suggestions, currVarError,PROBLEM_ID );
		}

		return suggestions;
	}
}
