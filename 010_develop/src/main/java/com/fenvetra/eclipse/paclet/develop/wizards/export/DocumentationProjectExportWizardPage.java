package com.fenvetra.eclipse.paclet.develop.wizards.export;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.wizards.export.ExtraWizardPage;
import com.fenvetra.eclipse.MEET.wizards.exts.ProjectExportHolder;
import com.fenvetra.eclipse.paclet.develop.build.documentation.AntLaunchListener;
import com.fenvetra.eclipse.paclet.develop.build.documentation.DocumentationBuilder;
import com.fenvetra.eclipse.paclet.develop.buildtools.BuildFileTools;
import com.fenvetra.eclipse.paclet.develop.buildtools.GeneralUtilities;
import com.fenvetra.eclipse.paclet.develop.create.DocsBuildChecker;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModel;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModelManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TableItem;

/**
 * 
 * We use a modification of the model used in the 
 * {@link com.fenvetra.eclipse.MEET.wizards.export.ProjectExportWizardPage}
 * 
 */
public class DocumentationProjectExportWizardPage extends ExtraWizardPage {

	/**
	 * The project we are exporting.
	 */
	IProject fProject;

	/**
	 * Does this project have Documentation?
	 */
	boolean fHasDocumentation = false;

	/**
	 * Keep track of all of the projects we run refresh on so we don't do it
	 * again and again
	 */
	Set fProjectRefresh = new HashSet();

	/**
	 * The root for the location of the project to be exported.
	 */
	String fRoot;

	/**
	 * A CheckboxTableViewer for selecting a Documentation directory. Note that
	 * only one file can be checked
	 */
	private CheckboxTableViewer buildFolderViewer;

	/**
	 * A TableViewer that shows all of the files in a Documentation directory to
	 * be exported
	 */
	private TableViewer fDocsFileViewer;

	/**
	 * A button to display more details about the state of the Documentation
	 * directories
	 */
	private Button fShowDetails;

	/**
	 * A button to rebuild the selected documentation directory
	 */
	private Button fRunBuild;

	/**
	 * A button to stop build a docs
	 */
	private Button fStopBuild;

	/**
	 * True only while the checked entry failed its check and has no container. isPageComplete then
	 * returns false, whatever setPageComplete last set.
	 */
	private boolean fSelectedBuildNotExist = false;

	/**
	 * The content provider to do the work for us with the
	 * {@link #buildFolderViewer}
	 */
	private DocsContentProvider fDocsContentProvider;

	/**
	 * Additional diagnostic text, if there is a problem with the
	 * Documentation/build folder.
	 */
	String fExtendedText = null;

	/**
	 * If there is an error check state, we need to know what project this
	 * applies to so we can build it
	 */
	DocsBuildHolder fErrorHolder = null;

	/**
	 * Keeps track of if the 'Build' button has been pressed or not.
	 */
	LaunchListener fLaunchListener = null;

	/**
	 * Keep track of what was checked between viewer setVisible calls
	 */
	Set fCheckedElements;

	protected static final int SIZING_TEXT_FIELD_WIDTH = 150;

	/**
	 * Create a new {@link DocumentationProjectExportWizardPage} object with the
	 * appropriate text information
	 */
	public DocumentationProjectExportWizardPage() {
		super("Documentation");
		setTitle("Mathematica project export");
		setDescription("Select Documentation build folders to use in the export");

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets
	 * .Composite)
	 */
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Two equal columns: build folders on the left and their files on the right. The button
		// row spans both.
		layout.numColumns = 2;
		layout.makeColumnsEqualWidth = true;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		createBuildFolderViewer(composite);
		createDocsFileViewer(composite);

