/*
 * Preference page for the list of engine installations, built directly rather than from field
 * editors. createContents wraps the plug-in preference store in a MathematicaInstallationsStore.
 * It hands that store to a MathematicaInstallationsManagementComponent, which draws the editing
 * controls inside the given parent. Pressing OK asks that component to commit its changes before
 * the base class completes.
 */
package com.fenvetra.eclipse.MEET.preferences;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class MEETMathematicaInstallationsPreferencePage extends PreferencePage
		implements IWorkbenchPreferencePage {

	static String fTitle = "Wolfram Engine Installations";
	static String fMessage1 = "Add, edit, or remove Wolfram Engine installations. The checked installation will be used by default." ;
	static String fMessage2 = "Configured Installations:";

	MathematicaInstallationsManagementComponent fEditor;
	MathematicaInstallationsStore fStore ;
/**
	 * Constructor for MEETMathematicaInstallationsPreferencePage
	 */
	public MEETMathematicaInstallationsPreferencePage() {
		super();
	}

	/**
	 * Constructor for MEETMathematicaInstallationsPreferencePage
	 */
	public MEETMathematicaInstallationsPreferencePage(String title) {
		super(title);
	}

	/**
	 * Constructor for MEETMathematicaInstallationsPreferencePage
	 */
	public MEETMathematicaInstallationsPreferencePage(String title, ImageDescriptor image) {
		super(title, image);
	}

	/**
	 * @see org.eclipse.jface.preference.IPreferencePage#performOk()
	 */
	public boolean performOk() {
		// fEditor is assigned only in createContents, so this relies on the page's contents having
		// been created before OK is handled.
		fEditor.commitChanges();
		return super.performOk();
	}

	/**
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(Composite)
	 */
	protected Control createContents(Composite parent) 
	{
		setTitle(fTitle);
		fStore = new MathematicaInstallationsStore(MEETPlugin.getDefault().getPreferenceStore());
		// The component receives the same store object that is kept in fStore, and is placed
		// directly in the parent composite.
		fEditor = new MathematicaInstallationsManagementComponent(parent, SWT.NONE,fStore);
		
		return parent;
	}

	/**
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(IWorkbench)
	 */
	public void init(IWorkbench workbench) {
		// Both init and createContents use the plug-in store: init sets it for the base page, and
		// createContents wraps it for the installations component.
		setPreferenceStore(MEETPlugin.getDefault().getPreferenceStore());
	}

}
