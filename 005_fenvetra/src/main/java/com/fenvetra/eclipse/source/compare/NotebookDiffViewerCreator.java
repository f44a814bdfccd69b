/*
 * Creates CompareExprDiffViewer instances for the compare framework, each given the shared title
 * below.
 */
package com.fenvetra.eclipse.source.compare;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.IViewerCreator;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;

public class NotebookDiffViewerCreator implements IViewerCreator {
	/**
	 * This title is passed to every viewer that this creator makes and ends up on its control.
	 */
	static String fNotebookDiffTitle = "Notebook Structure Compare";

	public NotebookDiffViewerCreator() {
	}
	/* (non-Javadoc)
	 * @see org.eclipse.compare.IViewerCreator#createViewer(org.eclipse.swt.widgets.Composite, org.eclipse.compare.CompareConfiguration)
	 */
	public Viewer createViewer(Composite parent, CompareConfiguration mp) {
		return new CompareExprDiffViewer(parent, mp, fNotebookDiffTitle);
	}

}
