package com.fenvetra.eclipse.MEET.wizards.export;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;

/**
 * Wizard page that exports a project to a zip or tar archive.
 */
public class ZipExportWizardPage extends ExportWizardPage {

	private Button zipFormatButton;
	private Button tarFormatButton;
	private Button compressButton;

	static final String STORE_DESTINATION_NAMES_ID = "com.fenvetra.zipexport.STORE_DESTINATION_NAMES_ID";
	static final String STORE_TAR_FORMAT_ID = "com.fenvetra.zipexport.STORE_TAR_FORMAT_ID";
	static final String STORE_COMPRESS_ID = "com.fenvetra.zipexport.STORE_COMPRESS_ID";

	public ZipExportWizardPage(String pageName, IStructuredSelection selection) {
		super(pageName, selection,
				ExportWizardUtilities.fPageTitle,
				ExportWizardUtilities.fZipPageDescription,
				ExportWizardUtilities.fEnterDestinationFile,
				ExportWizardUtilities.fZipDestinationText);
	}

	@Override
	protected void createExtraDestinationGroup(Composite parent) {
	}

	protected void createOptionsGroupButtons(Group optionsGroup) {
		optionsGroup.setLayout(new GridLayout(1, true));
		zipFormatButton = new Button(optionsGroup, SWT.RADIO | SWT.LEFT);
		zipFormatButton.setText(ExportWizardUtilities.fSaveInZip);
		zipFormatButton.setSelection(true);
		tarFormatButton = new Button(optionsGroup, SWT.RADIO | SWT.LEFT);
		tarFormatButton.setText(ExportWizardUtilities.fSaveInTar);
		compressButton = new Button(optionsGroup, SWT.CHECK | SWT.LEFT);
		compressButton.setText(ExportWizardUtilities.fCompressContents);
		compressButton.setSelection(true);
	}

	/**
	 * The archive is a file, so a file dialog chooses it.
	 */
	@Override
	protected void handleDestinationBrowseButtonPressed() {
		FileDialog dialog = new FileDialog(getContainer().getShell(), SWT.SAVE);
		dialog.setText(ExportWizardUtilities.fZipBrowseDescription);
		dialog.setFilterExtensions(new String[] {"*.zip;*.tar;*.tar.gz", "*.*"});
		String selectedFileName = dialog.open();
		if (selectedFileName != null) {
			setErrorMessage(null);
			setDestinationValue(selectedFileName);
		}
	}

	@Override
	public boolean finish() {
		List resourcesToExport = getCheckedResources();
		if (!ensureTargetIsValid()) {
			return false;
		}
		List extraResources = getExtraExportResources();
		if (extraResources == null) {
			return false;
		}
		resourcesToExport.addAll(extraResources);

		saveDirtyEditors();
		saveWidgetValues();

		// Entries start at the selected resources (relative paths), as an archive needs them.
		ArchiveExportOperation op = new ArchiveExportOperation(getDestinationValue(), resourcesToExport,
				compressButton.getSelection(), tarFormatButton.getSelection(), true);
		try {
			getContainer().run(true, true, op);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			displayErrorDialog(e.getTargetException());
			return false;
		}
		IStatus status = op.getStatus();
		if (!status.isOK()) {
			ErrorDialog.openError(getContainer().getShell(), ExportWizardUtilities.fExportProblems, null, status);
			return false;
		}
		return true;
	}

	protected void internalSaveWidgetValues() {
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			String[] names = settings.getArray(STORE_DESTINATION_NAMES_ID);
			if (names == null) {
				names = new String[0];
			}
			settings.put(STORE_DESTINATION_NAMES_ID, addToHistory(names, getDestinationValue()));
			settings.put(STORE_TAR_FORMAT_ID, tarFormatButton.getSelection());
			settings.put(STORE_COMPRESS_ID, compressButton.getSelection());
		}
	}

	@Override
	protected void restoreResourceSpecificationWidgetValues() {
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			String[] names = settings.getArray(STORE_DESTINATION_NAMES_ID);
			if (names == null) {
				return;
			}
			setDestinationValue(names[0]);
			for (int i = 0; i < names.length; i++) {
				destinationNameField.add(names[i]);
			}
			boolean tar = settings.getBoolean(STORE_TAR_FORMAT_ID);
			tarFormatButton.setSelection(tar);
			zipFormatButton.setSelection(!tar);
			compressButton.setSelection(settings.getBoolean(STORE_COMPRESS_ID));
		}
	}

	/**
	 * Both tabs export the same way.
	 */
	@Override
	void setTabSelected(boolean manualTab) {
	}
}
