/*
 * Launches Wolfram Language test files from the workbench. Selections, editors and direct IFile
 * calls all lead into launchTest. That method saves dirty editors, then creates and saves a
 * per-file configuration of the console launch type holding the project name and the
 * project-relative path, and launches it in the requested mode. A launch that does not come back
 * as a MathematicaLaunch is reported in an error dialog, core failures go to the plugin log, and
 * cancellation is ignored.
 */
package com.fenvetra.eclipse.testing;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.launch.MathematicaLaunch;

import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class MathematicaTestingLaunchShortcut implements ILaunchShortcut {

    public void launch (ISelection selection, String mode) {
    	// Non-structured selections such as text selections are ignored. Elements that are not
    	// IFile, such as folders or projects, are skipped. Each selected file gets its own launch
    	// and its own pre-launch save check.
    	if (!(selection instanceof IStructuredSelection)) return;
    	IStructuredSelection structSel = (IStructuredSelection)selection;
        for(Iterator iter = structSel.iterator(); iter.hasNext();) {
            Object currElement = iter.next();
            if(currElement instanceof IFile)
            	launchTest((IFile)currElement, mode);
        }
    }

    public void launch (IFile file, String mode) {
    	launchTest(file, mode);
    }
    
    private void launchTest(IFile file, String mode) {

    	// Save dirty editors before launching
        if (! DebugUIPlugin.preLaunchSave()) return;
        
        // Obtain the default launch manager
        ILaunchManager lm = DebugPlugin.getDefault().getLaunchManager();
        
        // Obtain the launch configuration type
        ILaunchConfigurationType type = lm.getLaunchConfigurationType("com.fenvetra.eclipse.MEET.debug.consolelaunch");
        
        // The configuration name includes the file's path (its separators as spaces, which a name
        // may not hold), so each file gets its own saved configuration rather than sharing one.
        try {
            // Instantiate and populate the new launch configuration
            ILaunchConfigurationWorkingCopy wc = type.newInstance(null, "Wolfram Language Launch" + file.getFullPath().toString().replace('/', ' '));

            // Figure out the information of the file
        	IResource project = file.getProject();
            String projectName = project.getName();
            IPath path = file.getFullPath();
            
            // remove first element: /ProjectName/path/to/file
            path = path.removeFirstSegments(1);
            // get how it looks inside project: /path/to/file
            String fullname = path.toString();
	        	        
            wc.setAttribute("launch.config.project.name", projectName);
            wc.setAttribute("launch.config.file.fullname", fullname);
                
            // Save the configuration
            ILaunchConfiguration conf = wc.doSave();
                
            // Launch the configuration
            ILaunch launch = conf.launch(mode, null);
            
            // Only a MathematicaLaunch counts as success; any other ILaunch from this
            // configuration type is treated as a failed kernel start.
            if (launch instanceof MathematicaLaunch) {
            	return;
            } else {
            	errorDialog("Error in launching the Kernel for testing.");
            	return;
            }
        } catch (CoreException e) {
        	MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
        } catch (OperationCanceledException e) {
        	//Let's just ignore this
        }
    }

    public void launch (IEditorPart editor, String mode) {
        // Editors whose input is not a workspace file, such as external files, cause no launch.
        if (editor.getEditorInput() instanceof IFileEditorInput) {
            IFile file = ((IFileEditorInput) editor.getEditorInput()).getFile();
            launchTest(file, mode);
        }
    }
   
    void errorDialog(String text) {	
		IWorkbenchWindow wind = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// getActiveWorkbenchWindow returns null when no window is active or when called off the UI
		// thread; the text is then only logged, not shown.
		if (wind == null){
			MEETPlugin.log(IStatus.ERROR, "No active window", null);
			return;
		}
		MessageDialog.openError(wind.getShell(), "Wolfram Language Console Launch", text);
	}

	protected void fireEvent(DebugEvent event) {
		// When the debug plugin instance is absent the event is dropped; otherwise it is wrapped
		// in a one-element array as fireDebugEventSet expects.
		DebugPlugin manager = DebugPlugin.getDefault();
		if (manager != null) {
			manager.fireDebugEventSet(new DebugEvent[] { event });
		}
	}

}
