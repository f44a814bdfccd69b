/*
 * Wizard that creates a new .m file from a method template. It reads the template named by the
 * method chosen on SelectMethodPage, passes it through StringUtilities.insertString with the
 * XXFUNCTIONXX marker and the function name, and saves the result as the function name plus .m in
 * the chosen container. For example, method Newton and function f read
 * TextResources/MethodTemplates/Newton.m and write f.m.
 */
package com.fenvetra.eclipse.MEET.wizards;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.utilities.ResourceTools;
import com.fenvetra.eclipse.MEET.utilities.StringUtilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class NumericalMethodFile extends Wizard implements INewWizard {

	private SelectMethodPage fSelectMethodPage;
	private IWorkspaceRoot fWorkspaceRoot;

	public NumericalMethodFile() {
		fWorkspaceRoot = ResourcesPlugin.getWorkspace().getRoot();	
	}

	public void addPages() {
		fSelectMethodPage = new SelectMethodPage(null, fWorkspaceRoot);
		addPage(fSelectMethodPage);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {

	}

	public boolean performFinish() {
		// Read the page settings
		String container = fSelectMethodPage.getContainerName();
		String methodName = fSelectMethodPage.getMethodName();
		String functionName = fSelectMethodPage.getFunctionName();
		
		String contents = "";
		try {
			contents = ResourceTools.openPathInPlugin(MEETPlugin.getDefault(),
					"TextResources/MethodTemplates/" + methodName +".m");
		} catch (IOException e) {
			// Returning false from performFinish keeps the wizard open; here that happens when the
			// template cannot be read.
			return false;
		}
		
		// Replace XXFUNCTIONXX by functionName
		contents = StringUtilities.insertString(contents, "XXFUNCTIONXX", functionName);		
		
		IPath filePath = new Path(container).append(functionName + ".m");
		IFile file = fWorkspaceRoot.getFile(filePath);
		// getBytes uses the platform default charset.
		byte[] bytes = contents.getBytes();
		InputStream stm = new ByteArrayInputStream(bytes);
		try {
			// force is true and no progress monitor is passed; a CoreException, for example when
			// the file already exists, also returns false.
			file.create(stm, true, null);
		} catch (CoreException e) {
			return false;
		}

		return true;
	}
}
