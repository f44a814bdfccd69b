/*
 * Declares the one operation a problem detector provides: from a resource, its parsed source
 * model, the project model and an event, it returns a List of IProblem objects.
 */
package com.fenvetra.eclipse.MEET.projectmodel.problemdetectors;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;

import java.util.List;

import org.eclipse.core.resources.IResource;

public interface IProblemDetector 
{
	/*
	 * Return a List of IProblem objects 
	 */
	public List detect(IResource resource, MathematicaSourceModel model, MathematicaProjectModel pmodel, ProblemDetectorEvent pde);
}
