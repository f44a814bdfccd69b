/*
 * Closes one given console, and is enabled only after a launch has been removed. Each action
 * starts disabled. launchRemoved turns it on, launchAdded turns it off, and run removes the
 * console from the console manager and disables the action again. Every change to the enabled
 * state goes through Display.syncExec, so the widget state is changed on the UI thread while the
 * calling thread waits. The close icon is taken from the standard CloseConsoleAction.
 */
package com.fenvetra.eclipse.MEET.actions;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.actions.CloseConsoleAction;

public class CloseTerminatedConsoleAction extends LaunchEnabledAction {

	private IConsole fConsole;
	/**
	 * It is false when the constructor reads it, so the constructor always disables the action.
	 * Only launchRemoved sets it.
	 */
	private boolean fLaunchTerminated = false;
	
	/**
	 * Action to close a console
	 * @param console the console to be closed
	 */
	public CloseTerminatedConsoleAction(IConsole console) {
		super("com.fenvetra.eclipse.MEETdebug.ui.commands.CloseTerminatedConsoleAction");
		fConsole = console;
		if (fLaunchTerminated) {
			setEnabled(true);
		} else {
			setEnabled(false);
		}
	}
	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		// With a null console, run does nothing and the enabled state stays as it was.
		if (fConsole != null) {
			ConsolePlugin.getDefault().getConsoleManager().removeConsoles(new IConsole[]{fConsole});
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					setEnabled(false);
				}
			});			
		}
	}

	public String getDescription() {
		return "Close Console"; //$NON-NLS-1$
	}

	public String getToolTipText() {
		return "Close Console"; //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.console.actions.CloseConsoleAction#getImageDescriptor()
	 */
	public ImageDescriptor getImageDescriptor() {
		// A new CloseConsoleAction is built on each call only to read its image.
		ImageDescriptor imageDescriptor = (new CloseConsoleAction(fConsole)).getImageDescriptor();
		return imageDescriptor;
	}
	
	public void launchRemoved(ILaunch launch) {
		fLaunchTerminated = true;
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				setEnabled(true);
			}
		});						
	}

	public void launchAdded(ILaunch launch) {
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				setEnabled(false);
			}
		});
	}
	
	/**
	 * @see IActionDelegate
	 */
	public void run(IAction action)
	{
		// The delegate entry point reuses run(), so both paths remove the console the same way.
		run();
	}
}
