/*
 * Provides the Main tab of the launch dialog, where the user picks a workspace project, a file
 * within it and a J/Link launch configuration. Text edits and button or combo selections all go
 * through one shared listener, which calls updateUI and then asks the dialog to refresh. updateUI
 * enables the J/Link controls only for a project with the Java nature and reloads the Java
 * application configurations; the getters and setters map combo indices straight to positions in
 * that array. initializeFrom loads stored values with fSetup raised to mute updates, and
 * performApply writes the trimmed text and the chosen J/Link name back.
 */
package com.fenvetra.eclipse.MEET.launch.tabs;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.ui.ContainerSelectionDialog;
import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;
import com.fenvetra.eclipse.MEET.utilities.ProjectLabelProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ILabelProvider;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

public class BasicConfigurationTab extends AbstractLaunchConfigurationTab {

    /** The input field where the user can specify the input file. */
    private Text fileInput_;

    /** The input field where the user can specify the project for the launched file. */
    private Text projectInput_;

    /** The Project button. */
    private Button fProjButton;

    /** The File button. */
    private Button fFileButton;

    /** Listener for widget changes. */
    private UIListener fListener = new UIListener();

    /**
     * Read-only list of configuration names; its selection index is read as a position in
     * fJavaLaunchConfigs.
     */
    private Combo fJLinkLaunchCombo;

    /**
     * Creates and saves a new J/Link Java configuration for the current project; only updateUI
     * enables it.
     */
    private Button fAddJLinkLaunchButton;

    /**
     * Clears the combo selection only; no saved configuration is deleted.
     */
    private Button fDeleteJLinkLaunchButton;

    /**
     * Java application configurations from the last updateLaunchConfigTypes call; reset to an
     * empty array at the start of each call and left empty when the combo is disabled or the query
     * fails.
     */
    ILaunchConfiguration[] fJavaLaunchConfigs;

    /**
     * Are we initializing? If so, don't change the dialog in response to widget changes.
     */
    private boolean fSetup = false;

    private Combo fInstallationsCombo;
    
    private Button fEditButton;

    /**
     * Listener class for widget modification.
     */
    class UIListener implements ModifyListener, SelectionListener {
        /**
         * Fires for both text fields, so a changed project name at once re-checks its Java nature
         * and refreshes the J/Link list.
         */
        public void modifyText(ModifyEvent evt) {
            updateUI();
            updateLaunchConfigurationDialog();
        }
        public void widgetDefaultSelected(SelectionEvent e) {
        }
        /**
         * The J/Link combo also reports here; its source matches neither button, so only the UI
         * and dialog refresh run.
         */
        public void widgetSelected(SelectionEvent e) {
            Object source = e.getSource();
            if (source == fProjButton) {
                handleProjectButtonSelected();
            } else if (source == fFileButton) {
                handleFileButtonSelected();
            }
            updateUI();
            updateLaunchConfigurationDialog();
        }
    };

    /* (non-Javadoc)
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#createControl(org.eclipse.swt.widgets.Composite)
     */
    public void createControl(Composite parent) {
        Composite comp = new Composite(parent, SWT.NONE);
        setControl(comp);
        GridLayout topLayout = new GridLayout();
        topLayout.numColumns = 1;
        comp.setLayout(topLayout);

        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        comp.setLayoutData(gd);

        // Project components
        Group pGroup = new Group(comp, SWT.LEFT);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        pGroup.setLayout(layout);

        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        pGroup.setLayoutData(data);
        pGroup.setText("Project:");

        projectInput_ = new Text(pGroup,SWT.BORDER | SWT.SINGLE);
        // The placeholder of spaces counts as empty, because getProject and performApply trim;
        // initializeFrom replaces it.
        projectInput_.setText("                   ");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        projectInput_.setLayoutData(gd);


        fProjButton = createPushButton(pGroup, "Browse", null); //$NON-NLS-1$
        fProjButton.addSelectionListener(fListener);
        // The modify listener is added after the placeholder text is set, so that setText triggers
        // no updateUI while the J/Link widgets do not yet exist.
        projectInput_.addModifyListener(fListener);


        // File components
        Group fGroup = new Group(comp, SWT.LEFT);
        layout = new GridLayout();
        layout.numColumns = 2;
        fGroup.setLayout(layout);

        data = new GridData(GridData.FILL_HORIZONTAL);
        fGroup.setLayoutData(data);
        fGroup.setText("File:");

        fileInput_ = new Text(fGroup,SWT.BORDER | SWT.SINGLE);
        fileInput_.setText("                   ");
        fileInput_.addModifyListener(fListener);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        fileInput_.setLayoutData(gd);

        fFileButton = createPushButton(fGroup, "Browse", null); //$NON-NLS-1$
        fFileButton.addSelectionListener(fListener);

        // Must run before any text edit reaches updateUI, which uses the combo and both J/Link
        // buttons.
        setupJLinkComponent(comp);

    }

