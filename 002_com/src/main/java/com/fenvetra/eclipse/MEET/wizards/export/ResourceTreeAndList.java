package com.fenvetra.eclipse.MEET.wizards.export;

import com.fenvetra.eclipse.MEET.wizards.exts.IExportWizardPage;
import com.fenvetra.eclipse.MEET.wizards.exts.ProjectExportHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.ide.dialogs.ResourceTreeAndListGroup;

/**
 * The "Manual select" tab of the export page: the platform's folder tree with the files of the
 * selected folder beside it, both checkable. The checked resources are exported as they are.
 */
public class ResourceTreeAndList {

	/**
	 * Set in createContents; the methods that use the tree group fail with a NullPointerException
	 * if called before it.
	 */
	Object fRoot;
	int fStyle;
	ITreeContentProvider fTreeContentProvider;
	ILabelProvider fTreeLabelProvider;
	IStructuredContentProvider fListContentProvider;
	ILabelProvider fListLabelProvider;
	ExportWizardPage fPage;
	ResourceTreeAndListGroup fGroup;
	IExportWizardPage[] fExtraPages;

	public ResourceTreeAndList(Object rootObject, int style,
			ITreeContentProvider treeContentProvider, ILabelProvider treeLabelProvider,
			IStructuredContentProvider listContentProvider, ILabelProvider listLabelProvider,
			ExportWizardPage page) {
		fRoot = rootObject;
		fStyle = style;
		fTreeContentProvider = treeContentProvider;
		fTreeLabelProvider = treeLabelProvider;
		fListContentProvider = listContentProvider;
		fListLabelProvider = listLabelProvider;
		fPage = page;
	}

	public Control createContents(Composite parent, int style, boolean useHeightHint) {
		Composite composite = new Composite(parent, style);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		fGroup = new ResourceTreeAndListGroup(composite, fRoot, fTreeContentProvider, fTreeLabelProvider,
				fListContentProvider, fListLabelProvider, fStyle, useHeightHint);
		// While the project-group tab is active that tab feeds the extra pages, so a check change
		// here must not overwrite its projects.
		fGroup.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				if (!fPage.isProjectGroupActive())
					updateExtraPages();
			}
		});
		return composite;
	}

	/**
	 * Must be called after createContents.
	 */
	public void addCheckStateListener(ICheckStateListener listener) {
		fGroup.addCheckStateListener(listener);
	}

	public void setExtraPages(IExportWizardPage[] pages) {
		fExtraPages = pages;
	}

	/**
	 * This tab has come to the front: the extra pages now work on its projects.
	 */
	public void setTabActive() {
		updateExtraPages();
	}

	/**
	 * Tells each extra page the projects of the checked resources.
	 */
	void updateExtraPages() {
		// Before setExtraPages there is nobody to tell.
		if (fExtraPages == null)
			return;
		// A set, so three checked files of one project yield that project once.
		Set projects = new HashSet();
		for (Iterator iter = fGroup.getAllWhiteCheckedItems().iterator(); iter.hasNext();) {
			projects.add(((IResource) iter.next()).getProject());
		}
		for (int i = 0; i < fExtraPages.length; i++) {
			// Every page gets the same project set and the current destination.
			fExtraPages[i].setSelectedProjects(projects, fPage.getDestinationValue());
		}
	}

	/**
	 * Both initial-check calls go to the tree group and need createContents first.
	 */
	public void initialCheckListItem(Object element) {
		fGroup.initialCheckListItem(element);
	}

	public void initialCheckTreeItem(Object element) {
		fGroup.initialCheckTreeItem(element);
	}

	/**
	 * One holder per checked resource whose folder is not wholly checked itself, i.e. the topmost
	 * checked resources; a checked folder is exported with all it holds.
	 */
	public List getCheckedItems() {
		// Each holder wraps a checked resource; nothing is added for resources below a wholly
		// checked folder.
		List result = new ArrayList();
		for (Iterator iter = fGroup.getAllWhiteCheckedItems().iterator(); iter.hasNext();) {
			result.add(new ProjectExportHolder((IResource) iter.next()));
		}
		return result;
	}
}
