package com.fenvetra.eclipse.source.problemdetectors;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.VariableError;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.DefaultProblem;

import java.util.List;

public class UnusedLocalsProblemDetectorBase {


	/**
	 * Appends one problem spanning the error's character range with fixed severity 5, on the
	 * model's zero-based line of its start.
	 */
	protected void addProblem(MathematicaSourceModel model, List suggestions, VariableError currVarError,String problemId ) {
		int[] currRange = new int[] {currVarError.getCharStart(), currVarError.getCharEnd()};
		suggestions.add(new DefaultProblem(problemId, currRange, currVarError.getShortText(), currVarError.getLongText(), 5, model.getLineOfOffset(currRange[0])));
		
	}

}
