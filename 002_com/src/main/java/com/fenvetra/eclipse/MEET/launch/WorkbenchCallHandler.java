package com.fenvetra.eclipse.MEET.launch;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

public class WorkbenchCallHandler {
	
	// The root workspace.
	class WorkbenchRootProvider implements IWorkbenchCallProvider {
		public String getName() {
			return "WorkspaceRoot"; //$NON-NLS-1$
		}
		public Object getObject() {
			return ResourcesPlugin.getWorkspace().getRoot();
		}
	}

	class MathematicaLinkProvider implements IWorkbenchCallProvider {
		public String getName() {
			return "MathematicaLink"; //$NON-NLS-1$
		}
		public Object getObject() {
			return fInterpreterLinkProxy;
		}
	}

	class WorkbenchWindowProvider implements IWorkbenchCallProvider {
		public String getName() {
			return "WorkbenchWindow"; //$NON-NLS-1$
		}
		public Object getObject() {
			ActiveWindowRunnable winRunner = new ActiveWindowRunnable();
			Display curr = Display.getDefault();
			// The active window can only be queried on the UI thread, so this blocks until the
			// runnable has run there; the result may be null when no window is active.
			curr.syncExec(winRunner);
			return winRunner.getActiveWindow();
		}
	}
	
	
	
	
	// Provides the IDE class so its routines can be invoked.
	class IDEClassProvider implements IWorkbenchCallProvider {
		public String getName() {
			return "IDEClass"; //$NON-NLS-1$
		}
		public Object getObject() {
			return IDE.class;
		}
	}
	
	// Provides a helper for opening files in an editor.
	class EditorLauncherProvider implements IWorkbenchCallProvider {
		public String getName() {
			return "EditorLauncher"; //$NON-NLS-1$
		}
		public Object getObject() {
			// A new launcher object is returned on each request.
			return new EditorLauncher();
		}
	}
	
	public class EditorLauncher {
		public boolean openEditor(IWorkbenchPage page, IFile file) {
			try {
				IDE.openEditor(page, file);
				return true;
			} catch (PartInitException e) {
				return false;
			}
		}
	}
	
	// The singleton instance.
	private static WorkbenchCallHandler instance = null;
	
	/**
	 * A new handler is built on every call, so extensions are instantiated again each time and the
	 * static instance field is not used.
	 */
	public static WorkbenchCallHandler getInstance(InterpreterLink linkProxy) {
		WorkbenchCallHandler tmpHandler = new WorkbenchCallHandler();
		tmpHandler.fInterpreterLinkProxy = new InterpreterLinkProxy(linkProxy);
		return tmpHandler;
	}

	InterpreterLinkProxy fInterpreterLinkProxy;
	
	// All the builtin and extension providers
	IWorkbenchCallProvider[] fArray;
	
	private WorkbenchCallHandler() {
		List callList = new ArrayList();
		callList.add(new WorkbenchRootProvider());
		callList.add(new WorkbenchWindowProvider());
		callList.add(new MathematicaLinkProvider());
		callList.add(new IDEClassProvider());
		callList.add(new EditorLauncherProvider());
		// Built-in providers are added before extensions, so a name lookup finds a built-in
		// provider first when names collide.
		handleExtensions(callList);
		
		fArray = (IWorkbenchCallProvider[])callList.toArray(
                new IWorkbenchCallProvider[callList.size()]);
	}
	

	
	/**
	 * Find the extension point providers.
	 * 
	 * @param callList adds the IWorkbenchCallProvider(s) defined 
	 *                 in the plugin.xml files
	*/
	void handleExtensions(List callList) {
        /*
         * Walk through the extension registry and add any workbench call
         * providers to the list
         */

        // get eclipse extension registry
        IExtensionRegistry reg = Platform.getExtensionRegistry();
        // get the MEET extension points
        IExtensionPoint[] points = reg.getExtensionPoints("com.fenvetra.eclipse.MEET");

        IExtension[] exts = null;
        // get the extensions to the workbench call provider extension point
        for (int i = 0; i < points.length; i++) {
            IExtensionPoint point = points[i];
            // If several extension points share this identifier, only the last one's extensions
            // are used.
            if(point.getUniqueIdentifier().equals("com.fenvetra.eclipse.MEET.WorkbenchCallProvider")){ //$NON-NLS-1$
            	exts = point.getExtensions();
            }
        }

        for (int i = 0; i < exts.length; i++) {
            IExtension currExtension = exts[i];
            IConfigurationElement[] currElement = currExtension
                    .getConfigurationElements();
            try {
                // Only the first configuration element of each extension is instantiated; any
                // further ones are ignored.
                Object tempProv = currElement[0].createExecutableExtension("class"); //$NON-NLS-1$
                // Objects that do not implement the provider interface are dropped silently, while
                // failures to create them are logged as errors.
                if(tempProv instanceof IWorkbenchCallProvider) {
                	callList.add(tempProv);
                }
                    
            } catch (CoreException e) {
                MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
            }
        }
    }
	

	
	/**
	 * Returns the names of the workbench objects.
	 *  
	 * @return the names of the providers
	 */
	public String[] getWorkbenchObjectNames() {
		
		// The names come back in the same order as the provider array, with built-in providers
		// first.
		String[] res = new String[fArray.length];
		for (int i = 0; i < fArray.length; i++) {
			res[i] = fArray[i].getName();		
		}
		return res;
	}
	
	/**
	 * Returns an workbench object.
	 *  
	 * @param objectName the name of the workbench object
	 * @return the object corresponding to the name or null
	 */
	public Object getWorkbenchObject(String objectName) {
		
		for (int i = 0; i < fArray.length; i++) {
			// Names are matched exactly and case-sensitively; the first provider with a matching
			// name wins, and a null name throws.
			if(objectName.equals(fArray[i].getName()))
				return fArray[i].getObject();
		}
		return null;
	}
	
	
	class ActiveWindowRunnable implements Runnable {
		IWorkbenchWindow activeWindow_;
		public void run() {
			IWorkbench wb = MEETPlugin.getDefault().getWorkbench();
			activeWindow_ = wb.getActiveWorkbenchWindow();
		}
		IWorkbenchWindow getActiveWindow() {
			return activeWindow_;
		}
	}
}
