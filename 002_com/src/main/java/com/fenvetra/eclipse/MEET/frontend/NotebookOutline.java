/*
 * Supplies the outline tree for a source model whose single root expression is Notebook[...],
 * acting as its own tree content provider and label provider. getInput wraps that root.
 * getElements and getChildren expand a node by first treating it as a cell group,
 * Cell[CellGroupData[{cells...}, status]], and otherwise as the Notebook[{cells...}] root; either
 * way they return only the Cell entries of the list, as new OutlineExpression nodes. getText
 * labels group cells by their open state and other cells by style and flattened text.
 * getSourceRange maps a node back to character offsets in the source model.
 */
package com.fenvetra.eclipse.MEET.frontend;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.outline.ISourceOutline;
import com.fenvetra.eclipse.MEET.outline.OutlineExpression;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class NotebookOutline extends LabelProvider implements ISourceOutline, ITreeContentProvider {
	MathematicaSourceModel fSourceModel;
	MExpr symNotebook;
	MExpr symCell;
	MExpr symOpen;
	MExpr symCellGroupData;
	MExpr symTextData;
	MExpr symStyleData;
	
	
	
	public NotebookOutline(MathematicaSourceModel model) {
		fSourceModel = model;
		symNotebook = new MSymbol("Notebook");
		symCell = new MSymbol("Cell");
		symOpen = new MSymbol("Open");
		symCellGroupData = new MSymbol("CellGroupData");
		symTextData = new MSymbol("TextData");
		symStyleData = new MSymbol("StyleData");
	}

	
	public IContentProvider getContentProvider() {
		return this;
	}

	
	public ILabelProvider getLabelProvider() {
		return this;
	}

	
	/**
	 * Returns null, leaving the outline empty, unless the model has exactly one root expression
	 * and its head is Notebook.
	 */
	public Object getInput() {
		List rootExprs = fSourceModel.getAllRootExpressions();
		if(rootExprs.size() != 1)
			return null;
		
		Expression rootExpr = (Expression)rootExprs.get(0);
		MExpr e = rootExpr.getRootNode();
		if(!e.head().sameQ(symNotebook))
			return null;
		return new OutlineExpression(rootExpr);
	}

	
	public Object[] getChildren(Object obj) {
		if(!(obj instanceof OutlineExpression))
			return null;
		OutlineExpression outExpr = (OutlineExpression)obj;
		Object[] res;
		res = this.getCellGroupDataElements(outExpr);
		if(res != null)
			return res;
		res = this.getNotebookElements(outExpr);
		if(res != null)
			return res;
		return null;
	}

	
	/**
	 * No parent links are kept; nodes are created fresh on each expansion.
	 */
	public Object getParent(Object obj) {
		return null;
	}

	
	
	/**
	 * Only cell groups report children; the Notebook root is expanded through getElements instead,
	 * and plain cells are leaves.
	 */
	public boolean hasChildren(Object obj) {
		if(!(obj instanceof OutlineExpression))
			return false;
		return this.isCellGroupData((OutlineExpression)obj);
	}

	
	public Object[] getElements(Object inputElement) {
		if(!(inputElement instanceof OutlineExpression))
			return null;
		OutlineExpression outExpr = (OutlineExpression)inputElement;
		Object[] res;
		res = this.getCellGroupDataElements(outExpr);
		if(res != null)
			return res;
		res = this.getNotebookElements(outExpr);
		if(res != null)
			return res;
		return null;		
	}

	
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}

	Object[] getNotebookElements(OutlineExpression obj) {
		if(!this.isNotebookExpr(obj))
			return null;
		Expression e = obj.getExpression();
		// part(1) is the cell list of Notebook[{...}, options...]; isNotebookExpr has already
		// checked that it is a List, and non-Cell entries are dropped.
		Expression arg = e.part(1);
		List res = new ArrayList();
		for (int i = 1; i <= arg.length(); i++) {
			Expression ei = arg.part(i);
			if(this.isCell(ei)) 
				res.add(new OutlineExpression(ei));			
		}
		return res.toArray();		
	}
	

	Object[] getCellGroupDataElements(OutlineExpression obj) {
		if(!this.isCellGroupData(obj))
			return null;
		Expression e = obj.getExpression();
		// e should be:
		// Cell[CellGroupData[{ Cell[..], Cell[..], ...}, tag]
		Expression arg = e.part(1).part(1);
		List res = new ArrayList();
		for (int i = 1; i <= arg.length(); i++) {
			Expression ei = arg.part(i);
			if(this.isCell(ei)) 
				res.add(new OutlineExpression(ei));			
		}
		return res.toArray();
	}
	
	
	public String getText(Object obj) {
		if(!(obj instanceof OutlineExpression))
			return null;
		Expression e = ((OutlineExpression)obj).getExpression();
		String style, text;
		// Groups are labelled before the plain-cell case because a group is also a Cell;
		// Cell[CellGroupData[{...}, Open]] gives "group-open", and any other status gives
		// "group-closed".
		if(this.isCellGroupData((OutlineExpression)obj)) 
			return "group-" + (isGroupOpen(e) ? "open" : "closed");
		// Must be a cell
		if(this.isCell(e)) {
			// A cell with a string style gets "Style: text", e.g. Cell["Intro", "Title"] gives
			// "Title: Intro"; without a string second argument only the text is shown.
			style = this.getCellStyle(e);
			text = this.getCellText(e);
			if(style == null) 
				return text;
			else
				return style + ": " + text;
		}
		else
			return null;
	}

	
	public Image getImage(Object element) {
		return null;
	}

	
	public int[] getSourceRange(Object obj) {
		if(!(obj instanceof OutlineExpression))
			return null;
		MExpr e = ((OutlineExpression)obj).getExpression().getRootNode();
		int[] retValue = new int[2];
		// Offsets come from the source model's token positions for the node's root expression:
		// index 0 is the start, index 1 the end.
		retValue[0] = fSourceModel.startPositionFromTokenIndex(e);
		retValue[1] = fSourceModel.endPositionFromTokenIndex(e);;
		return retValue;
	}
	
	String getCellStyle(Expression expr) {
		MExpr e = expr.getRootNode();
		if(!this.isCell(e)) 
			return null;
		if(e.length() >= 2 && e.part(2) instanceof MString) 
			return ((MString)e.part(2)).toJavaString();
		else
			return null;
	}
	
	String getCellText(Expression expr) {
		MExpr e = expr.getRootNode();
		if(!this.isCell(e)) 
			return "non-cell";
		return getCellContents(e.part(1));
	}
	
	/**
	 * Flattens cell content into a label: strings give their Java value, normal expressions go
	 * through getCellContentsNormal, and other atoms use toString.
	 */
	String getCellContents(MExpr e) {
		if(e instanceof MNormal) 
			return this.getCellContentsNormal((MNormal)e);
		else if(e instanceof MString)
			return ((MString)e).toJavaString();
		else
			return e.toString();
	}
	
	String getCellContentsNormal(MNormal e) {
		MExpr h = e.head();
		int len = e.length();
		// StyleData[x] shows the contents of x, and TextData[{...}] concatenates the contents of
		// each element, so TextData[{"a", "b"}] gives "ab". A TextData with an empty list, or any
		// other head, falls back to the head's text in angle brackets.
		if(h.sameQ(symStyleData) && len > 0) 
			return this.getCellContents(e.part(1));
		if(h.sameQ(symTextData) && len > 0 && this.isList(e.part(1)) && e.part(1).length() > 0) {
			MExpr args = e.part(1);
			StringBuffer res = new StringBuffer();
			for (int i = 1; i <= args.length(); i++) {
				res.append(this.getCellContents(args.part(i)));
			}
			return res.toString();
		}
		return "<" + h.toString() + ">";
	}
	
	boolean isNotebookExpr(OutlineExpression obj) {
		MExpr e = obj.getExpression().getRootNode();
		if(!symNotebook.sameQ(e.head()))
			return false;
		if(e.length() < 1)
			return false;
		return this.isList(e.part(1));
	}
	
	// A Cell which is a CellGroupData
	boolean isCellGroupData(OutlineExpression obj) {
		MExpr e = obj.getExpression().getRootNode();
		if(!this.isCell(e))
			return false;
		e = e.part(1);
		// CellGroup must be: CellGroupData[cell-list, status]
		if(!symCellGroupData.sameQ(e.head()))
			return false;
		if(e.length() < 1)
			return false;
		return this.isList(e.part(1));
	}
	
	/**
	 * Assumes a cell group already checked by isCellGroupData; the status is part 2 of
	 * CellGroupData, and only the symbol Open counts as open, so a missing status means closed.
	 */
	boolean isGroupOpen(Expression expr) {
		// Expression must be a Cell, containing a CellGroupData
		MExpr e = expr.getRootNode();
		e = e.part(1);
		if(e.length() < 2)
			return false;
		e = e.part(2);
		if(symOpen.sameQ(e))
			return true;
		else
			return false;
	}
	
	boolean isCell(Expression e) {
		return this.isCell(e.getRootNode());
	}
	
	/**
	 * A Cell must have at least one part, its content, because callers read part(1) without
	 * further checks.
	 */
	boolean isCell(MExpr e) {
		if(!symCell.sameQ(e.head()))
			return false;
		if(e.length() > 0)
			return true;
		else
			return false;
	}

	
	boolean isList(MExpr e) {
		return e.head().sameQ(MExpr.LISTexpr);
	}
}
