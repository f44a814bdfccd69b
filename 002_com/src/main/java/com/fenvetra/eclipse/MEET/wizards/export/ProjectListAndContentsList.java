/*
 * Two side-by-side tables share one row: the checkable projects and the contents of one project.
 * Selecting or checking a project makes it the input of the contents table. Checks are also passed
 * on to the extra pages, but only while the page reports this group as active. createContents must
 * run before any method that touches the viewers. The exported items are gathered by asking the
 * contents provider for the children of each checked project.
 */
package com.fenvetra.eclipse.MEET.wizards.export;

import com.fenvetra.eclipse.MEET.wizards.exts.IExportWizardPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The "Auto select" tab of the export page: the projects, checkable, and beside them what the
 * selected project exports (its contents provider decides, e.g. the applications in its source
 * folders). Checking a project exports all of its contents.
 */
public class ProjectListAndContentsList {

	static final int PREFERRED_HEIGHT = 150;

	/**
	 * Input of the project table; the project provider derives the listed projects from it.
	 */
	Object fRoot;
	/**
	 * ORed with SWT.BORDER for both tables. The style passed to createContents applies only to the
	 * enclosing composite.
	 */
	int fStyle;
	ITreeContentProvider fProjectProvider;
	ILabelProvider fProjectLabelProvider;
	ITreeContentProvider fContentsProvider;
	ILabelProvider fContentsLabelProvider;
	ExportWizardPage fPage;
	CheckboxTableViewer fProjectViewer;
	TableViewer fContentsViewer;
	/**
	 * Null until setExtraPages is called; updateExtraPages does nothing until then.
	 */
	IExportWizardPage[] fExtraPages;

	public ProjectListAndContentsList(Object rootObject, int style,
			ITreeContentProvider projectProvider, ILabelProvider projectLabelProvider,
			ITreeContentProvider contentsProvider, ILabelProvider contentsLabelProvider,
			ExportWizardPage page) {
		fRoot = rootObject;
		fStyle = style;
		fProjectProvider = projectProvider;
		fProjectLabelProvider = projectLabelProvider;
		fContentsProvider = contentsProvider;
		fContentsLabelProvider = contentsLabelProvider;
		fPage = page;
	}

	public Control createContents(Composite parent, int style, boolean useHeightHint) {
		Composite composite = new Composite(parent, style);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		// Splits the width evenly between the two tables.
		layout.makeColumnsEqualWidth = true;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		fProjectViewer = CheckboxTableViewer.newCheckList(composite, fStyle | SWT.BORDER);
		fProjectViewer.getTable().setLayoutData(newViewerData(useHeightHint));
		fProjectViewer.setContentProvider(fProjectProvider);
		fProjectViewer.setLabelProvider(fProjectLabelProvider);
		// Only the project table gets input here. The contents table stays empty until a project
		// is selected or checked.
		fProjectViewer.setInput(fRoot);

		fContentsViewer = new TableViewer(composite, fStyle | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		fContentsViewer.getTable().setLayoutData(newViewerData(useHeightHint));
		fContentsViewer.setContentProvider(fContentsProvider);
		fContentsViewer.setLabelProvider(fContentsLabelProvider);

		fProjectViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// An empty selection gives null, which showContents ignores, so the last project's
				// contents stay shown.
				showContents(((IStructuredSelection) event.getSelection()).getFirstElement());
			}
		});
		fProjectViewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				// Both checking and unchecking show that project's contents.
				showContents(event.getElement());
				// Skipped while the other tab is in front, so its choice stays in force on the
				// extra pages.
				if (fPage.isProjectGroupActive())
					updateExtraPages();
			}
		});
		return composite;
	}

	GridData newViewerData(boolean useHeightHint) {
		GridData data = new GridData(GridData.FILL_BOTH);
		if (useHeightHint)
			data.heightHint = PREFERRED_HEIGHT;
		return data;
	}

	void showContents(Object project) {
		// Comparing by identity avoids resetting the input, and so rebuilding the table, when the
		// same project is picked again.
		if (project != null && project != fContentsViewer.getInput())
			fContentsViewer.setInput(project);
	}

	/**
	 * The contents depend on page options (e.g. whether documentation is included), so they are
	 * read again.
	 */
	public void updateProjectDisplay() {
		fContentsViewer.refresh();
	}

	/**
	 * Must be called after createContents.
	 */
	public void addCheckStateListener(ICheckStateListener listener) {
		fProjectViewer.addCheckStateListener(listener);
	}

	public void setExtraPages(IExportWizardPage[] pages) {
		fExtraPages = pages;
	}

	/**
	 * This tab has come to the front: the extra pages now work on its checked projects.
	 */
	public void setTabActive() {
		updateExtraPages();
	}

	void updateExtraPages() {
		if (fExtraPages == null)
			return;
		for (int i = 0; i < fExtraPages.length; i++) {
			// Each page gets its own new set of the checked projects, together with the page's
			// current destination.
			fExtraPages[i].setSelectedProjects(new HashSet(Arrays.asList(getCheckedProjects())), fPage.getDestinationValue());
		}
	}

	public void selectCheckAndReveal(IResource project) {
		// The project is checked, then selected and scrolled into view; the contents and extra
		// pages follow. Unlike a user check, the extra pages are updated whichever tab is active.
		fProjectViewer.setChecked(project, true);
		fProjectViewer.setSelection(new StructuredSelection(project), true);
		showContents(project);
		updateExtraPages();
	}

	/**
	 * The contents of all checked projects; a new list that the caller may extend.
	 */
	public List getCheckedItems() {
		List result = new ArrayList();
		IProject[] projects = getCheckedProjects();
		for (int i = 0; i < projects.length; i++) {
			// The children of each checked project are appended in turn, in the order the table
			// reports the checked elements.
			result.addAll(Arrays.asList(fContentsProvider.getChildren(projects[i])));
		}
		return result;
	}

	public boolean projectChecked() {
		return getCheckedProjects().length > 0;
	}

	public IProject[] getCheckedProjects() {
		Object[] checked = fProjectViewer.getCheckedElements();
		IProject[] projects = new IProject[checked.length];
		// Every checked element must be an IProject, or the copy throws ArrayStoreException. No
		// checks give an empty array.
		System.arraycopy(checked, 0, projects, 0, checked.length);
		return projects;
	}

	/**
	 * True when a checked project has nothing to export.
	 */
	public boolean anyProjectsWithZeroElems() {
		IProject[] projects = getCheckedProjects();
		for (int i = 0; i < projects.length; i++) {
			// Returns at the first checked project whose provider gives no children; with no
			// checked projects, the result is false.
			if (fContentsProvider.getChildren(projects[i]).length == 0)
				return true;
		}
		return false;
	}
}
