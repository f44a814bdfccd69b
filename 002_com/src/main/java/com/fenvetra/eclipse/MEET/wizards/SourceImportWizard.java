package com.fenvetra.eclipse.MEET.wizards;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.frontend.NotebookImport;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.datatransfer.ExternalProjectImportWizard;

/**
 * This class controls the process of importing a Mathematica notebook to
 * the Eclipse workspace in the form of .m code. It creates a main page where
 * it is defined which input are used (notebook file and so). It also
 * contains a page to select the output file.
 */
public class SourceImportWizard extends Wizard implements IImportWizard {

	Assert assertion;

	ExternalProjectImportWizard externalImportWizard;

	MathematicaImportPage mainPage;
	ImportWizardNewFileCreationPage newFilePage;

	static String fInputOutputName1 = "Input and output filenames are the same: ";
	static String fInputOutputName2 = ". If you proceed the input file will be overwritten. Click Yes to overwrite.";

	public SourceImportWizard() {
		super();
	}

	public void init(IWorkbench workbench,
			IStructuredSelection selection) {
	}

	public void addPages() {
		super.addPages();
		setWindowTitle("Wolfram Language Code Import");
		mainPage = new MathematicaImportPage("Wolfram Language Import");
		mainPage.setTitle("Select an Input File");
		addPage(mainPage);
		newFilePage = new ImportWizardNewFileCreationPage(mainPage, "Output page",
				StructuredSelection.EMPTY);
		newFilePage.setTitle("Select an Output File");
		addPage(newFilePage);
	}

	public boolean performFinish() {
		// Test if the output filename is the same as the input filename
		// In this case we might want to ask for confirmation as the input
		// file would be overwritten.
		String inputFile = mainPage.getFileName();
		// Finish is enabled only when every page is complete, so the main page has validated and
		// getFileName is non-null.
		IPath inputPath = new Path(inputFile);
		IPath outputPath = newFilePage.getFullPath();
		// The output side is a file-system location. A relative input path, or one that differs
		// only in case, does not count as equal.
		if(inputPath.equals(outputPath)){
			boolean res = confirmDialogUI("Wolfram Language Code Import",
					fInputOutputName1 + inputFile + fInputOutputName2);
			// Declining returns false, which keeps the wizard open.
			if(!res) return false; // Abort	
		}
		
		// Get options
		int mode = mainPage.getNotebookMode();
		NotebookImport importer = new NotebookImport();
		// The output file is created before importing. null keeps the wizard open and runs no
		// import.
		IFile output = newFilePage.createNewFile();
		if(output==null){
			return false;
		}
		boolean linearSyntax = mainPage.getLinearSyntax();
		boolean packageCreate = mainPage.getPackageCreate();
		// The import result becomes the Finish result.
		return importer.doImport(inputFile, output, mode, linearSyntax, packageCreate);
	}

	boolean confirmDialogUI(String title, String text) {
		IWorkbenchWindow wind = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		// Without an active window there is no shell for the question, so this is logged and
		// treated as "No".
		if (wind == null) {
			MEETPlugin.log(IStatus.ERROR, "No active window", null);
			return false;
		}
		return MessageDialog.openQuestion(wind.getShell(), title, text);
	}
}
