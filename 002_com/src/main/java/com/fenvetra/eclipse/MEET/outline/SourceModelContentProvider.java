/*
 * Supplies the outline tree's structure from a MathematicaSourceModel given as viewer input.
 * inputChanged stores the model and a one-element root array, and while no model is set every
 * other method returns null, false or a placeholder array. getElements builds the top level
 * through OutlineExprFactory, while getChildren, getParent and hasChildren walk OutlineExpr nodes,
 * the model, its Package and synthetic ModelElementParentNode groups. Those groups bundle a
 * package's public expressions and each context's expressions. getParent mirrors getChildren so
 * the viewer can move through the tree in either direction.
 */
package com.fenvetra.eclipse.MEET.outline;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElement;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.Context;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class SourceModelContentProvider implements ITreeContentProvider {

	/**
	 * Current input model: null until inputChanged receives a MathematicaSourceModel, and reset to
	 * null for any other input, which switches every query to its empty answer.
	 */
	MathematicaSourceModel model_;

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#dispose()
	 */
	public void dispose() {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

		if (newInput instanceof MathematicaSourceModel) {
			model_ = (MathematicaSourceModel) newInput;
			// Kept so getElements can return this same array for any non-model input element while
			// a model is loaded.
			modelRootArray_ = new Object[] { model_ };

		} else {
			// Any other input, including null, drops the model.
			model_ = null;
		}
	}

	/**
	 * Synthetic grouping node holding a label, its child elements and the Package it belongs to.
	 * getChildren creates new ones on each call, and since equals is not overridden, nodes from
	 * separate calls never compare equal.
	 */
	public class ModelElementParentNode  {
		public ModelElementParentNode(Object parent, String label, Object[] elements) {
			parent_ = parent;
			label_ = label;
			elements_ = elements;
		}
		
		public Object[] getElements() {
			return elements_;
		}
		
		public String getLabel() {
			return label_;
		}
		
		public Object getParent() {
			return parent_;
		}
		
		private final String label_;
		private final Object[] elements_;
		private final Object parent_;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object
	 * )
	 */
	public Object[] getChildren(Object element) {
		if (model_ != null) {
			if (element instanceof OutlineExpr) {
				return ((OutlineExpr) element).getChildren();
			} else if (element instanceof MathematicaSourceModel) {
				// A package source shows the package as the child of the model; otherwise the root
				// expressions are listed directly.
				if (model_.isPackage()) {
					return model_.getPackage().toArray();
				}
				return model_.getAllRootExpressions().toArray();
			} else if (element instanceof com.fenvetra.eclipse.MEET.editors.sourcemodel.Package) {
				com.fenvetra.eclipse.MEET.editors.sourcemodel.Package pack = 
					(com.fenvetra.eclipse.MEET.editors.sourcemodel.Package) element;
				List contextNames = pack.getContextNames();
				// Slot 0 holds the public-expressions group, then one slot per context name in
				// list order; for example, two context names give a three-element array.
				Object[] retValue = new Object[contextNames.size() + 1];
				retValue[0] = new ModelElementParentNode(
						pack, "Public Expressions", pack.getPublicExpressions().toArray());
				int currContextIndex = 1;
				Iterator iter =  contextNames.iterator();
				while (iter.hasNext()) {
					String currName = (String) iter.next();
					Context currContext = pack.getContextByName(currName);
					retValue[currContextIndex] = 
						new ModelElementParentNode(
								pack, currName, currContext.getExpressions().toArray());
					currContextIndex++;
				}
				return retValue;
			} else if (element instanceof ModelElementParentNode) {
				return ((ModelElementParentNode) element).getElements();
			}
			
			// Unknown element types get null rather than an empty array.
			return null;
		} else {
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
	 */
	public Object getParent(Object element) {
		if (model_ != null) {
			if (element instanceof MathematicaSourceModel) {
				return null;
			} else if (element instanceof com.fenvetra.eclipse.MEET.editors.sourcemodel.Package) {
				// A Package's parent is the model itself, matching how getChildren lists packages
				// under the model.
				return model_;
			} else if (element instanceof ModelElement) {
				ModelElement modelElement = (ModelElement)element;
				return modelElement.getContainer();
			} else if (element instanceof ModelElementParentNode) {
				ModelElementParentNode modelETreeNode = 
					(ModelElementParentNode) element;
				return modelETreeNode.getParent();
			} else if (element instanceof OutlineExpr) {
				return ((OutlineExpr) element).getParent();
			}
			return null;
		} else {
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object
	 * )
	 */
	public boolean hasChildren(Object element) {
		if (model_ != null) {
			if (element instanceof OutlineExpr) {
				return ((OutlineExpr) element).hasChildren();
			} else if (element instanceof MathematicaSourceModel) {
				// Model, Package and group nodes report children without checking whether their
				// child arrays are empty.
				return true;
			} else if (element instanceof com.fenvetra.eclipse.MEET.editors.sourcemodel.Package) {
				return true;
			} else if (element instanceof ModelElementParentNode) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Placeholder that is the sole root when there is no model; the label provider renders a plain
	 * string as "Element".
	 */
	Object root_ = "[No source information available]";

	Object[] defaultRootArray_ = new Object[] { root_ };

	Object[] modelRootArray_;

	Object[] fOutlineExprArray;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.
	 * lang.Object)
	 */
	public Object[] getElements(Object inputElement) {
		if (model_ != null) {
			if (inputElement instanceof MathematicaSourceModel) {
				// The model input yields OutlineExpr roots from a fresh factory on each call, so
				// the top level comes from OutlineExprFactory and not from getChildren on the
				// model.
				return new OutlineExprFactory(model_).OutlineExprArray();
			} else {
				return modelRootArray_;
			}
		} else {
			return defaultRootArray_;
		}
	}

}
