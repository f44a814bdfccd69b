package com.fenvetra.eclipse.MEET.wizards;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.eclipse.ui.ide.IDE;

/**
 * New package file: the first page picks the folder and the file name (.m), the second
 * (PackageDetailsPage) the package context and its imports. The file gets a BeginPackage/
 * EndPackage skeleton and opens in the editor.
 */
public class NewPackageFileWizard extends Wizard implements INewWizard {

	IWorkbench fWorkbench;

	IStructuredSelection fSelection;

	WizardNewFileCreationPage fFilePage;

	PackageDetailsPage fDetailsPage;

	/**
	 * Set by PackageDetailsPage: false until a valid package context is entered.
	 */
	boolean fCanFinish = false;

	public NewPackageFileWizard() {
		setWindowTitle("New Package File");
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		fWorkbench = workbench;
		fSelection = selection;
	}

	public void addPages() {
		fFilePage = new WizardNewFileCreationPage("newPackageFile", fSelection) {
			// The file page calls this when it creates the file, so the details page is read only
			// at finish.
			protected InputStream getInitialContents() {
				return getPackageStream(fDetailsPage.getPackageName(), fDetailsPage.getNeedsList());
			}
		};
		fFilePage.setTitle("Wolfram Language package file");
		fFilePage.setDescription("Choose the folder and the name of the new package file.");
		fFilePage.setFileExtension("m");
		addPage(fFilePage);
		fDetailsPage = new PackageDetailsPage(this);
		addPage(fDetailsPage);
	}

	public void setCanFinish(boolean canFinish) {
		fCanFinish = canFinish;
		// Before the wizard sits in a dialog there is no container, and then only the flag is
		// stored.
		if (getContainer() != null)
			getContainer().updateButtons();
	}

	public boolean canFinish() {
		// Finish needs both pages: a valid context on the details page and a complete file page.
		return fCanFinish && fFilePage.isPageComplete();
	}

	/**
	 * needsList is the import list as PackageDetailsPage gives it (e.g. ' { "A`", "B`"}') or null.
	 */
	InputStream getPackageStream(String packageName, String needsList) {
		StringBuffer buff = new StringBuffer();
		buff.append("(* Wolfram Language Package *)\n\n");
		buff.append("(* Created ");
		// The date is formatted in the default locale.
		buff.append(DateFormat.getDateInstance().format(new Date()));
		buff.append(" *)\n\n");
		// With packageName "Foo`" and needsList ' { "A`", "B`"}' this writes BeginPackage["Foo`",
		// { "A`", "B`"}].
		buff.append("BeginPackage[\"").append(packageName).append("\"");
		if (needsList != null)
			buff.append(",").append(needsList);
		buff.append("]\n");
		buff.append("(* Exported symbols added here with SymbolName::usage *) \n\n");
		// Begin and End, BeginPackage and EndPackage must stay paired in the skeleton.
		buff.append("Begin[\"`Private`\"]\n");
		buff.append("(* Implementation of the package *)\n\n");
		buff.append("\n\nEnd[]\n");
		buff.append("\nEndPackage[]\n\n");
		// The bytes use the platform default encoding.
		return new ByteArrayInputStream(buff.toString().getBytes());
	}

	/**
	 * The file page creates the file (and reports its own errors); null keeps the wizard open.
	 */
	public boolean performFinish() {
		IFile file = fFilePage.createNewFile();
		if (file == null)
			return false;
		// Without a workbench, window or active page the file is still created but no editor
		// opens.
		IWorkbenchWindow window = fWorkbench == null ? null : fWorkbench.getActiveWorkbenchWindow();
		IWorkbenchPage page = window == null ? null : window.getActivePage();
		if (page != null) {
			try {
				IDE.openEditor(page, file);
			} catch (PartInitException e) {
				// An editor that fails to open is only logged; the file exists, so finish still
				// succeeds.
				MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			}
		}
		return true;
	}
}
