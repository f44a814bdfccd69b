/*
 * Symbol breakpoint stored as a workspace marker that holds a symbol name. The constructor checks
 * the resource for an existing marker with the same symbol. If none exists, it creates the marker,
 * binds it and registers the breakpoint, all in one workspace operation. getSymbol and setSymbol
 * read and write the attribute on the bound marker.
 */
package com.fenvetra.eclipse.MEET.debug;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;

public class MathematicaSymbolBreakpoint extends BaseMathematicaBreakpoint {
	private static final String MEET_SYMBOL_BREAKPOINT_MARKER = "com.fenvetra.eclipse.MEET.SymbolBreakpointMarker";
	/**
	 * Marker attribute key under which the symbol is stored.
	 */
	public static final String ATTR_SYMBOL = "symbolbreakpoint.symbol";

	private IResource resource_; 

	public MathematicaSymbolBreakpoint() {
	}

	/**
	 * Unlike the message breakpoint, the symbol is stored as given: it is not trimmed, and null is
	 * not replaced.
	 */
	public MathematicaSymbolBreakpoint(IResource resource, String symbol) {
		this.resource_ = resource;

		try {
			// This check looks at symbol markers. When one already holds this symbol, the
			// constructor returns and leaves this object with no marker and no registration.
			if (isMessageBreakpointSet(resource, symbol)) {
				return;
			}

			final Map<String, Object> breakpointAttribs = new HashMap<String, Object>();
			breakpointAttribs.put(IBreakpoint.ID, getModelIdentifier());
			breakpointAttribs.put(IBreakpoint.ENABLED, Boolean.TRUE);
			breakpointAttribs.put(IBreakpoint.PERSISTED, Boolean.TRUE);
			breakpointAttribs.put(ATTR_SYMBOL, symbol);

			IWorkspaceRunnable r = new IWorkspaceRunnable() {
				public void run(IProgressMonitor monitor) throws CoreException {
					IMarker marker = resource_.createMarker(MEET_SYMBOL_BREAKPOINT_MARKER);
					marker.setAttributes(breakpointAttribs);
					setMarker(marker);

					IBreakpointManager breakpointManager = DebugPlugin
							.getDefault().getBreakpointManager();
					breakpointManager.addBreakpoint(MathematicaSymbolBreakpoint.this);
				}
			};

			// Running the steps as one workspace operation batches their resource change events.
			resource.getWorkspace().run(r, null);
		} catch (CoreException e) {
			MEETPlugin.getDefault().getLog()
			.log(new MathematicaStatus(IStatus.ERROR, e.getMessage(), e));
		}

	}

	public String getSymbol() {
		IMarker marker = getMarker();
		try {
			Object symbol = marker.getAttribute(ATTR_SYMBOL);
			// Gives null when the attribute is absent; on CoreException it logs the error and also
			// gives null.
			if (symbol == null)
				return null;
			else
				return symbol.toString();
		} catch (CoreException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			return null;
		}
	}

	private boolean isMessageBreakpointSet(IResource resource, String symbol)
	throws CoreException {

		// Searches the resource and its direct children, and includes subtypes of the marker type.
		IMarker[] markers = resource.findMarkers(
				MEET_SYMBOL_BREAKPOINT_MARKER, true, IResource.DEPTH_ONE);

		for (int i = 0; i < markers.length; ++i) {
			IMarker marker = markers[i];
			String markerSymbol = marker.getAttribute(ATTR_SYMBOL, "");
			// Exact, case-sensitive match; a null symbol never counts as already set.
			if ((symbol != null) && symbol.equals(markerSymbol))
				return true;
		}

		return false;

	}
	
	public void setSymbol(String text) {		
		IMarker marker = getMarker();
		try {
			// The text is stored as given, without the trimming that setRegex applies.
			marker.setAttribute(ATTR_SYMBOL, text);
			setMarker(marker);
		} catch (CoreException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}		

	} 

}
