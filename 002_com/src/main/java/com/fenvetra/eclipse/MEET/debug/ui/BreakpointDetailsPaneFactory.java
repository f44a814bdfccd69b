/*
 * Supplies a detail pane for breakpoints in the debug views. The factory offers the single pane id
 * "wlBreakpoints" when the first selected element is a BaseMathematicaBreakpoint, and creates the
 * inner BreakpointDetailsPane for that id. The pane is a bordered text field that shows the symbol
 * of a MathematicaSymbolBreakpoint and is hidden and emptied for any other selection. The id
 * string appears in getDetailPaneTypes, createDetailPane and getID and must match in all three.
 */
package com.fenvetra.eclipse.MEET.debug.ui;

import com.fenvetra.eclipse.MEET.debug.BaseMathematicaBreakpoint;
import com.fenvetra.eclipse.MEET.debug.MathematicaSymbolBreakpoint;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.debug.ui.IDetailPane;
import org.eclipse.debug.ui.IDetailPaneFactory;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPartSite;

public class BreakpointDetailsPaneFactory implements IDetailPaneFactory {
    /**
     * @see IDetailPaneFactory#getDetailPaneTypes(IStructuredSelection)
     */
    public Set getDetailPaneTypes(IStructuredSelection selection) {
        // Only the first element decides: a null selection or another element type yields the
        // empty set, so this factory offers no pane.
        if (selection != null) {
            Object sel = selection.getFirstElement();
            if(sel instanceof BaseMathematicaBreakpoint) {
                Set s = new HashSet();
                // Must equal the id createDetailPane accepts and the pane's getID returns.
                s.add("wlBreakpoints");
                return s;
            }
        }
        return Collections.EMPTY_SET;
    }

    /**
     * @see IDetailPaneFactory#getDefaultDetailPane(IStructuredSelection)
     */
    public String getDefaultDetailPane(IStructuredSelection selection) {
        // Null names no preferred pane among those offered.
        return null;
    }

    /**
     * @see IDetailPaneFactory#createDetailPane(String)
     */
    public IDetailPane createDetailPane(String paneID) {
        if("wlBreakpoints".equals(paneID)) {
            return new BreakpointDetailsPane();
        }
        // Any other id yields no pane.
        return null;
    }

    /**
     * @see IDetailPaneFactory#getDetailPaneName(String)
     */
    public String getDetailPaneName(String paneID) {
        // The same fixed name and description are returned for every pane id.
        return ">>>";
    }

    /**
     * @see IDetailPaneFactory#getDetailPaneDescription(String)
     */
    public String getDetailPaneDescription(String paneID) {
        return "<<<";
    }

    /**
     * This class provides the detail pane for Mathematica breakpoints
     */
    public class BreakpointDetailsPane implements IDetailPane {

        /**
         * Created in createControl and nulled in dispose; display checks it, so calls before
         * creation or after disposal change nothing.
         */
        Text details;

        /**
         * @see IDetailPane#init(IWorkbenchPartSite)
         */
        public void init(IWorkbenchPartSite workbenchPartSite) {
        }

        /**
         * @see IDetailPane#createControl(Composite)
         */
        public Control createControl(Composite parent) {
            details = new Text(parent, SWT.BORDER);
            return details;
        }

        /**
         * @see IDetailPane#dispose()
         */
        public void dispose() {
            if(details != null) {
                details.dispose();
                details = null;
            }
        }

        /**
         * @see IDetailPane#display(IStructuredSelection)
         */
        public void display(IStructuredSelection selection) {
            Object sel = selection.getFirstElement();
            // Only symbol breakpoints fill the field; every other element hides it and clears its
            // text.
            if( sel instanceof MathematicaSymbolBreakpoint) {
                MathematicaSymbolBreakpoint bp = (MathematicaSymbolBreakpoint)sel;
                if(details != null) {
                    details.setVisible(true);
                    details.setText(bp.getSymbol());
                }
            }
            else
            if(details != null) {
                details.setVisible(false);
                details.setText("");
            }
        }

        /**
         * @see IDetailPane#setFocus()
         */
        public boolean setFocus() {
            // The pane never takes focus.
            return false;
        }

        /**
         * @see IDetailPane#getID()
         */
        public String getID() {
            return "wlBreakpoints";
        }

        /**
         * @see IDetailPane#getName()
         */
        public String getName() {
            return null;
        }

        /**
         * @see IDetailPane#getDescription()
         */
        public String getDescription() {
            return null;
        }
    }
}
