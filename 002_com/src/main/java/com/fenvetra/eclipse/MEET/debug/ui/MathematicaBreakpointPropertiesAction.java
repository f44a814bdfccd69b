/*
 * Opens the standard workbench properties dialog for one selected breakpoint from an object
 * contribution. The workbench calls setActivePart and selectionChanged, which store the part and
 * the breakpoint in fields. run then builds a PropertyDialogAction over an anonymous selection
 * provider that serves the stored breakpoint, and runs it. The provider is read-only: listener
 * registration and setSelection do nothing.
 */
package com.fenvetra.eclipse.MEET.debug.ui;

import com.fenvetra.eclipse.MEET.debug.BaseMathematicaBreakpoint;
import com.fenvetra.eclipse.MEET.debug.MathematicaBreakPoint;
import com.fenvetra.eclipse.MEET.debug.MathematicaMessageBreakpoint;
import com.fenvetra.eclipse.MEET.debug.MathematicaSymbolBreakpoint;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.dialogs.PropertyDialogAction;

public class MathematicaBreakpointPropertiesAction
    implements IObjectActionDelegate
{
    private IWorkbenchPart fPart;
    private BaseMathematicaBreakpoint fBreakpoint;

    public MathematicaBreakpointPropertiesAction() {
        super();
    }

    public void run(IAction action)
    {
        // With no stored part the dialog action receives a null shell provider.
        IShellProvider provider = null;
        if(getActivePart() != null)
            provider = getActivePart().getSite();

        PropertyDialogAction propertyAction = new PropertyDialogAction(provider, new ISelectionProvider() {
            public void addSelectionChangedListener(ISelectionChangedListener listener) {
                }

            public ISelection getSelection()
            {
                // The field is read when the dialog action asks for the selection, so the
                // breakpoint stored last is served; with none stored, an empty selection is
                // served.
                BaseMathematicaBreakpoint breakpoint = getBreakpoint();
                if( breakpoint == null)
                    return new StructuredSelection();
                else
                    return new StructuredSelection(breakpoint);
            }

            public void removeSelectionChangedListener(ISelectionChangedListener listener) {
            }

            public void setSelection(ISelection selection) {
            }
        });
        propertyAction.run();
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection)
    {
        if (selection instanceof IStructuredSelection)
        {
            IStructuredSelection sel = (IStructuredSelection) selection;
            // Empty or multi-element selections return early and leave the previously stored
            // breakpoint in place.
            if (sel.isEmpty() || sel.size() > 1)
            {
                return;
            }
            Object element = sel.getFirstElement();
            // The three type checks are independent and all set the same field; an element of any
            // other type leaves the field unchanged.
            if (element instanceof MathematicaBreakPoint)
                setBreakpoint((MathematicaBreakPoint)element);
            if (element instanceof MathematicaMessageBreakpoint)
                setBreakpoint((MathematicaMessageBreakpoint)element);
            if (element instanceof MathematicaSymbolBreakpoint)
                setBreakpoint((MathematicaSymbolBreakpoint)element);
        }
    }

    /**
     * Protected accessors let subclasses read or replace the stored part and breakpoint.
     */
    protected IWorkbenchPart getActivePart()
    {
        return fPart;
    }

    protected void setActivePart(IWorkbenchPart part)
    {
        fPart = part;
    }

    protected BaseMathematicaBreakpoint getBreakpoint()
    {
        return fBreakpoint;
    }

    /**
     * Sets the current breakpoint context.
     * @param breakpoint The breakpoint
     */
    public void setBreakpoint(BaseMathematicaBreakpoint breakpoint)
    {
        fBreakpoint = breakpoint;
    }

    /**
     * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
     */
    public void setActivePart(IAction action, IWorkbenchPart targetPart)
    {
        setActivePart(targetPart);
    }
}
