package com.fenvetra.eclipse.source.search.patternsearch;

import com.fenvetra.eclipse.source.search.MSearchViewTreeContentProvider;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * Tree content provider for the search results tree.
 */
public class PatternSearchViewTreeContentProvider extends
    MSearchViewTreeContentProvider {

	/**
	 * The viewer argument is not stored.
	 */
	public PatternSearchViewTreeContentProvider(TreeViewer viewer) {
	}

	 /**
     * Takes the new input as the shown result when it is a pattern search result.
     *
     * @param viewer the viewer
     * @param oldInput the old input element, or <code>null</code> if the viewer
     *   did not previously have an input
     * @param newInput the new input element; may be <code>null</code> if the viewer
     *   no longer has an input
     */
    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    	// Other input types leave the previously shown result in place.
    	if (newInput instanceof PatternSearch.PatternSearchResult) {
    		fResult = (PatternSearch.PatternSearchResult) newInput;
    	}
    }



}
