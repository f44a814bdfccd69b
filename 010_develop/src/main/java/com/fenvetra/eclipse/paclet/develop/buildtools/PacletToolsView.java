/*
 * Builds a workbench view where the user picks a workspace project, then builds or previews its
 * documentation, deploys it, and installs or uninstalls it. Every push button is routed through
 * one selection listener into buttonClicked, which dispatches on the source widget. Each action
 * re-reads the chosen project from the combo and loads its PacletModel before handing off to a
 * builder, installer, front-end evaluation or export wizard. The combo items and fProjects are
 * kept index-aligned by setProjects, which resource changes re-run. Runtime and HTML choices, and
 * whether the view is visible, are pushed into shared plugin state.
 */
package com.fenvetra.eclipse.paclet.develop.buildtools;

import com.fenvetra.eclipse.MEET.mathlink.FrontEndLink;
import com.fenvetra.eclipse.MEET.utilities.MathematicaDebug;
import com.fenvetra.eclipse.MEET.wizards.export.ProjectExportWizard;
import com.fenvetra.eclipse.MEET.wizards.export.ProjectFileExportWizard;
import com.fenvetra.eclipse.MEET.wizards.export.ProjectZipExportWizard;
import com.fenvetra.eclipse.paclet.develop.PacletDevelopPlugin;
import com.fenvetra.eclipse.paclet.develop.build.documentation.DocumentationBuilder;
import com.fenvetra.eclipse.paclet.develop.create.DocsBuildChecker;
import com.fenvetra.eclipse.paclet.develop.create.PacletBuilder;
import com.fenvetra.eclipse.paclet.develop.create.PacletInstaller;
import com.fenvetra.eclipse.paclet.develop.extensions.DocumentationExtension;
import com.fenvetra.eclipse.paclet.develop.extensions.PacletExtension;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModel;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModelManager;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IPageService;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener2;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/*
 * View with buttons for building and previewing documentation and deploying paclets.
 */
public class PacletToolsView extends ViewPart implements IResourceChangeListener, IPerspectiveListener2{
	
	Composite fTopControl;
	Button fBuildButton;
	Button fTestDocsButton;
	Button fProjectBrowseButton;
	Combo fProjectCombo;
	/**
	 * Parallel to the combo's items: entry i of the combo names fProjects[i], so
	 * getSelectedProject can turn a selection index straight into a project; setProjects replaces
	 * both together.
	 */
	IProject[] fProjects;
	Button fPacletCreateButton;
	/**
	 * Stays null when function paclet support is off, because the buttons are then never created;
	 * code that touches these two fields checks for null first.
	 */
	Button fPacletInstallButton = null;
	Button fPacletUninstallButton = null;
	
	Button fFileProjectButton;
	Button fZipProjectButton;
	Button fProjectRuntimeButton;
	Button fWorkbenchRuntimeButton;
	Button fDefaultRuntimeButton;
	Button fBuildHTMLButton;
	

	public static String fTooltipInstall 		= "Installs the application so that it is used by the Wolfram Engine";
	public static String fTooltipUninstall 		= "Uninstalls the application so that it is no longer used by the Wolfram Engine";
	public static String fTooltipCreate 		= "Deploys the application into a usable form";
	static String fTooltipCreate6 				= "Launches a wizard to create the application";
	
	static String fDeployFolderTooltip	= "Deploys into a folder; good for installing for permanent use by the Wolfram Engine";
	static String fDeployArchiveTooltip	= "Deploys into an archive; good for distributing the application";
	static String fRunBuildFileProblem 			= "Problem running a documentation build in ";
	static String fTestBuildFileProblem 		= "Problem testing a documentation build in ";
	
	static String fNoProjectSelected 			= "You must select a project to build.";
	static String fCreatePaclet 				= "Deploy Application";
	static String fInstallPaclet 				= "Install";
	static String fUninstallPaclet 				= "Uninstall";
	
    public static String Name = "com.fenvetra.eclipse.paclet.develop.paclettools.view";
    
    static String fErrorTitle = "Documentation Build Error";
	
