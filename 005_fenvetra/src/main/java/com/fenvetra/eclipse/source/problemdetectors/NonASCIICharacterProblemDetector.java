/*
 * Reports each UTF-16 char above 127 in the whole source buffer as a separate problem. It runs
 * only when the non-ASCII preference is on, the event is a full update and the resource is a file;
 * in every other case it returns an empty list.
 */
package com.fenvetra.eclipse.source.problemdetectors;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.SourceBuffer;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.DefaultProblem;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.IProblemDetector;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorEvent;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.preference.IPreferenceStore;

/** Class used to find non-ASCII characters. This is important
  *   because such characters can cause different behavior on
  *   different platforms... and thus lead to program breakages.
  */
public class NonASCIICharacterProblemDetector implements IProblemDetector 
{
  List fWarningList;
  
  /**
   * Problem type used for every non-ASCII problem produced here.
   */
  public final static String NON_ASCII_CHARACTER_PROBLEM_DETECTOR_ID = 
    "com.fenvetra.eclipse.source.non.ascii.character";
  
  public List detect(IResource resource,
		     MathematicaSourceModel model,
		     MathematicaProjectModel projModel,
		     ProblemDetectorEvent event) 
  {
    fWarningList = new ArrayList();
    IPreferenceStore meetPrefs = MEETPlugin.getDefault().getPreferenceStore();
    boolean checkASCII = meetPrefs.getBoolean("enable.syntax.warn.non.ascii.character");

    // Partial updates are skipped, because the scan always covers the entire buffer, not the
    // event's range.
    if(checkASCII && event.isFullUpdate() && resource instanceof IFile) {
      SourceBuffer buff = model.getSourceBuffer();
      String str = buff.toString();

      // Each offending char gives one problem whose start and end are both its offset, with
      // severity 6. For example, "café" gives one problem at offset 3, while a character outside
      // the Basic Multilingual Plane gives two, one for each surrogate.
      for(int i = 0; i < str.length(); i++) {
	char ch = str.charAt(i);
	if( ch > 127 ) {
	  String text = "Non-ascii character";
	  String longtext = "A non-ascii character has been found, this might cause problems if read on different platforms.";
	  int linenum = model.getLineOfOffset(i);
	  fWarningList.add(new DefaultProblem(NON_ASCII_CHARACTER_PROBLEM_DETECTOR_ID,
					      new int[] {i,i},
					      text,
					      longtext,
					      6,
					      linenum));
	}
      }
      return fWarningList;
    }
    
    return fWarningList;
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
