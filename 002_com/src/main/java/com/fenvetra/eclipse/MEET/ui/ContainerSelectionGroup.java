package com.fenvetra.eclipse.MEET.ui;


import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * The controls of ContainerSelectionDialog for use inside a page: a message, a text field (when
 * new names may be typed) and a tree of folders, or also files, below the given projects. The
 * listener gets an SWT.Selection event whenever the choice changes.
 */
public class ContainerSelectionGroup extends Composite {

	/**
	 * fRoots is both the input of the tree and the set of projects its content provider starts
	 * from.
	 */
	IProject[] fRoots;
	Listener fListener;
	boolean fShowClosedProjects;
	boolean fAllowFileSelection;
	TreeViewer fViewer;
	/**
	 * Null when new names are not allowed; every use checks for null first.
	 */
	Text fNameText;

	/**
	 * @param allowNewContainerName whether a path that does not exist yet may be typed in
	 * @param roots the projects shown at the top of the tree
	 * @param message the text above the tree
	 * @param showClosedProjects whether closed projects are listed
	 * @param allowFileSelection whether files are shown and may be selected
	 */
	public ContainerSelectionGroup(Composite parent, Listener listener, boolean allowNewContainerName,
			IProject[] roots, String message, boolean showClosedProjects, boolean allowFileSelection) {
		super(parent, SWT.NONE);
		fRoots = roots;
		fListener = listener;
		fShowClosedProjects = showClosedProjects;
		fAllowFileSelection = allowFileSelection;
		setLayout(new GridLayout());
		setLayoutData(new GridData(GridData.FILL_BOTH));
		setFont(parent.getFont());

		Label label = new Label(this, SWT.WRAP);
		label.setText(message);
		label.setFont(getFont());
		if (allowNewContainerName) {
			fNameText = new Text(this, SWT.SINGLE | SWT.BORDER);
			fNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			fNameText.setFont(getFont());
			fNameText.addListener(SWT.Modify, new Listener() {
				public void handleEvent(Event event) {
					fireChanged();
				}
			});
		}
		fViewer = new TreeViewer(this, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 320;
		data.heightHint = 220;
		fViewer.getTree().setLayoutData(data);
		// The provider gets the same roots and flags the constructor was given, so closed projects
		// and files are filtered there.
		fViewer.setContentProvider(new ContainerSelectionDialog.ResourceProvider(fRoots, fShowClosedProjects, fAllowFileSelection));
		fViewer.setLabelProvider(WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider());
		// The default ViewerComparator orders siblings by their label text.
		fViewer.setComparator(new ViewerComparator());
		fViewer.setInput(fRoots);
		fViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// A TreeViewer always reports an IStructuredSelection, so this cast holds.
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				// The text field follows the tree and tells the listener through its own event.
				if (fNameText != null && sel.size() == 1)
					fNameText.setText(((IResource) sel.getFirstElement()).getFullPath().toString());
				else
					fireChanged();
			}
		});
	}

	/**
	 * Does nothing without a listener; the event names this group as its widget, not the tree or
	 * text field.
	 */
	void fireChanged() {
		if (fListener != null) {
			Event event = new Event();
			event.type = SWT.Selection;
			event.widget = this;
			fListener.handleEvent(event);
		}
	}

	/**
	 * The full workspace path chosen: the typed-in path when there is a text field, otherwise the
	 * selected resource's; null when nothing is chosen.
	 */
	public IPath getResourceFullPath() {
		if (fNameText != null) {
			// Blank text counts as no choice, so "  " gives null rather than an empty path.
			String text = fNameText.getText().trim();
			if (text.length() == 0)
				return null;
			// Typed paths are made absolute to match workspace full paths, e.g. "proj/src" becomes
			// "/proj/src".
			return new Path(text).makeAbsolute();
		}
		// Without a text field only the tree decides, and being SWT.SINGLE it holds at most one
		// element.
		IStructuredSelection sel = (IStructuredSelection) fViewer.getSelection();
		if (sel.isEmpty())
			return null;
		// The content provider is expected to yield IResource elements; anything else fails this
		// cast.
		return ((IResource) sel.getFirstElement()).getFullPath();
	}

}