	/**
	 * Registers for workspace changes before any widget exists; an early event is harmless because
	 * setProjects returns at once while fProjectCombo is still null.
	 */
	public PacletToolsView() {
		fProjectCombo = null;
		fProjects = null;
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
	}

	
	public void createPartControl(Composite parent) {
		fTopControl = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		fTopControl.setLayout(gridLayout);
		
		Composite projComposite = new Composite(fTopControl, SWT.LEFT);
		GridData data = new GridData();
		projComposite.setLayoutData(data);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.makeColumnsEqualWidth = false;
		projComposite.setLayout(gridLayout);
		Label label = new Label(projComposite, SWT.NONE);
		label.setText("Project:");
 		fProjectCombo = new Combo(projComposite, SWT.DROP_DOWN);
		data = new GridData();
		data.widthHint = 120;
		fProjectCombo.setLayoutData(data);
		// The combo is filled before the modify listener is attached, so the listener only reacts
		// to later changes.
		setProjects();
		fProjectCombo.addModifyListener(new ProjectComboListener());
		
		Group buttonLevel = new Group(fTopControl, SWT.LEFT);
		buttonLevel.setText("Documentation");
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.makeColumnsEqualWidth = false;
		buttonLevel.setLayout(gridLayout);
		Composite buttonComposite = new Composite(buttonLevel, SWT.LEFT);
		data = new GridData();
		data.horizontalSpan = 2;
		buttonComposite.setLayoutData(data);
		
		gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		gridLayout.makeColumnsEqualWidth = false;
		buttonComposite.setLayout(gridLayout);
				
		fBuildButton = createButton(buttonComposite, "Build", "Builds documentation for the selected project");
		fBuildHTMLButton = createButton(buttonComposite, "Create HTML", "Chooses whether documentation in HTML format should be built", SWT.CHECK);
		// The checkbox starts unchecked and the plugin flag is reset to match, so the two agree
		// even if the flag was left set earlier.
		fBuildHTMLButton.setSelection(false);
		PacletDevelopPlugin.getDefault().setBuildCreateHTML(false);
		fTestDocsButton = createButton(buttonComposite, "Preview", "Previews documentation for the selected project");
		
		Group runtimeLevel = new Group(fTopControl, SWT.LEFT);
		runtimeLevel.setText("Wolfram Engine");
		gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		gridLayout.makeColumnsEqualWidth = false;
		runtimeLevel.setLayout(gridLayout);
		
		fProjectRuntimeButton = createButton(runtimeLevel, "Project", "Uses the Wolfram Engine set in the project to build the application", SWT.RADIO);
		fWorkbenchRuntimeButton = createButton(runtimeLevel, "Workbench", "Uses the Wolfram Engine set in the Workbench to build the application", SWT.RADIO);
		fDefaultRuntimeButton = createButton(runtimeLevel, "Default", "Uses the Wolfram Engine set in the build scripts to build the application", SWT.RADIO);
		// Project runtime is the initial choice; updateSelector below publishes it to the plugin
		// once all three radios exist.
		fProjectRuntimeButton.setSelection(true);

		
		
		Composite deployGroup = new Composite(fTopControl, SWT.LEFT);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.makeColumnsEqualWidth = false;
		deployGroup.setLayout(gridLayout);
		
		// Its tooltip is later switched between the two create tooltips by ProjectComboListener,
		// depending on the selected project's paclet kind.
		fPacletCreateButton = createButton(deployGroup, fCreatePaclet, fTooltipCreate);
		createProjectRadios(deployGroup);
		
		if ( PacletDevelopPlugin.isFunctionPacletSupport() ) {
			 fPacletInstallButton = createButton(deployGroup, fInstallPaclet, fTooltipInstall);
			 fPacletUninstallButton = createButton(deployGroup, fUninstallPaclet, fTooltipUninstall);	
		}

		// Must run after the runtime radios are created, since it reads their selection state.
		updateSelector();
		
		// Marks the build view as shown, then listens to perspective events so setBuildViewVisible
		// can keep that flag current; dispose undoes both.
		PacletDevelopPlugin.getDefault().setPacletBuildView(true);
	    IPageService service = this.getSite().getService( IPageService.class );
		service.addPerspectiveListener(this);
	}
	
	
	/**
	 * The Folder and Archive radios get no selection listener, so toggling them triggers nothing;
	 * createPacletV6 reads fFileProjectButton only when it runs. With function paclet support they
	 * start disabled until a non-function project is chosen in the combo.
	 */
	void createProjectRadios(Composite parent )
	{

		Composite radioComposite = new Composite(parent, SWT.LEFT);
		GridData data = new GridData();
		radioComposite.setLayoutData(data);
		
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.makeColumnsEqualWidth = false;
		radioComposite.setLayout(gridLayout);
		
	    // add a folder and an archive choice
		fFileProjectButton = createButton(radioComposite, "Folder", fDeployFolderTooltip, SWT.RADIO, false);
		fZipProjectButton = createButton(radioComposite, "Archive", fDeployArchiveTooltip, SWT.RADIO, false);
		fFileProjectButton.setSelection(true);
		if ( PacletDevelopPlugin.isFunctionPacletSupport() 
				) {
			fFileProjectButton.setEnabled(false);
			fZipProjectButton.setEnabled(false);
		}
		
	}
	
