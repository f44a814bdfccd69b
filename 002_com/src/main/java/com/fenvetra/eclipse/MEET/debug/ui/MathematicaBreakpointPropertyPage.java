/*
 * Property page for symbol breakpoints that hosts a SymbolBreakpointComponent; on OK it runs the
 * superclass handling, has the component write the symbol back, and reports success.
 */
package com.fenvetra.eclipse.MEET.debug.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.dialogs.PropertyPage;

public class MathematicaBreakpointPropertyPage extends PropertyPage implements
		IWorkbenchPropertyPage {
	SymbolBreakpointComponent symbolComponent_;

	protected Control createContents(Composite parent) {
		symbolComponent_ = new SymbolBreakpointComponent(this, parent, SWT.BORDER);
		return symbolComponent_;
	}

	public boolean performOk() {
		super.performOk();
		symbolComponent_.performOK();
		return true;
	}
}
