/*
 * Opens the basic project wizard in a modal dialog. It can run as a plain JFace action or from a
 * cheat sheet, and it reports to the cheat sheet whether the user finished the wizard.
 */
package com.fenvetra.eclipse.MEET.actions;

import com.fenvetra.eclipse.MEET.wizards.BasicProjectWizard;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.cheatsheets.ICheatSheetAction;
import org.eclipse.ui.cheatsheets.ICheatSheetManager;

/**
 * Implements an action that opens up the Basic Project wizard.
 *
 */
public class OpenBasicProjectWizardAction extends Action implements
		ICheatSheetAction
{

	public OpenBasicProjectWizardAction()
	{
		super("OpenProject");
	}

	@Override
	public void run()
	{
		// The plain action has no cheat-sheet parameters or manager, so it passes an empty array
		// and null to the cheat-sheet form.
		run(new String[0], null);
	}

	public void run(String[] params, ICheatSheetManager manager)
	{
		BasicProjectWizard wizard = new BasicProjectWizard();
		IWorkbench workbench = PlatformUI.getWorkbench();
		wizard.init(workbench, StructuredSelection.EMPTY);

		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		// Without an active window there is no shell to parent the dialog, so nothing opens and no
		// result is reported.
		if(window == null)
			return;
		window.getShell();
		WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
		dialog.create();
		String title = wizard.getWindowTitle();
		if(title != null)
			dialog.getShell().setText(title);
		int result = dialog.open();
		// Only Window.OK, returned when the wizard is finished, counts as success for the cheat
		// sheet.
		notifyResult(result == Window.OK);
	}
}
