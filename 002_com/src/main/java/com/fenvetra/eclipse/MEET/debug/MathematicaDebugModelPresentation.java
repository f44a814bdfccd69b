/*
 * Provides the debug UI with labels and editor routing for this plugin's breakpoints, and with
 * detail text for breakpoint variable values. getText builds a label for message and symbol
 * breakpoints, and computeDetail hands a breakpoint variable's value string to the listener.
 * getEditorInput and getEditorId together open the file behind a breakpoint's marker in the source
 * editor. Images, attributes and label listeners are not handled: those methods do nothing or
 * return null or false.
 */
package com.fenvetra.eclipse.MEET.debug;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.IValueDetailListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.part.FileEditorInput;

@SuppressWarnings("deprecation")
public class MathematicaDebugModelPresentation implements
		IDebugModelPresentation {

	public static final String LAUNCHCONFIG_DEFAULT_NAME = "Wolfram Language Launch"; 

	public void setAttribute(String attribute, Object value) {
	}

	public Image getImage(Object element) {
		return null;
	}

	public String getText(Object element) {
		if (element instanceof MathematicaMessageBreakpoint) {
			MathematicaMessageBreakpoint bp = (MathematicaMessageBreakpoint) element;
			String messageRegex = bp.getRegex();
			
			String retVal = null;
			// A null regex, the "*" default and an empty string all give the catch-all label. For
			// example, the regex "General::.*" gives "Message Breakpoint: Catch Messages for
			// [General::.*]".
			if (messageRegex == null || messageRegex.equals(MathematicaMessageBreakpoint.DEFAULT_REGEX) || messageRegex.equals("")) {
				retVal = "Message Breakpoint: Catch [All Messages]";
			} else {
				String prefix = "Message Breakpoint: Catch Messages for [";
				// The capacity covers the prefix, the regex and room for the closing bracket, so
				// the appends never need to grow the buffer.
				StringBuffer label = new StringBuffer(prefix.length() + messageRegex.length() + 2);
				label.append(prefix);
				label.append(messageRegex); 
				label.append(']');
				retVal = label.toString();
			}
			
			return retVal;
		}
		else if (element instanceof MathematicaSymbolBreakpoint) {
			MathematicaSymbolBreakpoint symBreakPoint = (MathematicaSymbolBreakpoint) element;
			String symbol = symBreakPoint.getSymbol();
			if (symbol != null) {
				return "Symbol Breakpoint for: " + symbol;
			} else {
				return "Symbol Breakpoint []";
			}
		}
		
		// Elements of any other type get no label from this presentation.
		return null;
		
	}

	public void computeDetail(IValue value, IValueDetailListener listener) {
		// The listener is called only when both arguments are non-null, the value is a breakpoint
		// variable value and its string is non-null. In every other case no detail is reported. A
		// DebugException is logged as an error and not passed on.
		if (value != null && listener != null) {
			if (value instanceof MathematicaBreakpointVariableValue) {
				MathematicaBreakpointVariableValue varVal = (MathematicaBreakpointVariableValue) value;
				try {
					String valueString = varVal.getValueString();
					if (valueString != null)
						listener.detailComputed(value, valueString);
				} catch (DebugException e) {
					MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
				}
			}
		}
	}

	public IEditorInput getEditorInput(Object element) {
		if (element instanceof MathematicaBreakPoint) {
			// The cast to IFile requires the breakpoint's marker to sit on a file resource.
			return new FileEditorInput((IFile)((MathematicaBreakPoint) element).getMarker().getResource());
		}
		return null;
	}

	public String getEditorId(IEditorInput input, Object element) {

		if (element instanceof MathematicaBreakPoint) {
			// Breakpoint elements open in the editor with this id, which pairs with the input
			// built by getEditorInput; other elements get null.
			String string = "com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor";
			return string;
		}

		return null;
	}

	public void addListener(ILabelProviderListener listener) {
	}

	public void dispose() {
	}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
	}

}
