/*
 * Reports function-template warnings for the root expressions between the event's start and end
 * offsets. detect reads the continuous-marking preference, and checkSemantics then walks those
 * roots with a SemanticVisitor, which appends its problems straight into fWarningList. Both fields
 * are replaced on each call, so they describe only the latest detection.
 */
package com.fenvetra.eclipse.source.problemdetectors;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.IProblemDetector;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorEvent;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.preference.IPreferenceStore;

/** Class used to find function template errors like improperly
  *  formatted built-in functions.
  */
public class FunctionTemplateProblemDetector implements IProblemDetector 
{
  /**
   * This is the same list object the visitor writes into; a new one is created on each detect
   * call.
   */
  List fWarningList;
  private boolean fContinuous;
  
  public static final String REPARSE_ATTRIBUTE = "com.fenvetra.MEET.ReparseAttribute";
  
  public List detect(IResource resource,
		     MathematicaSourceModel model,
		     MathematicaProjectModel projModel,
		     ProblemDetectorEvent event) {
    fWarningList = new ArrayList();
    IPreferenceStore meetPrefs = MEETPlugin.getDefault().getPreferenceStore();
    // When this is true, the visitor also calls checkMSymbol on each head symbol it checks.
    fContinuous = meetPrefs.getBoolean("editor.editordecorations.markwarnings.continuous");
   
    checkSemantics(model,
		   projModel,
		   event.getStart(),
		   event.getEnd());
    return fWarningList;
  }

  private void checkSemantics(MathematicaSourceModel srcModel,
			      MathematicaProjectModel projModel,
			      int minOffset,
			      int maxOffset) 
  {
    SemanticVisitor visitor = new SemanticVisitor(fContinuous, fWarningList, projModel, srcModel);
    // Only root expressions inside the given offsets are visited.
    srcModel.visitRootExpressionsBetween(visitor, minOffset, maxOffset );
  }
  
  /**
   * @see com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.IProblemDetector#getName()
   */
  public String getName() 
  {
    //return the name of the problem detector...
    return "Warning";
  }
  
}
