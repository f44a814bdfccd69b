package com.fenvetra.eclipse.monline.menus;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Base of the server actions on a resource's context menu: keeps the resource of the current
 * selection (the first selected element, or what it adapts to), or null when there is none.
 */
public abstract class RemoteServerOperationActions
{
	private IResource fResource = null;

	public void selectionChanged(IAction action, ISelection selection)
	{
		// Cleared first, so an unstructured selection, an empty one, or one that does not adapt
		// leaves null rather than the previous resource.
		fResource = null;
		if (selection instanceof IStructuredSelection)
		{
			Object elem = ((IStructuredSelection)selection).getFirstElement();
			if (elem instanceof IResource)
			{
				fResource = (IResource)elem;
			}
			else if (elem instanceof IAdaptable)
			{
				// The adapter may be null, in which case there is no resource.
				fResource = ((IAdaptable)elem).getAdapter(IResource.class);
			}
		}
	}

	protected IResource getResource()
	{
		return fResource;
	}
}
