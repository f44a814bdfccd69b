/*
 * A workbench view that hosts an ExprCompareViewer below a toolbar. setExprs may be called before
 * or after createPartControl. It always stores the new diff, but pushes it to the viewer only once
 * the viewer exists, and createPartControl then pushes any stored diff. getDisposed lets the
 * launcher know that a new view must be opened.
 */
package com.fenvetra.eclipse.source.exprdiff;

import com.fenvetra.mexprtools.mexprdiff.MExprDiff;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.part.ViewPart;

public class ExprCompareView  extends ViewPart {

	String fTitle;
	String fLeftTitle = "";
	String fRightTitle = "";
	String fExpr1;
	String fExpr2;
	MExprDiff fExprCompare = null;
	ExprCompareViewer fCompareViewer = null;
	boolean fIsDisposed = false;

	public ExprCompareView ( ) {
	}

	public void setExprs(String expr1, String expr2) {
		fExpr1 = expr1;
		fExpr2 = expr2;
		fExprCompare = new MExprDiff(fExpr1, fExpr2);
		if (fCompareViewer != null) {
			fCompareViewer.setInput(fExprCompare);
		}
	}

	public void createPartControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		// The composite and the toolbar share this white background.
		Color whiteColor = new Color(parent.getDisplay(), new RGB(255,255,255));
		composite.setBackground(whiteColor);

		
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.numColumns = 1;

		// FILL_BOTH lets the composite take all the space the view offers.
		GridData data = new GridData(GridData.FILL_BOTH);

		composite.setLayout(gridLayout);
		composite.setLayoutData(data);

        final ToolBar tb = new ToolBar(composite, SWT.HORIZONTAL);
        final ToolBarManager tbMan = new ToolBarManager(tb);
		tb.setBackground(whiteColor);

		fCompareViewer = new ExprCompareViewer(composite, tbMan, fLeftTitle, fRightTitle);
		fCompareViewer.getControl();
		if (fExprCompare != null) {
			fCompareViewer.setInput(fExprCompare);
		}
	}
	
    public  void setFocus() {
    }

    public void dispose() {
    	super.dispose();
    	// Setting this flag makes getDisposed true, and the launcher then reopens the view.
    	fIsDisposed = true;
    }
    
    public boolean getDisposed() {
    	return fIsDisposed;
    }
}
