package com.fenvetra.eclipse.MEET.wizards.export;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;

/**
 * Wizard page that exports a project to a zip or tar archive file.
 */
public class ZipExportWizardPage extends ExportWizardPage {

	private Button zipButton;
	private Button tarButton;
	private Button compressButton;
	private Button createSelectedDirsButton;

	public ZipExportWizardPage(String pageName, IStructuredSelection selection) {
		super(pageName, selection,
				ExportWizardUtilities.fPageTitle,
				ExportWizardUtilities.fZipPageDescription,
				ExportWizardUtilities.fEnterDestinationFile,
				ExportWizardUtilities.fZipDestinationText);
	}

	/**
	 * An archive needs only its file name, so there is nothing to add.
	 */
	@Override
	protected void createExtraDestinationGroup(Composite parent) {
	}

	protected void createOptionsGroupButtons(Group optionsGroup) {
		// Two equal columns: zip and tar share the first row, the two checkboxes the second.
		optionsGroup.setLayout(new GridLayout(2, true));
		zipButton = new Button(optionsGroup, SWT.RADIO | SWT.LEFT);
		zipButton.setText(ExportWizardUtilities.fSaveInZip);
		zipButton.setSelection(true);
		// The two radio buttons are siblings next to each other, so SWT keeps one of them selected.
		tarButton = new Button(optionsGroup, SWT.RADIO | SWT.LEFT);
		tarButton.setText(ExportWizardUtilities.fSaveInTar);
		compressButton = new Button(optionsGroup, SWT.CHECK | SWT.LEFT);
		compressButton.setText(ExportWizardUtilities.fCompressContents);
		// Compression is passed on for zip and tar alike.
		compressButton.setSelection(true);
		// Enabled only while the manual selection tab is active, see setTabSelected()
		createSelectedDirsButton = new Button(optionsGroup, SWT.CHECK | SWT.LEFT);
		createSelectedDirsButton.setText(ExportWizardUtilities.fOnlyCreateDirs);
		createSelectedDirsButton.setEnabled(false);
	}

	/**
	 * While the checkbox is disabled (the "Auto select" tab) the entries are placed relative to
	 * their source folders, as if it were checked.
	 */
	boolean getOnlyCreateSelectedDirs() {
		// Disabled counts as true: a disabled, unchecked box still gives true.
		return createSelectedDirsButton.getSelection() || !createSelectedDirsButton.getEnabled();
	}

	@Override
	void setTabSelected(boolean manualTab) {
		createSelectedDirsButton.setEnabled(manualTab);
	}

	/**
	 * The destination is an archive file, so a file dialog replaces the directory dialog.
	 */
	@Override
	protected void handleDestinationBrowseButtonPressed() {
		// SWT.SAVE lets the user name an archive that does not exist yet.
		FileDialog dialog = new FileDialog(getContainer().getShell(), SWT.SAVE);
		dialog.setText(ExportWizardUtilities.fZipBrowseDescription);
		dialog.setFilterExtensions(new String[] { "*.zip;*.tar;*.tar.gz", "*.*" });
		dialog.setFileName(getDestinationValue());
		String selectedFileName = dialog.open();
		// Null means the dialog was cancelled; the destination stays as it was.
		if (selectedFileName != null) {
			setErrorMessage(null);
			setDestinationValue(selectedFileName);
		}
	}

	@Override
	public boolean finish() {
		List resourcesToExport = getCheckedResources();
		// Checked before the extra pages are asked, so an invalid target returns false without
		// asking them.
		if (!ensureTargetIsValid())
			return false;
		// Extra resources to export; null means the export must not proceed
		List extraResources = getExtraExportResources();
		if (extraResources == null)
			return false;
		// The extra resources are appended to the checked list, which must therefore accept
		// additions.
		resourcesToExport.addAll(extraResources);

		// Saved before the operation is built so the archive holds the editors' current content;
		// settings are stored only for an export that goes ahead.
		saveDirtyEditors();
		saveWidgetValues();

		ArchiveExportOperation op = new ArchiveExportOperation(getDestinationValue(), resourcesToExport,
				compressButton.getSelection(), tarButton.getSelection(), getOnlyCreateSelectedDirs());
		return runExportOperation(op);
	}

	protected void internalSaveWidgetValues() {
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			String[] fileNames = settings.getArray(STORE_DESTINATION_NAMES_ID);
			// No history on the first export.
			if (fileNames == null)
				fileNames = new String[0];
			settings.put(STORE_DESTINATION_NAMES_ID, addToHistory(fileNames, getDestinationValue()));
		}
	}

	@Override
	protected void restoreResourceSpecificationWidgetValues() {
		IDialogSettings settings = getDialogSettings();
		String[] fileNames = (settings == null) ? null : settings.getArray(STORE_DESTINATION_NAMES_ID);
		// Without settings or a stored history the destination field keeps its value.
		if (fileNames == null)
			return;
		setDestinationValue(fileNames[0]);
		for (int i = 0; i < fileNames.length; i++)
			destinationNameField.add(fileNames[i]);
	}
}
