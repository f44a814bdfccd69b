/*
 * Wizard page on which the user ticks Java source folders of the projects chosen for export, which
 * are then compiled into one jar placed at a destination path inside the export.
 * setSelectedProjects must run first: it keeps only projects with the Java nature, proposes a
 * destination and turns the page on or off. createControl builds a checked folder table, a list of
 * files in the selected folder and a destination combo, and setVisible refills them from the
 * stored fields. Ticking folders or editing the destination re-validates the page, and
 * getExportResources compiles the ticked folders and returns a holder for the jar.
 */
package com.fenvetra.eclipse.jlink.wizards.export;

import com.fenvetra.eclipse.MEET.utilities.MEETDialogs;
import com.fenvetra.eclipse.MEET.wizards.export.ExtraWizardPage;
import com.fenvetra.eclipse.MEET.wizards.exts.ProjectExportHolder;
import com.fenvetra.eclipse.jlink.wizards.export.compiler.CompileException;
import com.fenvetra.eclipse.jlink.wizards.export.compiler.SourceFolderCompiler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class JLinkProjectExportWizardPage extends ExtraWizardPage {

    /**
     * Projects with the Java nature, replaced as a whole by setSelectedProjects and used as input
     * to both viewers.
     */
    List          fJavaProjects; // Java projects
    /**
     * Destination proposed to the combo each time the page is shown; empty when no Java project
     * was found.
     */
    String        fDestText;    // Text for the destination combo

    // GUI Elements
    private CheckboxTableViewer  sourceFolderViewer;
    private TableViewer  sourceFileViewer;
	
    /**
     * Free text destination; only its trimmed value is read, and a blank value counts as unset.
     */
    private Combo destinationNameField;


    public JLinkProjectExportWizardPage() {
        super(WizardUtilities.fExportWizardName);
        setTitle(WizardUtilities.fPageTitle);
        setDescription(WizardUtilities.fFilePageDescription);
        
        fJavaProjects = new ArrayList();
        fDestText = "";
        
        
    }

    
    public void createControl(Composite parent) {
		
		// inherit default container font
		initializeDialogUnits(parent);
	
		Font font = parent.getFont();
	
		// Create page widgets
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setFont(font);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.makeColumnsEqualWidth = true;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL
				| GridData.HORIZONTAL_ALIGN_FILL
				| GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_FILL));
		
		createSourceFolderViewer(composite);
		createSourceFileViewer(composite);
		createDestinationGroup(composite);

		setControl(composite);
	
	}

    protected void createSourceFolderViewer(Composite composite) {
        sourceFolderViewer = CheckboxTableViewer.newCheckList(composite,
                SWT.BORDER);
        GridData data = new GridData(GridData.GRAB_HORIZONTAL
                | GridData.HORIZONTAL_ALIGN_FILL
                | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_FILL);
        if (true)
            data.heightHint = PREFERRED_HEIGHT;
        data.widthHint = PREFERRED_WIDTH;
        sourceFolderViewer.getTable().setLayoutData(data);
        sourceFolderViewer.getTable().setFont(composite.getFont());
        // With the project list as input, JLinkContentProvider expands it into one
        // JavaSourceHolder per source folder, labelled project::path.
        sourceFolderViewer.setContentProvider(new JLinkContentProvider());
        sourceFolderViewer.setLabelProvider(new JLinkLabelProvider());
        // Selecting a row fills the file list, and ticking a row re-runs destination validation.
        sourceFolderViewer.addSelectionChangedListener(this);
        sourceFolderViewer.addCheckStateListener(this);

        sourceFolderViewer.setInput(fJavaProjects);
    }
    
    
    protected void createSourceFileViewer(Composite composite) {
        sourceFileViewer = new TableViewer(composite,
                SWT.BORDER);
        GridData data = new GridData(GridData.GRAB_HORIZONTAL
                | GridData.HORIZONTAL_ALIGN_FILL
                | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_FILL);
        if (true)
            data.heightHint = PREFERRED_HEIGHT;
        sourceFileViewer.getTable().setLayoutData(data);
        sourceFileViewer.getTable().setFont(composite.getFont());
        // Until a folder is selected, the input is the project ArrayList, which this provider
        // returns as is, so the list shows the projects themselves.
        sourceFileViewer.setContentProvider(new JLinkSourceFileContentProvider());
        sourceFileViewer.setLabelProvider(new JLinkLabelProvider());
        sourceFileViewer.setInput(fJavaProjects);
    }

    
	protected void createDestinationGroup(Composite parent) {
		Font font = parent.getFont();
		// destination specification group
		Composite destinationSelectionGroup = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		destinationSelectionGroup.setLayout(layout);
		destinationSelectionGroup.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL
				| GridData.HORIZONTAL_ALIGN_FILL));
		destinationSelectionGroup.setFont(font);

		Label destinationLabel = new Label(destinationSelectionGroup, SWT.NONE);
		destinationLabel.setText(WizardUtilities.fDestinationText);
		destinationLabel.setFont(font);

	
		destinationNameField = new Combo(destinationSelectionGroup, SWT.SINGLE
				| SWT.BORDER);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 150;
        destinationNameField.setLayoutData(data);
        destinationNameField.setFont(font);
        destinationNameField.addListener(SWT.Modify,this);
	}
	
	
	/**
	 * Returns null rather than an empty string, so callers test one case; e.g. "  " gives null and
	 * " JL1/Java " gives "JL1/Java".
	 */
	String getDestinationText() {
	    String text = destinationNameField.getText().trim();
	    if (text.length() == 0)
	        return null;
	    return text;
	}
	
	public void selectionChanged(SelectionChangedEvent event) {
	    IStructuredSelection selection = (IStructuredSelection) event
        .getSelection();
        // Only the first selected folder is shown. An empty selection gives null, which leaves the
        // file list empty.
        Object selectedElement = selection.getFirstElement();
        sourceFileViewer.setInput(selectedElement);
    }
    
	public void checkStateChanged(CheckStateChangedEvent event) {
	    checkDestinationState();
	}
	
	
	/**
	 * An error appears only when at least one folder is ticked and the destination is blank. With
	 * nothing ticked, any earlier error is cleared because no jar would be built.
	 */
	void checkDestinationState() {
	    Object[] elems = sourceFolderViewer.getCheckedElements();
	    if (elems.length == 0) {
	        setErrorMessage(null);
	        return;
	    }
	    String txt = getDestinationText();
	    setErrorMessage(txt == null ? WizardUtilities.fSetDestinationError : null);
	    
	}
	
    /**
     * Modify events from the destination combo arrive here because the page registered itself as
     * their listener; events from other widgets are ignored.
     */
    public void handleEvent(Event event) {
        if (event.widget == destinationNameField) {
            checkDestinationState();
        }
    }
	

    /**
     * Each Java project found overwrites fDestText, so with several projects the proposal names
     * whichever comes last in the set's iteration order; e.g. a single project JL1 gives
     * "JL1/Java". A project whose description cannot be read is left out.
     */
    public void setSelectedProjects(Set projs, String root) {
        fDestText = "";
        Iterator iter = projs.iterator();
        List javaProjList = new ArrayList();
        while (iter.hasNext()) {
            IProject proj = (IProject) iter.next();
            try {
                IProjectDescription desc = proj.getDescription();
                if (desc.hasNature(JavaCore.NATURE_ID)) {
                    javaProjList.add(proj);
                    // The destination is a path inside the export, e.g. "JL1/Java".
                    fDestText = proj.getName() + "/Java";
                }
            } catch (CoreException e) {
                e.printStackTrace();
            }
        }
        
        fJavaProjects = javaProjList;
        
        // With Java projects the page is turned on but marked incomplete until it is shown; with
        // none it is turned off.
        if (javaProjList.size() > 0) {
            setPageActive(true);
            setPageComplete(false);
            return;
        } else {
            setPageActive(false);
        }
    }
    
    
    public void setVisible(boolean state) {
        if (state) {
            if (fDestText == null)
                fDestText = "";
            
            destinationNameField.setText(fDestText);
            sourceFolderViewer.setInput(fJavaProjects);
            // The page counts as complete as soon as it is shown; checkDestinationState only posts
            // messages and never changes this.
            setPageComplete(true);
        }
        super.setVisible(state);
    }
    
	/**
	 * Returns an empty list when no folder is ticked or the compiler yields no jar. Returns null
	 * when compiling throws, after an error dialog, or when the destination is blank. Compilation
	 * runs before the destination is read, so a blank destination still builds the jar but exports
	 * nothing.
	 */
	public List getExportResources() {	    
	    
	    List result = new ArrayList();
	    
	    
	    Object[] fldrs = sourceFolderViewer.getCheckedElements();
	    if (fldrs.length == 0) {
	        return result;
	    }
	    
	    // Every checked element comes from JLinkContentProvider, so each one is a JavaSourceHolder
	    // and the cast holds.
	    JavaSourceHolder[] holders = new JavaSourceHolder[fldrs.length];
	    for (int i = 0; i < fldrs.length; i++) 
	        holders[i] = (JavaSourceHolder)fldrs[i];
	    
	    SourceFolderCompiler comp = new SourceFolderCompiler(holders);
	    Shell shell = getControl().getShell();
	    
	    
	    IResource jar;
	    try {
	         jar = comp.compileToJar(shell);
	    } catch (CompileException e) {
	        String text = e.getText();
	        // A CompileException without text falls back to a generic message before the dialog
	        // opens.
	        if (text == null)
	            text = "Error building Java project.";
	        MEETDialogs.errorDialog(getTitle(), text);
	        return null;
	    }
	    if (jar == null)
	        return result;

	    
	    String dest = getDestinationText();
	    if (dest == null)
	        return null;
	    
        // The jar keeps its own file name under the destination; e.g. destination "JL1/Java" and
        // jar "app.jar" give "JL1/Java/app.jar".
        IPath destPath = new Path(dest);
        destPath = destPath.append(jar.getName());
        
	    
        ProjectExportHolder holder = new ProjectExportHolder(destPath, jar);
        result.add(holder);
        
	    return result;
	}

}
