package com.fenvetra.eclipse.MEET.wizards;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.utilities.ArrayUtilities;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

/**
 * Base of the new project wizards. The first page names the project and its location; on finish
 * the project is created with the Mathematica nature (which adds the project builder), and then
 * the subclass fills it when shouldCreateProjectContents says so.
 */
public abstract class BaseProjectWizard extends Wizard implements INewWizard {

	/**
	 * Set only in addPages, so getProject and performFinish need addPages to have run.
	 */
	WizardNewProjectCreationPage fMainPage;

	String fDescription;

	IWorkbench fWorkbench;

	IStructuredSelection fSelection;

	public BaseProjectWizard() {
		setWindowTitle("New Project");
		// performFinish runs its operation through the container, which shows this monitor.
		setNeedsProgressMonitor(true);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		fWorkbench = workbench;
		fSelection = selection;
	}

	/**
	 * The description shown on the default main page.
	 */
	public void setDescription(String description) {
		fDescription = description;
	}

	/**
	 * The main page is always the first page.
	 */
	public void addPages() {
		fMainPage = createMainPage();
		addPage(fMainPage);
	}

	protected WizardNewProjectCreationPage createMainPage() {
		WizardNewProjectCreationPage page = new NewProjectCreationPage("newProjectPage");
		page.setTitle("New Project");
		page.setDescription(fDescription);
		return page;
	}

	/**
	 * The project named on the main page; it exists once the wizard has finished creating it.
	 */
	public IProject getProject() {
		return fMainPage.getProjectHandle();
	}

	/**
	 * Same as getProject.
	 */
	public IProject getProject1() {
		return getProject();
	}

	/**
	 * Adds a nature to the new project.
	 */
	protected void addNature(String natureId) throws CoreException {
		addNature(getProject(), natureId);
	}

	/**
	 * Makes an existing, open project a Mathematica project by adding the given nature (e.g. the
	 * Mathematica nature, which adds the project builder).
	 */
	public static void makeMathematicaProject(IProject project, String natureId) throws CoreException {
		addNature(project, natureId);
	}

	static void addNature(IProject project, String natureId) throws CoreException {
		IProjectDescription description = project.getDescription();
		// addToArray returns the same array when the nature is already there, so adding it twice
		// leaves the ids unchanged; the result stays a String[], so the cast holds.
		description.setNatureIds((String[]) ArrayUtilities.addToArray(description.getNatureIds(), natureId));
		// No monitor is passed, so this step reports no progress.
		project.setDescription(description, null);
	}

	/**
	 * Reads the choices on the pages, so it runs before the project is created.
	 */
	public abstract boolean shouldCreateProjectContents();

	public abstract void createProjectContents(IProgressMonitor monitor) throws CoreException;

	/**
	 * Always throws; the status carries the plug-in id.
	 */
	protected void throwCoreException(String message) throws CoreException {
		throw new CoreException(new Status(IStatus.ERROR, MEETPlugin.MEET_ID, IStatus.OK, message, null));
	}

	/**
	 * Creates and opens the project, then its contents. A failure is shown and keeps the wizard
	 * open.
	 */
	public boolean performFinish() {
		final IProject project = getProject();
		// A fresh description carries only the name; without a location the project goes to the
		// default place in the workspace.
		final IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(project.getName());
		if (!fMainPage.useDefaults()) {
			description.setLocationURI(fMainPage.getLocationURI());
		}
		// Read here, before the operation runs, and captured as final for the anonymous class.
		final boolean createContents = shouldCreateProjectContents();
		WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
			protected void execute(IProgressMonitor monitor) throws CoreException {
				project.create(description, monitor);
				// The project must exist and be open before its description can be read and
				// changed, so create, open and the nature come in this order.
				project.open(monitor);
				makeMathematicaProject(project, MEETPlugin.MEET_NATURE_ID);
				// Contents come last so the subclass works in an open project that already has the
				// nature.
				if (createContents) {
					createProjectContents(monitor);
				}
			}
		};
		try {
			// Not forked: the subclasses' contents code may show dialogs.
			getContainer().run(false, true, op);
		} catch (InterruptedException e) {
			// Returning false keeps the wizard open.
			return false;
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			// A CoreException keeps its own status; anything else is wrapped, and a null message
			// becomes the text "null".
			IStatus status = (t instanceof CoreException) ? ((CoreException) t).getStatus()
					: new Status(IStatus.ERROR, MEETPlugin.MEET_ID, IStatus.OK, String.valueOf(t.getMessage()), t);
			ErrorDialog.openError(getShell(), "Project creation failed", null, status);
			return false;
		}
		return true;
	}
}
