/*
 * Property page for message breakpoints hosting a MessageBreakpointComponent; performOk runs the
 * superclass handling, then has the component store the trimmed text as the breakpoint's regex,
 * and returns true.
 */
package com.fenvetra.eclipse.MEET.debug.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.dialogs.PropertyPage;

public class MathematicaMessageBreakpointPropertyPage extends PropertyPage
    implements IWorkbenchPropertyPage
{
    MessageBreakpointComponent fDialogComponent;

    protected Control createContents(Composite parent) {
        fDialogComponent = new MessageBreakpointComponent(this,parent,SWT.BORDER);
        return fDialogComponent;
    }

    public boolean performOk()
    {
        super.performOk();
        fDialogComponent.performOK();
        return true;
    }
}
