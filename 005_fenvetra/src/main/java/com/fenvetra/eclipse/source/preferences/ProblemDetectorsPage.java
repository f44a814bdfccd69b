package com.fenvetra.eclipse.source.preferences;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorDefinition;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorManager;
import com.fenvetra.eclipse.source.problemdetectors.pattern.PatternProblemDetector;
import com.fenvetra.eclipse.source.problemdetectors.pattern.PatternProblemDetector.PatternProblemDefinition;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Field-editor page toggling each detector and each contributed pattern problem by id, stored in
 * the core plugin's store, where the detector manager and the pattern detector read them.
 */
public class ProblemDetectorsPage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {

	/**
	 * Create the preference page
	 */
	public ProblemDetectorsPage() {
		super(FieldEditorPreferencePage.GRID);
		IPreferenceStore prefStore = MEETPlugin.getDefault().getPreferenceStore();
    		
		// Like the Advanced tab of PatternProblemFixesPage, detector toggles are kept in the core
		// plugin's store, which ProblemDetectorManager reads.
		setPreferenceStore(prefStore);
		setDescription("Enable/Disable ProblemDetectors");
	}

	/**
	 * Creates the field editors
	 */
	public void createFieldEditors() {
	  java.util.List allProblemDetectors = ProblemDetectorManager.getAllProblemDetectorDefinitions();
      
	  Iterator iter = allProblemDetectors.iterator();
	  while (iter.hasNext()) {
	    ProblemDetectorDefinition currDetector = (ProblemDetectorDefinition) iter.next();
	    // the checkbox of a detector the user never switched shows its contributed default
	    getPreferenceStore().setDefault(currDetector.getProblemID(), currDetector.getDefault());
	    
	    // Detectors are labelled by problem id here, whereas the other page uses the display name.
	    addField(new BooleanFieldEditor(currDetector.getProblemID(),
				"Detector: " + currDetector.getProblemID(),
				getFieldEditorParent()));
	  }
	  
      List allPatternProblemDefinitions = PatternProblemDetector.getAllContributedPatternProblemDefinitions();
      
      Iterator patternIter = allPatternProblemDefinitions.iterator();
      while (patternIter.hasNext()) 
      {
          PatternProblemDefinition currPattern = (PatternProblemDefinition) patternIter.next();
          
          // Contributed patterns are keyed by their id as a boolean preference here (on by
          // default), separately from the tab-separated disabled list written by
          // PatternProblemFixesPage; the pattern detector honours both.
          getPreferenceStore().setDefault(currPattern.getId(), true);
          addField(new BooleanFieldEditor(currPattern.getId(),
                  "Detector: " + currPattern.getMessage(),
                  getFieldEditorParent()));
      }
	  

	}

	/**
	 * Initialize the preference page
	 */
	public void init(IWorkbench workbench) {
	}

}
