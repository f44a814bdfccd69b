/*
 * Preference page for code indentation. It offers a smart-indenting switch and a switch for
 * indenting with spaces. For braces and for brackets separately, it also sets whether lines after
 * an opener get an extra indent and whether the closer lines up with its opener. setPluginDefaults
 * seeds those six keys, and createFieldEditors binds one checkbox to each key in the plug-in
 * preference store.
 */
package com.fenvetra.eclipse.MEET.preferences;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class FormatterPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {


	public FormatterPreferencePage() {
		super(GRID);
		setPreferenceStore(MEETPlugin.getDefault().getPreferenceStore());
		setDescription("Wolfram Language code indenting settings");
	}

	/**
	 * The keys are written out as literals both here and in createFieldEditors, so a renamed key
	 * must change in both places or its checkbox loses its default. Defaults: smart indenting on,
	 * spaces off, and all four brace and bracket options on.
	 */
	public static void setPluginDefaults(Preferences prefs){
		prefs.setDefault("com.fenvetra.eclipse.smartindenting.enable",true);
		prefs.setDefault("com.fenvetra.eclipse.indentwithspaces",false);
		prefs.setDefault("com.fenvetra.eclipse.indent.closebrace.toopen",true);
		prefs.setDefault("com.fenvetra.eclipse.indent.closebracket.toopen",true);
		prefs.setDefault("com.fenvetra.eclipse.indent.extra.afteropenbrace",true);
		prefs.setDefault("com.fenvetra.eclipse.indent.extra.afteropenbracket",true);
	}


	public void createFieldEditors() {
		Composite parent = getFieldEditorParent();
		BooleanFieldEditor enable = new BooleanFieldEditor("com.fenvetra.eclipse.smartindenting.enable","&Enable Smart Indenting",parent);
		addField(enable);
		addField(new BooleanFieldEditor("com.fenvetra.eclipse.indentwithspaces",
				"&Indent with spaces",parent));
		// An empty label fills one grid cell ahead of each group, spacing the group away from the
		// editors above it.
		new Label(parent,SWT.NONE);
		Group group = new Group(parent, SWT.LEFT);
		group.setText("Brace settings");
	
		// These editors take the group as their parent, so they are drawn inside the bordered box
		// rather than directly on the page.
		addField(new BooleanFieldEditor("com.fenvetra.eclipse.indent.extra.afteropenbrace",
				"Extra indent after open",group));
		addField(new BooleanFieldEditor("com.fenvetra.eclipse.indent.closebrace.toopen",
				"Indent close at level of open",group));
		new Label(parent,SWT.NONE);
		// The group variable is reused for the second box; the first group stays attached to
		// parent.
		group = new Group(parent, SWT.LEFT);
		group.setText("Bracket settings");
		addField(new BooleanFieldEditor("com.fenvetra.eclipse.indent.extra.afteropenbracket",
				"Extra indent after open",group));
		addField(new BooleanFieldEditor("com.fenvetra.eclipse.indent.closebracket.toopen",
				"Indent close at level of open",group));
		
		
	}

	
	
	/**
	 * Nothing to prepare here: the constructor already sets the store, and defaults come from
	 * setPluginDefaults.
	 */
	public void init(IWorkbench workbench) {
		
	}



}
