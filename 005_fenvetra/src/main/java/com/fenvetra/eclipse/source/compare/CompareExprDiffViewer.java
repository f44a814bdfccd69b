/*
 * Adapts the expression tree comparer to the Eclipse compare framework as a JFace viewer. The
 * constructor builds an ExprCompareViewer inside the compare pane, giving it the pane's toolbar
 * and the configuration's left and right labels. setInput reads both sides of a compare input as
 * text, wraps them in an MExprDiff and passes that to the inner viewer. getControl tags the inner
 * control with the title, and selection and refresh do nothing.
 */
package com.fenvetra.eclipse.source.compare;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.utilities.Utils;
import com.fenvetra.eclipse.source.exprdiff.ExprCompareViewer;
import com.fenvetra.mexprtools.mexprdiff.MExprDiff;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.CompareViewerPane;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CompareExprDiffViewer extends Viewer {

	private ExprCompareViewer fExprViewer;
	private ICompareInput fInput;
	private String fNotebookStructureDiffTitle;

	CompareExprDiffViewer(Composite parent, CompareConfiguration config, String title) {
		fNotebookStructureDiffTitle = title;
		ToolBarManager toolBar= CompareViewerPane.getToolBarManager(parent);
		fExprViewer = new ExprCompareViewer(parent, toolBar, 
				config.getLeftLabel(null),
				config.getRightLabel(null)
			);
	}
	
	
	public Control getControl() {
		Control control= fExprViewer.getControl();
		// The title is attached only to a live control, because setData on a disposed widget would
		// throw.
		if (control != null && !control.isDisposed())
			control.setData(CompareUI.COMPARE_VIEWER_TITLE, fNotebookStructureDiffTitle);
		return control;
	}

	public void setInput(Object input) {
		// A bare stream accessor is ignored, and only a full compare input with left and right
		// sides starts a diff.
		if (input instanceof IStreamContentAccessor) 
			;
		else if (input instanceof ICompareInput) {
			fInput= (ICompareInput) input;
			String left = getString(fInput.getLeft());
			String right = getString(fInput.getRight());
			MExprDiff compare = new MExprDiff(left, right);
			// The depth limit is set before the diff reaches the viewer, so the viewer only sees
			// the limited comparison.
			compare.setDepthLimit(5);
			fExprViewer.setInput(compare);
		}
	}

	public Object getInput() {
		return fInput;
	}

	public  void refresh() {
		// nothing for us to do
	}

	/**
	 * A side that is not a stream accessor, such as a null side when a file exists on one side
	 * only, yields "". A read that fails is logged and also yields "", so that side compares as
	 * empty text.
	 */
	private String getString(Object input) {
		if (input instanceof IStreamContentAccessor) {
			try {
				IStreamContentAccessor sca = (IStreamContentAccessor) input;
				InputStream stm = sca.getContents();
				return Utils.getInputStreamAsString(stm);
			} catch (CoreException ex) {
				MEETPlugin.log(IStatus.ERROR, "Error generating the text for the compare", ex);
				return "";
			} catch (IOException ex) {
				MEETPlugin.log(IStatus.ERROR, "Error generating the text for the compare", ex);
				return "";
			}
		}
		return "";
	}


	@Override
	public ISelection getSelection() {
		// No selection is exposed, so selection listeners of the compare framework receive nothing
		// from this viewer.
		return null;
	}


	@Override
	public void setSelection(ISelection selection, boolean reveal) {
	}
}
