/*
 * Action for a selected resource that looks up its project's FileMapper and calls
 * pullFileFromServer with that resource, unlike Pull, which calls the project-wide pullFromServer.
 */
package com.fenvetra.eclipse.monline.menus;

import com.fenvetra.eclipse.monline.filemodel.FileMapper;
import com.fenvetra.eclipse.monline.ui.mappingwizard.MappingSetupUtilities;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class PullFile 
	extends RemoteServerOperationActions
	implements IObjectActionDelegate
{

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {



	}

	@Override
	public void run(IAction action) 
	{
		// With no selected resource the action does nothing.
		if (getResource() != null)
		{
			FileMapper fileMapper = MappingSetupUtilities
				.getFileMapper(getResource().getProject());

			// Pulls only the selected file, from the server file it maps to.
			fileMapper.pullFileFromServer(getResource());
		}
	}

}
