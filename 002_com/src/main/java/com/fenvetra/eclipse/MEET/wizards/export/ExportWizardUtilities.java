/*
 * Holds the fixed, package-private user-facing texts of the export wizard: titles, destination
 * labels, browse dialog texts and the messages shown for destination, archive and selection
 * problems. ExportWizardPage reads them for its labels, dialogs and validation errors, so changing
 * a text here changes what those checks display.
 */
package com.fenvetra.eclipse.MEET.wizards.export;

/**
 * Has only static constants and no instance state.
 */
public class ExportWizardUtilities {

	final static String fWindowTitle = "Export";
	final static String fPageTitle = "Wolfram Language project export";
	final static String fFilePageDescription = "Export a Wolfram Language project to a folder.";
	final static String fZipPageDescription = "Export a Wolfram Language project to an archive.";
	final static String fDestinationText = "Folder:";
	final static String fZipDestinationText = "To archive file:";
	
	final static String fBrowseText = "Browse";
	final static String fBrowseMessage = "Select a directory to export to";
	final static String fBrowseDescription = "Export to directory";
	final static String fZipBrowseDescription = "Export to archive";
	
	/**
	 * ensureDirectoryExists asks this question before creating a missing target directory.
	 */
	final static String fCreateDirsText = "Target directory does not exist, would you like to create it?";
	final static String fCreateDirsError ="An error was encountered creating the output directory.";
	final static String fEnterDestinationDir = "Please enter a destination directory.";
	final static String fEnterDestinationFile = "Please enter a destination archive file.";
	/**
	 * validateSourceGroup shows this when nothing is checked and the project-specific case does
	 * not apply.
	 */
	final static String fSelectExportResources = "Please select a project for export.";
	final static String fTargetIsFile = "The target directory exists as a file.";
	final static String fExportProblems = "An error was encountered during the export.";
	final static String fExportProblemsResource = "An error was encountered during the export of ";
	
	final static String fSaveInZip = "Save in zip format.";
	final static String fSaveInTar = "Save in tar format.";
	final static String fCompressContents = "Compress the contents of the file.";

	/**
	 * ensureTargetFileIsValid uses this when the target path is an existing directory.
	 */
	final static String fZipExportMustBeFile = "Archive export must be to a file.";
	final static String fZipExportAlreadyExistsError = "Target file already exists, but cannot be overwritten.";
	final static String fZipExportAlreadyExists = "Target file already exists. Would you like to overwrite it?";
	final static String fArchiveOpenError = "An error was encountered opening the archive.";
	final static String fArchiveCloseError = "An error was encountered closing the archive.";
	final static String fSelectAll = "Select all";
	final static String fDeselectAll = "Deselect all";
	final static String fOnlyCreateDirs = "Only create selected directories";
	/**
	 * Replaces fSelectExportResources when Auto select has a project ticked but no checked items.
	 */
	final static String fNoMathematicaApp = "The selected project does not contain a Wolfram Language Application. Use the 'Manual select' tab to export from this project.";
	/**
	 * Shown when any checked project on the Auto select tab has zero elements.
	 */
	final static String fNoMathematicaApp1 = "One of the selected projects does not contain a Wolfram Language Application. Use the 'Manual select' tab to export from this project.";
	/**
	 * Shown when Auto select has more than one checked project.
	 */
	final static String fMultiProject = "More than one project is selected.";
}
