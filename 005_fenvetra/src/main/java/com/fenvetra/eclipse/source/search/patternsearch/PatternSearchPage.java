/*
 * Search dialog page for expression patterns. createControl builds a pattern combo and a notebook
 * checkbox. On the first show, setVisible restores the pattern history and the checkbox state from
 * the dialog settings, creating the section if it is missing. performAction writes these settings
 * back, though only when that section exists. It then turns the chosen scope into a resource list
 * and starts a PatternSearch in the background.
 */
package com.fenvetra.eclipse.source.search.patternsearch;

import com.fenvetra.eclipse.source.SourceRefactorPlugin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.search.ui.ISearchPage;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class PatternSearchPage extends DialogPage implements ISearchPage {
	private static final String PATTERN_SEARCH_PAGE_SETTINGS =
			"com.fenvetra.eclipse.source.settings.patternsearchdialog";
	/**
	 * The history array is stored under the same key as the section name, and the checkbox key
	 * adds a suffix to it.
	 */
	private static final String PATTERN_FIELD =
			PATTERN_SEARCH_PAGE_SETTINGS;
	private static final String NB_FIELD =
			PATTERN_FIELD + "USENBs";

	private ISearchPageContainer fContainer;
	private Combo fPattern;
	private Button fFEButton;

	/**
	 * Settings are restored only on the first visible call, so later shows keep what the user
	 * typed.
	 */
	private boolean fFirstTime = true;

	public PatternSearchPage() {
		super();
	}

	/**
	 * <p>Constructs a new instance.</p>
	 * 
	 * @param title a {@link java.lang.String} object.
	 */
	public PatternSearchPage(String title) {
		super(title);
	}

	/**
	 * <p>Constructs a new instance.</p>
	 * 
	 * @param title a {@link java.lang.String} object.
	 * @param image a {@link org.eclipse.jface.resource.ImageDescriptor} object.
	 */
	public PatternSearchPage(String title, ImageDescriptor image) {
		super(title, image);
	}

	@Override
	public boolean performAction() {
		String pattern = fPattern.getText();

		// store settings

		IDialogSettings workbenchSettings =
				SourceRefactorPlugin.getDefault().getDialogSettings();

		IDialogSettings section =
				workbenchSettings.
				getSection(PATTERN_SEARCH_PAGE_SETTINGS);
		// Duplicates in the history collapse in first-seen order and a new pattern goes in front:
		// history [a, b, a] with pattern c is stored as [c, a, b], while with pattern b it is
		// stored as [a, b], and b is not moved to the front.
		if (section != null) {
			String[] patterns = section.getArray(PATTERN_FIELD);
			LinkedHashSet set = new LinkedHashSet();
			if (patterns == null) {
				patterns = new String[0];
			}
			for (int i = 0; i < patterns.length; i++) {
				set.add(patterns[i]);
			}

			if (patterns.length != set.size()) {
				patterns =
						(String[]) set.toArray(new String[set.size()]);
			}

			String[] temp;
			if (set.contains(pattern)) {
				temp = patterns;
			} else {
				temp = new String[patterns.length + 1];
				temp[0] = pattern;
				System.
				arraycopy(patterns, 0, temp, 1, patterns.length);
				section.put(PATTERN_FIELD, temp);
			}
			section.put(PATTERN_FIELD, temp);

			section.
			put(
					NB_FIELD,
					fFEButton.getSelection());

		}

		// find selection data
		List resourceList = new ArrayList();
		// Workspace scope adds every project in the workspace; selected-projects scope looks up
		// each chosen name in the workspace root.
		if (fContainer.getSelectedScope() == ISearchPageContainer.WORKSPACE_SCOPE) {
			IProject[] projects =
					ResourcesPlugin.getWorkspace().getRoot().
					getProjects();
			for (int i = 0; i < projects.length; i++) {
				resourceList.add(projects[i]);
			}
		} else if (fContainer.getSelectedScope() == ISearchPageContainer.SELECTED_PROJECTS_SCOPE) {
			String[] selectedProjectNames =
					fContainer.getSelectedProjectNames();
			for (int i = 0; i < selectedProjectNames.length; i++) {

				String currName = selectedProjectNames[i];
				resourceList.
				add(
						ResourcesPlugin.getWorkspace().getRoot().
						getProject(currName));
			}
		} else {
			// Any other scope uses the current selection, and a selection that is not structured
			// leaves the list empty.
			ISelection selection = fContainer.getSelection();
			if (selection instanceof StructuredSelection) {
				StructuredSelection currSel =
						(StructuredSelection) selection;
				Object[] selectedItems = currSel.toArray();

				// With several selected items, each resource among them is searched. With exactly
				// one item, that item is searched if it is a resource.
				if (selectedItems.length != 1) {
					for (int i = 0; i < selectedItems.length; i++) {
						Object currObject = selectedItems[i];
						if (currObject instanceof IResource) {
							resourceList.add(currObject);
						}
					}
				} else if (selectedItems[0] instanceof IResource) {
					resourceList.add(selectedItems[0]);
				}
			}
		}

		// get search query
		PatternSearch search = PatternSearch.create(pattern, resourceList, fFEButton.getSelection());

		// run
		NewSearchUI.runQueryInBackground(search);

		// Returning true lets the dialog close while the query runs in the background.
		return true;

	}

	@Override
	public void setContainer(ISearchPageContainer container) {
		fContainer = container;

	}

	@Override
	public void setVisible(boolean visible) {
		// fPattern stays null until createControl has run, so nothing is restored before then.
		if (visible && fPattern != null) {
			if (fFirstTime) {

				// recover settings

				IDialogSettings workbenchSettings =
						SourceRefactorPlugin.getDefault().
						getDialogSettings();

				IDialogSettings section =
						workbenchSettings.
						getSection(PATTERN_SEARCH_PAGE_SETTINGS);
				if (section == null) {
					section =
							workbenchSettings.
							addNewSection(PATTERN_SEARCH_PAGE_SETTINGS);
				}
				// When a history exists, its first entry, the most recent pattern, is preselected;
				// a missing checkbox key reads as false.
				String[] patterns = section.getArray(PATTERN_FIELD);
				if (patterns != null) {
					fPattern.setItems(patterns);
					fPattern.select(0);
				}
				fFirstTime = false;

				boolean addNB =
						section.getBoolean(NB_FIELD);
				fFEButton.setSelection(addNB);
			}

			fPattern.setFocus();
		}

		super.setVisible(visible);
	}

	@Override
	public void createControl(Composite parent) {
		Composite result = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout(1, false);
		result.setLayout(layout);

		Label label = new Label(result, SWT.NONE);
		label.setText("&Expression pattern:");

		// The combo and checkbox are created on the composite holding the label, and that
		// composite is the page control.
		fPattern = new Combo(result, SWT.DROP_DOWN | SWT.BORDER);
		fPattern.setFocus();
		setControl(result);

		fFEButton = new Button(result, SWT.CHECK);
		fFEButton.setText("Include notebooks in search");
		// This default is overwritten by the stored setting the first time the page is shown.
		fFEButton.setSelection(false);

	}
}
