/*
 * Creates a message breakpoint on the workspace root, from a view or from a workbench window. If
 * no breakpoint with filter "*" is set yet, it creates one with a null filter and no prompt.
 * Otherwise it asks the user for a message name or regular expression and creates a breakpoint
 * with that text as the filter. The init, dispose and selectionChanged callbacks keep no state.
 */
package com.fenvetra.eclipse.MEET.actions;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.debug.MathematicaMessageBreakpoint;

import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class AddMessageBreakpoint implements IViewActionDelegate, IWorkbenchWindowActionDelegate {

	/**
	 * @see IActionDelegate
	 */
	public void run(IAction action) {
		
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		try {
			if (!MathematicaMessageBreakpoint.isMessageBreakpointSet(root, "*")) {
				new MathematicaMessageBreakpoint(root, null);
			}
			else {
				// The dialog has a null parent shell and starts with an empty value.
				InputDialog dialog = new InputDialog(null,
						"MessageBreakpoint: Filter", //$NON-NLS-1$
						"Enter a message name or part of it (* = all messages).\nRegular Expressions can be used.", "", null);//$NON-NLS-1$
				dialog.open();
				// Any return code other than Cancel creates the breakpoint. Confirming without
				// typing passes the empty string as the filter.
				if (dialog.getReturnCode() != Window.CANCEL) {
					String messageName = dialog.getValue();
					new MathematicaMessageBreakpoint(root, messageName);
				}
			}
		} catch (CoreException e) {
			// A CoreException from the check or from creation is only logged as a warning, and the
			// action then ends.
			MEETPlugin.log(IStatus.WARNING, e.getMessage(), e);
		}
	}

	/**
	 * @see IViewActionDelegate
	 */
	public void init(IViewPart view) {

	}

	/**
	 * @see IActionDelegate
	 */
	public void selectionChanged(IAction action, ISelection selection) {

	}

	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
	}
}