	/**
	 * Reverses the registrations made in the constructor and createPartControl and clears the
	 * shared runtime selector and view flag, so the plugin holds nothing that refers to this
	 * view's widgets.
	 */
	public void dispose()
	{
		super.dispose();
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		PacletDevelopPlugin.getDefault().setMRuntimeSelector(null);
		PacletDevelopPlugin.getDefault().setPacletBuildView(false);
	    IPageService service = this.getSite().getService( IPageService.class );
		service.removePerspectiveListener(this);
	}
	
	private Button createButton(Composite parent, String label, String toolTipText) {
		return createButton(parent, label, toolTipText, SWT.PUSH);
	}
	private Button createButton(Composite parent, String label, String toolTipText, int style) {
		return createButton(parent, label, toolTipText, style, true);
	}

	/**
	 * The shorter overloads default to a push button with a listener; with a listener attached,
	 * every click is forwarded to buttonClicked with the widget that fired it.
	 */
	private Button createButton(Composite parent, String label, String toolTipText, int style, boolean addListener) {
		Button button = new Button(parent, style);
		button.setFont(parent.getFont());
		button.setText(label);
		button.setToolTipText(toolTipText);
		if ( addListener )
		button.addSelectionListener(
				new SelectionListener()
				{
					public void widgetDefaultSelected(SelectionEvent e) {}
					public void widgetSelected(SelectionEvent e) 
					{
						buttonClicked(e.getSource());
					}
				}
		);
		return button;
	}
	
	/**
	 * The HTML checkbox and runtime radios only update shared state and return without touching
	 * editors. Every other action first asks to save dirty editors and is abandoned if the user
	 * cancels that prompt. A radio change in SWT may deliver events to both the deselected and the
	 * selected button, so updateSelector can run twice; the last call reflects the final state.
	 */
	void buttonClicked(Object e) {
		if (e == fBuildHTMLButton)
		{
			PacletDevelopPlugin.getDefault().setBuildCreateHTML(fBuildHTMLButton.getSelection());
			return;
		}
		if ( e == fProjectRuntimeButton || e == fWorkbenchRuntimeButton || e == fDefaultRuntimeButton)
		{
			updateSelector();
			return;
		}
		if ( ! PlatformUI.getWorkbench().saveAllEditors(true) ) return;
		if ( e==fBuildButton)
			buildDocs();
		else 
			if ( e==fTestDocsButton )
				testDocs();
			else
				if ( e==fPacletCreateButton ) {
					IProject proj = getSelectedProject();
					if (proj == null ) return;
					// The paclet kind decides the deploy path: function paclets are built directly
					// by createPaclet, others go through the export wizard in createPacletV6.
					PacletModel model = PacletModelManager.getInstance().getPacletModel(proj, false, "");
					if ( model==null ) return;
			        boolean isCodePaclet = model.isFunctionPaclet();
			        if ( isCodePaclet)
			        	createPaclet();
			        else
			        	createPacletV6();
				} else {
					if ( e==fPacletInstallButton )
						installPaclet();
					else 
						if ( e==fPacletUninstallButton )
							uninstallPaclet();
				}
			
		
	}

	
	
