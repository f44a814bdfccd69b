/*
 * Builds a launch-configuration tab where the user picks one Mathematica installation by name. A
 * read-only combo is filled once, when the control is created, from the installation descriptors
 * in the plugin preference store, and a button opens the plugin's preference page. initializeFrom
 * selects the stored installation name, or falls back to the installation tied to the
 * configuration's project. performApply writes the selected name back. createControl must run
 * before initializeFrom or performApply, because both use the combo it creates.
 */
package com.fenvetra.eclipse.MEET.launch.tabs;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.preferences.IMathematicaInstallation;
import com.fenvetra.eclipse.MEET.preferences.MathematicaInstallationsStore;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Launch configuration tab for choosing the Mathematica installation.
 */
public class MathematicaInstallationTab extends AbstractLaunchConfigurationTab {

	/**
	 * Holds installation names in the order the store returns them; the selected text is what gets
	 * saved.
	 */
	private Combo fInstallationsCombo;
	private Button fEditButton;

	@Override
	public void createControl(Composite parent) {
		// A single-column composite, registered as the tab's control, whose only child is the
		// installation group.
		Composite comp = new Composite(parent, SWT.NONE);
		setControl(comp);
		GridLayout topLayout = new GridLayout();
		topLayout.numColumns = 1;
		comp.setLayout(topLayout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		comp.setLayoutData(gd);
		createInstallationsComponent(comp);
	}
	
	private void createInstallationsComponent(Composite comp) {
		Group installationsGroup= new Group(comp, SWT.LEFT);
		GridLayout layout = new GridLayout();
		// Three columns give the combo and the button one row.
		layout.numColumns = 3;
		installationsGroup.setLayout(layout);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		installationsGroup.setLayoutData(data);
		installationsGroup.setText("Mathematica Installation");
		
		// Create the combo control and add listener
		fInstallationsCombo = new Combo(installationsGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		data= new GridData();
		// Fixes the combo at 140 pixels wide, whatever the length of the names.
		data.widthHint = 140;
		fInstallationsCombo.setLayoutData(data);
		fInstallationsCombo.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) {
			}
			public void widgetSelected(SelectionEvent event) {
				// Tells the launch dialog that the tab changed so it can refresh its state.
				updateLaunchConfigurationDialog();
			}
		});
		
		// Fill the list from the preferences
		MathematicaInstallationsStore mis =
			new com.fenvetra.eclipse.MEET.preferences.MathematicaInstallationsStore(
				MEETPlugin.getDefault().getPreferenceStore()
			);
		List installationDescriptors = mis.getInstallationDescriptors();
		Iterator iterator = installationDescriptors.iterator();
		while (iterator.hasNext()) {
			// The raw list is cast element by element; each name is both the display text and the
			// key that initializeFrom matches.
			IMathematicaInstallation def = (IMathematicaInstallation) iterator.next();

			fInstallationsCombo.add(def.getName());
		}
		// Preselecting the first entry gives performApply an index even when no name is stored;
		// with an empty list nothing is selected.
		if(installationDescriptors.size() > 0) {
			fInstallationsCombo.select(0);
		}

		// Add the button for opening the preference page
		fEditButton = new Button(installationsGroup, SWT.PUSH);
		fEditButton.setText("Manage Installations...");
		fEditButton.setSelection(false);
		fEditButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) {				
			}
			public void widgetSelected(SelectionEvent event) {
				// Opens the page by its id with no parent shell and no page filter or data.
				PreferenceDialog preferenceDialogOn = 
					PreferencesUtil.createPreferenceDialogOn(
						null, 
						"com.fenvetra.eclipse.MEET.preferences.MEETPreferencePage", 
						null, 
						null
					);
				preferenceDialogOn.open();
			}
		});
	}
	
	@Override
	public String getName() {
		// The label shown on the tab.
		return "Wolfram Engine Installation";
	}

	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		try {
			// Resolution order is the stored attribute, then the project's own installation; if
			// neither gives a name, the combo keeps its current selection.
			String preselectedLaunchName = configuration.getAttribute(
				LaunchConfigurationTabGroup.MATHEMATICA_INSTALLATION_NAME, ""
			);
			// If the name is "" then try getting a project-specific installation
			// and selecting it.
			if("".equals(preselectedLaunchName)) {
				// Reads the project name under the key "launch.config.project.name"; an empty name
				// skips the project lookup.
				String projectName = configuration.getAttribute(
					"launch.config.project.name", ""
				);
				if(!"".equals(projectName)) {
					IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
					IMathematicaInstallation projectSpecificDefaultInstallation = 
						MEETPlugin.getDefault().getMathematicaInstallation(project);
					// For example, with no stored name and project "Foo" whose installation is
					// named "M12", "M12" becomes the name to look for.
					if(projectSpecificDefaultInstallation != null) {
						preselectedLaunchName = projectSpecificDefaultInstallation.getName();
					}
				}
			}
			// Check the combo for the name if it's not null
			if(preselectedLaunchName != null && !"".equals(preselectedLaunchName)) {
				String[] items = fInstallationsCombo.getItems();
				for(int index = 0; index < items.length; index++) {
					String currName = items[index];
					// Both sides are trimmed, so " M12 " matches "M12"; every match selects its
					// index, so with duplicate names the last one wins.
					if(currName.trim().equals(preselectedLaunchName.trim())) {
						fInstallationsCombo.select(index);
					}
				}
			}
		} catch (CoreException e) {
			// A failed attribute read is logged and leaves the combo selection as it was.
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {		
		// getSelectionIndex returns -1 when nothing is selected, as with an empty installation
		// list, and the stored name is then left undefined.
		int selectionIndex = fInstallationsCombo.getSelectionIndex();
		String name = selectionIndex >= 0 ? fInstallationsCombo.getItem(selectionIndex) : null;
		// The name, not the index, is stored, so reordering installations does not change which
		// one a saved configuration refers to.
		configuration.setAttribute(LaunchConfigurationTabGroup.MATHEMATICA_INSTALLATION_NAME, name);
	}

	/**
	 * Since no default is written, a new configuration goes through the project fallback in
	 * initializeFrom.
	 */
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		// nothing to do
	}

}
