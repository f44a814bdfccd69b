/*
 * Builds an ApplicationProject wizard initialised with the workbench and an empty selection, and
 * shows it in a modal WizardDialog on the active window's shell. notifyResult gets true only when
 * the dialog closes with Window.OK. With no active window it returns before any dialog opens and
 * reports no result.
 */
package com.fenvetra.eclipse.MEET.actions;

import com.fenvetra.eclipse.MEET.wizards.ApplicationProject;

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
 * Cheat sheet action that opens the application project wizard and
 * reports whether it was finished.
 */
public class OpenApplicationProjectWizardAction extends Action
	implements ICheatSheetAction {

	public OpenApplicationProjectWizardAction() {
		super("OpenProject");
	}
	
	public void run() {
		// The cheat sheet run does not read its params or manager, so the plain Action run reuses
		// it with an empty array and null.
		run(new String[0], null);
	}

	/**
	 * @see ICheatSheetAction#run(String[], ICheatSheetManager)
	 */
	public void run(String[] params, ICheatSheetManager manager) {
		
		ApplicationProject wizard = new ApplicationProject();
		IWorkbench workbench = PlatformUI.getWorkbench();
		wizard.init(workbench, StructuredSelection.EMPTY);
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		if (window == null) {
			return;
		}
		window.getShell();
		WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
		// create builds the dialog shell, which must exist before its title can be set.
		dialog.create();
		String title = wizard.getWindowTitle();
		if (title != null) {
			dialog.getShell().setText(title);
		}
		// open blocks until the dialog closes and returns its return code.
		int result = dialog.open();
		notifyResult(result == Window.OK);
	}

}