	/**
	 * Takes a snapshot of the three radio states in a new selector object and replaces whatever
	 * selector the plugin held.
	 */
	void updateSelector() {
		MRuntimeSelector selector = new MRuntimeSelector(fProjectRuntimeButton.getSelection(), fWorkbenchRuntimeButton.getSelection(), fDefaultRuntimeButton.getSelection());
		PacletDevelopPlugin.getDefault().setMRuntimeSelector(selector);
	}
	
	/**
	 * Returns Wolfram Language source, or null when no model can be loaded. The code loads the
	 * project's build folder as a paclet directory, using PacletDirectoryLoad on version 12.1 or
	 * later and PacletDirectoryAdd before it, then rebuilds paclet data and opens help. The main
	 * page falls back to the guide page. For a paclet with a main page and no LinkBase, the help
	 * link targets the converted paclet name.
	 */
	String getTestDocsString(IProject proj) {
		String mainPage = null;
		PacletModel model = PacletModelManager.getInstance().getPacletModel(proj, true, fTestBuildFileProblem);
		if (model==null) return null;
		String linkBase = null;
		PacletExtension ext = model.getExtension("Documentation");
		if (ext instanceof DocumentationExtension)
		{
			DocumentationExtension docExt = (DocumentationExtension) ext;
			mainPage = docExt.getMainPage();
			if (mainPage==null) mainPage = docExt.getPacletGuidePage();
			linkBase = docExt.getLinkBase();
		}
		// Project location and names are passed through toMathematicaInput before being spliced
		// into the code string, so they enter it as Wolfram Language input.
		String location = MathematicaDebug.toMathematicaInput(proj.getLocation().toOSString() );
		String pacletName = model.getName();
		String pacletDirName = pacletName;
	
		if (pacletDirName!=null) pacletDirName = MathematicaDebug.toMathematicaInput(pacletDirName);
		if (pacletName!=null) pacletName = MathematicaDebug.toMathematicaInput(pacletName);
		if (linkBase!=null) linkBase = MathematicaDebug.toMathematicaInput(linkBase);
		// A declared LinkBase takes precedence over the paclet name as the help lookup key.
		String searchName = (linkBase!=null)?linkBase:pacletName;
		String toFileNameExpr = "ToFileName[{" + location + "}, \"build\"]";
		
		String res =    "If[$VersionNumber >= 12.1," +
						"\tPacletDirectoryLoad[" + toFileNameExpr +  "]," +
						"\tPacletDirectoryAdd[ " +  toFileNameExpr + "] " +
						"];"+
						"RebuildPacletData[];";
		
		// A targeted help link needs both a page and a key; if either is missing, help opens with
		// no target.
		if ((mainPage==null) || (searchName==null))
			res += "FrontEndExecute[FrontEndToken[\"OpenHelpLink\" ]]";
		else
			res += "FrontEndExecute[FrontEndToken[\"OpenHelpLink\", {" + searchName + "}]]";
			
		return res;    
	}
	
