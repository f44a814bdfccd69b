/*
 * Preference page on the plugin's own preference store, with two boolean options, a button that
 * adds the documentation palette to the front end trusted path, and a manual documentation
 * directory. createFieldEditors builds the controls top to bottom in a grid. The directory
 * editor's enabled state comes from the stored checkbox value at creation, and propertyChange then
 * keeps it in step as the checkbox is toggled. The button is a plain SWT control rather than a
 * field editor, so clicking it acts at once and stores nothing.
 */
package com.fenvetra.eclipse.paclet.develop.preferences;

import com.fenvetra.eclipse.MEET.mathlink.FrontEndLink;
import com.fenvetra.eclipse.MEET.mathlink.IFrontEndLink;
import com.fenvetra.eclipse.paclet.develop.PacletDevelopPlugin;
import com.fenvetra.eclipse.paclet.develop.frontend.FrontEndTools;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class PreferencePage 
extends FieldEditorPreferencePage 
implements IWorkbenchPreferencePage {
	
	Button fSetTrustedPath;
	BooleanFieldEditor fManualDocSetting;
	DirectoryFieldEditor fManualDocValue;
	
	/**
	 * GRID style lays field editors out in columns. The store must be set here, before
	 * createFieldEditors reads the manual setting from it.
	 */
	public PreferencePage() {
		super(GRID);
		setPreferenceStore(PacletDevelopPlugin.getDefault().getPreferenceStore());		
	}

	protected void createFieldEditors() { 
		Composite parentComp = getFieldEditorParent();
		addField(new BooleanFieldEditor(
				"com.fenvetra.eclipse.paclet.setup.documentation.develop", 
				"&Configure Mathematica for Developing Documentation", parentComp));
		addField(new BooleanFieldEditor(
				"com.fenvetra.eclipse.validate.paclet.editor", 
				"Validate Paclet Editor", parentComp));
		// Each spacer is an empty label spanning three columns, so it takes a full row.
		addSpace(parentComp);
		// Created directly on the field editor parent, so it must set its own grid layout data to
		// fit the columns.
		fSetTrustedPath = new Button(parentComp, SWT.NONE);
		fSetTrustedPath.setText("Auto-Trust Documentation Palette");
		fSetTrustedPath.setToolTipText("Add the Documentation Tools Palette to the Front End Trusted Path");
		fSetTrustedPath.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {}
			public void widgetSelected(SelectionEvent e) {
				buttonClicked(e.getSource());
			}
		});
		setHorizontalSpan(fSetTrustedPath, 2);
		addSpace(parentComp);
		
		
		fManualDocSetting = new BooleanFieldEditor(
				"com.fenvetra.eclipse.manual.documentation", 
				"Set Documentation Tools Manually", parentComp);
		fManualDocValue = new DirectoryFieldEditor(
				"com.fenvetra.eclipse.manual.documentation.location", 
				"Location:", parentComp);
		addField(fManualDocSetting);
		addField(fManualDocValue);
		// Uses the stored value, because the checkbox editor has not yet sent any change event
		// when the page is built.
		boolean enable = getPreferenceStore().getBoolean(
				"com.fenvetra.eclipse.manual.documentation"); 
		fManualDocValue.setEnabled(enable, parentComp);
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		Object obj = event.getSource();
		if (obj == fManualDocSetting && 
				event.getProperty().equals(FieldEditor.VALUE)) {
			Object value = event.getNewValue(); 
			if (!(value instanceof Boolean)) return;
			boolean enabled = ((Boolean)value).booleanValue();
			fManualDocValue.setEnabled(enabled, getFieldEditorParent());
		}
	}
	
	/**
	 * Replaces any layout data on the control with new left-aligned data spanning len columns.
	 */
	void setHorizontalSpan(Control control, int len) {
		GridData data = new GridData();
		data.horizontalSpan = len; // 2
		data.horizontalAlignment = SWT.LEFT;
		control.setLayoutData(data);	
	}
	
	void addSpace(Composite parentComp) {
		Label lab = new Label(parentComp, SWT.NONE);
		GridData data = new GridData();
		data.horizontalSpan = 3;
		data.horizontalAlignment = SWT.LEFT;
		lab.setLayoutData(data);
	}
	
	/**
	 * A null link is only logged as an error, with no dialog, and the trusted path is left
	 * unchanged.
	 */
	void buttonClicked(Object e) {
		IFrontEndLink feLink = FrontEndLink.getFrontEndLink(null,true);
		if (feLink == null) {
			PacletDevelopPlugin.log(IStatus.ERROR, "Error starting the Front End", null);
			return;
		}
		FrontEndTools tools = new FrontEndTools();
		tools.setTrustedPath(feLink);
	}
	
	/**
	 * Nothing to set up; the store is already chosen in the constructor.
	 */
	public void init(IWorkbench workbench) {}

}
