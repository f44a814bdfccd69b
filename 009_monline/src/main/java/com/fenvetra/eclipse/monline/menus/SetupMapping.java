/*
 * Action that opens a MappingWizard for the selected resource and its project inside a
 * WizardDialog, parented on the current display's active shell.
 */
package com.fenvetra.eclipse.monline.menus;

import com.fenvetra.eclipse.monline.ui.mappingwizard.MappingWizard;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class SetupMapping 
	extends RemoteServerOperationActions 
	implements IObjectActionDelegate
{
	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) 
	{
	}
	
	@Override
	public void run(IAction action) 
	{
		IResource resource = getResource();
		if (resource != null)
		{
			MappingWizard mappingWizard = new MappingWizard(
				resource.getProject(),resource,null);

			// With no active shell, the wizard is built but never shown.
			Shell active = Display.getCurrent().getActiveShell();

			if (active != null)
			{
				WizardDialog dialog = new WizardDialog(active,mappingWizard);
				dialog.open();
			}
		}
	}
}
