package com.fenvetra.eclipse.MEET.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Selects folders, or also files, below the given projects. The result holds the full workspace
 * paths (Path) of the selected resources; it is null when the dialog was cancelled.
 */
public class ContainerSelectionDialog extends SelectionDialog {

	IProject[] fRoots;
	IContainer fInitialRoot;
	boolean fAllowNewContainerName;
	boolean fAllowFileSelection;
	boolean fShowClosedProjects = true;
	TreeViewer fViewer;
	Text fNameText;

	/**
	 * @param roots the projects shown at the top of the tree
	 * @param initialRoot the container selected when the dialog opens, may be null
	 * @param allowNewContainerName whether a path that does not exist yet may be typed in
	 * @param message the text above the tree
	 * @param allowFileSelection whether files are shown and may be selected
	 */
	public ContainerSelectionDialog(Shell parentShell, IProject[] roots, IContainer initialRoot,
			boolean allowNewContainerName, String message, boolean allowFileSelection) {
		super(parentShell);
		fRoots = roots;
		fInitialRoot = initialRoot;
		fAllowNewContainerName = allowNewContainerName;
		fAllowFileSelection = allowFileSelection;
		setTitle(allowFileSelection ? "Resource Selection" : "Folder Selection");
		setMessage(message);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/**
	 * Closed projects cannot be expanded; when they are not shown, only open roots are listed.
	 */
	public void showClosedProjects(boolean show) {
		// The flag is read when the dialog area is created, so set it before the dialog opens.
		fShowClosedProjects = show;
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		createMessageArea(area);
		fViewer = new TreeViewer(area, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData data = new GridData(GridData.FILL_BOTH);
		// The size is about 50 characters by 15 lines, so it follows the dialog font.
		data.widthHint = convertWidthInCharsToPixels(50);
		data.heightHint = convertHeightInCharsToPixels(15);
		fViewer.getTree().setLayoutData(data);
		// The provider takes the flags now; later changes to the fields do not reach it.
		fViewer.setContentProvider(new ResourceProvider(fRoots, fShowClosedProjects, fAllowFileSelection));
		fViewer.setLabelProvider(WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider());
		fViewer.setComparator(new ViewerComparator());
		// The provider ignores the input and always lists its own roots.
		fViewer.setInput(fRoots);
		if (fAllowNewContainerName) {
			fNameText = new Text(area, SWT.SINGLE | SWT.BORDER);
			fNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		}
		fViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				// One selected element puts its full path in the text, several clear it, none
				// leaves what was typed.
				if (fNameText != null && sel.size() == 1)
					fNameText.setText(((IResource) sel.getFirstElement()).getFullPath().toString());
				else if (fNameText != null && sel.size() > 1)
					fNameText.setText("");
			}
		});
		fViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// Double-click accepts through okPressed, with the same checks as OK.
				okPressed();
			}
		});
		if (fInitialRoot != null) {
			// The selection listener is already added, so this also fills the name text.
			fViewer.setSelection(new StructuredSelection(fInitialRoot), true);
			fViewer.setExpandedState(fInitialRoot, true);
		}
		return area;
	}

	/**
	 * A typed-in path wins over the tree selection; an empty choice keeps the dialog open.
	 */
	protected void okPressed() {
		List result = new ArrayList();
		// Typed text is trimmed and made absolute, e.g. "P/src" becomes "/P/src"; it need not
		// exist.
		if (fNameText != null && fNameText.getText().trim().length() > 0) {
			result.add(new Path(fNameText.getText().trim()).makeAbsolute());
		} else {
			IStructuredSelection sel = (IStructuredSelection) fViewer.getSelection();
			for (Iterator iter = sel.iterator(); iter.hasNext();) {
				// Full workspace paths, e.g. /P/src for folder src of project P.
				result.add(new Path(((IResource) iter.next()).getFullPath().toString()));
			}
		}
		// Nothing typed or selected: OK does nothing and the result stays unset.
		if (result.isEmpty())
			return;
		setResult(result);
		super.okPressed();
	}

	/**
	 * Roots are the given projects; below them folders, and files when file selection is allowed.
	 * ContainerSelectionGroup shows its tree with it too.
	 */
	static class ResourceProvider implements ITreeContentProvider {

		private final IProject[] fRoots;
		private final boolean fShowClosedProjects;
		private final boolean fAllowFileSelection;

		ResourceProvider(IProject[] roots, boolean showClosedProjects, boolean allowFileSelection) {
			fRoots = roots;
			fShowClosedProjects = showClosedProjects;
			fAllowFileSelection = allowFileSelection;
		}

		public Object[] getElements(Object input) {
			List list = new ArrayList();
			for (int i = 0; i < fRoots.length; i++) {
				// Null entries in roots are skipped, and closed projects are shown only when
				// fShowClosedProjects is set.
				if (fRoots[i] != null && (fShowClosedProjects || fRoots[i].isOpen()))
					list.add(fRoots[i]);
			}
			return list.toArray();
		}

		public Object[] getChildren(Object element) {
			// Closed projects and missing folders are not accessible, so they show no children.
			if (!(element instanceof IContainer) || !((IContainer) element).isAccessible())
				return new Object[0];
			List list = new ArrayList();
			try {
				IResource[] members = ((IContainer) element).members();
				for (int i = 0; i < members.length; i++) {
					if (members[i] instanceof IContainer || fAllowFileSelection)
						list.add(members[i]);
				}
			} catch (CoreException e) {
				// An unreadable folder shows no children.
			}
			return list.toArray();
		}

		public Object getParent(Object element) {
			// A project's parent is the workspace root, which is not among the elements.
			return (element instanceof IResource) ? ((IResource) element).getParent() : null;
		}

		public boolean hasChildren(Object element) {
			// A folder holding only files shows no expand arrow when file selection is off.
			return getChildren(element).length > 0;
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}
}
