/*
 * Runs the testing UI plugin and keeps its single instance in a static field for the static
 * helpers. On start it registers two listeners with ResultCollector: one that brings up the
 * testing view whenever a test run is added, and a coverage marker handler. It also offers
 * resource-bundle lookup with a key fallback, lookup of the active page and window, and the
 * Mathematica source location for the kernel, which system properties can override.
 */
package com.fenvetra.eclipse.testing;

import com.fenvetra.eclipse.MEET.utilities.MathematicaDebug;
import com.fenvetra.eclipse.MEET.utilities.ResourceTools;
import com.fenvetra.eclipse.testing.results.ITestRunAddListener;
import com.fenvetra.eclipse.testing.results.ResultProvider;
import com.fenvetra.eclipse.testing.results.munit.ResultCollector;
import com.fenvetra.eclipse.testing.views.MathematicaTestingView;

import java.io.IOException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class MathematicaTestingToolsPlugin extends AbstractUIPlugin {
	
	//The shared instance.
	private static MathematicaTestingToolsPlugin plugin;
	
	//Resource bundle.
	private ResourceBundle resourceBundle;
	/**
	 * Static holder for the view, filled only through setTestingView.
	 */
	static MathematicaTestingView testingView_;
		
	 ITestRunAddListener testingViewDisplayingManager = new ITestRunAddListener() {
		
		public void testRunAdded(ResultProvider prov) {
			// syncExec blocks the thread that reports the run until the view has been shown on the
			// UI thread, where workbench pages must be used.
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					showTestingView();
					
				}				
			});
		}
	};
	
	/**
	 * The constructor.
	 */
	public MathematicaTestingToolsPlugin() {
		super();
		// Set during construction so that getDefault and the static helpers built on it work once
		// the framework has created the plugin.
		plugin = this;
		try {
			resourceBundle= ResourceBundle.getBundle("com.fenvetra.eclipse.testing.MathematicaTestingToolsPluginResources");
		} catch (MissingResourceException x) {
			// A missing bundle is kept as null, which getResourceString treats as returning the
			// key unchanged.
			resourceBundle = null;
		}
	}

	/**
	 * This method is called upon plug-in activation
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		ResultCollector.addTestRunListeners(testingViewDisplayingManager);
		// A fresh TestCoverageHandler is registered here. Its listener stores each finished run's
		// file on the static handler inside TestCoverageHandler, and coverage data is applied
		// through that static handler.
		ResultCollector.addTestRunListeners(new TestCoverageHandler());
		
		
		
	}

	/**
	 * This method is called when the plug-in is stopped
	 */
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 */
	public static MathematicaTestingToolsPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns the string from the plugin's resource bundle,
	 * or 'key' if not found.
	 */
	public static String getResourceString(String key) {
		ResourceBundle bundle= MathematicaTestingToolsPlugin.getDefault().getResourceBundle();
		try {
			// Example: with no bundle, or a key absent from it, getResourceString("x") returns
			// "x", so callers always get a displayable string.
			return (bundle != null) ? bundle.getString(key) : key;
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * Returns the plugin's resource bundle,
	 */
	public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}

	public static void setTestingView(MathematicaTestingView view) {
         testingView_ = view;				
	}
	
	public static MathematicaTestingView showTestingView() {
		IWorkbenchPart activePart= null;
		IWorkbenchPage page= null;
		try {
			page= getActivePage();
			if (page == null) return null;

			// The part that was active before the call is remembered so the finally block can give
			// it focus back, whether showView succeeds or fails.
			activePart= page.getActivePart();
			return (MathematicaTestingView) page.showView("MathematicaTestingPlugin.views.MathematicaTestingView");		// show view does not activate the view.
		} catch (PartInitException e) {
			// The view failing to initialise yields null instead of an exception, just like having
			// no active page.
			return null;
		} finally {
			if (page != null && activePart != null)
				page.activate(activePart);
		}

		
	}
	
	private static IWorkbenchPage getActivePage() {
		IWorkbenchWindow activeWorkbenchWindow= getActiveWorkbenchWindow();
		if (activeWorkbenchWindow == null) return null;
		return activeWorkbenchWindow.getActivePage();
	}


	public static IWorkbenchWindow getActiveWorkbenchWindow() {
		// Goes through getDefault, so the plugin must already have been constructed.
		IWorkbench workBench= getDefault().getWorkbench();
		if (workBench == null) return null;
		return workBench.getActiveWorkbenchWindow();
	}
	
	public String getMathematicaSourceLocation() throws IOException {
		// The system property takes precedence; only when it is unset is the MathematicaSource
		// folder inside this plugin used. Either way the path goes through toMathematicaInput
		// before being returned.
		String val = System.getProperty("com.fenvetra.Testing.SourceLocation");
		if (val == null)
			val = ResourceTools.getLocationInPlugin(this, "MathematicaSource");
		return MathematicaDebug.toMathematicaInput(val);
	}

	public String getMathematicaSourceVersionedLocation() throws IOException {
        String val = System.getProperty("com.fenvetra.Testing.SourceLocation.Versioned");
		
		// Unlike the unversioned location there is no plugin fallback, so callers get null when
		// the property is unset.
		if (val == null) 
			return null;
		
		return MathematicaDebug.toMathematicaInput(val);
	}
}
