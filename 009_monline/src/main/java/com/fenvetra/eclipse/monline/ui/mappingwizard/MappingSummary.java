/*
 * Final page of the mapping wizard, showing two wrapping lines that describe the chosen server
 * folder and the local project folder. Its text is pulled from the wizard on demand. updateText
 * runs once when the controls are built and again whenever the wizard's folders change, and it
 * does nothing until createControl has made the labels. canFinish ties the wizard's finish button
 * to this page being current, so the user must reach the summary before finishing.
 */
package com.fenvetra.eclipse.monline.ui.mappingwizard;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Displays a summary of the mapping between project and server folder
 */
public class MappingSummary extends WizardPage {
	MappingWizard fWizard;
	Label label1;
	Label label2;

	public MappingSummary(MappingWizard wizard) {
		super("Project Folder");
		fWizard = wizard;
		setTitle("Wolfram Cloud Mapping Setup");
		IProject proj = fWizard.getProject();
		// Without a project the message reads just "Project: ".
		String name = "";
		if (proj != null) {
			name = proj.getFullPath().toString();
		}
		
		setMessage("Project: " + name);
	}
	@Override
	public void createControl(Composite parent) {

		Font font = parent.getFont();
		Composite labelGroup = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        // The 500-pixel width hint gives the wrapping labels a preferred width to wrap at.
        data.widthHint = 500;
        labelGroup.setLayout(layout);
        labelGroup.setLayoutData(data);
        labelGroup.setFont(font);
		
        label1 = new Label(labelGroup, SWT.WRAP);
        label1.setFont(font);
        label2 = new Label(labelGroup, SWT.WRAP);
        label2.setFont(font);

        setLayoutData(label1);
        setLayoutData(label2);
       
        updateText();
		setControl(labelGroup);
	}
	

	void setLayoutData(Control cont) {
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 500;
        cont.setLayoutData(data);
	}
		
	public void updateText() {
		// Guards calls from the wizard that arrive before createControl has built the labels.
		if (label1 == null || label2 == null) return;
		label1.setText(this.getServerText());
		label2.setText(this.getProjectText());
	}
	
	
	String getServerText() {
		String folder = fWizard.getServerFolderName();
		if (folder == null) return "No server selected";
		return "Mapping setup between " + folder  + " on the Wolfram Cloud ";
	}
	
	String getProjectText() {
		IPath path = fWizard.getProjectFolder();
		String project = "";
		String pathInProject = "";
		if(path != null && path.segmentCount() > 0) {
			// For a full path such as /proj/src/data, segment 0 "proj" is the project and the rest
			// "src/data" follows a leading slash; with no path both parts stay empty.
			pathInProject = path.removeFirstSegments(1).toString();
			project =  path.segment(0);
		}
		
		return "and local folder /" + pathInProject + " in the project " + project;
	}
	
	public boolean canFinish() {
		return this.isCurrentPage();
	}
	
	

}
