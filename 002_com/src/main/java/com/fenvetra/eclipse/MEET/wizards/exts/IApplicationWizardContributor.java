package com.fenvetra.eclipse.MEET.wizards.exts;

import com.fenvetra.eclipse.MEET.wizards.WizardUtilities;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;

/**
 * This interface should be implemented by plugins wishing to contribute content to an
 * application wizard.
 *
 */
public interface IApplicationWizardContributor 
{
	
	/**
	 * Implementations will know to create their Wizard Pages in this method
	 * 
	 * @param parent The parent of the control to be created e.g. Composite.
	 * @see org.eclipse.swt.widgets.Composite
	 */
	public void createControl(Composite parent);

	/**
	 * Tell the wizard whether contributor wants you to create project contents.
	 * @return True if the contributor wants the wizard to create module contents.
	 */
	public boolean shouldCreateProjectContents();
	
	/**
	 * Called by the wizard with the values that the user has provided in the GUI and content pages
	 * provided by the contributor.
	 * @param monitor progress monitor for the operation
	 * @param overwriteFiles indicates whether files that already exist should be overwritten in the wizard
	 * @param project reference to the newly created project 
	 * @param srcFolder reference to the src folder of the newly created project 
	 * @param fullPackageName name of the package for the files
	 * @param files List of the files whose contents need to be created
	 * @param utils provides the contributor with 'helper' functions for creating content
	 * @return true == ok, or false == need to cancel
	 * @throws CoreException thrown if anything goes wrong beyond what's expected
	 */
	public boolean createProjectContents(IProgressMonitor monitor, boolean overwriteFiles,
			                        IProject project, IFolder srcFolder, String fullPackageName,
			                        String[] files, WizardUtilities utils) throws CoreException;
}
