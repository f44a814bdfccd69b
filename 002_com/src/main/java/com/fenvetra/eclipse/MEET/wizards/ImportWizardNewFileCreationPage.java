package com.fenvetra.eclipse.MEET.wizards;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

/**
 * This class extends the WizardNewFileCreationPage to select the output file
 * of the import and to warn when it has no .m extension.
 */
public class ImportWizardNewFileCreationPage extends WizardNewFileCreationPage {

	MathematicaImportPage fMainPage;

	static String fFileNotDotM = "The output file does not have .m extension.";
	static String fNoOutputFileSet = "No output file has been set.";
	static String fNoOutputFolderSet = "No output folder has been set.";
	
	public ImportWizardNewFileCreationPage(MathematicaImportPage mainPage, String pageName,
			IStructuredSelection selection)
	{
		super(pageName, selection);
		fMainPage = mainPage;
	}
	
	protected void handleAdvancedButtonSelect(){
		// Overridden as a no-op so the advanced section does nothing on this page.
		return; // No advanced selection here
	}
    
    public void createControl(Composite parent) {
		super.createControl(parent);
		// Validates once the controls exist so the first message matches the empty fields. The
		// superclass check needs the page to be created first.
		validatePage();
    }
    
    /**
     * Validate the path from the Container control and the FileName control.
     * 
     * Note: The validation steps done by the superclass requires that the page
     * be created before validatePage can be called. 
     */
    protected boolean validatePage(){
    	// The superclass result is returned unchanged. The checks below only replace the
    	// informational message, so the .m warning never blocks the page.
    	boolean res = super.validatePage();
		
		IPath path = getContainerFullPath();
		String name = getFileName();
		if(path==null){
    		setMessage(fNoOutputFolderSet);
    		setErrorMessage(null);
    		return res;
    	}
    	if ((name == null)||(name.trim().length() == 0)){
    		setMessage(fNoOutputFileSet);
    		setErrorMessage(null);
    		return res;
    	}
    	else {
    		if (!name.endsWith(".m")){
    			setMessage(fFileNotDotM);
    		}
    	}
    	return res;	
    }
	
	public IPath getFullPath() {
        IPath path = getContainerFullPath();
        // Resolves the workspace file to its file-system location so it can be compared with the
        // input path. A container must be selected, or path is null here.
        path = path.append(getFileName());
        return ResourcesPlugin.getWorkspace().getRoot().getFile(path).getLocation();
    }

}
