package com.fenvetra.eclipse.MEET.frontend;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MSymbol;

public class CellWithCellID {
	
	static MExpr cellExpr = new MSymbol("Cell");
	static MExpr cellIDExpr = new MSymbol("CellID");

    /**
     * This method can be used to find the CellID associated with the cell of an input expression
     * @param expr
     * @return String or null
     */
    public String  getCellID(Expression expr) {
    	MExpr e = expr.getRootNode();
    	if (!e.head().sameQ(cellExpr) )
    		return null;
    	// Starts at part 2 because part 1 of a Cell holds its contents; only options after it are
    	// scanned.
    	for (int i=2;i<=e.length();i++) {
    		MExpr ei = e.part(i);
    		// Matches only CellID -> integer; any other value type leaves the method returning
    		// null.
    		if (ei.length()==2 && ei.head().sameQ(MExpr.RULEexpr) && 
    				ei.part(1).sameQ(cellIDExpr) && (ei.part(2) instanceof MInteger))
    			return ei.part(2).toString();
    	}
    	return null;
    }
}