	/**
	 * A full-depth refresh makes files written outside Eclipse visible to the checks that follow;
	 * a failure is only printed and the preview continues.
	 */
	void refreshProject(IProject proj) {
		try {
			proj.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Order matters: refresh, run both checks, and stop with an error dialog on any serious
	 * problem, so stale or broken output is never previewed. Only then is the preview code
	 * evaluated through the front-end link.
	 */
	void testDocs() {
		IProject proj = getSelectedProject();
		if (proj==null) return;
		refreshProject(proj);
		DocsBuildChecker checker = new DocsBuildChecker(proj);
		checker.runCheck();
		checker.runPacletInfoCheck();
		if (checker.isSeriousError())
		{
			String txt = checker.getExtendedText();
			txt += "\n\nYou should rerun the documentation build.";
			GeneralUtilities.errorDialog("Documentation Export Error", txt);
			return;
		}
		String testDocsString = getTestDocsString(proj);
		if (testDocsString==null) return;
		FrontEndLink.evaluateInNotebook(proj, testDocsString);

	}
	
	/**
	 * Adjusts button state to the selected project's paclet kind. It passes false so that clearing
	 * or typing in the combo never pops up the no-project dialog, and it does nothing when no
	 * model can be loaded.
	 */
	class ProjectComboListener implements ModifyListener
	{	
		public void modifyText(ModifyEvent e) {
			IProject proj = getSelectedProject(false);
			if ( proj == null ) return;
			PacletModel model = PacletModelManager.getInstance().getPacletModel(proj, false, "");
			if ( model==null ) return;
	        boolean isCodePaclet = model.isFunctionPaclet();
	        if ( PacletDevelopPlugin.isFunctionPacletSupport() ) {
	        	fFileProjectButton.setEnabled(!isCodePaclet);
				fZipProjectButton.setEnabled(!isCodePaclet);
	        } else {
				fFileProjectButton.setEnabled(true);		// without function paclet support both are always enabled
				fZipProjectButton.setEnabled(true);
	        }
	        // A null check is needed because these buttons exist only when function paclet support
	        // is on.
	        if ( fPacletInstallButton != null ) fPacletInstallButton.setEnabled(isCodePaclet);	// only function paclets are installed, when function paclet support is enabled
	        if ( fPacletUninstallButton != null ) fPacletUninstallButton.setEnabled(isCodePaclet);
	        fPacletCreateButton.setToolTipText( isCodePaclet ? fTooltipCreate : fTooltipCreate6);
	        					
		}
		
	}
	
	/**
	 * Runs synchronously on the display thread, since resourceChanged may be called from a non-UI
	 * thread. Clearing and refilling both the combo and fProjects keeps their indexes aligned, and
	 * removing all items leaves no entry selected.
	 */
	void setProjects() {
		if (fProjectCombo==null) return;
		Runnable runner = new Runnable()
		{
			public void run() {fProjectCombo.removeAll(); 
			fProjects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
			for (int i=0; i<fProjects.length; i++) fProjectCombo.add(fProjects[i].getName());
			}
		};
		
		Display curr = Display.getDefault();
		curr.syncExec(runner);
	}
	
	IProject getSelectedProject() {
		return getSelectedProject(true);
	}
	
	/**
	 * An index of -1 means no selection, which yields null and, when issueWarning is set, an error
	 * dialog. Any other index is looked up in fProjects, relying on the alignment kept by
	 * setProjects.
	 */
	IProject getSelectedProject(boolean issueWarning) {
		int selectedProject = fProjectCombo.getSelectionIndex();
		if (selectedProject==-1)
		{
			if ( issueWarning )
				GeneralUtilities.errorDialog(fErrorTitle, fNoProjectSelected);
			return null;
		}
		IProject proj = fProjects[selectedProject];
		return proj;
	}
	
	/**
	 * Needs both a loadable model and an existing build file before the documentation build
	 * starts; either failure ends the action.
	 */
	void buildDocs() {
		IProject proj = getSelectedProject();
		if (proj==null) return; 
		PacletModel model = PacletModelManager.getInstance().getPacletModel(proj, true, fRunBuildFileProblem);
		if (model==null) return;
		BuildFileTools bfTools = new BuildFileTools();
		if ( ! bfTools.checkBuildFileExists(proj) ) return;
		DocumentationBuilder.build(proj);
	}
	
	/**
	 * Follows the same project and model checks as buildDocs, then installs through a
	 * PacletInstaller built from the model.
	 */
	void installPaclet() {
		IProject proj = getSelectedProject();
		if (proj==null) return; 
		PacletModel model = PacletModelManager.getInstance().getPacletModel(proj, true, fRunBuildFileProblem);
		if (model==null) return;
		PacletInstaller installer = new PacletInstaller(model);
		installer.install();
	}
	
	/**
	 * The uninstall counterpart of installPaclet, with the same checks and a fresh installer.
	 */
	void uninstallPaclet() {
		IProject proj = getSelectedProject();
		if (proj==null) return; 
		PacletModel model = PacletModelManager.getInstance().getPacletModel(proj, true, fRunBuildFileProblem);
		if (model==null) return;
		PacletInstaller installer = new PacletInstaller(model);
		installer.uninstall();
	}
		
	/**
	 * Used only for function paclets, as chosen in buttonClicked; it builds the paclet straight
	 * from the model without a wizard.
	 */
	void createPaclet() {
		IProject proj = getSelectedProject();
		if (proj==null) return; 
		PacletModel model = PacletModelManager.getInstance().getPacletModel(proj, true, fRunBuildFileProblem);
		if (model==null) return;
		PacletBuilder builder = new PacletBuilder(model);
		builder.buildPaclet();
	}
	
	/**
	 * A missing project is allowed here: the wizard then starts with a null selection instead of
	 * showing the no-project dialog. The Folder radio picks the file export wizard, otherwise the
	 * archive wizard, and the dialog opens on the active window's shell.
	 */
	void createPacletV6() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IProject proj = getSelectedProject(false);
		IStructuredSelection sel = (proj == null) ? null : new StructuredSelection(proj);
		ProjectExportWizard exportWizard;
		if (fFileProjectButton.getSelection())
			exportWizard = new ProjectFileExportWizard();
		else
			exportWizard = new ProjectZipExportWizard();
		exportWizard.init(workbench, sel);
		WizardDialog dialog = new WizardDialog(workbench.getActiveWorkbenchWindow().getShell(), exportWizard);
		dialog.open();
	
	}
	
	public void setFocus() {
	}

	/**
	 * Only POST_CHANGE events are handled, and only the root delta's direct children are examined.
	 * For example, a newly added project has kind ADDED, so addremove is true and the combo is
	 * rebuilt. A CHANGED child with no flags is skipped, and the first project match triggers one
	 * refresh and ends the loop.
	 */
	public void resourceChanged(IResourceChangeEvent event) {
		if ((event.getType() & IResourceChangeEvent.POST_CHANGE) == 0) return;
		IResourceDelta delta = event.getDelta();

		if (delta == null) return;

		IResourceDelta[] children = delta.getAffectedChildren(IResourceDelta.ADDED | IResourceDelta.REMOVED | IResourceDelta.CHANGED);
		for (int i = 0; i < children.length; i++) {
			int flags = children[i].getFlags();
			// True for ADDED or REMOVED kinds, because those have no CHANGED bit; such children
			// are never skipped by the flag test below.
			boolean addremove = (children[i].getKind() & IResourceDelta.CHANGED) == 0;

			if (!addremove && flags == 0) continue;
			if (children[i].getResource() instanceof IProject)
			{
				setProjects();
				return;
			}
		}

	}


	/**
	 * The flag becomes true only when this view is both present on the page and currently visible;
	 * a hidden view counts as absent.
	 */
	void setBuildViewVisible(IWorkbenchPage page) {
		IViewPart ref = page.findView(PacletToolsView.Name);
		if (ref!=null && !page.isPartVisible(ref) )
		{
			ref = null;
		}
		PacletDevelopPlugin.getDefault().setPacletBuildView(ref!=null);
	}
	
	/**
	 * Each perspective callback recomputes the visibility flag from the page, without reading the
	 * perspective or change details.
	 */
	public void perspectiveActivated(IWorkbenchPage page,
			IPerspectiveDescriptor perspective) {
		setBuildViewVisible(page);
	}

	public void perspectiveChanged(IWorkbenchPage page,
			IPerspectiveDescriptor perspective, String changeId) {
		setBuildViewVisible(page);
	}

	public void perspectiveChanged(IWorkbenchPage page,
			IPerspectiveDescriptor perspective, IWorkbenchPartReference partRef,
			String changeId) {
		setBuildViewVisible(page);		
	}

}
