package com.fenvetra.eclipse.MEET.wizards.export;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.utilities.MEETDialogs;
import com.fenvetra.eclipse.MEET.wizards.exts.ProjectExportHolder;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Widget;

/**
 * Wizard page that exports a project to a folder.
 */
public class FileExportWizardPage extends ExportWizardPage {

	/**
	 * The two location checkboxes act like radio buttons: setButton() clears the other one
	 * whenever one is checked.
	 */
	private Button baseButton;	
	private Button userBaseButton;
	private Button overwriteButton;
	private Button createSelectedDirsButton;		
	/**
	 * These labels are both the dialog button texts and the values compared against the dialog's
	 * response in isExistProblem(), so they must stay identical.
	 */
	static final String fYES    = "Yes";
	static final String fNO     = "No";
	static final String fCANCEL = "Cancel";
	
	
	/**
	 * Creates the main options page.
	 * @param pageName
	 */
	public FileExportWizardPage(String pageName, IStructuredSelection selection) {
		super(pageName, selection,
				"Wolfram Language project export",
				"Export a Wolfram Language project to a folder.",
				"Please enter a destination directory.",
				"Folder:");
	}

	/**
	 * Adds the extra top-level buttons: $UserBaseDirectory and $BaseDirectory.
	 * @param parent
	 */
	@Override
	protected void createExtraDestinationGroup(Composite parent) {
		Composite buttonGroup = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
	    layout.numColumns = 2;
	    buttonGroup.setLayout(layout);
	    
		userBaseButton = new Button(buttonGroup, SWT.CHECK | SWT.LEFT);
		userBaseButton.setText("$UserBaseDirectory");
		userBaseButton.setToolTipText("Exports the project to $UserBaseDirectory/Applications");
	    // Selection events go to handleEvent(), which then passes them on to the superclass so the
	    // page is revalidated.
	    userBaseButton.addListener(SWT.Selection, this);

		baseButton = new Button(buttonGroup, SWT.CHECK | SWT.LEFT);
		baseButton.setText("$BaseDirectory");
		baseButton.setToolTipText("Exports the project to $BaseDirectory/Applications");
	    baseButton.addListener(SWT.Selection, this);

		// This label is added to the parent, not to buttonGroup, so it takes up a row of the outer
		// layout.
		new Label(parent, SWT.NONE); // just used to add V-spacing		
	    
	}
	
    /**
     * Fills in the destination field iff the user has made a
     * definitive selection "have I hit $UserBaseDirectory or $BaseDirectory?".
     * Otherwise clears the destination field.
     */
    @Override
    public void handleEvent(Event event) {
        Widget source = event.widget;
        
        
        if (source == userBaseButton) {
        	setButton(userBaseButton, baseButton, MEETPlugin.getDefault()
					.getUserBaseApplications());
        } else if (source == baseButton) {
        	setButton(baseButton, userBaseButton, MEETPlugin.getDefault()
					.getBaseApplications());
        }
        // since the page was modified
		super.handleEvent(event);
    }

    /**
     * Checking a box fills in its location. Unchecking it empties the destination, even if the
     * user had edited the text in between.
     */
    protected void setButton(Button setButton, Button otherButton, String location) {
		if (setButton.getSelection()) {
			otherButton.setSelection(false);			
			setDestinationValue(location);
		} else {
			setDestinationValue("");
		}
	}

    protected void createOptionsGroupButtons(Group optionsGroup) {

    	optionsGroup.setLayout(new GridLayout(2, true));		
    	
    	Composite left = new Composite(optionsGroup, SWT.NONE);
    	left.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
    	left.setLayout(new GridLayout(1, true));

    	Composite right = new Composite(optionsGroup, SWT.NONE);
    	right.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
    	right.setLayout(new GridLayout(1, true));
    	
		overwriteButton = new Button(left, SWT.CHECK | SWT.LEFT);		
		overwriteButton.setText("Overwrite existing files with no warning");
		overwriteButton.setSelection(false);		
		
		// Enabled only while a manual selection tab is active, see setTabSelected()
		createSelectedDirsButton = new Button(right, SWT.CHECK | SWT.LEFT);		
		createSelectedDirsButton.setText("Only create selected directories");
		createSelectedDirsButton.setSelection(false);
		createSelectedDirsButton.setEnabled(false); // disabled by default
    }
        
