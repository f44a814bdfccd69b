/*
 * Workbench call provider, named DebugAccess, whose object is the shared debug plugin instance.
 */
package com.fenvetra.eclipse.MEET.debug;

import com.fenvetra.eclipse.MEET.launch.IWorkbenchCallProvider;

import org.eclipse.debug.core.DebugPlugin;

public class DebugAccess implements IWorkbenchCallProvider {

	@Override
	public String getName() {
		return "DebugAccess";
	}

	@Override
	public Object getObject() {
		return DebugPlugin.getDefault();
	}
}