    private void setupJLinkComponent(Composite comp) {
        // JLink Launch Configurations
        Group jGroup = new Group(comp, SWT.LEFT);
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        jGroup.setLayout(layout);

        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        jGroup.setLayoutData(data);
        jGroup.setText("J/Link Launch:");

        // READ_ONLY makes the selection index the only input, which getJLinkLaunchName maps to
        // fJavaLaunchConfigs.
        fJLinkLaunchCombo = new Combo(jGroup, SWT.SINGLE | SWT.READ_ONLY);
        data = new GridData();
        data.widthHint = 140;
        fJLinkLaunchCombo.setLayoutData(data);
        fJLinkLaunchCombo.setTextLimit(25);
        fJLinkLaunchCombo.addSelectionListener(fListener);

        fAddJLinkLaunchButton= new Button(jGroup, SWT.PUSH);
        fAddJLinkLaunchButton.setText("New");
        fAddJLinkLaunchButton.setSelection(false);
        fAddJLinkLaunchButton.addSelectionListener(new SelectionListener () {

            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                // Refreshes the dialog after the new configuration has been saved and selected in
                // the combo.
                newJLinkLaunchConfiguration();
                updateLaunchConfigurationDialog();
            }
        });

        fDeleteJLinkLaunchButton= new Button(jGroup, SWT.PUSH);
        fDeleteJLinkLaunchButton.setText("Remove");
        fDeleteJLinkLaunchButton.setSelection(false);
        fDeleteJLinkLaunchButton.addSelectionListener(new SelectionListener () {
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                // With no selection getJLinkLaunchName returns an empty string, so the next apply
                // stores no J/Link launch name; the saved configuration stays in the launch
                // manager.
                fJLinkLaunchCombo.deselectAll();
                updateLaunchConfigurationDialog();
            }
        });

    }

    /**
     * Exact, case-sensitive name match against the list from the last updateLaunchConfigTypes
     * call; false when that list is empty.
     */
    boolean launchNameFound(String launchName) {
        for(int i = 0; i < fJavaLaunchConfigs.length; i++) {
            String name = fJavaLaunchConfigs[i].getName();
            if (name.equals(launchName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reached through the New button, which updateUI enables only when getProject names a project
     * with the Java nature.
     */
    void newJLinkLaunchConfiguration() {
        updateLaunchConfigTypes();
        IProject proj = getProject();
        ILaunchManager lm = DebugPlugin.getDefault().getLaunchManager();
        // The base name is the project name plus -JLink, e.g. project Demo gives Demo-JLink, which
        // the launch manager alters if that name is already taken.
        String launchName = lm.generateUniqueLaunchConfigurationNameFrom(proj.getName() + "-JLink");
        ILaunchConfigurationType type =
            lm.getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION);
        try {
            // A null container keeps the configuration in workspace metadata rather than in a file
            // inside a project.
            ILaunchConfigurationWorkingCopy wc = type.newInstance(null, launchName);
            wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, LaunchConfigurationTabGroup.JLINK_LAUNCH_MAIN_CLASS);
            wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, proj.getName());

            // Starts from the default unresolved classpath and appends two variable entries, so
            // three default entries become an array of five with the J/Link jars at indices 3 and
            // 4.
            IRuntimeClasspathEntry[] entries = JavaRuntime.computeUnresolvedRuntimeClasspath(wc);
            IRuntimeClasspathEntry[] newEntries = new IRuntimeClasspathEntry[entries.length + 2];
            for (int i = 0; i < entries.length; i++) {
                newEntries[i] = entries[i];
            }
            newEntries[entries.length] = JavaRuntime.newVariableRuntimeClasspathEntry(new Path("JLINK_JAR"));
            newEntries[entries.length + 1] = JavaRuntime.newVariableRuntimeClasspathEntry(new Path("WORKBENCH_JLINKTOOLS_JAR"));

            // Turning the default classpath off makes the launch use the explicit memento list
            // stored next instead of recomputing it.
            wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, false);
            List mementos = new ArrayList(newEntries.length);
            for (int i = 0; i < newEntries.length; i++) {
                mementos.add(newEntries[i].getMemento());
            }
            wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH, mementos);
            // Every configuration made here gets this same fixed link name, whatever its launch
            // name.
            wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS,
            "-linkmode listen -linkname JLink-Launch1");

            wc.doSave();
            updateLaunchConfigTypes(); // Make sure the correct configuration ends up selected.
            // If no name matches, the selection restored by updateLaunchConfigTypes is left as it
            // is.
            for (int i = 0; i < fJavaLaunchConfigs.length; i++) {
                if (fJavaLaunchConfigs[i].getName().equals(launchName)) {
                    fJLinkLaunchCombo.select(i);
                    return;
                }
            }
        } catch (CoreException e) {
            // Failures are only logged as warnings; if one happens before doSave, nothing is
            // written and the combo keeps the list reloaded at the start.
            MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.WARNING, e.getMessage(), e));
        }
    }

    /**
     * Rebuilds the array and the combo items from the launch manager; when the combo is disabled
     * or the query throws, both stay empty.
     */
    void updateLaunchConfigTypes() {
        fJavaLaunchConfigs  = new ILaunchConfiguration[0];
        // The old index is restored only while it is below the new array length, e.g. index 4
        // survives a list of 5 but not a list of 4.
        int selection = fJLinkLaunchCombo.getSelectionIndex();
        fJLinkLaunchCombo.removeAll();
        try {
            if (fJLinkLaunchCombo.isEnabled()) {
                ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
                ILaunchConfigurationType type =
                    manager.getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION);
                fJavaLaunchConfigs = manager.getLaunchConfigurations(type);
                for(int i = 0; i < fJavaLaunchConfigs.length; i++) {
                    if(fJavaLaunchConfigs[i].exists()) {
                        fJLinkLaunchCombo.add(fJavaLaunchConfigs[i].getName());
                    }
                }
                if(selection != -1 && selection < fJavaLaunchConfigs.length) {
                    fJLinkLaunchCombo.select(selection);
                }
                return;
            }
        } catch (CoreException e) {
        }
    }

    void updateUI() {
        // Skipped while initializeFrom loads values.
        if (fSetup) {
            return;
        }
        // All three J/Link controls start disabled and are re-enabled only for an existing, open
        // project with the Java nature; getDescription throws for a missing or closed project,
        // which leaves them disabled with their old items.
        fAddJLinkLaunchButton.setEnabled(false);
        fDeleteJLinkLaunchButton.setEnabled(false);
        fJLinkLaunchCombo.setEnabled(false);

        IProject proj = getProject();
        if (proj == null) return;
        try {
            IProjectDescription desc = proj.getDescription();
            if (!desc.hasNature(JavaCore.NATURE_ID)) return;

            fAddJLinkLaunchButton.setEnabled(true);
            fDeleteJLinkLaunchButton.setEnabled(true);
            fJLinkLaunchCombo.setEnabled(true);
            updateLaunchConfigTypes();
        } catch(CoreException e) {
            return;
        }
    }

    String getJLinkLaunchName() {
        // Returns an empty string when the combo is disabled, nothing is selected or the index is
        // past the array, so a disabled list never yields a stored name.
        if (!fJLinkLaunchCombo.getEnabled()) return "";
        int launchConfig = fJLinkLaunchCombo.getSelectionIndex();
        if (launchConfig == -1 || launchConfig >= fJavaLaunchConfigs.length) return "";
        ILaunchConfiguration config = fJavaLaunchConfigs[launchConfig];
        return config.getName();
    }

    /**
     * When no configuration has this name, the combo is left with no selection.
     */
    void setJLinkLaunchName(String name) {
        // Reloads first, so the search runs on the current configurations and uses each array
        // position as the combo index.
        updateLaunchConfigTypes();
        fJLinkLaunchCombo.deselectAll();
        for (int i = 0; i < fJavaLaunchConfigs.length; i++) {
            if (fJavaLaunchConfigs[i].getName().equals(name)) {
                fJLinkLaunchCombo.select(i);
                return;
            }
        }
    }

    /**
     * Returns null for a blank field; otherwise a workspace handle, which may name a project that
     * does not exist, so callers such as updateUI still check it.
     */
    IProject getProject() {
        IWorkspaceRoot wRoot = ResourcesPlugin.getWorkspace().getRoot();
        String projName = projectInput_.getText().trim();
        if (projName.length() == 0) return null;
        return wRoot.getProject(projName);
    }

    protected void handleFileButtonSelected() {
        IProject proj = getProject();
        // Does nothing until a project is named; the dialog then shows only that project's tree.
        if (proj == null) return;
        String text = "Find a file to launch";
        ContainerSelectionDialog dialog =
            new ContainerSelectionDialog(getShell(), new IProject[] {proj}, proj, false, text, true);
        dialog.showClosedProjects(true);
        dialog.open();
        Object[] result = dialog.getResult();
        if (result == null || result.length < 1) return;

        // Only the first selected item is used; e.g. /Demo/src/a.m becomes src/a.m, so the stored
        // path is relative to the project.
        IPath p = (Path)result[0];
        // Get rid of the project name, as we don't need or want it.
        p = p.removeFirstSegments(1);
        fileInput_.setText(p.toString());
    }

    protected void handleProjectButtonSelected() {

        /* Bring up a dialog to pick a project out of the workspace */

        IWorkspaceRoot wRoot = ResourcesPlugin.getWorkspace().getRoot();

        ILabelProvider labelProvider = new ProjectLabelProvider();

        ElementListSelectionDialog dialog =
            new ElementListSelectionDialog(getShell(), labelProvider);

        dialog.setTitle("Select a project"); //$NON-NLS-1$

        // Offers every project in the workspace, with no filter on nature or open state.
        dialog.setElements(wRoot.getProjects());

        if (dialog.open() != IDialogConstants.OK_ID)
            return;

        IProject project = (IProject) dialog.getFirstResult();

        if (project == null)
            return;

        String projectName = project.getName();
        // Setting the text fires the modify listener, which runs updateUI for the new project.
        projectInput_.setText(projectName);

    }

    /* (non-Javadoc)
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#getName()
     */
    public String getName() {
        // Label shown on this tab in the launch dialog.
        return "Main";
    }

    /* (non-Javadoc)
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#initializeFrom(org.eclipse.debug.core.ILaunchConfiguration)
     */
    public void initializeFrom(ILaunchConfiguration configuration) {
        try {
            // With fSetup raised, the modify events from the two setText calls skip updateUI,
            // though each still asks the dialog to refresh; missing attributes load as empty
            // strings.
            fSetup = true;
            fileInput_.setText(configuration.getAttribute(LaunchConfigurationTabGroup.FILE_FULLNAME, ""));
            projectInput_.setText(configuration.getAttribute(LaunchConfigurationTabGroup.PROJECT_NAME, ""));
            fSetup = false;
            // updateUI runs once after loading, with fSetup cleared, so the combo is enabled or
            // disabled for the loaded project before the stored J/Link name is selected.
            updateUI();
            setJLinkLaunchName(configuration.getAttribute(LaunchConfigurationTabGroup.JLINK_LAUNCH_NAME, ""));
        } catch (CoreException e) {
            MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e.getMessage(), e));
        } finally {
            // Cleared again here so that later edits update the UI even when an attribute read
            // throws.
            fSetup = false;
        }
    }


    /* (non-Javadoc)
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#performApply(org.eclipse.debug.core.ILaunchConfigurationWorkingCopy)
     */
    public void performApply(ILaunchConfigurationWorkingCopy configuration) {
        // Both texts are trimmed, so the placeholder spaces are stored as an empty string.
        configuration.setAttribute(LaunchConfigurationTabGroup.FILE_FULLNAME, fileInput_.getText().trim());
        configuration.setAttribute(LaunchConfigurationTabGroup.PROJECT_NAME, projectInput_.getText().trim());
        configuration.setAttribute(LaunchConfigurationTabGroup.JLINK_LAUNCH_NAME, getJLinkLaunchName());
    }

    /* (non-Javadoc)
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#setDefaults(org.eclipse.debug.core.ILaunchConfigurationWorkingCopy)
     */
    public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
    }
}