    /**
     * While the checkbox is disabled (no manual selection tab), this returns true whatever the
     * checkbox shows. The checkbox value only counts while it is enabled.
     */
    boolean getOnlyCreateSelectedDirs() {
    	boolean onlyCreateSelectedDirs = createSelectedDirsButton.getSelection();
		if (! createSelectedDirsButton.getEnabled()) { // force to true
			onlyCreateSelectedDirs = true;
		}
    	return onlyCreateSelectedDirs;
    }
    
    
	/*
	 * @see WizardResourceExportPage#finish()
	 */
	@Override
	public boolean finish() {
		// Get the resource on which the export operation will occur
		List resourcesToExport = getCheckedResources();
		
		// The destination is validated before the extra resources are requested, so an invalid
		// folder stops the export before any extra pages are consulted.
		IPath destPath = new Path(getDestinationValue());
		if (! ensureTargetIsValidDirectory(destPath.toFile())) {
			return false;
		}
		
		// Extra resources to export; null means the export must not proceed
		List extraResources = getExtraExportResources();
		
		if (extraResources == null) {
			return false;
		}
		
		boolean onlyCreateSelectedDirs = getOnlyCreateSelectedDirs();
		boolean overwrite = overwriteButton.getSelection();
		// The list returned by getCheckedResources() is extended in place. Extra resources get the
		// same base-collision check and export as checked ones.
		resourcesToExport.addAll(extraResources);		
		
		// Check that bases do not exist
		// CARE: checkIfBasesExist() may ask and overwrite files!
		if (! overwrite) {
			// This runs only when overwrite is off. Answering Yes in its dialog deletes existing
			// files or folders before the export starts.
			if (! checkIfBasesExist(destPath, resourcesToExport)) {
				return false;
			}			
		}
			
		// Save dirty editors if possible but do not stop if not all are saved
		saveDirtyEditors();
		// The history is saved before the operation runs, so the destination is remembered even if
		// the export later fails.
		saveWidgetValues();

		DirectoryExportOperation op = new DirectoryExportOperation(destPath, resourcesToExport, onlyCreateSelectedDirs);
		op.setOverwrite(overwrite);

		return runExportOperation(op);
	}
	