		Composite buttonGroup = new Composite(composite, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 3;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		buttonGroup.setLayout(layout);
		GridData data = new GridData();
		data.horizontalSpan = 2;
		buttonGroup.setLayoutData(data);

		fShowDetails = new Button(buttonGroup, SWT.PUSH);
		fShowDetails.setText("Details");
		// All three buttons start disabled. checkDestinationState enables Details and Build on
		// error, and runBuild enables Stop.
		fShowDetails.setEnabled(false);
		fShowDetails.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				// Details does nothing when the last check produced no extended text.
				if (fExtendedText != null) {
					GeneralUtilities.errorDialog("Documentation Export Error",
							fExtendedText);
				}
			}
		});

		fRunBuild = new Button(buttonGroup, SWT.PUSH);
		fRunBuild.setText("Build");
		fRunBuild.setEnabled(false);
		fRunBuild.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				runBuild();
			}
		});

		fStopBuild = new Button(buttonGroup, SWT.PUSH);
		fStopBuild.setText("Stop Build");
		fStopBuild.setEnabled(false);
		fStopBuild.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				stopBuild();
			}
		});

		setControl(composite);
	}

	/**
	 * Create the associated table viewer for showing the list of files in the
	 * doc build directory.
	 * 
	 * @param composite
	 */
	protected void createDocsFileViewer(Composite composite) {
		fDocsFileViewer = new TableViewer(composite, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_BOTH);
		boolean useHeightHint = true;
		if (useHeightHint) {
			data.heightHint = PREFERRED_HEIGHT;
		}
		fDocsFileViewer.getTable().setLayoutData(data);
		fDocsFileViewer.getTable().setFont(composite.getFont());
		fDocsFileViewer.setContentProvider(new DocsFileContentProvider());
		fDocsFileViewer.setLabelProvider(new DocsFileLabelProvider());
		// An empty list keeps the file viewer blank until a build folder is selected.
		fDocsFileViewer.setInput(new ArrayList());
	}

	/**
	 * Use a plain List because we are not going to allow for nested viewers. We
	 * could check them here.
	 * 
	 * @param composite
	 * 
	 */
	protected void createBuildFolderViewer(Composite composite) {
		buildFolderViewer = CheckboxTableViewer.newCheckList(composite,
				SWT.BORDER);
		GridData data = new GridData(GridData.FILL_BOTH);
		boolean useHeightHint = true;
		if (useHeightHint) {
			data.heightHint = PREFERRED_HEIGHT;
		}
		data.widthHint = PREFERRED_WIDTH;
		buildFolderViewer.getTable().setLayoutData(data);
		buildFolderViewer.getTable().setFont(composite.getFont());
		fDocsContentProvider = new DocsContentProvider();
		buildFolderViewer.setContentProvider(fDocsContentProvider);
		buildFolderViewer.setLabelProvider(new DocsLabelProvider());

		// register to get selection change messages when subgroups like
		// Documentation or build are selected
		buildFolderViewer.addSelectionChangedListener(this);

		// register to get selection change messages if one of the directories
		// are selected
		buildFolderViewer.addCheckStateListener(this);

		// Uses fHasDocumentation as it stands at creation. setVisible resets the input each time
		// the page is shown.
		IProject[] projs = getProjectArray();
		buildFolderViewer.setInput(projs);
	}

	IProject[] getProjectArray() {
		// Without documentation the viewer gets an empty array and shows no rows.
		IProject[] projs = fHasDocumentation ? new IProject[] { fProject }
				: new IProject[] {};
		return projs;
	}

	/**
	 * Unlike the {@link DocsAddAction} class, we do not need to worry about
	 * directing the build and then waiting for it to be done. If the build did
	 * not finished correctly, we still show that page for selection of a build
	 * file, but we do not allow the Next/Finish buttons to be pressed.
	 */
	void runBuild() {
		// Each early return leaves the buttons and page state unchanged, so nothing shows that the
		// build did not start.
		if (fErrorHolder == null) {
			// TODO internal error
			MEETPlugin.log(IStatus.ERROR, "Cannot find project for error",
					null);
			return;
		}

		IProject proj = fErrorHolder.getProject();
		if (proj == null) {
			return;
		}

		PacletModel model = PacletModelManager.getInstance().getPacletModel(
				proj, true, "");
		if (model == null) {
			return;
		}

		BuildFileTools bfTools = new BuildFileTools();
		if (!bfTools.checkBuildFileExists(proj)) {
			return;
		}

		// Stored before the build starts so stopBuild can reach it while the build runs.
		fLaunchListener = new LaunchListener(proj);

		fStopBuild.setEnabled(true);
		fRunBuild.setEnabled(false);

		// The page stays incomplete until antLaunchTerminated sets it complete again. This stops
		// Next/Finish from exporting a half-built folder.
		setPageComplete(false);
		DocumentationBuilder.build(proj, fLaunchListener);
	}

	/**
	 * Stop the current Ant build from occurring. Set up a
	 * {@link AntLaunchListener} if we want to know when it officially stops.
	 */
	void stopBuild() {
		// No-op when no build was started from this page or it has already terminated.
		if (fLaunchListener == null) {
			return;
		}

		fLaunchListener.terminate();
	}

	/**
	 * A {@link AntLaunchListener} specifically for this page that allows us to
	 * know what happens when a button is pushed.
	 */
	class LaunchListener extends AntLaunchListener {
		/**
		 * Project that is being built. If null, do not continue.
		 */
		IProject fProject;

		LaunchListener(IProject proj) {
			fProject = proj;
		}

		/**
		 * After completion of the build launch, we do several things
		 * <ul>
		 * <li>Tell the viewer whether or not the project has the right
		 * Documentation build directory and it is accurate.
		 * <li>Set the page to complete so the Next/Finish buttons can become
		 * active again
		 * </ul>
		 */
		public void antLaunchTerminated() {
			// Widget calls below are posted with asyncExec so they run on the display thread. The
			// refresh runs on the calling thread. Clearing fLaunchListener makes a later Stop a
			// no-op.
			super.antLaunchTerminated();
			refreshProject(fProject);
			fLaunchListener = null;

			// Update the viewer
			Display curr = Display.getDefault();
			curr.asyncExec(new Runnable() {
				public void run() {
					fStopBuild.setEnabled(false);
					// Resetting the input rebuilds the rows from the refreshed project. The check
					// then runs again and may clear or re-raise the error.
					buildFolderViewer.setInput(getProjectArray());
					setPageComplete(true);
					checkDestinationState();
				}
			});
		}
	};

	/**
	 * When an item in the buildFolderViewer is selected, we should show all of
	 * the files in that directory that will be exported in the fDocsFileViewer.
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		// selected files in the build viewer
		ISelection selection = event.getSelection();
		// Only the first selected element feeds the file viewer.
		IStructuredSelection sel = (IStructuredSelection) selection;

		// There can only be one build directory in the paclet wizard. The
		// viewer doesn't even allow you to check them so validate for just one
		// file at a time
		Object selectedElement = sel.getFirstElement();

		// Update the viewer so it only shows files in that build directory
		fDocsFileViewer.setInput(selectedElement);
	}

	/**
	 * Whenever the user modifies what is checked, make sure we recheck the
	 * current Documentation/build directory.
	 */
	public void checkStateChanged(CheckStateChangedEvent event) {
		boolean checked = event.getChecked();

		// No sense in checking all the elements since you can't have more than
		// one
		if (checked) {
			Object obj = event.getElement();
			buildFolderViewer.setAllChecked(false);
			buildFolderViewer.setChecked(obj, true);
		}

		// Checks whether the Documentation/build directory is okay or not
		checkDestinationState();
	}

	/**
	 * Check the state of the Documentation/build directory asociated with the
	 * checked <code>IProject</code>. If this project has a bad or invalid
	 * Documentation/build directory, show an appropriate exception.
	 */
	void checkDestinationState() {
		// All error state is cleared first so an error from the previously checked entry cannot
		// linger. With nothing checked the page shows no error.
		Object[] elems = buildFolderViewer.getCheckedElements();

		fShowDetails.setEnabled(false);
		fSelectedBuildNotExist = false;
		fErrorHolder = null;
		fExtendedText = null;
		setErrorMessage(null);
		fRunBuild.setEnabled(false);
		if (elems.length == 0) {
			setErrorMessage(null);
			getContainer().updateButtons();
			return;
		}

		// More than one checked entry breaks the single-check rule kept by checkStateChanged. It
		// is logged, and only the first entry is checked.
		if (elems.length > 1) {
			MEETPlugin.log(IStatus.ERROR, "Error checking state of viewer",
					null);
		}
		DocsBuildHolder holder = (DocsBuildHolder) elems[0];
		DocsBuildChecker checker = new DocsBuildChecker(holder.getProject(),
				holder.getContainer());
		checker.runCheck();
		if (checker.isError()) {
			String mess = checker.getErrorMessage();
			mess += " Click Details "
					+ "for more information, and click Build to rebuild.";

			setErrorMessage(mess);
			fShowDetails.setEnabled(true);
			fRunBuild.setEnabled(true);
			fExtendedText = checker.getExtendedText();
			fErrorHolder = holder;
			// Only a missing container blocks the wizard. Other check errors are reported, but the
			// page can still complete.
			fSelectedBuildNotExist = holder.getContainer() == null;
		}

		getContainer().updateButtons();
	}

	/**
	 * If the '<code>Documentation</code>' directory is invalid as represented
	 * by invalid build output directories, we do not allow the wizard to go
	 * further.
	 */
	public boolean isPageComplete() {
		// This overrides setPageComplete. A checked entry with a missing build container keeps
		// Next/Finish disabled even after a build sets the page complete.
		if (fSelectedBuildNotExist) {
			return false;
		}
		return super.isPageComplete();
	}

	/**
	 * We don't care about events. We don't have any text boxes
	 * 
	 * @param event
	 */
	public void handleEvent(Event event) {

	}

	/**
	 * Sets the <code>IProjects</code> that will be shown in the list of the
	 * <code>buildFolderViewer</code>. We do a general refresh of each project
	 * just in case for directory structure.
	 * 
	 * @param projs
	 * @param root
	 */
	public void setSelectedProjects(Set projs, String root) {
		// An empty root keeps the later Path(fRoot) calls valid when no root is given.
		fRoot = "";
		if (root != null) {
			fRoot = root;
		}

		IProject[] projArray = (IProject[]) projs.toArray(new IProject[projs
				.size()]);
		// The page handles exactly one project. Zero or several projects deactivate it and mark it
		// incomplete.
		if (projArray.length != 1) {
			setPageActive(false);
			setPageComplete(false);
			return;
		}

		fProject = projArray[0];

		// Each project will be refreshed only once
		if (!fProjectRefresh.contains(fProject)) {
			refreshProject(fProject);
			fProjectRefresh.add(fProject);
		}

		fHasDocumentation = false;

		PacletModel model = PacletModelManager.getInstance().getPacletModel(
				fProject, false);
		// Documentation counts only if the model has a Documentation extension and at least one
		// documentation source file.
		if ((model != null && model.getExtension("Documentation") != null)) {
			if (model.getEnvironment().getDocumentationSourceFiles().size() > 0)
				fHasDocumentation = true;
		}

		// A project with documentation must pass through this page before finishing. Without
		// documentation the page is inactive but complete, so it does not block the wizard.
		if (fHasDocumentation) {
			setPageActive(true);
			setPageComplete(false);
		} else {
			setPageActive(false);
			setPageComplete(true);
		}
	}

	/**
	 * Do a hard refresh on the project.
	 * 
	 * @param proj
	 */
	void refreshProject(IProject proj) {
		try {
			// Failure is logged, not rethrown, so callers continue with whatever state the
			// workspace has.
			proj.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException e) {
			MEETPlugin.log(IStatus.ERROR, "Error refreshing the project", e);
		}
	}

	/**
	 * Remember the checked projects when hidden and restore the viewer state
	 * when shown.
	 */
	public void setVisible(boolean state) {
		if (!state) {
			// Set up the list of checked projects. When this page
			// regenerates, we can reset the state of the viewer to show
			// what the user wants
			Object[] elems = buildFolderViewer.getCheckedElements();
			// Projects are stored rather than holders. After setInput the rows are matched by
			// project, so new holder objects for the same project are still rechecked.
			fCheckedElements = new HashSet();
			for (int i = 0; i < elems.length; i++) {
				if (elems[i] instanceof DocsBuildHolder) {
					fCheckedElements.add(((DocsBuildHolder) elems[i])
							.getProject());
				}
			}
		} else {
			// set the project viewer
			IProject[] projs = getProjectArray();
			buildFolderViewer.setInput(projs);

			// Update the list of docs directories shown
			ISelection sel = buildFolderViewer.getSelection();
			// With no selection, every child from the content provider is selected so the file
			// viewer is filled.
			if (sel == null || sel.isEmpty()) {
				List docsList = fDocsContentProvider.getChildrenData();
				sel = new StructuredSelection(docsList);
				buildFolderViewer.setSelection(sel, true);
			}

			// A null set means the page was never hidden, so on first display every row is
			// checked.
			if (fCheckedElements != null) {
				// Check the items that the user previously checked
				TableItem[] children = buildFolderViewer.getTable().getItems();
				for (int i = 0; i < children.length; i++) {
					Object elem = children[i].getData();
					if (elem instanceof DocsBuildHolder
							&& fCheckedElements
									.contains(((DocsBuildHolder) elem)
											.getProject())) {
						buildFolderViewer.setChecked(elem, true);
					} else {
						buildFolderViewer.setChecked(elem, false);
					}
				}
			} else {
				// Check everything by default
				buildFolderViewer.setAllChecked(true);
			}
			if (fProject == null) {
				MEETPlugin.log(IStatus.ERROR,
						"No documentation project has been selected.", null);
			}
			// While a build runs the page stays incomplete until antLaunchTerminated.
			if (fLaunchListener == null) {
				setPageComplete(true);
				checkDestinationState();
			}
		}
		// Called after the viewer is restored so the page shows its final state.
		super.setVisible(state);
	}

	/**
	 * Return the list of relevant resources for export for this wizard. We have
	 * several kinds of resources to export. First, we do have one special cased
	 * resource to export: '<code>PacletInfo.m</code>'. This is always and only
	 * exported from <code>project Root/PacletInfo.m</code> to
	 * <code>exportRoot/PacletInfo.m</code> as one could expect.
	 * <p>
	 * The additional types are things that live in the '
	 * <code>Documentation/</code> directory.
	 * <p>
	 * 
	 * @return
	 */
	public List getExportResources() {
		// Paths are relative to the export destination, as the exporters resolve them: documentation
		// root "P" and file path "English/A.nb" give "P/Documentation/English/A.nb", and
		// PacletInfo.m goes to "PacletInfo.m".
		List result = new ArrayList();

		// Get the checked elements. This works, since you can only export one
		// Documentation build directory at a time
		Object[] fldrs = buildFolderViewer.getCheckedElements();
		for (int i = 0; i < fldrs.length; i++) {
			// Assumes every checked element is a DocsBuildHolder, as supplied by the content
			// provider.
			DocsBuildHolder holder = (DocsBuildHolder) fldrs[i];
			IResource orig = holder.getContainer();

			// Files are exported under <documentation root>/Documentation
			List files = new ArrayList();
			IPath rootPath = Path.EMPTY;

			rootPath = rootPath.append(holder.getDocumentationRoot());
			rootPath = rootPath.append("Documentation");
			WizardUtilities.getMembers(files, orig);
			for (int j = 0; j < files.size(); j++) {
				DocsFileHolder fileHold = (DocsFileHolder) files.get(j);
				IPath destPath = rootPath.append(fileHold.getPath());

				IFile file = fileHold.getFile();
				ProjectExportHolder projHolder = new ProjectExportHolder(
						destPath, file);
				result.add(projHolder);
			}
		}

		// Without a project only the documentation files are returned and PacletInfo.m is left
		// out. The same happens when the model cannot be created.
		if (fProject == null) {
			MEETPlugin.log(IStatus.ERROR, "Error null project.", null);
			return result;
		}
		PacletModel model = PacletModelManager.getInstance().getPacletModel(
				fProject, false);

		if (model != null) {
			IFile pacletFile = model.getPacletFile();
			IPath path = new Path("PacletInfo.m");
			ProjectExportHolder projHolder = new ProjectExportHolder(path,
					pacletFile);
			result.add(projHolder);
		} else {
			MEETPlugin.log(IStatus.ERROR,
					"Error create paclet model from project "
							+ fProject.getName(), null);
		}

		return result;
	}
}
