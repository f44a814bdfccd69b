package com.fenvetra.eclipse.MEET.actions;

import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.IEditorPart;

/**
 * Interface that should be used by code which wants to try and find the definition
 * of a piece of code before the internal method is used.  These subclasses need to be
 * registered via plugin.xml into the plug-in state machine.
 * 
 *
 */
public interface IDefinitionFinder {
	
	/**
	 *  Find method definition code. editor should contain the current editor.  (There is
	 *  no guarentee that the current editor and the selected text are in the same file.)
	 *  The selection should hold the currently selected text.  If no selection is made, 
	 *  use the current word and caret position.
	 *  
	 *   
	 * @param editor This is the current editor most likely to contain the selection
	 * @param selection This is the currently selected text.
	 * @return The method should return true if it took some action to find source 
	 * definition of the symbol
	 */
	boolean find(IEditorPart editor, ITextSelection selection);

}
