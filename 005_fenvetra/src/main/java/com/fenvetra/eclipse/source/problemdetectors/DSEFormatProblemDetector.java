/*
 * When the project DSE preference is on, detect first lets updateDSEFormats store a format defined
 * by this document, then checks the model against every known format that applies to it and turns
 * failed result objects into problems. Known formats come from DSEFormatManager: contributed
 * formats, overridden by stored ones of the same name. The order matters: the update runs before
 * getDSEFormats so that a FormatSpec in this very document is checked in the same pass. Each
 * applicable format is stored through putFormat, and after the file's old registration is reset it
 * is registered under the resource's portable full path.
 */
package com.fenvetra.eclipse.source.problemdetectors;

import com.fenvetra.dse.formatchecker.DSEFormat;
import com.fenvetra.dse.formatchecker.DSESpec;
import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.preferences.ExtraPreferencesPage;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.DefaultProblem;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.IProblemDetector;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorEvent;
import com.fenvetra.mexpr.IMExprToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IResource;

public class DSEFormatProblemDetector implements IProblemDetector {

  /**
   * Problem type given to every problem that addProblems builds from a failed DSE rule.
   */
  public final static String DSE_FORMAT_CHECK_PROBLEM_DETECTOR_ID = "com.fenvetra.eclipse.source.dse.formatcheck";


  public List detect(IResource resource,
		     MathematicaSourceModel model,
		     MathematicaProjectModel projModel,
		     ProblemDetectorEvent event) 
  {
    //the warning list which is returned to the projectmodel
    List warningList = new ArrayList();

    // With the preference off, this returns an empty list before resetFile is reached, so the
    // file's earlier registration is left as it was.
    if(ExtraPreferencesPage.isProjectDSETurnedOn() == false) {
      return warningList;
    }

    updateDSEFormats(resource, model);
    
    List dseFormats = getDSEFormats(resource, projModel);
    
    //check to see if there is a matching dse format
    Iterator iterator = dseFormats.iterator();
    List applicableFormats = new ArrayList();

    while(iterator.hasNext()) {
      DSEFormat currDSEFormat = (DSEFormat) iterator.next();
      // Whether a format applies depends on the resource name, its extension and the parsed model.
      if(currDSEFormat.isApplicable(resource.getName(),
				    resource.getFileExtension(),
				    model)) {
	// Stored by format name, so it replaces any earlier stored format with the same name.
	DSEFormatManager.putFormat(resource,currDSEFormat);
	applicableFormats.add(currDSEFormat);
	// A Throwable from isValidating or check is logged and the loop moves on to the next format.
	// The format was already added to applicableFormats, so it is still registered.
	try {
	  if(currDSEFormat.isValidating())
	    {
	      List  resultObjects = currDSEFormat.check(model);
	      if(resultObjects.size() > 0 ){
		Iterator resultIterator = resultObjects.iterator();
		while(resultIterator.hasNext()) {
		  DSESpec.ResultObject currResult = (DSESpec.ResultObject) resultIterator.next();
		  if(currResult.isCorrect() == false) {
		    List errors = currResult.getErrors();
		    // A failed result with no nested errors is added to its own error list, so each
		    // failure still produces at least one marker.
		    if(errors.size() < 1)
		      errors.add(currResult);
		    addProblems(model, warningList, errors);
		  }
		}
	      }
	    }
	} catch(Throwable t) {
	  MEETPlugin.log(t);
	}
      }
    }
    //Put it in the map, but reset the previous information first..

    DSEFormatManager.resetFile(resource.getFullPath().toPortableString());
    // resetFile just above cleared both the format-name set and the symbol registration for this
    // path. After this loop the path therefore lists only the formats that applied in this run.
    Iterator iterator1 = applicableFormats.iterator();
    while (iterator1.hasNext()) {
      DSEFormat currDSEFormat = (DSEFormat) iterator1.next();
      DSEFormatManager.register(resource.getFullPath().toPortableString(), currDSEFormat.getFormatName());
    }

    return warningList;
    
  }

  /**
   * The cheap check for a FormatSpec symbol runs before the scan of the root expressions. The
   * whole model becomes one DSEFormat, so one FormatSpec root is enough and the loop breaks there.
   */
  private void updateDSEFormats(IResource resource,
				MathematicaSourceModel model) {
    
    if(ExtraPreferencesPage.isProjectDSETurnedOn() == false) {
      return;
    }
    //first, step through and update any formats located in the project
    //for this document.
    if(model.getAllSymbols().contains("FormatSpec")) {
      List rootExpressions = model.getAllRootExpressions();
      
      Iterator iterator = rootExpressions.iterator();
      
      while(iterator.hasNext()) {
	Expression currRootExpr = (Expression) iterator.next();
	
	if(currRootExpr.getHead().equals("FormatSpec")) {

	  DSEFormatManager.putFormat(resource,model);
	  break;
	}
      }
    }
  }

  
  /**
   * Both the short and the long text are the rule name, and the severity is 0. The line number
   * comes from the character start of the token that the model returns for the first entry of the
   * result's source range.
   */
  private void addProblems(MathematicaSourceModel model,
			   List warningList,
			   List errors) {
    
    Iterator errorIterator = errors.iterator();
    while(errorIterator.hasNext()) {
	
      DSESpec.ResultObject currError = (DSESpec.ResultObject) errorIterator.next();

      String text =  currError.getRuleName();
      String longtext = currError.getRuleName();

      
      //handle line, character offset...
      int[] range = currError.getSourceRange();
      IMExprToken startToken = model.getToken(range[0]);
      IMExprToken endToken = model.getToken(range[0]);

      int lineNumber = model.getLineOfOffset(startToken.getCharStart());
	
      warningList.add(new DefaultProblem(DSE_FORMAT_CHECK_PROBLEM_DETECTOR_ID,
					 new int[] {startToken.getCharStart(),endToken.getCharEnd()},
					 text,
					 longtext,
					 0,
					 lineNumber));
    }
  }

  
  /**
   * Given a resource, retrieve all of the DSE formats
   * that are currently defined.
   */ 
  private List getDSEFormats(IResource res,
			     MathematicaProjectModel projModel) {
    
    List retVal = new ArrayList();

    
    // getFormatsFor merges contributed and stored formats by name; copying them into a list gives
    // detect something it can iterate.
    retVal.addAll(DSEFormatManager.getFormatsFor(res,projModel));

    return retVal;
  }
  
}
