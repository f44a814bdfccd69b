/*
 * Builds the top-level nodes of a source outline from a MathematicaSourceModel. For a package it
 * returns fixed header nodes (name, imports, public expressions) plus a section for the first
 * context; otherwise it returns one OutlineExpression per root expression. The inner node classes
 * read the package through the factory's shared fPackage field at call time, and OutlineExprArray
 * sets that field before creating them, so it must run before any package node's text, children or
 * range is asked for. Each getChildren call builds new wrapper objects. No node reports a parent,
 * and every compare here returns 0.
 */
package com.fenvetra.eclipse.MEET.outline;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Package;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OutlineExprFactory {

	/**
	 * Must be supplied through the model constructor before OutlineExprArray runs, since that
	 * method dereferences it; the no-argument constructor leaves it null.
	 */
	MathematicaSourceModel fModel = null;
	/**
	 * Shared by all inner package nodes; each package outline build overwrites it, so older nodes
	 * then read the newer package.
	 */
	Package fPackage = null;
	
	OutlineExprFactory () {
	}
	
	OutlineExprFactory (MathematicaSourceModel model) {
		fModel = model;
	}

	private Object[] OutlinePackageArray (Package pack) {
		fPackage = pack;
		List res = new ArrayList();
		res.add(new OutlinePackageName ());
		res.add(new OutlinePackageImports ());
		res.add(new OutlinePackageExports ());
		// Only the first context name gets an OutlineBegin node: with no contexts the result holds
		// just the three header nodes, and with two contexts it holds four, the second context
		// being left out.
		List contNames = fPackage.getContextNames();
		if (contNames.size() > 0) {
			String contName = (String) contNames.get(0);
			Context currContext = fPackage.getContextByName(contName);
			List exprs = currContext.getExpressions();
			Expression contextExpr = currContext.getContextExpr();
			res.add(new OutlineBegin (contName, exprs, contextExpr));
		}
		return res.toArray();
	}
	
	/** Returns an array of outline expressions
	 * 
	 * @return Outline expressions
	 */
	public Object [] OutlineExprArray() {
		if (fModel.isPackage()) {
			// Only the first entry of the model's package list is outlined.
			return OutlinePackageArray((Package)(fModel.getPackage()).get(0));
		} else {
			// Non-package sources get a flat list, in the model's root-expression order, with no
			// header nodes.
			List exprs = fModel.getAllRootExpressions();
			List res = new ArrayList();
			Iterator iter = exprs.iterator();
			while (iter.hasNext()) {
				Expression currExpr = (Expression) iter.next();
				res.add(new OutlineExpression(currExpr));
			}
			return res.toArray();
		}
	}
	
	public int compare (OutlineExpr e) {
		return 0;
	}

	/**
	 * Leaf node whose label and range are looked up in fPackage on each call, not captured when
	 * the node is created.
	 */
	class OutlinePackageName implements OutlineExpr {
		
		/**
		 * @see OutlineExpr#hasChildren()
		 */
		public boolean hasChildren () {
			return false;
		}

		/**
		 * @see OutlineExpr#getChildren()
		 */
		public Object[] getChildren () {
			return null;
		}

		/**
		 * @see OutlineExpr#getParent()
		 */
		public Object getParent () {
			return null;
		}

		/**
		 * @see OutlineExpr#getText()
		 */
		public String getText () {
			return fPackage.getPackageName();
		}

		/**
		 * @see OutlineExpr#getIconName()
		 */
		public String getIconName () {
		  return "icons/outline/package.gif";
		}
		
		public int[] getElementRange() {
			// The range is that of the BeginPackage expression.
			Expression expr = fPackage.getBeginPackage();
			return expr.getSourceRange();
		}

		public int compare (OutlineExpr e) {
			return 0;
		}

		public boolean testOutlineExpr(int test) {
			return false;
		}
	}

	/**
	 * Section for one context: its children wrap the context's expressions, and its range is the
	 * context expression's range, or null when none was recorded.
	 */
	class OutlineBegin implements OutlineExpr {

		String contName_;
		List exprs_;
		Expression contextExpr_;
		
		OutlineBegin (String contName, List exprs, Expression contextExpr) {
			contName_ = contName;
			exprs_ = exprs;
			contextExpr_ = contextExpr;
		}
				
		/**
		 * @see OutlineExpr#hasChildren()
		 */
		public boolean hasChildren () {
			return true;
		}

		/**
		 * @see OutlineExpr#getChildren()
		 */
		public Object[] getChildren () {
			// New OutlineExpression wrappers are made on every call; equality on those wrappers
			// goes by expression, so fresh wrappers still match earlier ones.
			Object [] res = new Object[exprs_.size()];
			for (int j=0; j<res.length; j++) {
				res[j] = new OutlineExpression((Expression) exprs_.get(j));
			}
			return res;
		}

		/**
		 * @see OutlineExpr#getParent()
		 */
		public Object getParent () {
			return null;
		}

		/**
		 * @see OutlineExpr#getText()
		 */
		public String getText () {
			return contName_;
		}

		/**
		 * @see OutlineExpr#getIconName()
		 */
		public String getIconName () {
		  return "icons/outline/begin.gif";
		}

		public int[] getElementRange() {
			if (contextExpr_ != null) {
				return contextExpr_.getSourceRange();
			} else {
				return null;
			}
		}

		public int compare (OutlineExpr e) {
			return 0;
		}

		public boolean testOutlineExpr(int test) {
			return false;
		}

		/**
		 * Equality and hash use the context name alone, so begin nodes from two separate outline
		 * builds are equal when their names match.
		 */
		public int hashCode () {
			return contName_.hashCode();
		}

		public boolean equals (Object o) {
			if (o instanceof OutlineBegin) {
				return contName_.equals(((OutlineBegin)(o)).getText());
			} else {
				return super.equals(o);
			}
		}
	}
	
	class OutlinePackageImports implements OutlineExpr {
		
		Expression firstImport_;
		String fName = "Package imports";
		
		/**
		 * @see OutlineExpr#hasChildren()
		 */
		public boolean hasChildren () {
			// Children exist only when the package lists at least one referenced package.
			List imports = fPackage.getReferencedPackages();
			if (imports.size() > 0) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * @see OutlineExpr#getChildren()
		 */
		public Object[] getChildren () {
			List imports = fPackage.getReferencedPackages();
			List importExprs = fPackage.getReferencedPackageExprs();
			// The array is sized by the referenced package names, while entry i wraps the
			// expression at index i of the expression list, so both lists must line up index by
			// index and the expression list must be at least as long.
			OutlinePackageImportInstance [] res = new OutlinePackageImportInstance[imports.size()];
			if (importExprs.size() > 0) {
				// firstImport_ is set only here, so getElementRange returns null until children
				// have been requested at least once.
				firstImport_ = (Expression) importExprs.get(0);
			}
			for (int i=0; i<res.length; i++) {
				res[i] = new OutlinePackageImportInstance ((Expression) importExprs.get(i));
			}
			return res;
		}

		/**
		 * @see OutlineExpr#getParent()
		 */
		public Object getParent () {
			return null;
		}

		/**
		 * @see OutlineExpr#getText()
		 */
		public String getText () {
			return fName;
		}

		/**
		 * @see OutlineExpr#getIconName()
		 */
		public String getIconName () {
		  return "icons/outline/imports.gif";
		}

		public int[] getElementRange() {
			if (firstImport_ != null) {
				return firstImport_.getSourceRange();
			} else {
				return null;
			}
		}

		public int compare (OutlineExpr e) {
			return 0;
		}

		public boolean testOutlineExpr(int test) {
			return false;
		}

		/**
		 * Identity comes from the fixed label, so any two imports nodes are equal and hash alike.
		 */
		public int hashCode () {
			return fName.hashCode();
		}

		public boolean equals (Object o) {
			if (o instanceof OutlinePackageImports) {
				return fName.equals(((OutlinePackageImports)(o)).getText());
			} else {
				return super.equals(o);
			}
		}
	}

	class OutlinePackageImportInstance implements OutlineExpr {
		/** Expression naming the imported package */
		Expression importExpr_;

		OutlinePackageImportInstance (Expression importExpr) {
			importExpr_ = importExpr;
		}
		
		/**
		 * @see OutlineExpr#hasChildren()
		 */
		public boolean hasChildren () {
			return false;
		}

		/**
		 * @see OutlineExpr#getParent()
		 */
		public Object getParent () {
			return null;
		}

		/**
		 * @see OutlineExpr#getChildren()
		 */
		public Object[] getChildren () {
			return null;
		}

		/**
		 * @see OutlineExpr#getText()
		 */
		public String getText () {
			// A null expression yields an empty label.
			String importName = "";
			if (importExpr_ != null) {
				importName = importExpr_.getText(true);
				// Strips one pair of surrounding double quotes: the text "Foo`" in quotes becomes
				// Foo`, while a lone quote character (length 1) or text quoted on one side only is
				// left as it is.
				if (importName.length() > 1 && importName.charAt(0) == '"' &&
					importName.charAt(importName.length()-1) == '"') {
					importName = importName.substring(1, importName.length() - 1);
				}
			}
			return importName;
		}

		/**
		 * @see OutlineExpr#getIconName()
		 */
		public String getIconName() {
		  return "icons/outline/import.gif";
		}

		public int[] getElementRange() {
			if (importExpr_ != null) {
				return importExpr_.getSourceRange();
			} else {
				return null;
			}
		}

		public int compare (OutlineExpr e) {
			return 0;
		}

		public boolean testOutlineExpr(int test) {
			return false;
		}
	}

	/**
	 * Node listing the package's public expressions; it always reports children, even when the
	 * list is empty and getChildren returns a zero-length array.
	 */
	class OutlinePackageExports implements OutlineExpr {
		
		Expression firstExport_;
		String fName = "Public expressions";
		List fOutlineExpressions = new ArrayList();
		
		/**
		 * @see OutlineExpr#hasChildren()
		 */
		public boolean hasChildren () {
			return true;
		}

		/**
		 * @see OutlineExpr#getChildren()
		 */
		public Object[] getChildren () {
			List publicExpressions = fPackage.getPublicExpressions();
			Object [] res = new Object[publicExpressions.size()];
			for (int j=0; j<res.length; j++) {
				res[j] = new OutlineExpression((Expression) publicExpressions.get(j));
			}
			return res;
		}

		/**
		 * @see OutlineExpr#getParent()
		 */
		public Object getParent () {
			return null;
		}

		/**
		 * @see OutlineExpr#getText()
		 */
		public String getText () {
			return fName;
		}

		/**
		 * @see OutlineExpr#getIconName()
		 */
		public String getIconName () {
		  return "icons/outline/begin.gif";
		}

		/**
		 * Points at the BeginPackage expression, falling back to null when there is no package or
		 * no such expression.
		 */
		public int[] getElementRange() {
			if (fPackage != null) {
				Expression beginPackage = fPackage.getBeginPackage();
				if (beginPackage != null) {
					return beginPackage.getSourceRange();
				}
			}
			return null;
		}

		public int compare (OutlineExpr e) {
			return 0;
		}
		
		public boolean testOutlineExpr(int test) {
			return false;
		}

		public int hashCode () {
			return fName.hashCode();
		}

		/**
		 * As with the imports node, the constant label makes all exports nodes equal.
		 */
		public boolean equals (Object o) {
			if (o instanceof OutlinePackageExports) {
				return fName.equals(((OutlinePackageExports)(o)).getText());
			} else {
				return super.equals(o);
			}
		}
	}

	/**
	 * Leaf showing a given export name, selecting its expression's source range or nothing when
	 * the expression is null.
	 */
	class OutlinePackageExportInstance implements OutlineExpr {
		/** Name of the exported element */
		String exportName_;
		Expression exportExpr_;

		OutlinePackageExportInstance (String exportName, Expression exportExpr) {
			exportName_ = exportName;
			exportExpr_ = exportExpr;
		}
		
		/**
		 * @see OutlineExpr#hasChildren()
		 */
		public boolean hasChildren () {
			return false;
		}

		/**
		 * @see OutlineExpr#getParent()
		 */
		public Object getParent () {
			return null;
		}

		/**
		 * @see OutlineExpr#getChildren()
		 */
		public Object[] getChildren () {
			return null;
		}

		/**
		 * @see OutlineExpr#getText()
		 */
		public String getText () {
			return exportName_;
		}

		/**
		 * @see OutlineExpr#getIconName()
		 */
		public String getIconName() {
		  return "icons/outline/import.gif";
		}

		public int[] getElementRange() {
			if (exportExpr_ != null) {
				return exportExpr_.getSourceRange();
			} else {
				return null;
			}
		}

		public int compare (OutlineExpr e) {
			return 0;
		}

		public boolean testOutlineExpr(int test) {
			return false;
		}
	}

}
