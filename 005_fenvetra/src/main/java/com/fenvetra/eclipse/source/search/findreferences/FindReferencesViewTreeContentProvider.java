/*
 * Supplies the find-references tree content. It takes over a new input only when that input is a
 * FindReferencesSearchResult, storing it in the inherited fResult; any other input leaves the
 * previous result in place.
 */
package com.fenvetra.eclipse.source.search.findreferences;

import com.fenvetra.eclipse.source.actions.FindReferencesSearchResult;
import com.fenvetra.eclipse.source.search.MSearchViewTreeContentProvider;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

public class FindReferencesViewTreeContentProvider extends MSearchViewTreeContentProvider {
	
	public FindReferencesViewTreeContentProvider(TreeViewer viewer) {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (newInput instanceof FindReferencesSearchResult) {
			fResult = (FindReferencesSearchResult) newInput;
		}		
	}

}
