/*
 * Second wizard page, where the user picks or types a workspace project and folder for the
 * mapping. A ContainerSelectionGroup lists the workspace projects and reports changes to this page
 * as its Listener. handleEvent reads the group's full path, and setProjectFolderValue updates the
 * page's message and error state and hands the path to the wizard, which refreshes the summary
 * page.
 */
package com.fenvetra.eclipse.monline.ui.mappingwizard;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.ui.ContainerSelectionGroup;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Page to choose a place in the project
 */
public class ProjectFolderWizardPage extends WizardPage implements Listener  {
	 Combo fDestinationNameField;
	 protected static final int SIZING_TEXT_FIELD_WIDTH = 250;
	 MappingWizard fWizard;
	 private IPath fProjectFolder;
	 private ContainerSelectionGroup resourceTree;
	 private Text textField;
	 
	 
	 public ProjectFolderWizardPage(MappingWizard wizard, IPath folder) {
		super("Project Folder");
		fWizard = wizard;
		fProjectFolder = folder;
		setTitle("Project Folder Selection");
		String name = "";
		setMessage("Project: " + name);
		
	}

	@Override
	public void createControl(Composite parent) {
		Font font = parent.getFont();
		Composite destinationSelectionGroup = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        destinationSelectionGroup.setLayout(layout);

        destinationSelectionGroup.setLayoutData(new GridData(
                    GridData.FILL_HORIZONTAL));
        destinationSelectionGroup.setFont(font);
         
        
    	IProject[] contArray = ResourcesPlugin.getWorkspace().getRoot().getProjects();
    	// Every workspace project is offered as a root of the selection tree, and this page is
    	// registered to receive its change events.
    	resourceTree = new ContainerSelectionGroup(destinationSelectionGroup, this, true,contArray, "Select an existing folder (or project) or type in the name of projects and folders to create", false, false);
        setControl(destinationSelectionGroup);
	}

	/**
     * Returns the current text field value.
     */
    protected String getDestinationValue() {
        return fDestinationNameField.getText().trim();
    }

    /**
     * Set the folder value
     * @param value
     */
    protected void setProjectFolderValue(IPath value) {
    	try {
    		// A null path marks the page incomplete with an error. Any other path clears the
    		// error, and one with a segment names its project in the message, e.g. /proj/src shows
    		// "Project: proj".
    		if (value == null) {
    			setErrorMessage("No folder selected");
    			setPageComplete(false);
    		}
    		else {
    			setErrorMessage(null);
    			setPageComplete(true);
    		}
    		if (value != null && value.segmentCount() > 0) {
    			setMessage("Project: " + value.segment(0));
    		}
    		// The wizard is updated even with null, so its stored folder is cleared as well.
    		fWizard.setProjectPath(value);
    		
    	}
    	catch (RuntimeException e) {
    		MEETPlugin.log(e);
    	}
    	
    }
    
	public void handleEvent(Event event) {
		// Events that arrive before createControl has made the group are ignored.
		if (resourceTree != null) {
			this.setProjectFolderValue(resourceTree.getResourceFullPath());	
		}
	}
	
	@Override
	public boolean isPageComplete() {
		 // Reports complete unconditionally, so the setPageComplete calls above do not decide
		 // navigation.
		 return true;
		
	}
	
}
