package com.fenvetra.eclipse.MEET.frontend;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElement;
import com.fenvetra.eclipse.MEET.mathlink.FrontEndLink;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModelManager;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;
import com.fenvetra.mexpr.visitors.MExprVisitor;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class ShowInFrontEnd {

	CellWithCellID fCellTester = new CellWithCellID();
	MExpr symCell = new MSymbol("Cell");
	MExpr symCellGroupData = new MSymbol("CellGroupData");
	
	/**
	 * Returns true only when a front end request was sent; any exception is printed and reported
	 * as false, so callers see no error.
	 */
	public boolean doShow(IFile file, int offset) {
		try {
			String filePath = file.getLocation().toOSString();
			IProject proj = file.getProject();
			MathematicaProjectModel projectModel = MathematicaProjectModelManager.getProjectForIProject(proj);
			MathematicaSourceModel model = projectModel.createSourceModelForAnyResource(file);
			if (model == null) {
				return false; 
			}
			Expression e = model.getExpressionForOffset(offset);
			if (e == null) {
				return false; 
			}
			// Skip the CompoundExpression wrapper so the cell lookup starts from the statement at
			// the offset, not the whole sequence.
			e = ModelElement.skipCompoundExpression(e);
			// A cell ID, when present, is preferred over counting cells because it still locates
			// the cell after earlier cells change.
			int cellID = getCellID(e);
			if (cellID != -1) {
				FrontEndLink.openNotebookMoveToCellID(proj, filePath, cellID);
				return true;
			}
			MExpr cell = getCell(e);
			if (cell == null) {
				return false; 
			}
			CellCountVisitor counter = new CellCountVisitor(cell);
			List rootExprs = model.getAllRootExpressions();
			// Cell counting only works against a single root expression; files with several roots
			// fall through to false.
			if (rootExprs.size() != 1) {
				return false;
			}
			Expression rootExpr = (Expression)rootExprs.get(0); 
			MExpr root = rootExpr.getRootNode();
			root.accept(counter);
			int cellNum = counter.getCount();
			// A count of zero means the target cell was never reached during the walk.
			if (cellNum > 0) {
				FrontEndLink.openNotebookMoveToCell(proj, filePath, cellNum);
				return true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false; 
	}
	
	/*
	 * find a cell ID in this expression. The cell ID might be attached to a parent expressions in our 
	 * Expression tree, so we move up as far as we need to until we find the cell ID or we run out of
	 * expressions (in which case we return -1) 
	 */
	int getCellID(Expression e) {
		// Walks toward the root until some expression carries an ID; a non-numeric ID also yields
		// -1, so -1 always means no usable ID.
		String cellIDText = fCellTester.getCellID(e); 
		while (cellIDText == null) {
			e = e.getParent();
			if (e == null) {
				return -1; 
			}
			cellIDText = fCellTester.getCellID(e);
		}
		try {
			return Integer.parseInt(cellIDText); 
		}
		catch (NumberFormatException e2) {
			return -1; 
		}
	}
	
	/* walk up through the Expression tree looking for the cell this Expression exists in */
	MExpr getCell(Expression e) {
		// The starting expression is tested first, so an expression that is itself a Cell returns
		// its own node.
		do {
			if (e.getRootNode().head().sameQ(this.symCell)) {
				return e.getRootNode();
			}
			e = e.getParent();
		}
		while (e != null);
		return null; 
	}

	/* counts the top-level (non-group) cells up to and including the given cell */
	class CellCountVisitor implements MExprVisitor {

		MExpr fCell;
		int cnt;
		boolean fSearching; 
		boolean fInCell;
		
		CellCountVisitor(MExpr cell) {
			fCell = cell;
			fInCell = false;
			cnt = 0;
			fSearching = true; 
		}
		
		int getCount() {
			if (fSearching) {
				return 0; 
			}
			else {
				return cnt;
			}
		}
		
		/**
		 * Cells nested inside an already counted Cell are not counted, so the count is the
		 * position among outermost non-group cells.
		 */
		public boolean visit(MNormal normal) {
			if (!fSearching) {
				return false; // must return false so we don't keep walking through the tree if the stuff we want has already been found
			}
			boolean oInCell = fInCell;
			MExpr h = normal.head();
			if (h.sameQ(symCell)) {
				if (!fInCell && !isCellGroup(normal)) { // if we're in a Cell we don't bother counting
					fInCell = true;
					cnt++; 
				}
			}
			// Identity comparison, not sameQ: two structurally equal cells must not be confused
			// with the target.
			if (normal == fCell) {
				fSearching = false; // found our cell
			}
			// Starts at 0 so the head is visited too; runs through length inclusive because parts
			// are numbered from 1.
			for (int i = 0; i <= normal.length(); i++) {
				normal.part(i).accept(this);
			}
			// Restore the flag so sibling cells after this subtree are counted again.
			fInCell = oInCell; 				
			return false; // don't let anyone else try to walk the tree
		}
		
		/* is this a CellGroupData? */
		boolean isCellGroup(MExpr e) {
			// A Cell with no arguments has no part 1 to inspect, so it is treated as an ordinary
			// cell.
			if (e.length() == 0) {
				return false; 
			}
			MExpr h = e.part(1).head();
			if (h.sameQ(symCellGroupData)) {
				return true; 
			}
			else 
				return false; 
		}

		public void visit(MInteger mint) {
		}

		public void visit(MReal mreal) {
		}

		public void visit(MString mstring) {
		}

		public void visit(MSymbol msymbol) {
		}

		public void visit(MTypeset mtypeset) {
		}
	}
}
