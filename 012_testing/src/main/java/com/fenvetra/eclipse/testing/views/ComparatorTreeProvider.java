/*
 * Supplies a tree viewer with the children, labels and icons of the annotated expressions built by
 * ExprCompare. A node whose head is ExpressionComparator.errorSym is treated as a wrapper: its
 * children, child test and label are taken from its first argument, and only its icon differs. An
 * empty error node, which ExprCompare uses to pad the shorter side, has no children and an empty
 * label.
 */
package com.fenvetra.eclipse.testing.views;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class ComparatorTreeProvider extends LabelProvider implements ITreeContentProvider {

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof MNormal) {
			MNormal norm = (MNormal) parentElement;
			if (isErrorExpr(norm)) {
				if (norm.length() == 0) {
					// Hack for missing expression
					return null;
				}
				// Recurses, so nested error wrappers are all peeled off before the children are
				// read.
				return getChildren(norm.part(1));
			}
				
	        // Expression parts are 1-based, so part(i+1) fills slot i; the head is not listed as a
	        // child.
	        Object res[] = new Object[norm.length()];
	        for (int i=0; i < norm.length(); i++) {
	            res[i] = norm.part(i+1);
	        }
	        return res;
		}

		return null;
	}

	public Object getParent(Object element) {
		return null;
	}

	public boolean hasChildren(Object element) {
		if (isErrorExpr(element)) {
			if (((MExpr) element).length() == 0) {
				// Hack for missing expression
				return false;
			}
			return hasChildren(((MExpr) element).part(1));
		}
		return (element instanceof MNormal);
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public Object[] getElements(Object inputElement) {
		// the input is expected in the form root[expr]
		if (inputElement instanceof MNormal) {
			MNormal arg = (MNormal) inputElement;
			if (isErrorExpr(arg)) {
				if (arg.length() == 0) {
					return null;
				}
				return getElements(arg.part(1));
			}

			// Only a root[expr] with exactly one argument yields a top element; any other input
			// gives the viewer nothing.
			if (ExpressionComparator.rootSym.sameQ(arg.head()) &&
					(arg.length() == 1)) {
			
				return new Object[] { arg.part(1) };
			}
		}
		return null;
	}

	public String getText(Object obj) {
		if (isErrorExpr(obj)) {
			if (((MExpr) obj).length() == 0) {
				// Hack to identify missing expression
				return "";
			}
			return getText(((MExpr) obj).part(1));
		}
		if (obj instanceof MNormal) {
			// A compound node is labelled by its head alone, so f[a, b] shows as f, since its
			// arguments appear as child nodes.
			return stripError( ((MNormal) obj).getHead()).toString();
		}

		return obj.toString();
	}


	/**
	 * Marks every error-wrapped node, including empty padding markers, with the workbench's shared
	 * error icon.
	 */
	public Image getImage(Object obj) {
		if (!isErrorExpr(obj)) {
			return null;
		}
		
		String imageKey = ISharedImages.IMG_OBJS_ERROR_TSK;
		return PlatformUI.getWorkbench().getSharedImages().getImage(imageKey);
	}

	MExpr stripError(MExpr obj) {
		if (isErrorExpr(obj)) {
			return stripError(obj.part(1));
		}

		return obj;
	}

	boolean isErrorExpr(Object obj) {
		if (!(obj instanceof MExpr)) {
			return false;
		}

		MExpr e = (MExpr) obj;
		MExpr h = e.head();

		if (h.sameQ(ExpressionComparator.errorSym) && (e.length() >= 0)) {
			return true;
		}
		
		return false;
	}

    
}
