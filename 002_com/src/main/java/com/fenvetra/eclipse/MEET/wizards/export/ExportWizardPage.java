/*
 * Builds an abstract export wizard page where the user picks workspace resources on one of two
 * tabs and chooses a destination, and then checks both before an export runs. createControl builds
 * the tabbed resource selection, the destination row and, unless isPacletExport returns true, the
 * options group. It then restores saved values and checks items from the initial workbench
 * selection. The tab that is selected decides which group getCheckedResources reads, so validation
 * follows the active tab. Subclasses supply setTabSelected, createExtraDestinationGroup and
 * finish, while the ensureTarget methods and runExportOperation are helpers for finishing. Extra
 * pages set through setExtraWizardPages change how next-page navigation works.
 */
package com.fenvetra.eclipse.MEET.wizards.export;

import org.eclipse.swt.layout.TabFolderLayout;
import com.fenvetra.eclipse.MEET.utilities.MEETDialogs;
import com.fenvetra.eclipse.MEET.wizards.exts.IExportWizardPage;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.dialogs.WizardExportResourcesPage;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public abstract class ExportWizardPage extends
	WizardExportResourcesPage {

    /**
     * The trimmed text of this combo is the destination that getDestinationValue returns and that
     * every target check reads; its Modify and Selection events reach handleEvent.
     */
    Combo destinationNameField;
    Button destinationBrowseButton;
	/**
	 * Kept so that createControl can check these resources after the widgets exist; when it is
	 * null, no initial checking happens.
	 */
	IStructuredSelection fSelection;
	/**
	 * Backs the "Manual select" tab, where folders and projects appear in a tree and files in a
	 * list.
	 */
	ResourceTreeAndList resourceGroup;
	/**
	 * Backs the "Auto select" tab; getCheckedResources reads it while that tab is selected.
	 */
	ProjectListAndContentsList projectGroup;
	TabItem treeItem;
	TabItem projectItem;
	TabFolder fTabFolder;
	/**
	 * Stays null until setExtraWizardPages is called; while null, canFlipToNextPage defers to the
	 * superclass and getExtraExportResources returns an empty list.
	 */
	IExportWizardPage[] fExtraPages;
    /**
     * Shown as the page message by validateDestinationGroup when the destination is blank.
     */
    String fNoDestinationText;
    String fDestinationLabel;
    /**
     * Null for paclet exports, which get no checkbox; DocumentationButtonChecked then reports
     * false.
     */
    Button fIncludeDocumentation;

    static final String
    STORE_OVERWRITE_EXISTING_FILES_ID = "com.fenvetra.fileexport.STORE_OVERWRITE_EXISTING_FILES_ID"; //$NON-NLS-1$
    static final String
    STORE_DESTINATION_NAMES_ID  = "com.fenvetra.fileexport.STORE_DESTINATION_NAMES_ID"; //$NON-NLS-1$

    /**
     * Create an instance of this class.
     * @param pageName java.lang.String
     * @param selection org.eclipse.jface.viewers.IStructuredSelection
     * @param title the page title
     * @param description the page description
     * @param destText a string to display if there is no destination set
     * @param destLabel the label to display for the destination
     */
    public ExportWizardPage(String pageName, IStructuredSelection selection,
    		String title, String description,
    		String destText, String destLabel) {
    		super(pageName, selection);
        fSelection = selection;
    		setTitle(title);
    		setDescription(description);
    		fNoDestinationText = destText;
    		fDestinationLabel = destLabel;
    }
    /**
     * Create the controls of this page
     */
    @Override
    public void createControl(Composite parent) {

		// Must run before setButtonLayoutData in createDestinationGroup, which sizes the browse
		// button in dialog units.
		initializeDialogUnits(parent);

        Composite composite = new Composite(parent, SWT.NULL);
        composite.setLayout(new GridLayout());
        composite.setLayoutData(new GridData(
			GridData.VERTICAL_ALIGN_FILL
			| GridData.HORIZONTAL_ALIGN_FILL));
        composite.setFont(parent.getFont());
        // The resource groups are built first because the restore step and
        // setupBasedOnInitialSelections below check items in them.
        createResourcesGroupOverride(composite);
        createButtonsGroupOverride(composite);
        createDestinationGroup(composite);

        if(!isPacletExport())
        		createOptionsGroup(composite);

        restoreResourceSpecificationWidgetValues();
        restoreWidgetValues();
        if (fSelection!=null) {
            setupBasedOnInitialSelections();
        }
        // Enablement and completion are worked out once, after all restores, and any error message
        // left by validation during setup is cleared so the page opens without one.
        updateWidgetEnablements();
		setPageComplete(determinePageCompletion());
        setErrorMessage(null);
        setControl(composite);

    }
	
	/**
	 * Call this before createControl, because createResourcesGroupOverride hands fExtraPages to
	 * both groups while building them; a later call only affects navigation and
	 * getExtraExportResources.
	 */
	void setExtraWizardPages(final IExportWizardPage[] pages) {
		fExtraPages = pages;
	}


    /**
     * Reads the checkbox field each time it is asked, so it still works even though the project
     * group gets this checker before the checkbox is created.
     */
    class DocumentationButtonChecked implements IChecked {
    		
    		@Override
		public boolean isChecked() {
			if(fIncludeDocumentation == null) return false;
			return fIncludeDocumentation.getSelection();
		}
    }
    /**
     * Creates the project and resource selection tabs
     */
    protected void createResourcesGroupOverride(Composite parent) {
        // resources group
		List<IProject> input = new ArrayList<IProject>();
		// Only open projects are offered, and both tabs share this one input list.
		IProject[] allChildren = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		for (int i = 0; i < allChildren.length; i++) {
				if (allChildren[i].isOpen()) {
					input.add(allChildren[i]);
				}
		}
		IChecked checker = new DocumentationButtonChecked();
		
		// The project contents provider receives the checker, so what it supplies can depend on
		// the documentation checkbox.
		projectGroup = new ProjectListAndContentsList(input,
				SWT.NONE,
				getResourceProvider(IResource.PROJECT),
				WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider(),
				new ProjectContents (checker),
				new ContentsLabel (),
				this);
		// The type masks below keep folders and projects in the tree and files in the list.
		resourceGroup = new ResourceTreeAndList(input,
			SWT.NONE,
			getResourceProvider(IResource.FOLDER | IResource.PROJECT),
			WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider(),
			getResourceProvider(IResource.FILE),
			WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider(), 
			this);
			
			fTabFolder = new TabFolder(parent, SWT.NONE);
			fTabFolder.setLayout (new TabFolderLayout ());
			fTabFolder.setLayoutData(new GridData(
				GridData.FILL_BOTH
				| GridData.HORIZONTAL_ALIGN_FILL));
			
			// Auto select is added first, so SWT selects it at the start and isProjectGroupActive
			// is true until the user switches tabs.
			projectItem = new TabItem(fTabFolder, SWT.NONE);
			projectItem.setText("Auto select");
			projectItem.setData(projectGroup);
			projectItem.setControl(projectGroup.createContents(fTabFolder, SWT.NULL, false));
			treeItem = new TabItem(fTabFolder, SWT.NONE);
			treeItem.setText("Manual select");
			treeItem.setData(resourceGroup);
			treeItem.setControl(resourceGroup.createContents(fTabFolder, SWT.NULL, false));
			// A check change in either tab reruns updateWidgetEnablements, so page completion
			// tracks the checked items.
			ICheckStateListener listener = new ICheckStateListener() {
				@Override
				public void checkStateChanged(CheckStateChangedEvent event) {
					updateWidgetEnablements();
				}
				};
				
			// A paclet export gets no checkbox, and the null field makes
			// DocumentationButtonChecked report false.
			if(isPacletExport())
			{
				fIncludeDocumentation = null;
			}
			else
			{
				fIncludeDocumentation = new Button(parent,SWT.CHECK);
				fIncludeDocumentation.setText("Show source documentation");
				fIncludeDocumentation.setSelection(false);
				fIncludeDocumentation.addSelectionListener(new SelectionListener() {
					@Override
					public void widgetDefaultSelected(SelectionEvent e) {
						
					}
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Toggling the checkbox refreshes the project tab so its display reflects
						// the new state.
						projectGroup.updateProjectDisplay();
					}});
			}
			
			resourceGroup.addCheckStateListener(listener);
			projectGroup.addCheckStateListener(listener);
			// Switching tabs tells the subclass which tab is current, activates that group and
			// revalidates, because getCheckedResources and validateSourceGroup read from the
			// selected tab.
			SelectionListener pageListener = new SelectionListener() {
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					setTabSelected(e.item == treeItem);
					}
				@Override
				public void widgetSelected(SelectionEvent e) {
					boolean resourceSelected = (e.item == treeItem);
					setTabSelected(resourceSelected);
					if(e.item == treeItem){
						resourceGroup.setTabActive();
						setTabSelected(true);
					} else {
						projectGroup.setTabActive();
						setTabSelected(false);
					}
					updateWidgetEnablements();
	        		}		            
			};
			fTabFolder.addSelectionListener(pageListener);
			// Passes whatever fExtraPages holds at this moment, which is null if
			// setExtraWizardPages has not yet been called.
			projectGroup.setExtraPages(fExtraPages);
			resourceGroup.setExtraPages(fExtraPages);

	}

	/**
	 * Receives true when Manual select becomes current and false for Auto select.
	 */
	abstract void setTabSelected(boolean isResSel);
	
		/**
		 * True when the Auto select tab is among the selected items; getCheckedResources and
		 * validateSourceGroup use this to pick a group.
		 */
		boolean isProjectGroupActive()
		{
			TabItem[] sel = fTabFolder.getSelection();
			for (int i = 0; i < sel.length; i++) {
				if(sel[i] == projectItem) return true;
			}
			return false;
		}

	/**
	 * Adds nothing to the layout, and because it is final, subclasses cannot put anything here.
	 */
	protected final void createButtonsGroupOverride(Composite parent) {
	}

	@Override
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		return super.createButton(parent, id, label, defaultButton);
	}

	@Override
	protected GridData setButtonLayoutData(Button button) {
		return super.setButtonLayoutData(button);
	}

    /**
     * The returned provider keeps only the children whose IResource type bits intersect
     * resourceType; for example, FOLDER | PROJECT keeps folders and projects and drops files. An
     * ArrayList input, such as the open-project list, yields its elements, and any other object
     * yields no children.
     */
    private ITreeContentProvider getResourceProvider(final int resourceType) {
        return new WorkbenchContentProvider() {
            /* (non-Javadoc)
             * Method declared in ITreeContentProvider.
             */
            @Override
            public Object[] getChildren(Object element) {
                if (element instanceof IContainer) {
                    IResource[] members = null;
                    try {
                        members = ((IContainer) element).members();
                    } catch (CoreException e) {
                        //just return an empty set of children
                        return new Object[0];
                    }

                    //filter out the desired resource types
                    ArrayList<IResource> results = new ArrayList<IResource>();
                    for (int i = 0; i < members.length; i++) {
                        //And the test bits with the resource types to see if they are what we want
                        if ((members[i].getType() & resourceType) > 0) {
                            results.add(members[i]);
                        }
                    }
                    return results.toArray();
                }
                // This branch serves the root input, the list of open projects passed to both
                // groups.
                if (element instanceof ArrayList<?>) {
                    ArrayList<?> list = (ArrayList<?>) element;
                    return list.toArray();
                }
                return new Object[0];
            }
        };
    }
    
	/**
	 * Subclasses return true to drop the options group and the documentation checkbox.
	 */
	protected boolean isPacletExport() { return false; }

    /**
     * Create the destination specification widgets which allows the user
     * to specify the destination directory.
     *
     * @param parent
     */
    protected void createDestinationGroup(Composite parent) {
        Font font = parent.getFont();

        // destination specification group
        Composite destinationSelectionGroup = new Composite(parent, SWT.NONE);
        // Three columns hold the label, the combo and the browse button on one row.
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        destinationSelectionGroup.setLayout(layout);
        destinationSelectionGroup.setLayoutData(new GridData(
			GridData.VERTICAL_ALIGN_FILL
			| GridData.HORIZONTAL_ALIGN_FILL));
        destinationSelectionGroup.setFont(font);

        Label destinationLabel = new Label(destinationSelectionGroup, SWT.NONE);
        destinationLabel.setText(fDestinationLabel);
        destinationLabel.setFont(font);

        // destination name entry field
        destinationNameField = new Combo(destinationSelectionGroup, SWT.SINGLE | SWT.BORDER);
        // The page itself is the listener, so typing in the combo or picking an entry runs
        // handleEvent and updates completion.
        destinationNameField.addListener(SWT.Modify, this);
        destinationNameField.addListener(SWT.Selection, this);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = SIZING_TEXT_FIELD_WIDTH;
        destinationNameField.setLayoutData(data);
        destinationNameField.setFont(font);

        // destination browse button
        destinationBrowseButton = new Button(destinationSelectionGroup, SWT.PUSH);
        destinationBrowseButton.setText(ExportWizardUtilities.fBrowseText);
        destinationBrowseButton.addListener(SWT.Selection, this);
        destinationBrowseButton.setFont(font);

        // Gives the browse button the standard dialog button width, which depends on
        // initializeDialogUnits having run in createControl.
        setButtonLayoutData(destinationBrowseButton);
        
        // Subclass widgets go into the page parent below the destination row.
        createExtraDestinationGroup(parent);
    }

	/**
	 * Sets up the checked state of the group based on the current
	 * selections made in the workbench.
	 */
	protected void setupBasedOnInitialSelections() {
        // Each element is cast to IResource, so a selection holding other objects throws a
        // ClassCastException. Files are checked in the Manual select list and other resources in
        // its tree; projects are also checked and revealed on the Auto select tab.
        Iterator it = fSelection.iterator();
        while (it.hasNext()) {
            IResource currentResource = (IResource) it.next();
            if (currentResource.getType() == IResource.FILE) {
            		resourceGroup.initialCheckListItem(currentResource);
            } else {
            		resourceGroup.initialCheckTreeItem(currentResource);
            }
            if(currentResource instanceof IProject)
            	projectGroup.selectCheckAndReveal(currentResource);
        }
	}

	protected abstract void createExtraDestinationGroup(Composite parent);

    /**
     * Returns the currently checked resources.
     *
     * @return List
     */
    protected List getCheckedResources() {
        if(isProjectGroupActive())
        		return projectGroup.getCheckedItems();
        else
        		return resourceGroup.getCheckedItems();
    }

    /**
     * Returns the contents of the destination specification field
     *
     * @return java.lang.String
     */
    protected String getDestinationValue() {
        // Trimmed, so a destination made only of spaces counts as empty in
        // validateDestinationGroup.
        return destinationNameField.getText().trim();
    }

    /**
     * Sets the contents of the destination specification field to the
     * specified value.
     *
     * @param value java.lang.String
     */
    protected void setDestinationValue(String value) {
        // A RuntimeException from the combo is printed and swallowed, so the caller carries on
        // with the old text.
        try {
            destinationNameField.setText(value);
        } catch(RuntimeException e) {
            e.printStackTrace();
        }
    }
    /**
     * Handles events generated in response to selection both in this page's
     * controls and in the controls in my ancestors
     */
    @Override
	public void handleEvent(Event event) {
        // Whatever the source, updatePageCompletion runs afterwards so the page state follows
        // every edit.
        Widget source = event.widget;

        if (source == destinationBrowseButton)
            handleDestinationBrowseButtonPressed();

        updatePageCompletion();
    }
    /**
     * Open an appropriate directory browser
     */
    protected void handleDestinationBrowseButtonPressed() {
	    // Opens in the current destination; a cancelled dialog returns null and leaves the field
	    // and messages unchanged.
	    DirectoryDialog dialog =
		    new DirectoryDialog(getContainer().getShell(), SWT.SAVE);
        dialog.setMessage(ExportWizardUtilities.fBrowseMessage);
	    dialog.setText(ExportWizardUtilities.fBrowseDescription);
	    dialog.setFilterPath(getDestinationValue());
	    String selectedDirectoryName = dialog.open();

	    if (selectedDirectoryName != null) {
			setErrorMessage(null);
	      // Setting the text fires a Modify event, which goes back through handleEvent and
	      // revalidates the page.
	      setDestinationValue(selectedDirectoryName);
        }
    }
    /**
     * Set focus on the destination field
     */
    protected void giveFocusToDestination() {
        destinationNameField.setFocus();
    }
    /**
     *	Returns whether a destination has been entered.
     */
    protected boolean validateDestinationGroup() {
        // Sets only a message, not an error, so a blank destination blocks completion without
        // showing error text.
        String destinationValue = this.getDestinationValue();
        if (destinationValue.length() == 0) {
            setMessage(fNoDestinationText);
            return false;
        }
        return true;
    }

    /**
     * Returns whether this page's source group is complete.
     *
     * @return boolean
     */
    protected boolean validateSourceGroup() {
    		// The checks run in order and the first failure sets the error. With nothing checked,
    		// the generic text is replaced by fNoMathematicaApp when Auto select is active and
    		// projectGroup.projectChecked() is true. On Auto select, more than one checked project
    		// is rejected next, and then any project with zero elements.
    		boolean isValid = true;
        List resourcesToExport = getCheckedResources();
        if (resourcesToExport.size() == 0) {
        		String text = ExportWizardUtilities.fSelectExportResources;
        		if(this.isProjectGroupActive() && projectGroup.projectChecked()){
					text = ExportWizardUtilities.fNoMathematicaApp; 
        			}
            setErrorMessage(text);
            isValid = false;
        } else if(this.isProjectGroupActive() && 
        			projectGroup.getCheckedProjects().length > 1) {
			setErrorMessage(ExportWizardUtilities.fMultiProject);
			isValid = false;
        		} else if(this.isProjectGroupActive() && projectGroup.anyProjectsWithZeroElems()) {
			setErrorMessage(ExportWizardUtilities.fNoMathematicaApp1);
			isValid = false;
        		} else {
        			setErrorMessage(null);
        		}
        return isValid;
    }

    /**
     * Ensure that the target is a valid directory.
     */
    protected boolean ensureTargetIsValidDirectory(File targetDirectory) {
        // An existing plain file at the path is rejected; a missing directory goes on to
        // ensureDirectoryExists.
        if (targetDirectory.exists() && !targetDirectory.isDirectory()) {
            displayErrorDialog(ExportWizardUtilities.fTargetIsFile);
            giveFocusToDestination();
            return false;
        }
        return ensureDirectoryExists(targetDirectory);
    }

    /**
     * Finish this page.
     */
    public abstract boolean finish();

    /**
     * Runs the page's export operation and reports its failure; false keeps the wizard open.
     */
    protected boolean runExportOperation(ExportOperation op) {
        // Runs op forked and cancellable. Cancelling returns false without a dialog, an exception
        // shows its cause, and a non-OK status from op opens an error dialog; each failure returns
        // false.
        try {
            getContainer().run(true, true, op);
        } catch (InterruptedException e) {
            return false;
        } catch (InvocationTargetException e) {
            displayErrorDialog(e.getTargetException());
            return false;
        }

        IStatus status = op.getStatus();
        if (!status.isOK()) {
            ErrorDialog.openError(getContainer().getShell(), ExportWizardUtilities.fExportProblems, null, status);
            return false;
        }
        return true;
    }

   /**
     * @param directory
     */
    protected boolean ensureDirectoryExists(File directory) {
        // A missing directory is created together with all its parents only after the user
        // confirms; declining, or a failed mkdirs, returns false.
        if (!directory.exists()) {
			if (!MEETDialogs.confirmDialog(getTitle(),
					ExportWizardUtilities.fCreateDirsText, null))
				return false;
			if (!directory.mkdirs()) {
				MEETDialogs.errorDialog(getTitle(),
						ExportWizardUtilities.fCreateDirsError);
				giveFocusToDestination();
				return false;
			}
        }
        return true;
    }

    /**
     * Ensure that a directory component is valid.
     */
	protected boolean ensureTargetDirectoryIsValid(String fullPathname) {
        // Checks only the parent part of the path; for example, with separator "/", "a/b/out.zip"
        // checks "a/b", while a bare name with no separator passes unchecked.
        String separator = File.separator;
        int separatorIndex = fullPathname.lastIndexOf(separator);
        if (separatorIndex == -1)
			return true;
		return ensureTargetIsValidDirectory(new File(fullPathname.substring(0,
				separatorIndex)));
	}

    /**
     * Ensure that a prospective target is valid.
     */
	protected boolean ensureTargetFileIsValid(File targetFile) {
		// The target must not be a directory, and an existing file must be writable and the user
		// must agree to overwrite it; a file that does not exist passes.
		if (targetFile.exists() && targetFile.isDirectory()) {
			MEETDialogs.errorDialog(getTitle(),
					ExportWizardUtilities.fZipExportMustBeFile);
            giveFocusToDestination();
            return false;
        }

        if (targetFile.exists()) {
			if (!targetFile.canWrite()) {
				MEETDialogs.errorDialog(getTitle(),
						ExportWizardUtilities.fZipExportAlreadyExistsError);
                giveFocusToDestination();
                return false;
            } else
				if (!MEETDialogs.confirmDialog(getTitle(),
						ExportWizardUtilities.fZipExportAlreadyExists, null)) {
                    return false;
                }
        }
        return true;
    }

    /**
     * Ensure that the target specified by the user is valid.  If not, display
     * an appropriate error dialog and return false, otherwise return true.
     */
    protected boolean ensureTargetIsValid() {
        return ensureTargetIsValid(getDestinationValue());
    }

    /**
     * Ensure that the target specified is valid.
     */
	protected boolean ensureTargetIsValid(String targetPath) {
		// The parent directory is checked first, so a missing parent is created after confirmation
		// before the file itself is examined.
		if (!ensureTargetDirectoryIsValid(targetPath))
			return false;
		if (!ensureTargetFileIsValid(new File(targetPath)))
			return false;
		return true;
    }
	public void setSelectedProjects(Set projs, String string) {
		
	}
    /* (non-Javadoc)
     * Method declared in IWizardPage.
     */
	@Override
	public boolean canFlipToNextPage() {
		// With extra pages present, Next is allowed only when at least one of them is active and
		// this page is complete; if none is active, Next stays disabled even on a complete page.
		if(fExtraPages == null)
			return super.canFlipToNextPage();
		for(int i = 0; i < fExtraPages.length; i++)
			if(fExtraPages[i].isPageActive())
				return isPageComplete();
		return false;
	}
	List getExtraExportResources() 
	{
		// Merges the resources of all extra pages in array order; a null from any page makes the
		// whole result null, and having no extra pages gives an empty list.
		List result = new ArrayList();
		if(fExtraPages == null) return result;
		for(int i = 0; i < fExtraPages.length; i++)
		{
			List pageRes = fExtraPages[i].getExportResources();
			if(pageRes == null) return null;
			result.addAll(pageRes);
		}
		return result;
	}
	@Override
	public IWizardPage getNextPage() {
		// An inactive ExtraWizardPage is skipped by asking it for its own next page, which skips
		// any further inactive pages in turn.
		IWizardPage page = super.getNextPage();
		if(page == null) return page;
		if(page instanceof ExtraWizardPage && !((ExtraWizardPage)page).isPageActive())
			return page.getNextPage();
		return page;
	}

}
