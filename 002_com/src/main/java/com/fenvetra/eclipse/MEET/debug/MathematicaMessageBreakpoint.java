/*
 * Message breakpoint stored as a workspace marker whose attribute holds a regular expression over
 * message names. The constructor first checks whether a marker with the same regex already exists.
 * If not, it creates the marker, binds it and registers the breakpoint, all in one workspace
 * operation. isMessageBreakpointSetAndActiveForMessage is the runtime query: it tests a message
 * against each marker's pattern and reports whether a matching breakpoint is enabled. getRegex and
 * setRegex work on the bound marker, so that marker must be set first.
 */
package com.fenvetra.eclipse.MEET.debug;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;

public class MathematicaMessageBreakpoint extends BaseMathematicaBreakpoint {

	/**
	 * "*" means catch every message. On its own it is not a valid Java regex, so the matcher
	 * replaces it with ".*" before matching.
	 */
	public static final String DEFAULT_REGEX = "*";

	/**
	 * Marker attribute key under which the regex is stored.
	 */
	public static final String ATTR_MESSAGE_REGEX = "MSG_REGEX";
	/**
	 * Resource the marker is created on; only the two-argument constructor sets it.
	 */
	private IResource resource_;

	private static final String MEET_MESSAGE__BREAKPOINT_MARKER = "com.fenvetra.eclipse.MEET.MessageBreakpointMarker";

	
	/**
	 * Leaves the breakpoint without a resource or marker; getRegex and setRegex need a marker
	 * bound through setMarker.
	 */
	public MathematicaMessageBreakpoint() {
	}

	public MathematicaMessageBreakpoint(IResource resource,
			String messageRegex) {

		this.resource_ = resource;
		
		// A null regex becomes the catch-all "*".
		if (messageRegex == null) {
			messageRegex = "*";
		}

		try {
			// When a marker with this regex already exists, the constructor returns early. This
			// object then has no marker of its own and is never registered.
			if (isMessageBreakpointSet(resource, messageRegex)) {
				return;
			}
			
			final Map<String, Object> breakpointAttribs = new HashMap<String, Object>();
			breakpointAttribs.put(IBreakpoint.ID,
					getModelIdentifier());
			breakpointAttribs.put(IBreakpoint.ENABLED, Boolean.TRUE);
			breakpointAttribs.put(IBreakpoint.PERSISTED, Boolean.TRUE);
			breakpointAttribs.put(ATTR_MESSAGE_REGEX, messageRegex.trim());

			// Creating the marker, setting its attributes and registering run inside one workspace
			// operation, so the resource change events they cause are batched.
			IWorkspaceRunnable r = new IWorkspaceRunnable() {
				public void run(IProgressMonitor monitor) throws CoreException {
					IMarker marker = resource_
							.createMarker(MEET_MESSAGE__BREAKPOINT_MARKER);
					marker.setAttributes(breakpointAttribs);
					// The marker is bound before registration, so the breakpoint already carries
					// its attributes when the manager receives it.
					setMarker(marker);
		
					IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
					breakpointManager.addBreakpoint(MathematicaMessageBreakpoint.this);

				}
			};
		
			resource.getWorkspace().run(r, null);
		} catch (CoreException e) {
			// A failure is logged, and the object is left without a registered marker.
			MEETPlugin.getDefault().getLog().log(
					new MathematicaStatus(IStatus.ERROR, e.getMessage(), e));
		}

	}

	
	/**
	 * Static method to check if the same message breakpoint is already set on the resource.
	 */
	public static boolean isMessageBreakpointSet(
			IResource resource, String messageRegex)
			throws CoreException {
		IMarker[] markers = getMessageBreakpoints(resource);

		for (int i = 0; i < markers.length; ++i) {
			IMarker marker = markers[i];
			// A missing attribute reads as "", and the comparison is an exact, case-sensitive
			// string match.
			String mreg = marker.getAttribute(ATTR_MESSAGE_REGEX, "");
			if ((messageRegex != null) && messageRegex.equals(mreg))
				return true;
			if ((messageRegex == null) && (mreg == null))
				return true;
		}
		
		return false;

	}

	
	public IResource getResource_() {
		return resource_;
	}

	public String getRegex() {
		IMarker marker = getMarker();
		try {
			Object regex = marker.getAttribute(ATTR_MESSAGE_REGEX);
			if (regex == null)
				return null;
			else
				return regex.toString();						
	    } catch (CoreException e) {
			return null;
		}

	}
	
	public void setRegex(String text) {
		IMarker marker = getMarker();
		try { 
			// text must be non-null; it is trimmed, just as the constructor trims its value.
			marker.setAttribute(ATTR_MESSAGE_REGEX, text.trim());
			setMarker(marker);
		} catch (CoreException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
	
	}	
	
	/***
	 * Static method to find if a message breakpoint in the resource matches the passed
	 * {@code message} and is enabled.
	 */
	public static boolean isMessageBreakpointSetAndActiveForMessage(
			IResource resource, String message)
			throws CoreException {
		IMarker[] markers = getMessageBreakpoints(resource);

		org.eclipse.debug.core.model.IBreakpoint breakpoint = null;
		for (int i = 0; i < markers.length; ++i) {
			// An empty or "*" pattern is turned into ".*", which matches every message.
			String mreg = markers[i].getAttribute(ATTR_MESSAGE_REGEX, "");
			if (mreg.equals(DEFAULT_REGEX) || mreg.trim().equals("")) {
				mreg = ".*";
			}
			boolean matched;
			try {
				// Pattern.matches needs the whole message to match: "General::.*" matches
				// "General::stop", but "stop" does not. An invalid pattern counts as no match and
				// does not abort the scan.
				matched = (message != null) && Pattern.matches(mreg, message);
			} catch (PatternSyntaxException e) {
				matched = false;
			}
			if (matched) {
				IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
				breakpoint = breakpointManager.getBreakpoint(markers[i]);
				// A matching but disabled breakpoint does not end the loop; later markers are
				// still tried.
				if (breakpoint.isEnabled() == true)
					return true;
			} else if ((message == null) && (mreg == null))
				return true;
		}
		
		return false;

	}	

	/***
	 * Returns all the message breakpoints in a resource.
	 */
	private static IMarker[] getMessageBreakpoints(IResource resource)
			throws CoreException {
		// Searches the resource and its direct children, and includes subtypes of the marker type.
		IMarker[] markers= resource.findMarkers(
				MEET_MESSAGE__BREAKPOINT_MARKER, true, IResource.DEPTH_ONE);
		return markers;
	}

}
