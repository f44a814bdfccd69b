/*
 * New-file wizard for submission info files. Its single page collects the target container, the
 * file name and the submission fields. performFinish copies those values into final locals and
 * runs doFinish in the wizard container on a forked thread. doFinish resolves the container,
 * builds the text through PacletWizardUtilities and creates or overwrites the file. A
 * CoreException is wrapped in InvocationTargetException, shown in an error dialog, and the wizard
 * stays open because performFinish returns false.
 */
package com.fenvetra.eclipse.paclet.develop.wizards;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard that creates a submission info file. The file is written as a long
 * running operation when the wizard finishes; see <code>doFinish</code>.
 */
public class NewSubmissionInfoFileWizard extends Wizard implements INewWizard {
	/**
	 * Set by init, which must run before addPages so the page receives the selection.
	 */
	IStructuredSelection fSelection;
	private NewSubmissionInfoPage fPage;
	
	public void addPages() {
		fPage = new NewSubmissionInfoPage(fSelection);
		addPage(fPage);
	}

	/**
	 * All page values are read here, on the UI thread, because the operation runs on another
	 * thread where SWT widgets cannot be accessed.
	 */
	public boolean performFinish() {
		final String containerName = fPage.getContainerName();
		final String fileName = fPage.getFileName();
		final String additionalRequirements = fPage.getAdditionalRequirements();
		final String keyFeatures = fPage.getKeyFeatures();
		final String newInVersion = fPage.getNewInVersion();
		final String price = fPage.getPrice();
		final String[] searchTerms = fPage.getSearchTerms();
		final String description = fPage.getDescription();
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				try {
					doFinish(containerName, fileName, additionalRequirements, keyFeatures, newInVersion, price, searchTerms, description, monitor);
				} catch (CoreException e) {
					throw new InvocationTargetException(e);
				} finally {
					// done is called even when doFinish throws, so the progress display always
					// ends.
					monitor.done();
				}
			}
		};
		try {
			// fork is true and cancelable is false: the work runs off the UI thread and cannot be
			// cancelled by the user.
			getContainer().run(true, false, op);
		} catch (InterruptedException interrupted) {
			return false;
		} catch (InvocationTargetException invocation) {
			// Unwraps the CoreException raised in doFinish, so the dialog shows its status
			// message.
			Throwable realException = invocation.getTargetException();
			MessageDialog.openError(getShell(), "Error", realException.getMessage());
			return false;
		}
		return true;
	}
	
	private void doFinish(String containerName,
			String fileName, String additionalRequirements, String keyFeatures, String newInVersion, 
			String price, String[] searchTerms, String description,
			IProgressMonitor monitor) throws CoreException {
		monitor.beginTask("Creating " + fileName, 2);
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// The container name is read as a workspace path. A missing or non-existent resource, or a
		// plain file, raises a CoreException before any file is touched.
		IResource resource = root.findMember(new Path(containerName));
		if (resource == null || !resource.exists() || !(resource instanceof IContainer)) {
			throwCoreException("Container \"" + containerName + "\" does not exist.");
		}
		IContainer container = (IContainer) resource;
		final IFile file = container.getFile(new Path(fileName));
		try {
			PacletWizardUtilities utils = new PacletWizardUtilities(monitor);
			InputStream stream = utils.getSubmissionInfoStream(additionalRequirements, keyFeatures, newInVersion, price, searchTerms, description);
			// An existing file is overwritten with force and local history kept; otherwise a new
			// file is created with force.
			if (file.exists()) {
				file.setContents(stream, true, true, monitor);
			} else {
				file.create(stream, true, monitor);
			}
			stream.close();
		} catch (IOException e) {
		}
	}
		
	/**
	 * Builds an ERROR status with plugin id "com.fenvetra.eclipse.MEET" and code OK, and always
	 * throws.
	 */
	private void throwCoreException(String message) throws CoreException {
		IStatus status = new Status(IStatus.ERROR, "com.fenvetra.eclipse.MEET", IStatus.OK, message, null);
		throw new CoreException(status);
	}

	/**
	 * The selection is stored for addPages; the workbench is not used.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		fSelection = selection;
		setWindowTitle("New");
	}
	
}
