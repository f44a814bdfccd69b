/*
 * Adds a quit action and a close-console action to the toolbar of console pages that show an
 * MConsole, and registers both as plugin launch listeners so they can react to launches. dispose
 * undoes that registration and releases the image cache that supplied the quit action's icons.
 */
package com.fenvetra.eclipse.MEET.actions;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.launch.MConsole;
import com.fenvetra.eclipse.MEET.ui.ImageCache;

import java.net.MalformedURLException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsolePageParticipant;
import org.eclipse.ui.part.IPageBookViewPage;

/*
 * Participant to do launch cleanup when the run/debug console page is closed
 */
public class MConsolePageParticipant implements IConsolePageParticipant {
	private ImageCache fImageCache;

	// configure any actions here
	QuitKernel fQuitAction;
	private CloseTerminatedConsoleAction fCloseConsoleAction;
	
	public void activated() {
	}

	public void deactivated() {
	}

	public void dispose() {
		if (fImageCache != null) {
			fImageCache.dispose();
		}
		if (fQuitAction != null) {
			MEETPlugin.getDefault().removeLaunchListener(fQuitAction);
		}
		if (fCloseConsoleAction != null) {
			MEETPlugin.getDefault().removeLaunchListener(fCloseConsoleAction);
		}
	}

	public void init(IPageBookViewPage page, IConsole console) {
		if (fImageCache == null) {
			// The cache is created before the console check, so pages for other consoles also get
			// one, and dispose later releases it.
			fImageCache = new ImageCache(MEETPlugin.getDefault().getBundle().getEntry("/")); //$NON-NLS-1$
		}
		if (!(console instanceof MConsole)) {
			return;
		}

		// Setup and install the quit action..
		fQuitAction = new QuitKernel();
		try {
			fQuitAction.setImageDescriptor(fImageCache.getDescriptor("icons/terminate_co.gif")); //$NON-NLS-1$
			fQuitAction.setDisabledImageDescriptor(fImageCache.getDescriptor("icons/ch_cancel.gif")); //$NON-NLS-1$

			MEETPlugin.getDefault().addLaunchListener(fQuitAction);
		} catch (MalformedURLException e) {
			// A malformed icon path is logged as a warning rather than aborting page setup.
			MEETPlugin.log(IStatus.WARNING, e.getMessage(), e);
		}

		fCloseConsoleAction = new CloseTerminatedConsoleAction(console);
		MEETPlugin.getDefault().addLaunchListener(fCloseConsoleAction);

		IToolBarManager manager = page.getSite().getActionBars().getToolBarManager();
		// Both actions are appended to the toolbar's "launchGroup", quit first; JFace's
		// appendToGroup throws an IllegalArgumentException if no group with that id exists.
		manager.appendToGroup("launchGroup", fQuitAction);
		manager.appendToGroup("launchGroup", fCloseConsoleAction);
		
	}

	public Object getAdapter(Class adapter) {
		return null;
	}
}
