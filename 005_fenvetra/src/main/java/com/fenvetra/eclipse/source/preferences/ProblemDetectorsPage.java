package com.fenvetra.eclipse.source.preferences;

import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorDefinition;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorManager;
import com.fenvetra.eclipse.source.SourceRefactorPlugin;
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
 * this plugin's store.
 */
public class ProblemDetectorsPage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {

	/**
	 * Create the preference page
	 */
	public ProblemDetectorsPage() {
		super(FieldEditorPreferencePage.GRID);
		IPreferenceStore prefStore = SourceRefactorPlugin.getDefault().getPreferenceStore();
    		
		// Unlike PatternProblemFixesPage, detector toggles here are written to this plugin's
		// store, so the two pages keep the same ids in different stores.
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
          
          // Contributed patterns are keyed by their id as a boolean preference here, separately
          // from the tab-separated disabled list written by PatternProblemFixesPage.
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
