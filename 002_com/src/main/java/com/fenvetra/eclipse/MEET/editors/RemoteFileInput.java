/*
 * Editor input backed by an IStorage, with an optional display name that overrides the storage's
 * own name. It always reports that it exists, has no persistable element or image, and uses the
 * storage's full path as its tooltip.
 */
package com.fenvetra.eclipse.MEET.editors;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;

public class RemoteFileInput extends PlatformObject  implements
		IStorageEditorInput {

	private IStorage fStorage;
	
	private String fName;
	
	public RemoteFileInput(IStorage storage) {
		super();
		fStorage = storage;
		fName = null;
		
	}
	
	public RemoteFileInput(IStorage storage, String name) {
		super();
		fStorage = storage;
		fName = name;
		
	}
	
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IStorageEditorInput#getStorage()
	 */
	public IStorage getStorage() throws CoreException {
		return fStorage;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IEditorInput#getName()
	 */
	public String getName() {
		// A null name, as the one-argument constructor sets, falls back to the storage's name.
		if (fName != null)
			return fName;
		else
			return fStorage.getName();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IEditorInput#getPersistable()
	 */
	public IPersistableElement getPersistable() {
		// With no persistable element, the workbench cannot restore this input in a later session.
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IEditorInput#getToolTipText()
	 */
	public String getToolTipText() {
		return fStorage.getFullPath().toString();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IEditorInput#exists()
	 */
	public boolean exists() {
		return true;
	}


	/* (non-Javadoc)
	 * @see org.eclipse.ui.IEditorInput#getImageDescriptor()
	 */
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

}
