/*
 * Supplies tree structure, labels and icons from MExprDiff output. Diff markers are MNormal
 * expressions headed by diffSym or treeDiffSym, and most methods first unwrap a marker to its
 * first part, so a marker never forms a tree level of its own. getImage instead reads the marker's
 * head to choose the conflict icon or the tree icon. The top-level element comes from a root
 * expression that has exactly one argument.
 */
package com.fenvetra.eclipse.source.exprdiff;

import com.fenvetra.eclipse.source.SourceRefactorPlugin;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexprtools.mexprdiff.MExprDiff;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

/**
 * Content and label provider for the expression diff tree.
 */
public class ComparatorTreeProvider extends LabelProvider implements ITreeContentProvider {
	
	//
	// Error images
	//
	Image fWarningImage = null;
	Image fErrorImage = null;

	/**
	 * Constructor
	 */
	public ComparatorTreeProvider() {
		// The images are created here and owned by this provider, so dispose must free them.
		fErrorImage = SourceRefactorPlugin.getDefault().getImage("/icons/conflict.gif").createImage(true);
		fWarningImage = SourceRefactorPlugin.getDefault().getImage("/icons/conflict_tree.gif").createImage(true);

	}

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof MNormal) {
			MNormal norm = (MNormal) parentElement;
			if (isDiffExpr(norm)) {
				// An empty marker has nothing to unwrap, so it has no children.
				if (norm.length() == 0) return null;
				return getChildren(norm.part(1));
			}
			Object[] res = new Object[norm.length()];
			for (int i = 0; i < norm.length(); i++) {
				// MNormal parts are numbered from 1. For example, length 3 gives parts 1, 2 and 3.
				res[i] = norm.part(i + 1);
			}
			return res;
		}
		return null;
	}

	public Object getParent(Object element) {
		// Parents are not tracked, so the tree cannot reveal an element by walking upward.
		return null;
	}

	public boolean hasChildren(Object element) {
		if (isDiffExpr(element)) {
			if (((MExpr) element).length() == 0) return false;
			return hasChildren(((MExpr) element).part(1));
		}
		if (element instanceof MNormal) {
			// Any unmarked compound counts as expandable, even with zero arguments, in which case
			// getChildren returns an empty array.
			return true;
		}
		return false;
	}

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof MNormal) {
			MNormal arg = (MNormal) inputElement;
			if (isDiffExpr(arg)) {
				// unwrap the Diff expression
				if (arg.length() == 0) return null;
				return getElements(arg.part(1));
			}
			// Only a rootSym-headed expression with exactly one argument is accepted, and any
			// other input yields no elements.
			if (MExprDiff.rootSym.sameQ(arg.head()) && arg.length() == 1) {
				return new Object[] {arg.part(1)};
			}
		}
		return null;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public void dispose() {
		if (fErrorImage != null) {
			fErrorImage.dispose();
			fErrorImage = null;
		}
		if (fWarningImage != null) {
			fWarningImage.dispose();
			fWarningImage = null;
		}
		super.dispose();
	}

	public String getText(Object obj) {
		if (isDiffExpr(obj)) {
			if (((MExpr) obj).length() == 0) return "";
			return getText(((MExpr) obj).part(1));
		}
		if (obj instanceof MNormal) {
			// A compound is labelled by its head, with any markers around the head removed.
			return stripError(((MNormal)obj).getHead()).toString();
		}
		return obj.toString();
	}

	public Image getImage(Object obj) {
		// Only markers get an icon. Because getText unwraps a marker, the row shows the inner
		// expression's text together with the marker's icon.
		if (!isDiffExpr(obj)) return null;
		MNormal e = (MNormal) obj;
		MExpr h = e.head();
		if (h.sameQ(MExprDiff.diffSym)) {
			return fErrorImage;
		}
		else {
			return fWarningImage;
		}
	}

	MExpr stripError(MExpr obj) {
		if (isDiffExpr(obj)) {
			// Recursion removes nested markers too, for example a diff marker inside a tree
			// marker.
			return stripError(((MNormal)obj).part(1));
		}
		return obj;
	}

	boolean isDiffExpr(Object obj) {
		if (!(obj instanceof MNormal    )) return false;
		MNormal e = (MNormal) obj;
		MExpr h = e.head();
		if (!(h.sameQ(MExprDiff.diffSym)|| h.sameQ(MExprDiff.treeDiffSym))) return false;
		if (e.length() < 0) return false;
		return true;
	}

}
