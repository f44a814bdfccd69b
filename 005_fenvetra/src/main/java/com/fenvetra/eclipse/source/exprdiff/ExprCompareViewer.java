package com.fenvetra.eclipse.source.exprdiff;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexprtools.mexprdiff.MExprDiff;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Shows the two sides of an expression diff as two trees side by side, each under its title. The
 * parts that differ carry the diff icons and are expanded to; expanding or collapsing a node in
 * one tree does the same to its counterpart in the other.
 */
public class ExprCompareViewer {

	SashForm fControl;
	TreeViewer fLeftTree;
	TreeViewer fRightTree;

	/**
	 * True while one tree's expansion is being copied into the other, so the copy is not copied
	 * back.
	 */
	boolean fMirroring = false;

	/**
	 * The toolbar is the one of the pane the viewer sits in; this viewer adds nothing to it.
	 */
	public ExprCompareViewer(Composite parent, ToolBarManager toolBar, String leftTitle, String rightTitle) {
		fControl = new SashForm(parent, SWT.HORIZONTAL);
		// The view lays its parts out in a grid; the compare pane lays out its content itself.
		if (parent.getLayout() instanceof GridLayout) {
			fControl.setLayoutData(new GridData(GridData.FILL_BOTH));
		}
		fLeftTree = buildTree(fControl, leftTitle);
		fRightTree = buildTree(fControl, rightTitle);
		// Each tree mirrors into the other; the shared fMirroring flag stops the mirrored change
		// from coming back.
		fLeftTree.addTreeListener(new MatchingTreeListener(fRightTree));
		fRightTree.addTreeListener(new MatchingTreeListener(fLeftTree));
	}

	TreeViewer buildTree(Composite parent, String title) {
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		comp.setLayout(layout);
		Label label = new Label(comp, SWT.NONE);
		// A null title shows as an empty label.
		label.setText(title == null ? "" : title);
		TreeViewer viewer = new TreeViewer(comp, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		ComparatorTreeProvider provider = new ComparatorTreeProvider();
		viewer.setContentProvider(provider);
		viewer.setLabelProvider(provider);
		// The tree takes the rest of the grid cell below its label.
		viewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
		return viewer;
	}

	public Control getControl() {
		return fControl;
	}

	/**
	 * Shows the first expression of the diff on the left and the second on the right, expanded
	 * down to the parts that differ.
	 */
	public void setInput(MExprDiff diff) {
		MExpr left = diff.getFirstExpr();
		MExpr right = diff.getSecondExpr();
		fLeftTree.setInput(left);
		fRightTree.setInput(right);
		// The expanded elements are set after setInput, since they are elements of the current
		// input.
		List leftExpanded = new ArrayList();
		collectTreeDiffs(left, leftExpanded);
		fLeftTree.setExpandedElements(leftExpanded.toArray());
		List rightExpanded = new ArrayList();
		collectTreeDiffs(right, rightExpanded);
		fRightTree.setExpandedElements(rightExpanded.toArray());
	}

	/**
	 * Adds, parents first, the nodes marked as containing differences.
	 */
	void collectTreeDiffs(MExpr e, List list) {
		// Non-normal expressions and diffSym nodes end the walk, so nothing inside a diffSym node
		// is expanded.
		if (!(e instanceof MNormal) || e.head().sameQ(MExprDiff.diffSym)) {
			return;
		}
		// A treeDiffSym node is listed, then its first part is walked in its place. One with no
		// parts lists only itself. Parents come before children, so each node's parent is expanded
		// before it is.
		if (e.head().sameQ(MExprDiff.treeDiffSym)) {
			list.add(e);
			if (e.length() == 0) {
				return;
			}
			e = e.part(1);
		}
		for (int i = 1; i <= e.length(); i++) {
			collectTreeDiffs(e.part(i), list);
		}
	}

	/**
	 * Mirrors the expansion of a node into the node at the same place of the other tree.
	 */
	class MatchingTreeListener implements ITreeViewerListener {
		TreeViewer fOther;

		MatchingTreeListener(TreeViewer other) {
			fOther = other;
		}

		public void treeExpanded(TreeExpansionEvent event) {
			setOtherExpanded(event, true);
		}

		public void treeCollapsed(TreeExpansionEvent event) {
			setOtherExpanded(event, false);
		}

		void setOtherExpanded(TreeExpansionEvent event, boolean expand) {
			// Set while this listener's own mirroring is under way; returning stops the other
			// tree's listener from mirroring back.
			if (fMirroring) {
				return;
			}
			TreeViewer tree = (TreeViewer) event.getTreeViewer();
			// The search starts from the top items of both trees. If no item in this tree holds
			// the element, or the other tree has fewer items along the path, nothing is mirrored.
			Object other = findCounterpart(tree.getTree().getItems(), fOther.getTree().getItems(), event.getElement());
			if (other != null) {
				fMirroring = true;
				fOther.setExpandedState(other, expand);
				fMirroring = false;
			}
		}

		/**
		 * Walks both trees in parallel, pairing items by their index, to the item of the element.
		 */
		Object findCounterpart(TreeItem[] items, TreeItem[] others, Object element) {
			for (int i = 0; i < items.length && i < others.length; i++) {
				// Matched by identity of the item's data, not by equality.
				if (items[i].getData() == element) {
					return others[i].getData();
				}
				Object res = findCounterpart(items[i].getItems(), others[i].getItems(), element);
				if (res != null) {
					return res;
				}
			}
			return null;
		}
	}
}