	/*
	 * Stores the destination history and the overwrite choice in the dialog settings.
	 */
	protected void internalSaveWidgetValues() {
		// Save the directory in which we always export
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			// The same key is read in restoreResourceSpecificationWidgetValues(); the two must
			// stay in sync.
			String[] directoryNames = settings.getArray("com.fenvetra.fileexport.STORE_DESTINATION_NAMES_ID");
			if (directoryNames == null) {
				directoryNames = new String[0];
			}
			// The current destination is merged into the stored history.
			directoryNames = addToHistory(directoryNames, getDestinationValue());
			settings.put("com.fenvetra.fileexport.STORE_DESTINATION_NAMES_ID", directoryNames);

			// Save the overwrite existing files setting			
			settings.put("com.fenvetra.fileexport.STORE_OVERWRITE_EXISTING_FILES_ID", overwriteButton.getSelection());
		}
	}

		
	/*
	 * (non-Javadoc)
	 * Method declared on WizardResourceExportPage.
	 * Restores the destination history and the overwrite choice.
	 */
	@Override
	protected void restoreResourceSpecificationWidgetValues() {
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
		    String[] directoryNames = settings.getArray("com.fenvetra.fileexport.STORE_DESTINATION_NAMES_ID");
			if (directoryNames == null) {
				return; // ie.- no settings stored
			}

			// Update directory names history
			setDestinationValue(directoryNames[0]);
			// The first stored entry becomes the current destination; every entry also goes into
			// the combo's drop-down list.
			for (int i = 0; i < directoryNames.length; i++) {
			    destinationNameField.add(directoryNames[i]);
			}
						
			// Set overwrite existing files setting
			overwriteButton.setSelection(settings.getBoolean("com.fenvetra.fileexport.STORE_OVERWRITE_EXISTING_FILES_ID"));			
		}
	}


	/**
	 * Returns false iff one of the current bases to be exported to exists and 
	 * the user has decided to cancel that particular export.
	 * @param destPath
	 * @param resourcesToExport
	 */
	boolean checkIfBasesExist(IPath destPath, List resourcesToExport) {
		// This uses the same flag finish() passes to the operation, so the base segments match the
		// real output paths.
		boolean createSelected = getOnlyCreateSelectedDirs();		

		Set bases = new HashSet();
		
		for (Iterator iter = resourcesToExport.iterator(); iter.hasNext();) {
			ProjectExportHolder holder = (ProjectExportHolder)iter.next();			
			IPath newPath = holder.getDestinationPath(createSelected);
			// Segment 0 is the top-level name under the destination. The set makes each base get
			// checked once; for example, Foo/Kernel/init.m and Foo/Foo.m both check "Foo" only
			// once.
			String baseSegment = newPath.segment(0);
			if (bases.add(baseSegment)) {
				// The first base that reports a problem aborts the whole check. Bases deleted
				// before that point stay deleted.
				if (isExistProblem(destPath, baseSegment)) {
					return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * Returns true if it was a problem.
	 * @param path - absolute base path to which this is exporting
	 * @param base - string of base file name or directory name
	 */
	boolean isExistProblem(IPath path, String base) {
		// Returns true to abort the export. With overwrite on, an existing file is deleted without
		// asking, but an existing folder always prompts. Yes deletes, No keeps the item and
		// continues, Cancel aborts. The dialog defaults to No.
		IPath fullPath = path.append(base);
		File test = fullPath.toFile();
		if (! test.exists()) {
			return false;
		}		
		boolean isFile = test.isFile();
		String txt = (isFile) ? "The file " : "The folder ";		
		boolean delete = false;
		
		boolean overwrite = overwriteButton.getSelection();
		if (isFile && overwrite) {
			delete = true;
		} else {
			String text = txt + test + " exists, should it be deleted?";
			String[] options = {fYES, fNO, fCANCEL};
			String response = MEETDialogs.multiOptionDialog("Export", text, fNO, options);

			if (response.equals(fCANCEL)) {
				return true;
			} else if (response.equals(fNO)) {
				return false;
			}
			delete = true;
		}

		if (delete) {
			// A failed deletion counts as a problem and aborts the export.
			return ! deleteAll(test);
		} else {
			return false; // do not delete ever	
		}
	}
	
	/**
	 * Children are deleted before their directory because File.delete() fails on a non-empty
	 * directory. Deletion stops at the first failure and can leave a partially deleted tree.
	 */
	boolean deleteAll(File f) {
		if (f.isDirectory()) {
			File[] contents = f.listFiles();
			for (int i = 0; i < contents.length; i++) {
				if (! deleteAll(contents[i])) {
					return false;
				}
			}			
		}
		return f.delete(); // delete files *and* the now-empty directories themselves
	}
	

	/**
	 * @see com.fenvetra.eclipse.MEET.wizards.export.ExportWizardPage#setTabSelected(boolean)
	 * @param manualTab
	 */
	@Override
	void setTabSelected(boolean manualTab) {
		// Disabling the checkbox also makes getOnlyCreateSelectedDirs() return true.
		createSelectedDirsButton.setEnabled(manualTab);
	}
}
