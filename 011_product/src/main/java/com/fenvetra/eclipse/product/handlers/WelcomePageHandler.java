/*
 * Opens the bundled welcome.html in an internal browser editor, either when the command runs or
 * when called directly through openWelcome. The editor's name is shared as a constant so the
 * activator can recognise the page at shutdown.
 */
package com.fenvetra.eclipse.product.handlers;

import com.fenvetra.eclipse.product.ProductPlugin;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

public class WelcomePageHandler extends AbstractHandler {

	/**
	 * ProductPlugin.preShutdown compares open editor names with this title, so changing it changes
	 * what counts as the welcome page.
	 */
	public static final String editorName = "Wolfram Workbench Welcome";
	
	public Object execute(ExecutionEvent event) throws ExecutionException {
		openWelcome();
		return null;
	}
	
	/*
	 * Opens the bundled welcome page in an internal browser editor.
	 */
	public static void openWelcome() {
		try {
			if ("linux".equals(Platform.getOS())) {
				// Sets the SWT browser type for the whole process before the browser is created.
				System.setProperty("org.eclipse.swt.browser.DefaultType", "mozilla");
			}
			
			// Uses a fixed browser id, so a browser already open under that id is reused rather
			// than duplicated.
			final IWebBrowser browser = PlatformUI.getWorkbench().getBrowserSupport().
				createBrowser(IWorkbenchBrowserSupport.AS_EDITOR,
					"com.fenvetra.eclipse.product.welcome", editorName, "Workbench Welcome Page");
			
			final URL welcome = FileLocator.find(ProductPlugin.getPlugin().getBundle(), new Path("welcome.html"), null);
			
			// toFileURL gives a file: URL, extracting the file from the bundle if needed, so the
			// browser can load it.
			browser.openURL(FileLocator.toFileURL(welcome));
		} catch (PartInitException e) {
			// Errors are logged and not rethrown, so the command itself never fails.
			ProductPlugin.log(IStatus.ERROR, e);
		} catch (IOException e) {
			ProductPlugin.log(IStatus.ERROR, e);
		}
	}
}
