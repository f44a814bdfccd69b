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

public class MathematicaBreakPoint extends BaseMathematicaBreakpoint {

	public static final String ATTR_FILENAME = "FILENAME";
	public static final String ATTR_EXPR_STRING = "EXPR_STRING";
	private static final String MEET_BREAKPOINT_MARKER = "com.fenvetra.eclipse.MEET.BreakPointMarker";

	private IResource resource_;
	
	// Filled in from the marker by updateData().
	public String filenameData;
	public int lineCountData;

	public MathematicaBreakPoint() {
	}

	/**
	 * Creates a breakpoint marker on the given resource and registers it with the breakpoint manager.
	 * The marker is created inside a workspace runnable.
	 * 
	 * @param resource the file the breakpoint is set in
	 * @param startLine the line of the breakpoint
	 * @param offset 
	 * @param endOffset 
	 * @param exprString the expression text at the breakpoint
	 */
	public MathematicaBreakPoint(IResource resource, int startLine, int offset,
			int endOffset, String exprString) {
		this.resource_ = resource;
		// The workspace full path is stored in the marker, so that it can later be compared with
		// workspace-relative names of the debug target.
		String filename = resource.getFullPath().toString();

		try {
			Map<String, Object> breakpointAttribs = new HashMap<String, Object>(); 

			// Requires that the resource is not null; getFullPath() would throw otherwise.
			breakpointAttribs.put(IMarker.MESSAGE, "Bookmark");
			breakpointAttribs.put(IBreakpoint.ID, getModelIdentifier());
			breakpointAttribs.put(IMarker.LINE_NUMBER, startLine);
			breakpointAttribs.put(IBreakpoint.ENABLED, Boolean.TRUE);
			breakpointAttribs.put(IBreakpoint.PERSISTED, Boolean.TRUE);
			breakpointAttribs.put(ATTR_FILENAME, filename);
			breakpointAttribs.put(ATTR_EXPR_STRING, exprString);

      // The marker is created, its attributes are set and the breakpoint is registered in one
      // workspace operation, so that listeners see one change.
      IWorkspaceRunnable r = new IWorkspaceRunnable() {
        public void run(IProgressMonitor monitor) throws CoreException {
          IMarker marker = resource_.createMarker(MEET_BREAKPOINT_MARKER);
          marker.setAttributes(breakpointAttribs);
          // setMarker has to come before addBreakpoint, since the manager reads the breakpoint's
          // marker.
          setMarker(marker);

          IBreakpointManager bm = DebugPlugin.getDefault().getBreakpointManager();
          bm.addBreakpoint(MathematicaBreakPoint.this);
        }
      };
      resource.getWorkspace().run(r, null);

		} catch (CoreException e) {
	    // On failure the breakpoint is left without a marker and is not registered.
	    MEETPlugin.getDefault().getLog()
	        .log(new MathematicaStatus(IStatus.ERROR, e.getMessage(), e));
		}
	}


	/**
	 * Reads the file name and line number from the marker into
	 * filenameData and lineCountData.
	 */
	public void updateData()
	{
		IMarker marker = getMarker();

		//Get File name	and the selected linecount	
		String filename = marker.getAttribute(ATTR_FILENAME, "");
		// A missing line number reads as 0.
		int startLine = marker.getAttribute(IMarker.LINE_NUMBER, 0);
		
		if ("".equals(filename)) return; // Can't figure out that file name yet
		
		filenameData = filename;
		lineCountData = startLine;
	}


  public IResource getResource_() {
    return resource_;
  }


  
}
