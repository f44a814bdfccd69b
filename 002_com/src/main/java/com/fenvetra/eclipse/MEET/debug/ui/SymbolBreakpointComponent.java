/*
 * Two-column form with a label and bordered text field for the watched symbol name of a
 * MathematicaSymbolBreakpoint, used by MathematicaBreakpointPropertyPage. The constructor creates
 * the widgets through initialize, then copies the breakpoint's symbol into the field, and
 * performOK copies the field text back. Both act only when the page element is a
 * MathematicaSymbolBreakpoint, so other elements leave the field empty and are not updated.
 */
package com.fenvetra.eclipse.MEET.debug.ui;

import com.fenvetra.eclipse.MEET.debug.MathematicaSymbolBreakpoint;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SymbolBreakpointComponent  extends Composite {
    private Text symbolName = null;
    private Label label = null;
    private MathematicaBreakpointPropertyPage page_;

	public SymbolBreakpointComponent(MathematicaBreakpointPropertyPage page, Composite parent, int style) {
		super(parent, style);
        page_ = page;
		// Runs first so symbolName exists before its text is set.
		initialize();

        // Check for a set breakpoint
        // ..and fill in the text field
        Object symbol = page_.getElement();
        if(symbol instanceof MathematicaSymbolBreakpoint) {
            MathematicaSymbolBreakpoint symbolBP =  (MathematicaSymbolBreakpoint) symbol;
            symbolName.setText( symbolBP.getSymbol() );
        }
	}

	private void initialize() {

        GridData gridData = new GridData();
        gridData.horizontalAlignment = GridData.FILL;
        gridData.grabExcessHorizontalSpace = true;
        gridData.verticalAlignment = GridData.CENTER;

        label = new Label(this, SWT.NONE);
        label.setText("Symbol name");
        label.setToolTipText("Full name of the symbol that is watched (full package name)");
        
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        // Columns are sized independently, so the label's width does not narrow the text field.
        gridLayout.makeColumnsEqualWidth = false;

        symbolName = new Text(this, SWT.BORDER);
        symbolName.setLayoutData(gridData);
        setLayout(gridLayout);
	}

    public void performOK() {
        Object symbol = page_.getElement();
        if(symbol instanceof MathematicaSymbolBreakpoint) {
            MathematicaSymbolBreakpoint symbolBP = (MathematicaSymbolBreakpoint) symbol;
            // Unlike the message component, the text is stored exactly as typed, with no trimming,
            // so surrounding spaces become part of the symbol.
            symbolBP.setSymbol( symbolName.getText() );
        }

    }
}
