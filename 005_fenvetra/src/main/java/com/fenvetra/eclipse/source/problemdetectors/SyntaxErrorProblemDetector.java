package com.fenvetra.eclipse.source.problemdetectors;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.SyntaxError;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.DefaultProblem;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.IProblemDetector;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IResource;

/** Class used to find syntax errors in a given document.
 * This class does not actually 'find' syntax errors, but
 *    rather gathers the syntax error information from 
 *    the source model and reports it.
 * 
 * @see IProblemDetector
 *
 */
public class SyntaxErrorProblemDetector implements IProblemDetector 
{


  /** Build up syntax error markers from the given model. */
  public List detect(IResource resource, 
		     MathematicaSourceModel model,
		     MathematicaProjectModel projModel,
		     ProblemDetectorEvent event) 
  {
    List retVal = new ArrayList();


    //make it always process all the syntax errors..
    reportErrors(model,
		 model.getErrors(),
		 retVal,
		 -1,
		 -1);

    return retVal;
  }

  void reportErrors(MathematicaSourceModel model,
		    Collection errors,
		    List retVal,
		    int eventStart,
		    int eventEnd)
  {
    if(errors != null) 
	 {
	  	// Warnings and errors are capped separately at 100 each; items past a cap are skipped, but
	  	// the counting continues.
	  	int maxErrorCount = 100;
	  	int errorCount=0;
	  	int warningCount=0;
	  	Iterator iter = errors.iterator();
	  
	  	while (iter.hasNext()) {
	  		SyntaxError currError = (SyntaxError) iter.next();
	  		if(currError.isWarning()) {
	  			warningCount++;
	  			if(warningCount > maxErrorCount) continue;
	  		}
	  		else {
	  			errorCount++;
	  			if(errorCount > maxErrorCount) continue;
	  		}
	  	 	/* if the event range was set restrict the error range */
	  	 	int start = currError.getCharStart();
	  	 	int end = currError.getCharEnd();
	  	 	// A restricted range keeps only errors that lie wholly inside it; one that straddles a
	  	 	// boundary is dropped.
	  	 	if(eventStart>=0 && (start<eventStart || end > eventEnd)) continue;

        	int linenum = model.getLineOfOffset(start);
		
        	int markerType;

        	// A marker type of 5 means a warning and 10 means an error, matching the other
        	// detectors.
        	if(currError.isWarning()) {
        		markerType = 5;
        	}
        	else {
        		markerType = 10;
        	}
		 
        	retVal.add(new DefaultProblem("com.fenvetra.eclipse.MEET.SyntaxErrorMarker",
                  new int[] {start,end},
                  currError.getDescription(),
                  currError.getLongText(),
                  markerType,
                  linenum));
	  	}
    }
  }
}
