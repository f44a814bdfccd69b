package com.fenvetra.eclipse.MEET.launch;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.console.MessageConsole;

/**
 * A MessageConsole subclass with a named type; construction is passed straight through.
 */
public class MConsole extends MessageConsole {
	
	/**
	 * Constructor
	 * @param name the name to display for this console in the UI or
	 * <code>null</code> if none
	 * @param imageDescriptor an image descriptor for the icon to display for
	 * this console, or <code>null</code> if none
	 */
	public MConsole(String name, ImageDescriptor imageDescriptor) {
		super(name, imageDescriptor);
		
	}

}
