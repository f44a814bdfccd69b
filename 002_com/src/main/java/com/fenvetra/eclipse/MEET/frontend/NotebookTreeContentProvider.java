package com.fenvetra.eclipse.MEET.frontend;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * NotebookTreeContentProvider describes an interface for code that
 * wants to provide view content for a notebook tree view.
 * It allows customizable strings for the view descriptive header.  
 * And provides styled strings for the nodes.
 */
public  interface NotebookTreeContentProvider extends ITreeContentProvider {

	
	/**
	 * Text for the view's descriptive header.
	 */
	String getTitle();

	String getDescription();
	
	/**
	 * getStyle returns the notebook style for content objects in a tree.
	 * @param obj
	 * @return
	 */
	String getStyle(Object obj);
	
	/**
	 * Display text for a node in the tree.
	 */
	String getString(Object obj);
	
}
