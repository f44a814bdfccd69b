/*
 * Counts how many editors have each workspace file open, keyed by the file's full workspace path.
 * addEditorInput increments a count and removeEditorInput decrements it, dropping the entry at
 * zero. isFileOpen reports whether the count is positive, and inputs that are not file inputs are
 * ignored. All three public methods are synchronized on the registry, so their updates to the map
 * do not interleave.
 */
package com.fenvetra.eclipse.MEET.editors;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;

/**
 * Registry to keep track of open files in the editor.
 */
public class OpenFileRegistry {

  
	/**
	 * Maps the path string to an Integer count; an entry exists only while its count is at least
	 * 1.
	 */
	Map editorMap = new HashMap();
	
	public synchronized void addEditorInput(IEditorInput inp) {
		if (!(inp instanceof IFileEditorInput)) {
			return;
		}
		IFileEditorInput fileInp = (IFileEditorInput)inp;
		
		IFile file = fileInp.getFile();
		
		// Opening the same file in two editors gives a count of 2, so it stays open until both are
		// removed.
		String name = getName(file);
		Integer val = (Integer)editorMap.get(name);
		if (val == null) {
			val = new Integer(1);
		} else {
			val = new Integer(val.intValue() + 1);
		}
		editorMap.put(name, val);
	}

	public synchronized void removeEditorInput(IEditorInput inp) {
		if (!(inp instanceof IFileEditorInput)) {
			return;

		}
		IFileEditorInput fileInp = (IFileEditorInput)inp;

		IFile file = fileInp.getFile();
		String name = getName(file);
		Integer val = (Integer)editorMap.get(name);
		// A removal with no matching add is logged and otherwise ignored.
		if (val == null) {
			MEETPlugin.log(IStatus.ERROR, "Cannot find entry for editor unregister.", null);
			return;
		}
		int newval = val.intValue() - 1;
		if (newval < 0) {
			MEETPlugin.log(IStatus.ERROR, "Editor unregister negative count: " + newval, null);
		}
		// A count that reaches zero, or goes below it, removes the entry, so isFileOpen returns
		// false for it.
		if (newval <= 0) {
			editorMap.remove(name);
		} else {
			val = new Integer(newval);
			editorMap.put(name, val);
		}
	}

	public synchronized boolean isFileOpen(IFile file) {		
		String name = getName(file);
		Integer val = (Integer)editorMap.get(name);
		if (val == null || val.intValue() <= 0) {
			return false;
		} else {
			return true;
		}		
	}

	String getName(IFile file) {
		return file.getFullPath().toString();
	}
	
}
