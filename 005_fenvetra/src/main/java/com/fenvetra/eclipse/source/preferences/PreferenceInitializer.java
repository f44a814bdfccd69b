/*
 * Gives both pattern keys in the SourceRefactor plugin's store an empty-string default. Reading
 * either key before anything is saved then yields an empty string, which the pattern page parses
 * to no custom definitions and no disabled ids.
 */
package com.fenvetra.eclipse.source.preferences;

import com.fenvetra.eclipse.source.SourceRefactorPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/**
	 * Constructor for PreferenceInitializer.
	 */
	public PreferenceInitializer() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences
	 * ()
	 */
	public void initializeDefaultPreferences() 
	{
	    IPreferenceStore store = SourceRefactorPlugin.getDefault().getPreferenceStore();
        
	    // PatternProblemFixesPage overwrites both keys with explicit values on OK.
	    store.setDefault(PreferenceConstants.PATTERN_KEY, "");
	    store.setDefault(PreferenceConstants.DISABLED_CONTRIBUTED_PATTERN_PROBLEMS, "");
	}
}
